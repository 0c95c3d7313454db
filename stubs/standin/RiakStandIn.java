/*
 * Stand-in for the Riak HTTP interface, limited to the requests the back end's riak package makes
 * through riak-client 1.4.4's HTTP transport: fetch and store of an object, bucket properties (get
 * and set) and exact-match queries on binary secondary indexes. Small in-memory replacement used by
 * tests and the example; not Riak. There are no siblings: a store replaces the object.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps Riak objects, bucket properties and binary-index entries in memory, and answers the HTTP
 * paths the client uses on the loopback address with a cached thread pool. Each request is routed
 * by method and path segments, and the shared maps are touched only under the instance lock.
 */
public class RiakStandIn {

    private static final String INDEX_HEADER_PREFIX = "x-riak-index-";
    private static final String BIN_SUFFIX = "_bin";
    private static final DateTimeFormatter HTTP_DATE =
        DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    // One stored object: what the last store sent, plus the vclock and etag given to it
    private static class StoredObject {
        byte[] value;
        String contentType;
        List<String> links = new ArrayList<>();
        // index name (lower case, with _bin) -> values
        Map<String, Set<String>> binIndexes = new TreeMap<>();
        String vclock;
        String etag;
        ZonedDateTime lastModified;
    }

    private final HttpServer server;
    private final ExecutorService executor;
    // bucket -> key -> object; keys kept sorted so index answers come in key order
    private final Map<String, Map<String, StoredObject>> objects = new HashMap<>();
    // bucket -> properties set by clients (returned over the defaults)
    private final Map<String, JSONObject> bucketProps = new HashMap<>();
    private long writes;

