package support;

import helpers.UserStateHelper;

import identity.Token;

import java.nio.file.Paths;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import riak.Riak;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

import standin.FacebookStandIn;
import standin.RiakStandIn;
import standin.SqsStandIn;
import standin.VkontakteStandIn;

/**
 * Starts the Riak, Facebook, VKontakte and SQS stand-ins once for all tests, on free ports with
 * the data files of stubs/data, points the settings at them, and initializes UserStateHelper as
 * the back end's start does.
 */
public final class StandIns {

    /**
     * The same name is used in sqs.queue.url and by tests reading the queue's messages.
     */
    public static final String QUEUE = "dna-accounts";

    public static final RiakStandIn RIAK;
    public static final FacebookStandIn FACEBOOK;
    public static final VkontakteStandIn VKONTAKTE;
    public static final SqsStandIn SQS;

    static {
        // Port 0 lets each server take a free port; getPort gives the one taken.
        try {
            RIAK = RiakStandIn.start(0);
            FACEBOOK = FacebookStandIn.start(0, Paths.get("stubs/data/facebook.json"));
            VKONTAKTE = VkontakteStandIn.start(0, Paths.get("stubs/data/vkontakte.json"));
            SQS = SqsStandIn.start(0);
        } catch (Exception e) {
            // Thrown from a static block, this surfaces as ExceptionInInitializerError, and later
            // uses of the class as NoClassDefFoundError.
            throw new IllegalStateException(e);
        }
        // The ports are known only after the servers start, and all settings must be in place
        // before UserStateHelper.initialize runs.
        System.setProperty("riak.url", "http://127.0.0.1:" + RIAK.getPort() + "/riak");
        System.setProperty("facebook.schema", "http");
        System.setProperty("facebook.host", "127.0.0.1:" + FACEBOOK.getPort());
        System.setProperty("facebook.app.id", "test-app-id");
        System.setProperty("facebook.app.secret", "test-app-secret");
        System.setProperty("vkontakte.schema", "http");
        System.setProperty("vkontakte.host", "127.0.0.1:" + VKONTAKTE.getPort() + "/method");
        System.setProperty("sqs.endpoint", "http://127.0.0.1:" + SQS.getPort());
        System.setProperty("sqs.queue.url", "http://127.0.0.1:" + SQS.getPort() + "/queue/" + QUEUE);
        System.setProperty("aws.accessKeyId", "test");
        System.setProperty("aws.secretKey", "test");
        UserStateHelper.initialize(Riak.getExecutionContext());
    }

    private StandIns() {
    }

    /**
     * Makes sure the stand-ins run; the first call starts them.
     */
    public static void start() {
    }

    /**
     * A new device account, so that each test starts from its own device.
     */
    public static Token newDevice() {
        // A random UUID keeps devices of different tests apart.
        return new Token("device-" + UUID.randomUUID());
    }

    public static <T> T await(Future<T> future) throws Exception {
        // Waits at most 60 seconds, then throws a TimeoutException; a failed future rethrows its
        // own exception.
        return Await.result(future, Duration.create(60, TimeUnit.SECONDS));
    }
}
