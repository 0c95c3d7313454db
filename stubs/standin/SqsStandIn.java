/*
 * Stand-in for the Amazon SQS query API, only the SendMessage action the back end calls (through
 * the AWS SDK for Java 1.x). Small in-memory replacement used by tests and the example; not SQS.
 * Messages are kept per queue name (the last segment of the queue URL's path) and can be read back
 * with messages(queueName). No signature check, no receive/delete.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SqsStandIn {

    private final HttpServer server;

    // Queue name -> message bodies, in the order they were sent.
    private final Map<String, List<String>> queues = new HashMap<>();

    private SqsStandIn(HttpServer server) {
        this.server = server;
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = a free port). */
    public static SqsStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        SqsStandIn standIn = new SqsStandIn(server);
        server.createContext("/", standIn::handle);
        server.start();
        return standIn;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The bodies of the messages sent to the queue so far, oldest first (a copy). */
    public synchronized List<String> messages(String queueName) {
        List<String> queue = queues.get(queueName);
        return queue == null ? new ArrayList<>() : new ArrayList<>(queue);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = parseForm(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String action = params.get("Action");
            if (!"POST".equals(exchange.getRequestMethod()) || !"SendMessage".equals(action)) {
                sendError(exchange, "InvalidAction", "The action " + action + " is not valid for this endpoint.");
                return;
            }
            // The SDK moves QueueUrl into the request path; a raw client may still send it.
            String path = params.containsKey("QueueUrl")
                    ? URI.create(params.get("QueueUrl")).getPath()
                    : exchange.getRequestURI().getPath();
            // Only the last path segment counts here, so same-named queues under different account
            // paths share one list; SQS keeps them apart.
            String queueName = path.substring(path.lastIndexOf('/') + 1);
            String body = params.get("MessageBody");
            if (queueName.isEmpty() || body == null) {
                sendError(exchange, "MissingParameter", "QueueUrl and MessageBody are required.");
                return;
            }
            synchronized (this) {
                // A queue comes into being with its first message here; SQS answers a send to a
                // queue that does not exist with an error.
                queues.computeIfAbsent(queueName, k -> new ArrayList<>()).add(body);
            }
            String xml = "<?xml version=\"1.0\"?>"
                    + "<SendMessageResponse xmlns=\"http://queue.amazonaws.com/doc/2012-11-05/\">"
                    + "<SendMessageResult>"
                    + "<MessageId>" + UUID.randomUUID() + "</MessageId>"
                    + "<MD5OfMessageBody>" + md5Hex(body) + "</MD5OfMessageBody>"
                    + "</SendMessageResult>"
                    + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata>"
                    + "</SendMessageResponse>";
            send(exchange, 200, xml);
        } catch (RuntimeException e) {
            send(exchange, 500, "");
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    // Hex MD5 of the UTF-8 bytes: what the SDK compares MD5OfMessageBody against.
    private static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendError(HttpExchange exchange, String code, String message) throws IOException {
        String xml = "<?xml version=\"1.0\"?>"
                + "<ErrorResponse><Error><Type>Sender</Type><Code>" + code + "</Code>"
                + "<Message>" + message.replace("&", "&amp;").replace("<", "&lt;") + "</Message><Detail/></Error>"
                + "<RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>";
        send(exchange, 400, xml);
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    /** Usage: SqsStandIn [port]; runs until killed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        SqsStandIn standIn = start(port);
        System.out.println("SQS stand-in listening on http://127.0.0.1:" + standIn.getPort());
    }
}