    private RiakStandIn(int port) throws IOException {
        // Small answers without waiting for the client's delayed acknowledgement (read once per JVM)
        System.setProperty("sun.net.httpserver.nodelay", "true");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (Exception e) {
                    send(exchange, 500, "text/plain", (e.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
    }

    /**
     * Starts the stand-in on 127.0.0.1; port 0 picks a free port. The client URL is
     * http://127.0.0.1:PORT/riak.
     */
    public static RiakStandIn start(int port) throws IOException {
        RiakStandIn standIn = new RiakStandIn(port);
        standIn.server.start();
        return standIn;
    }

    /**
     * Forgets every object and bucket property, so that a test starts from an empty store.
     */
    public synchronized void clear() {
        objects.clear();
        bucketProps.clear();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8098;
        RiakStandIn standIn = start(port);
        System.out.println("Riak stand-in listening on http://127.0.0.1:" + standIn.getPort() + "/riak");
    }

    // ---- routing ----

    private void route(HttpExchange exchange) throws IOException, JSONException {
        String method = exchange.getRequestMethod();
        byte[] body = readAll(exchange.getRequestBody());
        String[] path = splitPath(exchange.getRequestURI().getRawPath());
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());

        if (path.length == 2 && path[0].equals("riak")) {
            // /riak/BUCKET : bucket properties
            if (method.equals("GET")) {
                getBucketProps(exchange, path[1]);
                return;
            }
            if (method.equals("PUT")) {
                // Properties such as allow_mult or n_val are stored and echoed back by
                // getBucketProps, but they change nothing about how objects are stored or fetched.
                setBucketProps(exchange, path[1], body);
                return;
            }
        } else if (path.length == 3 && path[0].equals("riak")) {
            // /riak/BUCKET/KEY : one object
            if (method.equals("GET")) {
                fetchObject(exchange, path[1], path[2]);
                return;
            }
            if (method.equals("PUT") || method.equals("POST")) {
                // Only the returnbody query parameter is read. Riak's w, dw, pw and similar
                // parameters are ignored, and the X-Riak-Vclock the client sends is never checked.
                storeObject(exchange, path[1], path[2], body, "true".equals(query.get("returnbody")));
                return;
            }
        } else if (path.length >= 5 && path[0].equals("buckets") && path[2].equals("index")) {
            // /buckets/BUCKET/index/INDEX/VALUE : exact match on a binary index
            if (method.equals("GET")) {
                indexQuery(exchange, path);
                return;
            }
        } else {
            sendText(exchange, 404, "not found\n");
            return;
        }
        // DELETE on an object, and POST to /riak/BUCKET to create a key, both of which Riak
        // supports, get 405 here.
        sendText(exchange, 405, "method " + method + " not supported here\n");
    }

    // ---- bucket properties ----

    private void getBucketProps(HttpExchange exchange, String bucket) throws IOException, JSONException {
        JSONObject props = defaultProps(bucket);
        synchronized (this) {
            JSONObject set = bucketProps.get(bucket);
            if (set != null) {
                for (Iterator<?> it = set.keys(); it.hasNext(); ) {
                    String name = (String) it.next();
                    props.put(name, set.get(name));
                }
            }
        }
        JSONObject answer = new JSONObject().put("props", props);
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void setBucketProps(HttpExchange exchange, String bucket, byte[] body) throws IOException {
        JSONObject given;
        try {
            given = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("props");
        } catch (JSONException e) {
            sendText(exchange, 400, "expected {\"props\":{...}}: " + e.getMessage() + "\n");
            return;
        }
        synchronized (this) {
            JSONObject set = bucketProps.get(bucket);
            if (set == null) {
                set = new JSONObject();
                bucketProps.put(bucket, set);
            }
            try {
                for (Iterator<?> it = given.keys(); it.hasNext(); ) {
                    String name = (String) it.next();
                    set.put(name, given.get(name));
                }
            } catch (JSONException unreached) {
                throw new IllegalStateException(unreached);
            }
        }
        send(exchange, 204, null, null);
    }

    // The properties of a bucket nobody has changed (Riak's usual defaults)
    private static JSONObject defaultProps(String bucket) throws JSONException {
        return new JSONObject()
            .put("name", bucket)
            .put("n_val", 3)
            .put("allow_mult", false)
            .put("last_write_wins", false)
            .put("precommit", new JSONArray())
            .put("postcommit", new JSONArray())
            .put("chash_keyfun", new JSONObject().put("mod", "riak_core_util").put("fun", "chash_std_keyfun"))
            .put("linkfun", new JSONObject().put("mod", "riak_kv_wm_link_walker").put("fun", "mapreduce_linkfun"))
            .put("old_vclock", 86400)
            .put("young_vclock", 20)
            .put("big_vclock", 50)
            .put("small_vclock", 50)
            .put("r", "quorum")
            .put("w", "quorum")
            .put("dw", "quorum")
            .put("rw", "quorum")
            .put("pr", 0)
            .put("pw", 0)
            .put("basic_quorum", false)
            .put("notfound_ok", true);
    }

    // ---- objects ----

    private void fetchObject(HttpExchange exchange, String bucket, String key) throws IOException {
        StoredObject object;
        synchronized (this) {
            Map<String, StoredObject> inBucket = objects.get(bucket);
            object = inBucket == null ? null : inBucket.get(key);
        }
        if (object == null) {
            sendText(exchange, 404, "not found\n");
            return;
        }
        sendObject(exchange, 200, object);
    }

    private void storeObject(HttpExchange exchange, String bucket, String key, byte[] body, boolean returnBody)
        throws IOException {
        Headers headers = exchange.getRequestHeaders();
        StoredObject object = new StoredObject();
        object.value = body;
        object.contentType = headers.getFirst("Content-Type");
        if (object.contentType == null) {
            object.contentType = "application/octet-stream";
        }
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            String name = header.getKey().toLowerCase(Locale.ROOT);
            if (name.equals("link")) {
                for (String value : header.getValue()) {
                    if (!value.trim().isEmpty()) {
                        object.links.add(value.trim());
                    }
                }
            } else if (name.startsWith(INDEX_HEADER_PREFIX) && name.endsWith(BIN_SUFFIX)) {
                // Header names are case-insensitive, so index names are kept in lower case
                String indexName = name.substring(INDEX_HEADER_PREFIX.length());
                Set<String> values = object.binIndexes.get(indexName);
                if (values == null) {
                    values = new LinkedHashSet<>();
                    object.binIndexes.put(indexName, values);
                }
                // One header may carry several values separated by commas
                for (String value : header.getValue()) {
                    for (String part : value.split(",")) {
                        if (!part.trim().isEmpty()) {
                            values.add(part.trim());
                        }
                    }
                }
            }
        }
        synchronized (this) {
            writes++;
            object.vclock = Base64.getEncoder().encodeToString(
                ("standin:" + bucket + "/" + key + ":" + writes).getBytes(StandardCharsets.UTF_8));
            object.etag = "\"" + Long.toString(writes, 36) + "\"";
            object.lastModified = ZonedDateTime.now(ZoneOffset.UTC);
            Map<String, StoredObject> inBucket = objects.get(bucket);
            if (inBucket == null) {
                inBucket = new TreeMap<>();
                objects.put(bucket, inBucket);
            }
            // A store always replaces the previous object, so there are never siblings or a 300
            // Multiple Choices answer, even when allow_mult has been set to true.
            inBucket.put(key, object);
        }
        if (returnBody) {
            sendObject(exchange, 200, object);
        } else {
            send(exchange, 204, null, null);
        }
    }

    private void sendObject(HttpExchange exchange, int status, StoredObject object) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        headers.set("X-Riak-Vclock", object.vclock);
        headers.set("ETag", object.etag);
        headers.set("Last-Modified", HTTP_DATE.format(object.lastModified));
        if (!object.links.isEmpty()) {
            headers.set("Link", String.join(", ", object.links));
        }
        for (Map.Entry<String, Set<String>> index : object.binIndexes.entrySet()) {
            headers.set("X-Riak-Index-" + index.getKey(), String.join(", ", index.getValue()));
        }
        send(exchange, status, object.contentType, object.value);
    }

    // ---- secondary indexes ----

    private void indexQuery(HttpExchange exchange, String[] path) throws IOException {
        String bucket = path[1];
        String indexName = path[3].toLowerCase(Locale.ROOT);
        // Riak also answers range queries, _int indexes and the $key and $bucket indexes. All of
        // these get 400 here.
        if (!indexName.endsWith(BIN_SUFFIX) || path.length != 5) {
            sendText(exchange, 400, "the stand-in answers exact-match queries on _bin indexes only\n");
            return;
        }
        String value = path[4];
        List<String> keys = new ArrayList<>();
        synchronized (this) {
            Map<String, StoredObject> inBucket = objects.get(bucket);
            if (inBucket != null) {
                for (Map.Entry<String, StoredObject> entry : inBucket.entrySet()) {
                    Set<String> values = entry.getValue().binIndexes.get(indexName);
                    if (values != null && values.contains(value)) {
                        keys.add(entry.getKey());
                    }
                }
            }
        }
        String answer = "{\"keys\":" + new JSONArray(keys).toString() + "}";
        send(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    // ---- HTTP helpers ----

    // Path segments, URL-decoded, without empty ones
    private static String[] splitPath(String rawPath) {
        List<String> segments = new ArrayList<>();
        for (String segment : rawPath.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
            }
        }
        return segments.toArray(new String[0]);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                          URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    // body null: no body at all (204)
    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
