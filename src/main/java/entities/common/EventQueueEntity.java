/*
 * Stores one level3 account's event queue in the Riak bucket event.queue as a list of events keyed
 * by the account id. addEventList fetches the stored queue and builds a new entity that holds the
 * old events followed by the new ones. It stores that entity and then completes with it. Instances
 * are never changed: each append writes a whole new entity under the same key.
 */
package entities.common;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import com.basho.riak.client.convert.RiakKey;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import identity.Token;

import java.util.ArrayList;
import java.util.List;

import jmonitor.JMonitor;
import jmonitor.JMonitorFactory;

import riak.Riak;
import riak.RiakCommon;
import riak.RiakEntity;

import scala.concurrent.Future;

/**
 * The events queued for one level3 account, oldest first, keyed by the level3 account id.
 */
@RiakEntity(bucketName = "event.queue")
public class EventQueueEntity {

    @JsonProperty
    @RiakKey
    private final String level3DNAAccountId;

    @JsonProperty
    private final List<EventVO> events;

    @JsonCreator
    public EventQueueEntity(@JsonProperty("level3DNAAccountId") String level3DNAAccountId,
                            @JsonProperty("events") List<EventVO> events) {
        this.level3DNAAccountId = level3DNAAccountId;
        // Copies into a new list, so a null argument, as from JSON without events, gives an empty
        // queue and the caller's list stays separate from the entity.
        this.events = new ArrayList<>();
        if (events != null) {
            this.events.addAll(events);
        }
    }

    public List<EventVO> getEvents() {
        return new ArrayList<>(events);
    }

    /**
     * Appends the events to the stored queue of the account and stores it.
     */
    public static Future<EventQueueEntity> addEventList(final String level3DNAAccountId, final List<EventVO> eventList, final Token token) {
        // Times both the fetch and the store; the andThen callback stops it when the future
        // completes.
        final JMonitor monitor = JMonitorFactory.start("DATA: EventQueueEntity.addEventList");
        return RiakCommon.fetchEntityById(level3DNAAccountId, EventQueueEntity.class, token)
                .flatMap(new Mapper<EventQueueEntity, Future<EventQueueEntity>>() {
                    @Override
                    public Future<EventQueueEntity> apply(EventQueueEntity storedQueue) {
                        List<EventVO> allEvents = new ArrayList<>();
                        // A null fetch result is treated as an empty queue.
                        if (storedQueue != null) {
                            allEvents.addAll(storedQueue.events);
                        }
                        // New events go after the stored ones, which keeps the queue oldest first;
                        // for example, stored [a, b] plus [c] stores [a, b, c].
                        allEvents.addAll(eventList);
                        final EventQueueEntity newQueue = new EventQueueEntity(level3DNAAccountId, allEvents);
                        // Completes with the new queue only after the store succeeds; a failed
                        // store fails the returned future.
                        return RiakCommon.storeEntity(newQueue, token)
                                .flatMap(new Mapper<Void, Future<EventQueueEntity>>() {
                                    @Override
                                    public Future<EventQueueEntity> apply(Void aVoid) {
                                        return Futures.successful(newQueue);
                                    }
                                }, Riak.getExecutionContext());
                    }
                }, Riak.getExecutionContext())
                .andThen(new OnComplete<EventQueueEntity>() {
                    // Stops the monitor on success and on failure alike; throwable is non-null
                    // only on failure.
                    public void onComplete(Throwable throwable, EventQueueEntity eventQueue) throws Throwable {
                        monitor.stop();
                    }
                }, Riak.getExecutionContext());
    }
}
