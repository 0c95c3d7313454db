/*
 * Stand-in for the VKontakte HTTP API methods the back end calls (execute, users.get, wall.post,
 * account.getAppPermissions, and the users.get / friends.get / users.getFollowers / wall.get /
 * wall.getComments calls inside execute code). Small in-memory replacement, loaded from a data file,
 * used by tests and the example; not VKontakte.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VkontakteStandIn {

    /** A post on a wall, as kept in memory; also what getWall hands back to tests. */
    public static class WallPost {
        public final long id;
        public final long ownerId;
        public final long fromId;
        /** Unix seconds. */
        public final long date;
        public final String message;
        public final String attachments;
        public final int likes;
        final List<WallComment> comments = new ArrayList<>();

        WallPost(long id, long ownerId, long fromId, long date, String message, String attachments, int likes) {
            this.id = id;
            this.ownerId = ownerId;
            this.fromId = fromId;
            this.date = date;
            this.message = message;
            this.attachments = attachments;
            this.likes = likes;
        }

        public int getCommentCount() {
            return comments.size();
        }

        @Override
        public String toString() {
            return "WallPost{id=" + id + ", ownerId=" + ownerId + ", fromId=" + fromId + ", date=" + date
                    + ", message=" + message + ", attachments=" + attachments + "}";
        }
    }

    static class WallComment {
        long cid;
        long fromId;
        long date;
        String text;
        int likes;
    }

    static class User {
        long uid;
        String firstName;
        String lastName;
        int sex;
        String screenName;
        String photo;
        String token;
        long permissions;
        Set<Long> friends = new LinkedHashSet<>();
        Set<Long> followers = new LinkedHashSet<>();
        List<WallPost> wall = new ArrayList<>();
    }

    /** An API error; turned into {"error":{...}}. */
    static class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final long DAY = 86400L;

    private final HttpServer server;
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, User> byToken = new LinkedHashMap<>();

    private VkontakteStandIn(HttpServer server) {
        this.server = server;
    }

    public static VkontakteStandIn start(int port, Path dataFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        VkontakteStandIn standIn = new VkontakteStandIn(server);
        try {
            standIn.load(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("Bad data file " + dataFile + ": " + e.getMessage(), e);
        }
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

    /** The posts on a user's wall, newest first (a new list of the kept posts). */
    public synchronized List<WallPost> getWall(long ownerId) {
        User user = users.get(ownerId);
        List<WallPost> result = new ArrayList<>();
        if (user != null) {
            result.addAll(sortedWall(user));
        }
        return result;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: VkontakteStandIn <port> <data file>");
            System.exit(2);
        }
        VkontakteStandIn standIn = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("VKontakte stand-in listening on 127.0.0.1:" + standIn.getPort());
    }

    // ---- data file ----

    private void load(String text) throws JSONException {
        long now = System.currentTimeMillis() / 1000L;
        JSONArray list = new JSONObject(text).getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            JSONObject u = list.getJSONObject(i);
            User user = new User();
            user.uid = u.getLong("uid");
            user.firstName = u.getString("first_name");
            user.lastName = u.getString("last_name");
            user.sex = u.getInt("sex");
            user.screenName = u.optString("screen_name", "id" + user.uid);
            user.photo = u.optString("photo", "");
            user.token = u.has("token") ? u.getString("token") : null;
            user.permissions = u.optLong("permissions", 0);
            addIds(user.friends, u.optJSONArray("friends"));
            addIds(user.followers, u.optJSONArray("followers"));
            JSONArray posts = u.optJSONArray("posts");
            for (int p = 0; posts != null && p < posts.length(); p++) {
                JSONObject o = posts.getJSONObject(p);
                WallPost post = new WallPost(o.getLong("id"), user.uid, o.optLong("from_id", user.uid),
                        now - o.optLong("days_ago", 0) * DAY, o.optString("text", ""),
                        o.has("attachments") ? o.getString("attachments") : null, o.optInt("likes", 0));
                JSONArray comments = o.optJSONArray("comments");
                for (int c = 0; comments != null && c < comments.length(); c++) {
                    JSONObject co = comments.getJSONObject(c);
                    WallComment comment = new WallComment();
                    comment.cid = co.getLong("cid");
                    comment.fromId = co.getLong("from_id");
                    comment.date = now - co.optLong("days_ago", 0) * DAY;
                    comment.text = co.optString("text", "");
                    comment.likes = co.optInt("likes", 0);
                    post.comments.add(comment);
                }
                user.wall.add(post);
            }
            users.put(user.uid, user);
            if (user.token != null) {
                byToken.put(user.token, user);
            }
        }
        // Friendship is symmetric.
        for (User user : users.values()) {
            for (Long friendId : user.friends) {
                User friend = users.get(friendId);
                if (friend != null) {
                    friend.friends.add(user.uid);
                }
            }
        }
    }

    private static void addIds(Set<Long> target, JSONArray ids) throws JSONException {
        for (int i = 0; ids != null && i < ids.length(); i++) {
            target.add(ids.getLong(i));
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = path.substring(path.lastIndexOf('/') + 1);
        // Parameters are read only from the URL query string and the request body is ignored,
        // whereas VKontakte also accepts them in a form-encoded POST body. This stub also applies
        // none of VKontakte's per-second request limits.
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());

        String body;
        synchronized (this) {
            try {
                body = new JSONObject().put("response", call(method, params)).toString();
            } catch (ApiError e) {
                body = errorBody(e, method, params);
            } catch (JSONException | RuntimeException e) {
                body = errorBody(new ApiError(1, "Unknown error occurred: " + e.getMessage()), method, params);
            }
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String errorBody(ApiError e, String method, Map<String, String> params) {
        try {
            JSONArray requestParams = new JSONArray();
            requestParams.put(new JSONObject().put("key", "oauth").put("value", "1"));
            requestParams.put(new JSONObject().put("key", "method").put("value", method));
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (!entry.getKey().equals("access_token")) {
                    requestParams.put(new JSONObject().put("key", entry.getKey()).put("value", entry.getValue()));
                }
            }
            JSONObject error = new JSONObject()
                    .put("error_code", e.code)
                    .put("error_msg", e.getMessage())
                    .put("request_params", requestParams);
            return new JSONObject().put("error", error).toString();
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    // ---- API methods ----

    /** Runs one top-level request. */
    private Object call(String method, Map<String, String> params) throws ApiError, JSONException {
        // Any token listed in the data file may call every method here. The stored permissions are
        // only reported by account.getAppPermissions and never checked, while VKontakte refuses a
        // method such as wall.post when the token lacks the matching access right.
        User me = byToken.get(params.get("access_token"));
        if (me == null) {
            throw new ApiError(5, "User authorization failed: invalid access_token.");
        }
        JSONObject args = new JSONObject();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            args.put(entry.getKey(), entry.getValue());
        }
        if (method.equals("execute")) {
            return execute(me, params.get("code"));
        }
        return apiMethod(me, method, args);
    }

    private Object apiMethod(User me, String method, JSONObject args) throws ApiError, JSONException {
        switch (method) {
            case "users.get":
                return usersGet(me, args);
            case "friends.get":
                return friendsGet(me, args);
            case "users.getFollowers":
                return followersGet(me, args);
            case "wall.get":
                return wallGet(me, args);
            case "wall.getComments":
                return wallGetComments(me, args);
            case "wall.post":
                return wallPost(me, args);
            case "account.getAppPermissions":
                return me.permissions;
            default:
                throw new ApiError(3, "Unknown method passed");
        }
    }

    private JSONArray usersGet(User me, JSONObject args) throws JSONException {
        Set<String> fields = fields(args);
        JSONArray result = new JSONArray();
        String uids = args.optString("uids", "");
        if (uids.trim().isEmpty()) {
            result.put(profile(me, fields));
            return result;
        }
        for (String id : uids.split(",")) {
            User user = users.get(parseId(id.trim()));
            if (user != null) {
                result.put(profile(user, fields));
            }
        }
        return result;
    }

    private JSONArray friendsGet(User me, JSONObject args) throws JSONException {
        User user = target(me, args, "uid");
        Set<String> fields = fields(args);
        JSONArray result = new JSONArray();
        for (Long id : user.friends) {
            User friend = users.get(id);
            if (friend != null) {
                result.put(profile(friend, fields));
            }
        }
        return result;
    }

    private JSONObject followersGet(User me, JSONObject args) throws JSONException {
        User user = target(me, args, "uid");
        Set<String> fields = fields(args);
        int offset = args.optInt("offset", 0);
        int count = args.optInt("count", 100);
        JSONArray items = new JSONArray();
        int index = 0;
        for (Long id : user.followers) {
            User follower = users.get(id);
            if (follower != null && index >= offset && items.length() < count) {
                items.put(profile(follower, fields));
            }
            index++;
        }
        return new JSONObject().put("count", user.followers.size()).put("items", items);
    }

    private JSONArray wallGet(User me, JSONObject args) throws JSONException {
        User owner = target(me, args, "owner_id");
        String filter = args.optString("filter", "all");
        int offset = args.optInt("offset", 0);
        int count = args.optInt("count", 20);
        List<WallPost> posts = new ArrayList<>();
        for (WallPost post : sortedWall(owner)) {
            if (filter.equals("owner") ? post.fromId == owner.uid
                    : filter.equals("others") ? post.fromId != owner.uid : true) {
                posts.add(post);
            }
        }
        JSONArray result = new JSONArray();
        result.put(posts.size());
        for (int i = offset; i < posts.size() && i < offset + count; i++) {
            WallPost post = posts.get(i);
            result.put(new JSONObject()
                    .put("id", post.id)
                    .put("from_id", post.fromId)
                    .put("to_id", post.ownerId)
                    .put("date", post.date)
                    .put("text", post.message == null ? "" : post.message)
                    .put("comments", new JSONObject().put("count", post.comments.size()))
                    .put("likes", new JSONObject().put("count", post.likes)));
        }
        return result;
    }

    private JSONArray wallGetComments(User me, JSONObject args) throws ApiError, JSONException {
        User owner = target(me, args, "owner_id");
        long postId = args.optLong("post_id", 0);
        WallPost post = null;
        for (WallPost each : owner.wall) {
            if (each.id == postId) {
                post = each;
            }
        }
        if (post == null) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: post_id");
        }
        int offset = args.optInt("offset", 0);
        int count = args.optInt("count", 20);
        JSONArray result = new JSONArray();
        result.put(post.comments.size());
        for (int i = offset; i < post.comments.size() && i < offset + count; i++) {
            WallComment comment = post.comments.get(i);
            result.put(new JSONObject()
                    .put("cid", comment.cid)
                    .put("uid", comment.fromId)
                    .put("from_id", comment.fromId)
                    .put("date", comment.date)
                    .put("text", comment.text)
                    .put("likes", new JSONObject().put("count", comment.likes)));
        }
        return result;
    }

    private JSONObject wallPost(User me, JSONObject args) throws ApiError, JSONException {
        User owner = me;
        if (args.has("owner_id")) {
            owner = users.get(parseId(args.getString("owner_id")));
            if (owner == null) {
                throw new ApiError(100, "One of the parameters specified was missing or invalid: owner_id");
            }
        }
        String message = args.has("message") ? args.getString("message") : null;
        String attachments = args.has("attachments") ? args.getString("attachments") : null;
        if (message == null && attachments == null) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: message is empty");
        }
        long id = 1;
        for (WallPost post : owner.wall) {
            id = Math.max(id, post.id + 1);
        }
        owner.wall.add(new WallPost(id, owner.uid, me.uid, System.currentTimeMillis() / 1000L,
                message, attachments, 0));
        return new JSONObject().put("post_id", id);
    }

    // ---- execute ----

    /** Runs `return [API.a.b({...}),API.c.d({...}),...];` call by call, in order. */
    private JSONArray execute(User me, String code) throws ApiError, JSONException {
        // Only a literal array of API calls whose arguments are JSON objects is understood, and
        // any other code gives error 12. VKontakte's execute instead runs general VKScript code,
        // with variables, loops and expressions.
        if (code == null) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: code is undefined");
        }
        String text = code.trim();
        if (!text.startsWith("return") || text.indexOf('[') < 0 || text.lastIndexOf(']') < text.indexOf('[')) {
            throw new ApiError(12, "Unable to compile code");
        }
        String body = text.substring(text.indexOf('[') + 1, text.lastIndexOf(']'));
        JSONArray results = new JSONArray();
        int pos = 0;
        while (true) {
            pos = skip(body, pos, " \t\r\n,");
            if (pos >= body.length()) {
                break;
            }
            if (!body.startsWith("API.", pos)) {
                throw new ApiError(12, "Unable to compile code");
            }
            int open = body.indexOf('(', pos);
            if (open < 0) {
                throw new ApiError(12, "Unable to compile code");
            }
            String method = body.substring(pos + 4, open).trim();
            pos = skip(body, open + 1, " \t\r\n");
            JSONObject args = new JSONObject();
            if (pos < body.length() && body.charAt(pos) == '{') {
                int end = matchBrace(body, pos);
                args = new JSONObject(body.substring(pos, end + 1));
                pos = skip(body, end + 1, " \t\r\n");
            }
            if (pos >= body.length() || body.charAt(pos) != ')') {
                throw new ApiError(12, "Unable to compile code");
            }
            pos++;
            // A failing inner call throws out of this loop, so the whole execute returns that
            // single error. VKontakte instead puts false in that call's slot, lists the failure
            // under execute_errors and still returns the other results.
            results.put(apiMethod(me, method, args));
        }
        return results;
    }

    private static int skip(String s, int pos, String chars) {
        while (pos < s.length() && chars.indexOf(s.charAt(pos)) >= 0) {
            pos++;
        }
        return pos;
    }

    /** Index of the '}' closing the '{' at start, skipping quoted strings. */
    private static int matchBrace(String s, int start) throws ApiError {
        int depth = 0;
        boolean inString = false;
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        throw new ApiError(12, "Unable to compile code");
    }

    // ---- helpers ----

    private JSONObject profile(User user, Set<String> fields) throws JSONException {
        // Sex, photo and screen_name are always returned, and only counters depends on the fields
        // argument. VKontakte's users.get adds such extra fields only when they are named in
        // fields.
        JSONObject profile = new JSONObject()
                .put("uid", user.uid)
                .put("first_name", user.firstName)
                .put("last_name", user.lastName)
                .put("sex", user.sex)
                .put("photo", user.photo)
                .put("screen_name", user.screenName);
        if (fields.contains("counters")) {
            profile.put("counters", new JSONObject()
                    .put("friends", user.friends.size())
                    .put("followers", user.followers.size()));
        }
        return profile;
    }

    private static Set<String> fields(JSONObject args) {
        Set<String> fields = new LinkedHashSet<>();
        for (String field : args.optString("fields", "").split(",")) {
            fields.add(field.trim());
        }
        return fields;
    }

    /** The user named by the given argument, or the token's user when it is absent or unknown. */
    private User target(User me, JSONObject args, String key) {
        if (args.has(key)) {
            User user = users.get(parseId(args.optString(key)));
            if (user != null) {
                return user;
            }
        }
        return me;
    }

    private static long parseId(String id) {
        try {
            return Long.parseLong(id.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Newest first; same date: higher id first. */
    private static List<WallPost> sortedWall(User user) {
        List<WallPost> posts = new ArrayList<>(user.wall);
        posts.sort((a, b) -> a.date != b.date ? Long.compare(b.date, a.date) : Long.compare(b.id, a.id));
        return posts;
    }
}
