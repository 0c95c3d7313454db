/*
 * Stores one device account per caller in the Riak bucket level1.account, keyed by the account id
 * from the token, with an optional link to a level3 account. Instances are never changed.
 * Attaching or detaching builds a new entity with the same key and stores it over the old record,
 * and the returned future completes when that store is done. fetchOrCreate reads the record for
 * the token's account; if the fetch yields null, it stores a fresh unattached record and returns
 * that. Each public operation starts a monitor that is stopped when its future completes.
 */
package entities.common;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import com.basho.riak.client.convert.RiakKey;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import identity.Token;

import jmonitor.JMonitor;
import jmonitor.JMonitorFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import riak.Riak;
import riak.RiakCommon;
import riak.RiakEntity;

import scala.concurrent.Future;

/**
 * The account of one device, keyed by the caller's account id. It points to the level3 account
 * used on that device, or to none.
 */
@RiakEntity(bucketName = "level1.account")
public class Level1AccountEntity {

    private static final Logger logger = LoggerFactory.getLogger(Level1AccountEntity.class);

    /**
     * Used as the Riak key; fetchOrCreate fills it from token.getAccountId().
     */
    @JsonProperty
    @RiakKey
    private final String level1AccountId;

    // Null while the device is not attached to a level3 account
    @JsonProperty
    private final String level3DNAAccountId;

    @JsonCreator
    public Level1AccountEntity(@JsonProperty("level1AccountId") String level1AccountId,
                               @JsonProperty("level3DNAAccountId") String level3DNAAccountId) {
        this.level1AccountId = level1AccountId;
        this.level3DNAAccountId = level3DNAAccountId;
    }

    public String getLevel1AccountId() {
        return level1AccountId;
    }

    public String getLevel3DNAAccountId() {
        return level3DNAAccountId;
    }

    /**
     * This instance keeps its old link; only the stored record changes.
     */
    public Future<Void> attachLevel3DNAAccount(String level3DNAAccountId, Token token) {
        logger.info("attachLevel3DNAAccount() : start");
        return store(new Level1AccountEntity(level1AccountId, level3DNAAccountId), token, "DATA: Level1AccountEntity.attachLevel3DNAAccount");
    }

    /**
     * Stores the same key with a null link, which is the same unattached state that fetchOrCreate
     * creates.
     */
    public Future<Void> detachFromLevel3DNAAccount(Token token) {
        logger.info("detachFromLevel3DNAAccount() : start");
        return store(new Level1AccountEntity(level1AccountId, null), token, "DATA: Level1AccountEntity.detachFromLevel3DNAAccount");
    }

    /**
     * Store path shared by attach and detach; the monitor name tells the two apart, and the
     * monitor stops whether the store succeeds or fails.
     */
    private static Future<Void> store(Level1AccountEntity newLevel1Account, Token token, String monitorName) {
        final JMonitor monitor = JMonitorFactory.start(monitorName);
        return RiakCommon.storeEntity(newLevel1Account, token)
                .andThen(new OnComplete<Void>() {
                    public void onComplete(Throwable throwable, Void aVoid) throws Throwable {
                        monitor.stop();
                    }
                }, Riak.getExecutionContext());
    }

    /**
     * Fetches the account of the caller's device, and stores a new unattached one when there is
     * none.
     */
    public static Future<Level1AccountEntity> fetchOrCreate(final Token token) {
        logger.info("fetchOrCreate() : start");
        final JMonitor monitor = JMonitorFactory.start("DATA: Level1AccountEntity.fetchOrCreate");
        return RiakCommon.fetchEntityById(token.getAccountId(), Level1AccountEntity.class, token)
                .flatMap(new Mapper<Level1AccountEntity, Future<Level1AccountEntity>>() {
                    @Override
                    public Future<Level1AccountEntity> apply(Level1AccountEntity fetchedLevel1Account) {
                        // An existing record is returned as it is, without a write.
                        if (fetchedLevel1Account != null) {
                            return Futures.successful(fetchedLevel1Account);
                        }
                        // New records start unattached, and the key comes from the token, so each
                        // account id has at most one record.
                        final Level1AccountEntity createdLevel1Account = new Level1AccountEntity(token.getAccountId(), null);
                        return RiakCommon.storeEntity(createdLevel1Account, token)
                                .flatMap(new Mapper<Void, Future<Level1AccountEntity>>() {
                                    @Override
                                    public Future<Level1AccountEntity> apply(Void aVoid) {
                                        // Completes with the entity only after the store succeeds,
                                        // so a failed write fails the whole future.
                                        return Futures.successful(createdLevel1Account);
                                    }
                                }, Riak.getExecutionContext());
                    }
                }, Riak.getExecutionContext())
                .andThen(new OnComplete<Level1AccountEntity>() {
                    public void onComplete(Throwable throwable, Level1AccountEntity level1Account) throws Throwable {
                        monitor.stop();
                    }
                }, Riak.getExecutionContext());
    }
}
