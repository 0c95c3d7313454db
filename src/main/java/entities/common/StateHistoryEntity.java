/*
 * Keeps the earlier user state ids of each caller account on each network in the Riak bucket
 * state.history. createStateHistoryId builds the key from the token's account id and the network
 * name. addUserStateIdToHistory and addUserStateIdToHistorySync both fetch the stored list, append
 * one id through append, and store a whole new entity under the same key. The first returns a
 * future that completes when the store is done. The second blocks and lets any failure propagate
 * to the caller.
 */
package entities.common;

import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import com.basho.riak.client.convert.RiakKey;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import constants.SocialNetworks;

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
 * The earlier user state ids of one account on one network, oldest first, keyed by the caller's
 * account id and the network.
 */
@RiakEntity(bucketName = "state.history")
public class StateHistoryEntity {

    @JsonProperty
    @RiakKey
    private final String stateHistoryId;

    @JsonProperty
    private final List<String> userStateIds;

    @JsonCreator
    public StateHistoryEntity(@JsonProperty("stateHistoryId") String stateHistoryId,
                              @JsonProperty("userStateIds") List<String> userStateIds) {
        this.stateHistoryId = stateHistoryId;
        this.userStateIds = new ArrayList<>();
        if (userStateIds != null) {
            this.userStateIds.addAll(userStateIds);
        }
    }

    public List<String> getUserStateIds() {
        return new ArrayList<>(userStateIds);
    }

    public static String createStateHistoryId(SocialNetworks socialNetwork, Token token) {
        // For example, account id abc on Facebook gives abc_Facebook; the enum constant's spelling
        // is part of the key, so renaming a constant changes where histories are found.
        return token.getAccountId() + "_" + socialNetwork.name();
    }

    /**
     * Pure helper shared by both paths: a null stored history starts a new list, and the id always
     * goes last, so the list stays oldest first.
     */
    private static StateHistoryEntity append(StateHistoryEntity storedHistory, String stateHistoryId, String previousUserStateId) {
        List<String> allUserStateIds = new ArrayList<>();
        if (storedHistory != null) {
            allUserStateIds.addAll(storedHistory.userStateIds);
        }
        allUserStateIds.add(previousUserStateId);
        return new StateHistoryEntity(stateHistoryId, allUserStateIds);
    }

    public static Future<Void> addUserStateIdToHistory(final String previousUserStateId, SocialNetworks socialNetwork, final Token token) {
        final JMonitor monitor = JMonitorFactory.start("DATA: StateHistoryEntity.addUserStateIdToHistory");
        final String stateHistoryId = createStateHistoryId(socialNetwork, token);
        return RiakCommon.fetchEntityById(stateHistoryId, StateHistoryEntity.class, token)
                .flatMap(new Mapper<StateHistoryEntity, Future<Void>>() {
                    @Override
                    public Future<Void> apply(StateHistoryEntity storedHistory) {
                        // The returned future completes when the store does; a failure in either
                        // the fetch or the store fails it.
                        return RiakCommon.storeEntity(append(storedHistory, stateHistoryId, previousUserStateId), token);
                    }
                }, Riak.getExecutionContext())
                .andThen(new OnComplete<Void>() {
                    public void onComplete(Throwable throwable, Void aVoid) throws Throwable {
                        monitor.stop();
                    }
                }, Riak.getExecutionContext());
    }

    public static void addUserStateIdToHistorySync(String previousUserStateId, SocialNetworks socialNetwork, Token token) {
        final JMonitor monitor = JMonitorFactory.start("DATA: StateHistoryEntity.addUserStateIdToHistorySync");
        try {
            String stateHistoryId = createStateHistoryId(socialNetwork, token);
            StateHistoryEntity storedHistory = RiakCommon.fetchEntityByIdSync(stateHistoryId, StateHistoryEntity.class, token);
            RiakCommon.storeEntitySync(append(storedHistory, stateHistoryId, previousUserStateId), token);
        } finally {
            // Stops the monitor even when the fetch or the store throws.
            monitor.stop();
        }
    }
}
