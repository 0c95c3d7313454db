package riak;

import akka.dispatch.Futures;
import akka.dispatch.OnComplete;

import com.basho.riak.client.RiakException;
import com.basho.riak.client.bucket.Bucket;
import com.basho.riak.client.query.indexes.BinIndex;

import exceptions.ServiceException;

import identity.Token;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import jmonitor.JMonitor;
import jmonitor.JMonitorFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.Future;

/**
 * Fetch, store and index lookups for @RiakEntity classes. Values are JSON written by the client's
 * JSONConverter, so @RiakKey, @RiakIndex and @RiakLinks fields become the key, the secondary
 * indexes and the links of the stored object. The future forms run on Riak.getExecutionContext().
 */
public final class RiakCommon {

    private static final Logger logger = LoggerFactory.getLogger(RiakCommon.class);

    // Buckets whose @RiakEntity properties were already written in this JVM, by bucket name
    private static final ConcurrentMap<String, Bucket> buckets = new ConcurrentHashMap<>();

    private RiakCommon() {
    }

    /**
     * Completes with null when nothing is stored under id.
     */
    public static <T> Future<T> fetchEntityById(final String id, final Class<T> clazz, final Token token) {
        // The monitor starts when the call is made, so the logged time includes any wait for a
        // pool thread.
        final JMonitor monitor = JMonitorFactory.start("DATA: RiakCommon.fetchEntityById");
        return Futures.future(new Callable<T>() {
            @Override
            public T call() throws Exception {
                return fetch(id, clazz, token);
            }
        }, Riak.getExecutionContext()).andThen(new OnComplete<T>() {
            @Override
            public void onComplete(Throwable throwable, T entity) throws Throwable {
                monitor.stop();
            }
        }, Riak.getExecutionContext());
    }

    /**
     * This runs on the caller's thread, not the Riak pool, and returns null when nothing is
     * stored.
     */
    public static <T> T fetchEntityByIdSync(String id, Class<T> clazz, Token token) {
        final JMonitor monitor = JMonitorFactory.start("DATA: RiakCommon.fetchEntityByIdSync");
        try {
            return fetch(id, clazz, token);
        } finally {
            monitor.stop();
        }
    }

    /**
     * Stores the entity under its @RiakKey in the bucket of its class, replacing what was there.
     */
    public static Future<Void> storeEntity(final Object entity, final Token token) {
        final JMonitor monitor = JMonitorFactory.start("DATA: RiakCommon.storeEntity");
        return Futures.future(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                store(entity, token);
                return null;
            }
        }, Riak.getExecutionContext()).andThen(new OnComplete<Void>() {
            @Override
            public void onComplete(Throwable throwable, Void aVoid) throws Throwable {
                monitor.stop();
            }
        }, Riak.getExecutionContext());
    }

    /**
     * This blocks the caller's thread, and a Riak failure throws ServiceException.
     */
    public static void storeEntitySync(Object entity, Token token) {
        final JMonitor monitor = JMonitorFactory.start("DATA: RiakCommon.storeEntitySync");
        try {
            store(entity, token);
        } finally {
            monitor.stop();
        }
    }

    /**
     * Keys in the bucket of clazz whose binary index indexName (the client adds "_bin") equals value.
     */
    public static Future<List<String>> binaryIndexSearch(final Class<?> clazz, final String indexName,
                                                         final String value, final Token token) {
        final JMonitor monitor = JMonitorFactory.start("DATA: RiakCommon.binaryIndexSearch");
        return Futures.future(new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                logger.debug("binaryIndexSearch() : " + indexName + " = " + value);
                try {
                    return bucket(clazz).fetchIndex(BinIndex.named(indexName)).withValue(value).execute();
                } catch (RiakException e) {
                    // Only RiakException is wrapped. Any other exception fails the future
                    // unchanged.
                    throw failure("index search " + Riak.getFinalBucketName(clazz) + " " + indexName
                                  + " = " + value, e, token);
                }
            }
        }, Riak.getExecutionContext()).andThen(new OnComplete<List<String>>() {
            @Override
            public void onComplete(Throwable throwable, List<String> keys) throws Throwable {
                monitor.stop();
            }
        }, Riak.getExecutionContext());
    }

    private static <T> T fetch(String id, Class<T> clazz, Token token) {
        logger.debug("fetch() : " + clazz.getSimpleName() + " " + id);
        try {
            return bucket(clazz).fetch(id, clazz).execute();
        } catch (RiakException e) {
            throw failure("fetch " + Riak.getFinalBucketName(clazz) + "/" + id, e, token);
        }
    }

    private static void store(Object entity, Token token) {
        logger.debug("store() : " + entity.getClass().getSimpleName());
        try {
            // The client fetches the current object first, so the store carries its vclock
            bucket(entity.getClass()).store(entity).execute();
        } catch (RiakException e) {
            throw failure("store into " + Riak.getFinalBucketName(entity.getClass()), e, token);
        }
    }

    /**
     * The bucket of clazz. The first use in this JVM writes the @RiakEntity properties to Riak.
     */
    private static Bucket bucket(Class<?> clazz) throws RiakException {
        // A class without @RiakEntity throws IllegalArgumentException here, before any Riak call,
        // so riakEntity below is never null.
        String bucketName = Riak.getFinalBucketName(clazz);
        // Two threads that miss at once both write the properties. The values are the same, and
        // the later put wins.
        Bucket bucket = buckets.get(bucketName);
        if (bucket == null) {
            RiakEntity riakEntity = clazz.getAnnotation(RiakEntity.class);
            logger.info("bucket() : setting properties of " + bucketName + ": allowSiblings="
                        + riakEntity.allowSiblings() + ", lastWriteWins=" + riakEntity.lastWriteWins());
            bucket = Riak.getClient().createBucket(bucketName)
                .allowSiblings(riakEntity.allowSiblings())
                .lastWriteWins(riakEntity.lastWriteWins())
                .execute();
            // The bucket is cached only after its properties are written, so a failed write is
            // tried again on the next use.
            buckets.put(bucketName, bucket);
        }
        return bucket;
    }

    private static ServiceException failure(String what, RiakException cause, Token token) {
        // Each Riak failure is logged at warn level here as well as being thrown.
        logger.warn("Riak " + what + " failed: " + cause);
        // A null token gives a null account id rather than a NullPointerException.
        return new ServiceException("Riak " + what + " failed", cause, token == null ? null : token.getAccountId());
    }
}
