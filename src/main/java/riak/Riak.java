package riak;

import akka.dispatch.ExecutionContexts;

import com.basho.riak.client.IRiakClient;
import com.basho.riak.client.RiakException;
import com.basho.riak.client.RiakFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.ExecutionContext;

/**
 * The shared Riak client and the execution context every data call runs on.
 */
public final class Riak {

    private static final Logger logger = LoggerFactory.getLogger(Riak.class);

    // System property with the URL of Riak's HTTP interface
    public static final String URL_PROPERTY = "riak.url";
    /**
     * This is used when riak.url is unset at the moment of the first getClient call.
     */
    public static final String DEFAULT_URL = "http://127.0.0.1:8098/riak";

    // Riak calls block, so the pool grows with the number of calls in flight. Daemon threads, so an
    // idle pool does not keep the JVM alive.
    private static final ExecutionContext executionContext =
        ExecutionContexts.fromExecutorService(Executors.newCachedThreadPool(new ThreadFactory() {
            // Threads are numbered riak-1, riak-2 and so on over the pool's whole life.
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "riak-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        }));

    /**
     * This is guarded by the class lock that getClient holds.
     */
    private static IRiakClient client;

    private Riak() {
    }

    public static ExecutionContext getExecutionContext() {
        return executionContext;
    }

    /**
     * The bucket name from the class's @RiakEntity annotation.
     */
    public static String getFinalBucketName(Class<?> clazz) {
        // The annotation can be read at runtime because RiakEntity has RUNTIME retention.
        RiakEntity riakEntity = clazz.getAnnotation(RiakEntity.class);
        if (riakEntity == null) {
            throw new IllegalArgumentException(clazz.getName() + " has no @RiakEntity annotation");
        }
        return riakEntity.bucketName();
    }

    /**
     * The HTTP client, built on first use from the riak.url system property as it is at that moment.
     */
    static synchronized IRiakClient getClient() throws RiakException {
        // Once the client exists, later changes to riak.url have no effect.
        if (client == null) {
            String url = System.getProperty(URL_PROPERTY, DEFAULT_URL);
            logger.info("getClient() : Riak HTTP client for " + url);
            client = RiakFactory.httpClient(url);
        }
        return client;
    }
}
