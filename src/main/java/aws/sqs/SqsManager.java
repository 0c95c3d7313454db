package aws.sqs;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageResult;

import jmonitor.JMonitor;
import jmonitor.JMonitorFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the ids of newly created level 3 (DNA) accounts to an Amazon SQS queue, where other
 * parts of the back end pick them up.
 *
 * Settings (Java system properties, read where used):
 * <ul>
 *     <li>{@code sqs.endpoint}: the SQS endpoint, read once when the client is built;</li>
 *     <li>{@code sqs.queue.url}: the queue URL, read on every send. Its host and path are what
 *     the request goes to (the SDK takes the endpoint of a full queue URL over the client's).</li>
 * </ul>
 * Credentials come from the SDK's default provider chain (environment, then the system
 * properties {@code aws.accessKeyId} / {@code aws.secretKey}, then the profile file, then the
 * instance profile). Runs against the SQS stand-in set {@code sqs.endpoint} and
 * {@code sqs.queue.url} to it.
 */
public class SqsManager {

    private static final Logger logger = LoggerFactory.getLogger(SqsManager.class);

    public static final String ENDPOINT_PROPERTY = "sqs.endpoint";
    public static final String QUEUE_URL_PROPERTY = "sqs.queue.url";

    public static final String DEFAULT_ENDPOINT = "https://sqs.us-east-1.amazonaws.com";
    /**
     * Derived from DEFAULT_ENDPOINT, so changing that constant also moves the default queue.
     */
    public static final String DEFAULT_QUEUE_URL = DEFAULT_ENDPOINT + "/000000000000/dna-accounts";

    // One client for the program, built on first use.
    private static AmazonSQS client;

    /**
     * Lazily builds the one shared client under the class lock, so concurrent first calls create
     * only one. The endpoint property is read only here; later changes to it have no effect.
     */
    private static synchronized AmazonSQS getClient() {
        if (client == null) {
            AmazonSQSClient sqs = new AmazonSQSClient(new DefaultAWSCredentialsProviderChain());
            sqs.setEndpoint(System.getProperty(ENDPOINT_PROPERTY, DEFAULT_ENDPOINT));
            client = sqs;
        }
        return client;
    }

    /**
     * Sends the account id as the body of one message to the queue at {@code sqs.queue.url}.
     * Blocks until SQS has answered. SDK failures are logged and rethrown
     * ({@link AmazonClientException} is unchecked).
     */
    public static void putDnaAccountIdIntoQueue(String dnaAccountId) {
        logger.info("SqsManager : putDnaAccountIdIntoQueue({})", dnaAccountId);
        final JMonitor monitor = JMonitorFactory.start("Network: SqsManager.putDnaAccountIdIntoQueue");
        try {
            // Read on every send, so a change to sqs.queue.url applies to the next message without
            // rebuilding the client.
            String queueUrl = System.getProperty(QUEUE_URL_PROPERTY, DEFAULT_QUEUE_URL);
            SendMessageResult result = getClient().sendMessage(new SendMessageRequest(queueUrl, dnaAccountId));
            logger.debug("SqsManager : sent {} to {} as message {}", dnaAccountId, queueUrl, result.getMessageId());
        } catch (AmazonClientException e) {
            logger.error("SqsManager : could not send " + dnaAccountId + " to SQS", e);
            // Rethrown after logging so the caller still sees the failure; the finally block stops
            // the monitor on both paths.
            throw e;
        } finally {
            monitor.stop();
        }
    }
}
