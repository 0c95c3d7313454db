/*
 * Stand-in for the Facebook Graph API as the back end's FbNetwokProvider calls it: FQL reads
 * (/fql), subscribers, posting to /me/feed and the long-lived token exchange. A small in-memory
 * replacement over plain HTTP on 127.0.0.1, filled from a JSON data file, used by tests and the
 * example; not Facebook.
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves a few Graph API paths over HTTP on the loopback address, using data read once from a JSON
 * file at start. Every request runs under the instance lock. Its query-string and form parameters
 * are merged, with the first value kept, and the path then selects FQL, token exchange,
 * subscribers or feed posting. Posts written through /me/feed also become stream rows and are kept
 * for getFeedPosts.
 */
public final class FacebookStandIn {

    private static final long DAY_SECONDS = 86400L;
    private static final long LONG_LIVED_EXPIRES = 5184000L;

    /**
     * Only SELECT, FROM, one optional WHERE of AND-joined conditions and one optional LIMIT are
     * accepted. FQL's ORDER BY and OR are not understood here: they give error 601 or mis-filtered
     * rows, unlike Facebook, which supports them.
     */
    private static final Pattern SELECT = Pattern.compile(
            "(?is)^SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(.+?))?(?:\\s+LIMIT\\s+(\\d+))?$");
    private static final Pattern IN_COND = Pattern.compile("(?is)^(\\w+)\\s+IN\\s*\\((.*)\\)$");
    private static final Pattern CMP_COND = Pattern.compile("(?s)^([\\w.]+)\\s*(>=|<=|!=|<>|=|>|<)\\s*(.+)$");

    /** A post published through POST /me/feed, for read-back by tests. */
    public static final class FeedPost {
        private final String postId;
        private final String message;
        private final String link;
        private final long createdTime;

        FeedPost(String postId, String message, String link, long createdTime) {
            this.postId = postId;
            this.message = message;
            this.link = link;
            this.createdTime = createdTime;
        }

        public String getPostId() { return postId; }
        public String getMessage() { return message; }
        public String getLink() { return link; }
        public long getCreatedTime() { return createdTime; }

        @Override
        public String toString() {
            return "FeedPost{" + postId + ", message=" + message + ", link=" + link + "}";
        }
    }

    /** An error answered as Facebook did: HTTP status plus {"error":{...}}. */
    private static final class FbError extends Exception {
        final int status;
        final String body;

