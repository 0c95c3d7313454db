/*
 * Turns account-state snapshots into user-facing notification events and appends them to the
 * account's event queue. The welcome path builds a fixed greeting and rank pair from the account's
 * MAIN context, and the compare path diffs an old and a new snapshot. Each public method first
 * gathers data in a future on the Riak execution context, then flatMaps into
 * EventQueueEntity.addEventList, and finally completes with the account entity it was given. A
 * JMonitor is started on entry and stopped in andThen, so timing ends whether the chain succeeds
 * or fails. The helper findMainContext and the Changes holder are shared by both paths.
 */
package util;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import constants.Contexts;
import constants.EventCollection;
import constants.SocialNetworks;

import entities.common.ContextVO;
import entities.common.EventQueueEntity;
import entities.common.EventVO;
import entities.common.Level3DNAAccountEntity;

import identity.Token;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import jmonitor.JMonitor;
import jmonitor.JMonitorFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import riak.Riak;

import scala.concurrent.Future;

public class EventQueueBuilder {

    private static final Logger logger = LoggerFactory.getLogger(EventQueueBuilder.class);

    /**
     * Builds the WELCOME event, whose description carries the MAIN context score, and a
     * NEW_RANK_PLUS event naming the current rank, in that order. It stores both under the account
     * id and completes with the same dnaAccountEntity. The account needs a MAIN context with a
     * rank; otherwise the dereference throws inside the callable and the returned future fails.
     */
    public static Future<Level3DNAAccountEntity> welcome(final Level3DNAAccountEntity dnaAccountEntity,
                                                         final Token token) {

        logger.info("welcome() : start");
        final JMonitor monitor = JMonitorFactory.start("DATA: EventQueueBuilder.welcome");

        // Futures.future runs the callable on the Riak execution context, so any exception thrown
        // while building events fails this future instead of the caller's thread.
        Future<List<EventVO>> constructEvent = Futures.future(new Callable<List<EventVO>>() {
            @Override
            public List<EventVO> call() throws Exception {

                List<EventVO> eventVOList = new ArrayList<>();

                ContextVO finalMainContext = findMainContext(dnaAccountEntity.getDnaContexts());

                EventCollection eventCollection = EventCollection.WELCOME;
                // EventVO takes the Russian title and description, then the English ones, then the
                // normal and retina picture URLs; every event in this class is built in that
                // argument order.
                EventVO welcomeEvent = new EventVO(eventCollection.getTitle_ru(),
                        eventCollection.getDescription_ru(finalMainContext.getScore()),
                        eventCollection.getTitle_en(),
                        eventCollection.getDescription_en(finalMainContext.getScore()),
                        eventCollection.getPictureUrl(), eventCollection.getPictureRetinaUrl());
                eventVOList.add(welcomeEvent);

                eventCollection = EventCollection.NEW_RANK_PLUS;
                EventVO newRankEvent = new EventVO(eventCollection.getTitle_ru(),
                        eventCollection.getDescriptionWithoutScores_ru(finalMainContext.getRank().getRank_ru()),
                        eventCollection.getTitle_en(),
                        eventCollection.getDescriptionWithoutScores_en(finalMainContext.getRank().getRank_en()),
                        eventCollection.getPictureUrl(), eventCollection.getPictureRetinaUrl());
                eventVOList.add(newRankEvent);

                return eventVOList;
            }
        }, Riak.getExecutionContext());

        // The result only becomes available after addEventList has completed, so a failed write
        // fails the welcome future as well.
        return constructEvent.flatMap(new Mapper<List<EventVO>, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(List<EventVO> eventList) {

                return EventQueueEntity.addEventList(dnaAccountEntity.getLevel3DNAAccountId(), eventList, token)
                        .flatMap(new Mapper<EventQueueEntity, Future<Level3DNAAccountEntity>>() {
                            @Override
                            public Future<Level3DNAAccountEntity> apply(EventQueueEntity parameter) {
                                // The stored EventQueueEntity is discarded; callers get back the
                                // account they passed in, which lets this step chain into other
                                // account-processing futures.
                                return Futures.successful(dnaAccountEntity);
                            }
                        }, Riak.getExecutionContext());
            }
        }, Riak.getExecutionContext()).andThen(new OnComplete<Level3DNAAccountEntity>() {
            @Override
            public void onComplete(Throwable throwable, Level3DNAAccountEntity dnaAccountEntity) throws Throwable {
                // andThen runs on both success and failure and passes the original result through
                // unchanged, so stopping the monitor here covers every outcome.
                monitor.stop();
            }
        }, Riak.getExecutionContext());
    }


    /**
     * Diffs two snapshots of one account and queues the resulting events under newOne's id. It
     * considers the MAIN-context score and rank, connected networks and joined friends, and
     * completes with newOne. If nothing qualifies, no write is made.
     */
    public static Future<Level3DNAAccountEntity> compare(final Level3DNAAccountEntity old,
                                                         final Level3DNAAccountEntity newOne,
                                                         final Token token) {

        logger.info("compare() : start");
        final JMonitor monitor = JMonitorFactory.start("DATA: EventQueueBuilder.compare");

        Future<Changes> changesFuture = Futures.future(new Callable<Changes>() {
            @Override
            public Changes call() throws Exception {

                // take old and new main contexts;
                Set<ContextVO> oldContexts = old.getDnaContexts();
                // Unlike welcome, a missing MAIN context is tolerated here: the score then counts
                // as 0.0 and the rank as null.
                Set<ContextVO> newContexts = newOne.getDnaContexts();
                ContextVO oldMainContext = findMainContext(oldContexts);
                ContextVO newMainContext = findMainContext(newContexts);
                // extract scores
                double oldScore = (oldMainContext != null) ? oldMainContext.getScore() : 0.0;
                double newScore = (newMainContext != null) ? newMainContext.getScore() : 0.0;
                // extract ranks
                ContextVO.Rank oldRank = (oldMainContext != null) ? oldMainContext.getRank() : null;
                ContextVO.Rank newRank = (newMainContext != null) ? newMainContext.getRank() : null;


                // take old and new map for each network
                Map<String, Level3DNAAccountEntity.ContextBundle> oldMapForEachNetwork =
                        old.getContextBundleForEachNetworkMap();
                Map<String, Level3DNAAccountEntity.ContextBundle> newMapForEachNetwork =
                        newOne.getContextBundleForEachNetworkMap();

                // find written and deleted social networks
                HashSet<String> oldNetworks = new HashSet<>();
                HashSet<String> newNetworks = new HashSet<>();

                // A network counts as connected only if its bundle is non-null, and the SocialDNA
                // entry is never counted, so only external networks affect the connect and
                // disconnect events.
                for (String eachNetwork : oldMapForEachNetwork.keySet()) {
                    if (oldMapForEachNetwork.get(eachNetwork) != null && !eachNetwork.equals(SocialNetworks.SocialDNA.name())) {
                        oldNetworks.add(eachNetwork);
                    }
                }

                for (String eachNetwork : newMapForEachNetwork.keySet()) {
                    if (newMapForEachNetwork.get(eachNetwork) != null && !eachNetwork.equals(SocialNetworks.SocialDNA.name())) {
                        newNetworks.add(eachNetwork);
                    }
                }


                // Friends are merged across all external networks into one set. A profile seen
                // through two networks therefore counts once, provided SocialDnaProfile equality
                // treats those entries as the same.
                Set<Level3DNAAccountEntity.SocialDnaProfile> oldDnaFriends = new HashSet<>();
                Set<Level3DNAAccountEntity.SocialDnaProfile> newDnaFriends = new HashSet<>();
                // take old and new friend bundles for each networks
                Map<String, Level3DNAAccountEntity.FriendBundle> oldfriendsBundleForEachNetworkMap =
                        old.getFriendsBundleForEachNetworkMap();

                for (String eachNetwork : oldfriendsBundleForEachNetworkMap.keySet()) {
                    if (!eachNetwork.equals(SocialNetworks.SocialDNA.name())) {
                        Level3DNAAccountEntity.FriendBundle friendBundle = oldfriendsBundleForEachNetworkMap.get(eachNetwork);
                        if (friendBundle != null) {
                            oldDnaFriends.addAll(friendBundle.getSocialDNAfriends());
                        }
                    }
                }

                Map<String, Level3DNAAccountEntity.FriendBundle> newfriendsBundleForEachNetworkMap =
                        newOne.getFriendsBundleForEachNetworkMap();

                for (String eachNetwork : newfriendsBundleForEachNetworkMap.keySet()) {
                    if (!eachNetwork.equals(SocialNetworks.SocialDNA.name())) {
                        Level3DNAAccountEntity.FriendBundle friendBundle = newfriendsBundleForEachNetworkMap.get(eachNetwork);
                        if (friendBundle != null) {
                            newDnaFriends.addAll(friendBundle.getSocialDNAfriends());
                        }
                    }
                }

                // Changes is built inside the callable so that all snapshot reading happens off
                // the caller's thread.
                return new Changes(oldScore, newScore, oldRank, newRank,
                        oldNetworks, newNetworks, oldDnaFriends, newDnaFriends);
            }
        }, Riak.getExecutionContext());

        return changesFuture.flatMap(new Mapper<Changes, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(Changes changes) {

                List<EventVO> eventVOList = new ArrayList<>();

                // construct context compare events
                double delta = changes.getNewScore() - changes.getOldScore();
                // Delta becomes the absolute score change, or zero when the change is under one
                // point. For example, 10.4 to 11.2 gives 0.8, which becomes 0.0, while 12.0 to 9.5
                // gives -2.5, which becomes 2.5. A change of exactly -1.0 takes the second branch
                // and becomes 1.0.
                if (delta > -1.0 && delta < 1.0) {
                    delta = 0.0;
                }
                if (delta <= -1.0) {
                    delta = -1 * delta;
                }

                Set<String> oldNetworks = changes.getOldNetworks();
                Set<String> newNetworks = changes.getNewNetworks();
                boolean changesInSocialNetworks = false;

                // Only set sizes are compared. For example, {a, b} becoming {b, c} keeps size 2,
                // so no connect or disconnect event is produced and changesInSocialNetworks stays
                // false. The description carries the score delta, which may be 0.0.
                if (newNetworks.size() > oldNetworks.size()) {
                    changesInSocialNetworks = true;
                    EventCollection eventCollection = EventCollection.CONNECT_SOCIAL_NETWORK;
                    EventVO wasAdded = new EventVO(eventCollection.getTitle_ru(),
                            eventCollection.getDescription_ru(delta),
                            eventCollection.getTitle_en(),
                            eventCollection.getDescription_en(delta),
                            eventCollection.getPictureUrl(), eventCollection.getPictureRetinaUrl());
                    eventVOList.add(wasAdded);
                } else if (newNetworks.size() < oldNetworks.size()) {
                    changesInSocialNetworks = true;
                    EventCollection eventCollection = EventCollection.DISCONNECT_SOCIAL_NETWORK;
                    EventVO wasRemoved = new EventVO(eventCollection.getTitle_ru(),
                            eventCollection.getDescription_ru(delta),
                            eventCollection.getTitle_en(),
                            eventCollection.getDescription_en(delta),
                            eventCollection.getPictureUrl(), eventCollection.getPictureRetinaUrl());
                    eventVOList.add(wasRemoved);
                }

                // A rank event needs a non-null new rank that differs from the old one, and a null
                // old rank counts as different. The direction comes from the raw scores, not from
                // delta.
                if (changes.getNewRank() != null && !changes.getNewRank().equals(changes.getOldRank())) {

                    // An unchanged or lower score both take the NEW_RANK_MINUS branch; only a
                    // strictly higher score produces NEW_RANK_PLUS.
                    if (changes.getNewScore() > changes.getOldScore()) {

                        EventCollection eventCollection = EventCollection.NEW_RANK_PLUS;
                        EventVO eventVO = new EventVO(eventCollection.getTitle_ru(),
                                eventCollection.getDescriptionWithoutScores_ru(changes.getNewRank().getRank_ru()),
                                eventCollection.getTitle_en(),
                                eventCollection.getDescriptionWithoutScores_en(changes.getNewRank().getRank_en()),
                                eventCollection.getPictureUrl(), eventCollection.getPictureRetinaUrl());
                        eventVOList.add(eventVO);

                    } else {

                        EventCollection eventCollection = EventCollection.NEW_RANK_MINUS;
                        EventVO eventVO = new EventVO(eventCollection.getTitle_ru(),
                                eventCollection.getDescriptionWithoutScores_ru(changes.getNewRank().getRank_ru()),
                                eventCollection.getTitle_en(),
                                eventCollection.getDescriptionWithoutScores_en(changes.getNewRank().getRank_en()),
                                eventCollection.getPictureUrl(), eventCollection.getPictureRetinaUrl());
                        eventVOList.add(eventVO);
                    }

                }

                // Attention!!
                // block below works only in case where user does not add or remove social network,
                // i.e. if no event about connecting/disconnecting social network was added

                if (!changesInSocialNetworks && delta >= 1.0) {
                    // Delta is at least 1.0 here, so the raw scores differ and the comparison
                    // picks the direction reliably. The description shows the absolute change, for
                    // example 2.5 for a drop from 12.0 to 9.5.
                    if (changes.getNewScore() > changes.getOldScore()) {

                        EventCollection eventCollection = EventCollection.INCREASE_OWN_SCORE;
                        EventVO eventVO = new EventVO(eventCollection.getTitle_ru(),
                                eventCollection.getDescription_ru(delta),
                                eventCollection.getTitle_en(),
                                eventCollection.getDescription_en(delta),
                                eventCollection.getPictureUrl(), eventCollection.getPictureRetinaUrl());
                        eventVOList.add(eventVO);

                    } else {

                        EventCollection eventCollection = EventCollection.DECREASE_OWN_SCORE;
                        EventVO eventVO = new EventVO(eventCollection.getTitle_ru(),
                                eventCollection.getDescription_ru(delta),
                                eventCollection.getTitle_en(),
                                eventCollection.getDescription_en(delta),
                                eventCollection.getPictureUrl(), eventCollection.getPictureRetinaUrl());
                        eventVOList.add(eventVO);
                    }
                }

                Set<Level3DNAAccountEntity.SocialDnaProfile> oldDnaFriends = changes.getOldDnaFriends();
                Set<Level3DNAAccountEntity.SocialDnaProfile> newDnaFriends = changes.getNewDnaFriends();

                // getNewDnaFriends returns a copy, so this set difference leaves the Changes
                // object unchanged. What remains are the profiles present only in the new
                // snapshot. For example, old {A, B} and new {B, C} leave {C}.
                newDnaFriends.removeAll(oldDnaFriends);

                // add the friends left in this set to the event queue
                for (Level3DNAAccountEntity.SocialDnaProfile eachNewFriend: newDnaFriends) {
                    // One FRIEND_HAS_JOINED event is added per new profile, with the profile name
                    // in the description. The queue order is therefore the network event, then the
                    // rank event, then the score event, then friend events in HashSet iteration
                    // order.
                    EventCollection eventCollection = EventCollection.FRIEND_HAS_JOINED;
                    EventVO eventVO = new EventVO(eventCollection.getTitle_ru(),
                            eventCollection.getDescriptionWithoutScores_ru(eachNewFriend.getName()),
                            eventCollection.getTitle_en(),
                            eventCollection.getDescriptionWithoutScores_en(eachNewFriend.getName()),
                            eventCollection.getPictureUrl(), eventCollection.getPictureRetinaUrl());
                    eventVOList.add(eventVO);
                }


                // The store is skipped when no events were produced, which avoids writing an empty
                // list to the queue.
                if (eventVOList.size() > 0) {
                    return EventQueueEntity.addEventList(newOne.getLevel3DNAAccountId(), eventVOList, token)
                            .flatMap(new Mapper<EventQueueEntity, Future<Level3DNAAccountEntity>>() {
                                @Override
                                public Future<Level3DNAAccountEntity> apply(EventQueueEntity parameter) {
                                    return Futures.successful(newOne);
                                }
                            }, Riak.getExecutionContext());

                } else {
                    return Futures.successful(newOne);
                }

            }
        }, Riak.getExecutionContext()).andThen(new OnComplete<Level3DNAAccountEntity>() {
            @Override
            public void onComplete(Throwable throwable, Level3DNAAccountEntity level3DNAAccountEntity) throws Throwable {
                // This stops the monitor started on entry to compare once the whole chain has
                // finished, including the addEventList write when one is made.
                monitor.stop();
            }
        }, Riak.getExecutionContext());
    }


    /**
     * Scans the set and returns the first context whose name equals Contexts.MAIN.name(), or null
     * if none matches. If several match, Set iteration order decides which one is returned. The
     * set must be non-null, and each context name visited must be non-null, or the call throws.
     */
    private static ContextVO findMainContext(Set<ContextVO> contexts) {
        for (ContextVO eachContext : contexts) {
            if (eachContext.getContextName().equals(Contexts.MAIN.name())) {
                return eachContext;
            }
        }
        return null;
    }



    /**
     * Immutable holder that passes the diff inputs from the gathering step to the event-building
     * step; the snapshot getters return the stored values without recomputing anything.
     */
    public static class Changes {

        private final double oldScore;
        private final double newScore;
        /**
         * Either rank may be null when the matching snapshot had no MAIN context; the
         * event-building step checks the new rank for null before using it.
         */
        private final ContextVO.Rank oldRank;
        private final ContextVO.Rank newRank;
        /**
         * Network names exclude SocialDNA and any network whose bundle was null; only the sizes of
         * these two sets are used when building events.
         */
        private final Set<String> oldNetworks;
        private final Set<String> newNetworks;
        /**
         * Merged external-network friends of the new snapshot; the constructor keeps the
         * reference, and only the getter below copies it.
         */
        private final Set<Level3DNAAccountEntity.SocialDnaProfile> oldDnaFriends;
        private final Set<Level3DNAAccountEntity.SocialDnaProfile> newDnaFriends;


        public Changes(double oldScore, double newScore,
                       ContextVO.Rank oldRank, ContextVO.Rank newRank,
                       Set<String> oldNetworks, Set<String> newNetworks,
                       Set<Level3DNAAccountEntity.SocialDnaProfile> oldDnaFriends,
                       Set<Level3DNAAccountEntity.SocialDnaProfile> newDnaFriends) {
            this.oldScore = oldScore;
            this.newScore = newScore;
            this.oldRank = oldRank;
            this.newRank = newRank;
            this.oldNetworks = oldNetworks;
            this.newNetworks = newNetworks;
            this.oldDnaFriends = oldDnaFriends;
            this.newDnaFriends = newDnaFriends;
        }

        public double getOldScore() {
            return oldScore;
        }

        public double getNewScore() {
            return newScore;
        }

        public ContextVO.Rank getOldRank() {
            return oldRank;
        }

        public ContextVO.Rank getNewRank() {
            return newRank;
        }

        /**
         * Returns the stored set itself, not a copy, so changes made by a caller would be visible
         * through this Changes object.
         */
        public Set<String> getOldNetworks() {
            return oldNetworks;
        }

        public Set<String> getNewNetworks() {
            return newNetworks;
        }

        /**
         * Both friend getters return a fresh HashSet each time, so the removeAll in compare does
         * not alter the stored friend sets.
         */
        public Set<Level3DNAAccountEntity.SocialDnaProfile> getOldDnaFriends() {
            return new HashSet<>(oldDnaFriends);
        }

        public Set<Level3DNAAccountEntity.SocialDnaProfile> getNewDnaFriends() {
            return new HashSet<>(newDnaFriends);
        }
    }
}