        FbError(int status, String message, String type, int code, Integer subcode) {
            super(message);
            this.status = status;
            try {
                JSONObject err = new JSONObject();
                err.put("message", message);
                err.put("type", type);
                err.put("code", code);
                if (subcode != null) {
                    err.put("error_subcode", subcode.intValue());
                }
                this.body = new JSONObject().put("error", err).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final class TokenInfo {
        final long uid;
        final boolean expired;

        TokenInfo(long uid, boolean expired) {
            this.uid = uid;
            this.expired = expired;
        }
    }

    private static final class Post {
        String postId;
        String message;
        String link;
        long createdTime;
        int likes;
        List<JSONObject> comments = new ArrayList<>();
    }

    private static final class User {
        long uid;
        String name, sex, locale, email, pic;
        Map<String, Integer> permissions = new LinkedHashMap<>();
        Set<Long> friends = new LinkedHashSet<>();
        List<Long> subscribers = new ArrayList<>();
        List<String> likes = new ArrayList<>();
        List<Post> posts = new ArrayList<>();
    }

    private final HttpServer server;
    private final String appId;
    private final String appSecret;
    private final Map<String, TokenInfo> tokens = new LinkedHashMap<>();
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<Long, List<FeedPost>> feedPosts = new HashMap<>();
    private int tokenCounter;

    private FacebookStandIn(int port, Path dataFile) throws IOException {
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
            JSONObject app = data.getJSONObject("app");
            appId = app.getString("id");
            appSecret = app.getString("secret");
            load(data);
        } catch (JSONException e) {
            throw new IOException("Bad data file " + dataFile + ": " + e.getMessage(), e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static FacebookStandIn start(int port, Path dataFile) throws IOException {
        return new FacebookStandIn(port, dataFile);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Posts the user (numeric id as a string) published through POST /me/feed, oldest first. */
    public synchronized List<FeedPost> getFeedPosts(String userId) {
        List<FeedPost> posts = feedPosts.get(Long.parseLong(userId));
        return posts == null ? new ArrayList<FeedPost>() : new ArrayList<>(posts);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: FacebookStandIn <port> <data file>");
            System.exit(2);
        }
        FacebookStandIn standIn = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("FacebookStandIn listening on 127.0.0.1:" + standIn.getPort());
        // The server's dispatcher thread keeps the JVM running until it is killed.
    }

    // ---- data file ----

    private void load(JSONObject data) throws JSONException {
        long now = nowSeconds();
        JSONArray tokenArr = data.getJSONArray("tokens");
        for (int i = 0; i < tokenArr.length(); i++) {
            JSONObject t = tokenArr.getJSONObject(i);
            tokens.put(t.getString("token"), new TokenInfo(t.getLong("uid"), t.optBoolean("expired", false)));
        }
        JSONArray userArr = data.getJSONArray("users");
        for (int i = 0; i < userArr.length(); i++) {
            JSONObject u = userArr.getJSONObject(i);
            User user = new User();
            user.uid = u.getLong("uid");
            user.name = u.getString("name");
            user.sex = u.optString("sex", null);
            user.locale = u.optString("locale", null);
            user.email = u.optString("email", null);
            user.pic = u.optString("pic", null);
            JSONObject perms = u.optJSONObject("permissions");
            if (perms != null) {
                for (Iterator<?> it = perms.keys(); it.hasNext(); ) {
                    String p = (String) it.next();
                    user.permissions.put(p, perms.getInt(p));
                }
            }
            JSONArray arr = u.optJSONArray("friends");
            for (int j = 0; arr != null && j < arr.length(); j++) {
                user.friends.add(arr.getLong(j));
            }
            arr = u.optJSONArray("subscribers");
            for (int j = 0; arr != null && j < arr.length(); j++) {
                user.subscribers.add(arr.getLong(j));
            }
            arr = u.optJSONArray("likes");
            for (int j = 0; arr != null && j < arr.length(); j++) {
                user.likes.add(arr.getString(j));
            }
            arr = u.optJSONArray("posts");
            for (int j = 0; arr != null && j < arr.length(); j++) {
                JSONObject p = arr.getJSONObject(j);
                Post post = new Post();
                post.postId = p.getString("post_id");
                post.message = p.optString("message", "");
                post.link = p.optString("link", null);
                // Times in the data file are given as days_ago and turned into timestamps relative
                // to the moment the file is loaded, so the same data gives different created_time
                // values on each start.
                post.createdTime = now - p.optLong("days_ago", 0) * DAY_SECONDS;
                post.likes = p.optInt("likes", 0);
                JSONArray comments = p.optJSONArray("comments");
                for (int k = 0; comments != null && k < comments.length(); k++) {
                    JSONObject c = comments.getJSONObject(k);
                    JSONObject row = new JSONObject();
                    row.put("id", c.getString("id"));
                    row.put("fromid", c.getLong("fromid"));
                    row.put("text", c.optString("text", ""));
                    row.put("likes", c.optInt("likes", 0));
                    row.put("time", now - c.optLong("days_ago", 0) * DAY_SECONDS);
                    post.comments.add(row);
                }
                user.posts.add(post);
            }
            users.put(user.uid, user);
        }
        // Friendship is symmetric.
        for (User user : users.values()) {
            for (Long f : user.friends) {
                User other = users.get(f);
                if (other != null) {
                    other.friends.add(user.uid);
                }
            }
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        String contentType = "application/json; charset=UTF-8";
        try {
            synchronized (this) {
                String method = ex.getRequestMethod();
                String path = ex.getRequestURI().getRawPath();
                Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
                if ("POST".equals(method)) {
                    byte[] raw = ex.getRequestBody().readAllBytes();
                    params.putAll(parseForm(new String(raw, StandardCharsets.UTF_8)));
                }
                String[] segs = path.replaceAll("^/+|/+$", "").split("/");
                if ("GET".equals(method) && path.equals("/fql")) {
                    body = fql(params);
                } else if ("GET".equals(method) && path.equals("/oauth/access_token")) {
                    body = exchangeToken(params);
                    contentType = "text/plain; charset=UTF-8";
                } else if ("GET".equals(method) && segs.length == 2 && segs[1].equals("subscribers")) {
                    body = subscribers(segs[0], params);
                } else if ("POST".equals(method) && path.equals("/me/feed")) {
                    body = postToFeed(params);
                } else {
                    throw new FbError(400, "Unknown path components: " + path, "OAuthException", 2500, null);
                }
            }
        } catch (FbError e) {
            status = e.status;
            body = e.body;
        } catch (Exception e) {
            status = 500;
            body = "{\"error\":{\"message\":\"An unexpected error has occurred: " + e.toString().replace("\"", "'")
                    + "\",\"type\":\"OAuthException\",\"code\":2}}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Splits on '&', then on the first '='; values are decoded leniently. First value wins. */
    private static Map<String, String> parseForm(String raw) {
        Map<String, String> result = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return result;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            result.putIfAbsent(key, value);
        }
        return result;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // A stray '%' in text the caller did not encode: keep it as sent.
            return s;
        }
    }

    private static long nowSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    // ---- tokens and permissions ----

    /** The uid the token belongs to; unknown token gives 190, an expired one 190/463. */
    private long viewer(String token) throws FbError {
        TokenInfo info = token == null ? null : tokens.get(token);
        if (info == null) {
            throw new FbError(400, "Invalid OAuth access token.", "OAuthException", 190, null);
        }
        if (info.expired) {
            throw new FbError(400, "Error validating access token: Session has expired.", "OAuthException", 190, 463);
        }
        return info.uid;
    }

    private boolean granted(long uid, String permission) {
        User user = users.get(uid);
        Integer v = user == null ? null : user.permissions.get(permission);
        return v != null && v == 1;
    }

    // ---- endpoints ----

    private String exchangeToken(Map<String, String> params) throws FbError {
        if (!"fb_exchange_token".equals(params.get("grant_type"))) {
            throw new FbError(400, "Unsupported grant_type", "OAuthException", 100, null);
        }
        if (!appId.equals(params.get("client_id"))) {
            throw new FbError(400, "Error validating application. Invalid application ID.", "OAuthException", 101, null);
        }
        if (!appSecret.equals(params.get("client_secret"))) {
            throw new FbError(400, "Error validating client secret.", "OAuthException", 1, null);
        }
        long uid = viewer(params.get("fb_exchange_token"));
        // Unlike Facebook, the long-lived token here is a counter-based string that is never
        // marked expired. The expires value is always the fixed LONG_LIVED_EXPIRES, whatever the
        // age of the short-lived token.
        String longLived = "fb-long-" + uid + "-" + (++tokenCounter);
        tokens.put(longLived, new TokenInfo(uid, false));
        return "access_token=" + longLived + "&expires=" + LONG_LIVED_EXPIRES;
    }

    private String subscribers(String who, Map<String, String> params) throws Exception {
        long viewer = viewer(params.get("access_token"));
        User user;
        if ("me".equals(who)) {
            user = users.get(viewer);
        } else {
            try {
                user = users.get(Long.parseLong(who));
            } catch (NumberFormatException e) {
                user = null;
            }
        }
        if (user == null) {
            throw new FbError(400, "Unsupported get request.", "GraphMethodException", 100, null);
        }
        String fields = params.get("fields");
        if (fields == null || fields.isEmpty()) {
            fields = "id,name";
        }
        JSONArray data = new JSONArray();
        for (Long sid : user.subscribers) {
            User s = users.get(sid);
            if (s == null) {
                continue;
            }
            JSONObject row = new JSONObject();
            for (String f : fields.split(",")) {
                f = f.trim();
                if (f.equals("id")) {
                    row.put("id", String.valueOf(s.uid));
                } else if (f.equals("name")) {
                    row.put("name", s.name);
                } else if (f.equals("locale")) {
                    row.put("locale", nullable(s.locale));
                } else if (f.equals("gender")) {
                    row.put("gender", nullable(s.sex));
                } else if (f.equals("email")) {
                    row.put("email", nullable(s.email));
                } else if (f.equals("picture")) {
                    JSONObject pic = new JSONObject().put("url", nullable(s.pic));
                    row.put("picture", new JSONObject().put("data", pic));
                }
            }
            data.put(row);
        }
        return new JSONObject().put("data", data).toString();
    }

    private String postToFeed(Map<String, String> params) throws Exception {
        long viewer = viewer(params.get("access_token"));
        if (!granted(viewer, "publish_actions")) {
            throw new FbError(400, "(#200) The user hasn't authorized the application to perform this action",
                    "OAuthException", 200, null);
        }
        User user = users.get(viewer);
        int max = 0;
        for (Post p : user.posts) {
            String suffix = p.postId.substring(p.postId.indexOf('_') + 1);
            try {
                max = Math.max(max, Integer.parseInt(suffix));
            } catch (NumberFormatException e) {
                // not a "<uid>_<n>" id; ignore
            }
        }
        Post post = new Post();
        post.postId = user.uid + "_" + (max + 1);
        post.message = params.containsKey("message") ? params.get("message") : "";
        post.link = params.get("link");
        post.createdTime = nowSeconds();
        user.posts.add(post);
        feedPosts.computeIfAbsent(user.uid, k -> new ArrayList<>())
                .add(new FeedPost(post.postId, post.message, post.link, post.createdTime));
        return new JSONObject().put("id", post.postId).toString();
    }

    private String fql(Map<String, String> params) throws Exception {
        long viewer = viewer(params.get("access_token"));
        String q = params.get("q");
        if (q == null || q.trim().isEmpty()) {
            throw parserError("empty query");
        }
        return new JSONObject().put("data", new JSONArray(runQuery(q.trim(), viewer))).toString();
    }

    // ---- FQL: SELECT cols FROM table [WHERE cond AND cond ...] [LIMIT n] ----

    private List<JSONObject> runQuery(String fql, long viewer) throws Exception {
        Matcher m = SELECT.matcher(fql);
        if (!m.matches()) {
            throw parserError("unsupported query '" + fql + "'");
        }
        List<String> columns = new ArrayList<>();
        for (String c : m.group(1).split(",")) {
            if (!c.trim().isEmpty()) {
                columns.add(c.trim());
            }
        }
        String table = m.group(2).toLowerCase();
        // The like table is the only one that checks a permission. Here the user table returns
        // email and every other column to any valid token.
        if (table.equals("like") && !granted(viewer, "user_likes")) {
            throw new FbError(400, "(#200) Requires user_likes permission to read the like table",
                    "OAuthException", 200, null);
        }
        List<JSONObject> rows = rows(table);
        if (m.group(3) != null) {
            for (String cond : splitAnd(m.group(3))) {
                rows = filter(rows, cond.trim(), viewer);
            }
        }
        if (table.equals("stream")) {
            // Stream rows always come back newest first, and the other tables come back in
            // data-file order, since no ORDER BY is parsed.
            rows.sort(Comparator.comparingLong((JSONObject r) -> r.optLong("created_time")).reversed());
        }
        if (m.group(4) != null) {
            int limit = Integer.parseInt(m.group(4));
            if (rows.size() > limit) {
                rows = new ArrayList<>(rows.subList(0, limit));
            }
        }
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject row : rows) {
            result.add(project(row, columns, table));
        }
        return result;
    }

    /** All rows of a table, shaped as FQL gave them, plus the columns the WHERE clauses use. */
    private List<JSONObject> rows(String table) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        // Every table lists all users' rows, so a query needs no WHERE clause. Facebook's FQL
        // rejects a query whose WHERE has no indexable column, but no such rule is enforced here.
        for (User u : users.values()) {
            if (table.equals("user")) {
                JSONObject r = new JSONObject();
                r.put("uid", u.uid);
                r.put("name", u.name);
                r.put("locale", nullable(u.locale));
                r.put("email", nullable(u.email));
                r.put("pic", nullable(u.pic));
                r.put("sex", nullable(u.sex));
                r.put("friend_count", u.friends.size());
                rows.add(r);
            } else if (table.equals("friend")) {
                for (Long f : u.friends) {
                    rows.add(new JSONObject().put("uid1", u.uid).put("uid2", f.longValue()));
                }
            } else if (table.equals("like")) {
                for (String obj : u.likes) {
                    rows.add(new JSONObject().put("user_id", u.uid).put("object_id", obj));
                }
            } else if (table.equals("permissions")) {
                JSONObject r = new JSONObject().put("uid", u.uid);
                for (Map.Entry<String, Integer> e : u.permissions.entrySet()) {
                    r.put(e.getKey(), e.getValue().intValue());
                }
                rows.add(r);
            } else if (table.equals("stream")) {
                for (Post p : u.posts) {
                    JSONObject r = new JSONObject();
                    r.put("post_id", p.postId);
                    r.put("message", p.message);
                    r.put("created_time", p.createdTime);
                    r.put("source_id", u.uid);
                    r.put("actor_id", u.uid);
                    r.put("likes", new JSONObject().put("count", p.likes));
                    JSONObject comments = new JSONObject();
                    comments.put("count", p.comments.size());
                    comments.put("comment_list", new JSONArray(p.comments));
                    r.put("comments", comments);
                    rows.add(r);
                }
            } else {
                throw parserError("unknown table '" + table + "'");
            }
        }
        return rows;
    }

    private static List<String> splitAnd(String where) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < where.length(); i++) {
            char c = where.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (depth == 0 && where.regionMatches(true, i, " AND ", 0, 5)) {
                parts.add(where.substring(start, i));
                start = i + 5;
                i += 4;
            }
        }
        parts.add(where.substring(start));
        return parts;
    }

    private List<JSONObject> filter(List<JSONObject> rows, String cond, long viewer) throws Exception {
        List<JSONObject> kept = new ArrayList<>();
        Matcher in = IN_COND.matcher(cond);
        if (in.matches()) {
            // "col IN (SELECT x FROM ...)": the values of the subquery's single column.
            Set<String> values = new HashSet<>();
            for (JSONObject r : runQuery(in.group(2).trim(), viewer)) {
                Iterator<?> keys = r.keys();
                if (keys.hasNext()) {
                    values.add(String.valueOf(r.get((String) keys.next())));
                }
            }
            for (JSONObject row : rows) {
                if (values.contains(String.valueOf(row.opt(in.group(1))))) {
                    kept.add(row);
                }
            }
            return kept;
        }
        Matcher cmp = CMP_COND.matcher(cond);
        if (!cmp.matches()) {
            throw parserError("unsupported condition '" + cond + "'");
        }
        String column = cmp.group(1);
        String op = cmp.group(2);
        String value = cmp.group(3).trim();
        // me() is the only function recognised, and only as the whole right-hand side of a
        // comparison. Quotes are stripped without any unescaping.
        if (value.equalsIgnoreCase("me()")) {
            value = String.valueOf(viewer);
        } else if (value.length() >= 2 && (value.startsWith("'") || value.startsWith("\""))) {
            value = value.substring(1, value.length() - 1);
        }
        for (JSONObject row : rows) {
            Object v = row.opt(column);
            if (v != null && v != JSONObject.NULL && matches(String.valueOf(v), op, value)) {
                kept.add(row);
            }
        }
        return kept;
    }

    private static boolean matches(String left, String op, String right) {
        int c;
        try {
            c = Long.compare(Long.parseLong(left), Long.parseLong(right));
        } catch (NumberFormatException e) {
            c = left.compareTo(right);
        }
        switch (op) {
            case "=": return c == 0;
            case "!=":
            case "<>": return c != 0;
            case ">": return c > 0;
            case "<": return c < 0;
            case ">=": return c >= 0;
            default: return c <= 0;
        }
    }

    /** Keeps the selected columns; "a.b" keeps the nested field. Missing permissions read as 0. */
    private static JSONObject project(JSONObject row, List<String> columns, String table) throws Exception {
        JSONObject out = new JSONObject();
        for (String col : columns) {
            int dot = col.indexOf('.');
            if (table.equals("permissions")) {
                // A permission name missing from the user's data reads as 0. So any column
                // selected from the permissions table, even an unknown name, gives no 602 error.
                out.put(col, row.has(col) ? row.get(col) : Integer.valueOf(0));
            } else if (dot > 0) {
                String outer = col.substring(0, dot);
                String inner = col.substring(dot + 1);
                JSONObject src = row.optJSONObject(outer);
                if (src == null || !src.has(inner)) {
                    throw unknownColumn(col, table);
                }
                JSONObject dst = out.optJSONObject(outer);
                if (dst == null) {
                    dst = new JSONObject();
                    out.put(outer, dst);
                }
                dst.put(inner, src.get(inner));
            } else if (row.has(col)) {
                out.put(col, row.get(col));
            } else {
                throw unknownColumn(col, table);
            }
        }
        return out;
    }

    private static Object nullable(Object o) {
        return o == null ? JSONObject.NULL : o;
    }

    private static FbError parserError(String detail) {
        return new FbError(400, "(#601) Parser error: " + detail, "OAuthException", 601, null);
    }

    private static FbError unknownColumn(String col, String table) {
        return new FbError(400, "(#602) " + col + " is not a member of the " + table + " table.",
                "OAuthException", 602, null);
    }
}
