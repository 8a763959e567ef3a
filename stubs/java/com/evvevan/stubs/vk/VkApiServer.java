// Stand-in for VK's servers (the API at api.vk.com/method/, the password token grant at
// oauth.vk.com/token and the long-poll server): a small HTTP server on 127.0.0.1 that keeps users,
// friendships, messages and long-poll events in memory, starting from stubs/vk/vk-data.json, and
// answers from that state in the pre-5.0 JSON shapes (uid, mid, read_state).
package com.evvevan.stubs.vk;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VkApiServer {

    public static final File DATA = new File("stubs/vk/vk-data.json");

    private static final int FLAG_UNREAD = 1;
    private static final int FLAG_OUTBOX = 2;
    private static final int MAX_WAIT_SECONDS = 25;
    private static final String[] USER_FIELDS = {"nickname", "domain", "sex", "bdate", "has_mobile", "online", "photo", "photo_medium", "photo_big"};
    private static final Pattern GET_DIALOGS = Pattern.compile("API\\.messages\\.getDialogs\\((\\{[^}]*\\})\\)");
    private static final Pattern USERS_GET_FIELDS = Pattern.compile("API\\.users\\.get\\(\\{[^}]*\"fields\"\\s*:\\s*\"([^\"]*)\"");

    private final HttpServer server;
    private final Map<Long, JsonObject> users = new LinkedHashMap<>();
    private final List<long[]> friendships = new ArrayList<>();
    private final List<JsonObject> messages = new ArrayList<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, Long> longPollKeys = new HashMap<>();
    private final Map<Long, List<JsonArray>> events = new HashMap<>();
    private volatile boolean stopped;
    private int waiting;

    private VkApiServer(int port, File data) throws IOException {
        final JsonObject state = JsonParser.parseString(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement user : state.getAsJsonArray("users")) {
            user.getAsJsonObject().addProperty("online", 0);
            users.put(user.getAsJsonObject().get("uid").getAsLong(), user.getAsJsonObject());
        }
        for (JsonElement pair : state.getAsJsonArray("friends")) {
            friendships.add(new long[]{pair.getAsJsonArray().get(0).getAsLong(), pair.getAsJsonArray().get(1).getAsLong()});
        }
        for (JsonElement message : state.getAsJsonArray("messages")) {
            final JsonObject m = message.getAsJsonObject();
            addMessage(m.get("from").getAsLong(), m.get("to").getAsLong(), m.get("date").getAsLong(), m.get("body").getAsString(), m.get("read_state").getAsInt());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts on 127.0.0.1 at the given port with the state from the data file.
     */
    public static VkApiServer start(int port, File data) throws IOException {
        return new VkApiServer(port, data);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * True while a long-poll request waits for updates.
     */
    public synchronized boolean isLongPolling() {
        return waiting > 0;
    }

    public void stop() {
        stopped = true;
        synchronized (this) {
            notifyAll();
        }
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        final Map<String, String> params = new HashMap<>();
        parseParams(exchange.getRequestURI().getRawQuery(), params);
        parseParams(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
        final String path = exchange.getRequestURI().getPath();

        int status = 200;
        JsonElement result;
        if (path.equals("/token")) {
            result = token(params);
            if (result.getAsJsonObject().has("error")) {
                status = 401;
            }
        } else if (path.equals("/lp")) {
            result = longPollCheck(params);
        } else if (path.startsWith("/method/")) {
            final JsonObject reply = new JsonObject();
            try {
                reply.add("response", call(path.substring("/method/".length()), params));
            } catch (ApiError e) {
                reply.add("error", e.toJson(params));
            }
            result = reply;
        } else {
            status = 404;
            result = new JsonObject();
        }

        final byte[] body = result.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        final OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private synchronized JsonElement token(Map<String, String> params) {
        final JsonObject result = new JsonObject();
        final JsonObject user = findByLogin(params.get("username"));
        if (!"password".equals(params.get("grant_type")) || user == null || !user.get("password").getAsString().equals(params.get("password"))) {
            result.addProperty("error", "invalid_client");
            result.addProperty("error_description", "Username or password is incorrect");
            return result;
        }
        final long uid = user.get("uid").getAsLong();
        final String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, uid);
        if (user.get("online").getAsInt() == 0) {
            user.addProperty("online", 1);
            for (long friend : friendsOf(uid)) {
                pushEvent(friend, event(8, -uid, 0));
            }
        }
        result.addProperty("access_token", token);
        result.addProperty("user_id", uid);
        return result;
    }

    private synchronized JsonElement call(String method, Map<String, String> params) throws ApiError {
        final Long me = tokens.get(params.get("access_token"));
        if (me == null) {
            throw new ApiError(5, "User authorization failed: invalid access_token.");
        }
        switch (method) {
            case "messages.send": {
                final long to = userId(params, "uid");
                final String text = params.get("message");
                if (text == null || text.isEmpty()) {
                    throw new ApiError(100, "One of the parameters specified was missing or invalid: message is undefined");
                }
                final JsonObject message = addMessage(me, to, System.currentTimeMillis() / 1000, text, 0);
                return message.get("mid");
            }
            case "messages.getHistory": {
                final long with = userId(params, "uid");
                final List<JsonObject> history = new ArrayList<>();
                for (int i = messages.size() - 1; i >= 0; i--) {
                    final JsonObject m = messages.get(i);
                    if (between(m, me, with)) {
                        history.add(m);
                    }
                }
                return page(history, me, params, 20);
            }
            case "messages.markAsRead": {
                final String mids = params.get("mids");
                if (mids == null) {
                    throw new ApiError(100, "One of the parameters specified was missing or invalid: mids is undefined");
                }
                for (String mid : mids.split(",")) {
                    for (JsonObject m : messages) {
                        if (m.get("mid").getAsString().equals(mid.trim()) && m.get("to").getAsLong() == me) {
                            m.addProperty("read_state", 1);
                        }
                    }
                }
                return new JsonPrimitive(1);
            }
            case "friends.get": {
                final JsonArray result = new JsonArray();
                for (long friend : friendsOf(userId(params, "uid"))) {
                    result.add(userJson(friend, params.get("fields")));
                }
                return result;
            }
            case "users.get": {
                final JsonArray result = new JsonArray();
                for (String id : params.get("uids").split(",")) {
                    if (!id.trim().isEmpty() && users.containsKey(Long.valueOf(id.trim()))) {
                        result.add(userJson(Long.valueOf(id.trim()), params.get("fields")));
                    }
                }
                return result;
            }
            case "messages.getLongPollServer": {
                final String key = UUID.randomUUID().toString().replace("-", "");
                longPollKeys.put(key, me);
                final JsonObject result = new JsonObject();
                result.addProperty("key", key);
                result.addProperty("server", "127.0.0.1:" + getPort() + "/lp");
                result.addProperty("ts", eventsOf(me).size());
                return result;
            }
            case "execute":
                return execute(me, params.get("code"));
            default:
                throw new ApiError(3, "Unknown method passed");
        }
    }

    /**
     * Runs the one script shape the client sends: the dialogs page with their users.
     */
    private JsonElement execute(long me, String code) throws ApiError {
        final Matcher dialogsCall = GET_DIALOGS.matcher(code == null ? "" : code);
        final Matcher usersCall = USERS_GET_FIELDS.matcher(code == null ? "" : code);
        if (!dialogsCall.find() || !usersCall.find()) {
            throw new ApiError(12, "Unable to compile code");
        }
        final Map<String, String> dialogsParams = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(dialogsCall.group(1)).getAsJsonObject().entrySet()) {
            dialogsParams.put(e.getKey(), e.getValue().getAsString());
        }
        final JsonArray dialogs = page(dialogs(me), me, dialogsParams, 20);
        final JsonArray chats = new JsonArray();
        final JsonArray chatUsers = new JsonArray();
        for (int i = 1; i < dialogs.size(); i++) {
            chats.add(dialogs.get(i));
            chatUsers.add(userJson(dialogs.get(i).getAsJsonObject().get("uid").getAsLong(), usersCall.group(1)));
        }
        final JsonObject result = new JsonObject();
        result.add("chats", chats);
        result.add("users", chatUsers);
        return result;
    }

    private JsonElement longPollCheck(Map<String, String> params) {
        final JsonObject result = new JsonObject();
        final long deadline = System.currentTimeMillis() + 1000L * Math.min(MAX_WAIT_SECONDS, parseInt(params.get("wait"), MAX_WAIT_SECONDS));
        synchronized (this) {
            final Long uid = longPollKeys.get(params.get("key"));
            final int ts = parseInt(params.get("ts"), -1);
            if (uid == null || ts < 0) {
                result.addProperty("failed", 2);
                return result;
            }
            final List<JsonArray> queue = eventsOf(uid);
            long left;
            waiting++;
            while (queue.size() <= ts && !stopped && (left = deadline - System.currentTimeMillis()) > 0) {
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
            waiting--;
            final JsonArray updates = new JsonArray();
            for (int i = Math.min(ts, queue.size()); i < queue.size(); i++) {
                updates.add(queue.get(i));
            }
            result.addProperty("ts", queue.size());
            result.add("updates", updates);
        }
        return result;
    }

    private JsonObject addMessage(long from, long to, long date, String body, int readState) {
        final JsonObject m = new JsonObject();
        m.addProperty("mid", messages.size() + 1);
        m.addProperty("from", from);
        m.addProperty("to", to);
        m.addProperty("date", date);
        m.addProperty("body", body);
        m.addProperty("read_state", readState);
        messages.add(m);
        final int flags = readState == 0 ? FLAG_UNREAD : 0;
        pushEvent(to, event(4, m.get("mid").getAsLong(), flags, from, date, "", body));
        pushEvent(from, event(4, m.get("mid").getAsLong(), flags | FLAG_OUTBOX, to, date, "", body));
        return m;
    }

    /**
     * The newest message of each conversation of the user, newest conversation first.
     */
    private List<JsonObject> dialogs(long me) {
        final Map<Long, JsonObject> last = new LinkedHashMap<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            final JsonObject m = messages.get(i);
            final long partner = m.get("from").getAsLong() == me ? m.get("to").getAsLong() : m.get("from").getAsLong();
            if (between(m, me, partner) && !last.containsKey(partner)) {
                last.put(partner, m);
            }
        }
        return new ArrayList<>(last.values());
    }

    /**
     * [total count, message, ...] for the offset and count parameters, each message as the user sees it.
     */
    private JsonArray page(List<JsonObject> all, long me, Map<String, String> params, int defaultCount) {
        final int offset = Math.max(0, parseInt(params.get("offset"), 0));
        final int count = Math.min(200, parseInt(params.get("count"), defaultCount));
        final JsonArray result = new JsonArray();
        result.add(all.size());
        for (int i = offset; i < all.size() && i < offset + count; i++) {
            final JsonObject m = all.get(i);
            final boolean out = m.get("from").getAsLong() == me;
            final JsonObject seen = new JsonObject();
            seen.add("mid", m.get("mid"));
            seen.add("uid", out ? m.get("to") : m.get("from"));
            seen.add("date", m.get("date"));
            seen.add("read_state", m.get("read_state"));
            seen.addProperty("out", out ? 1 : 0);
            seen.addProperty("title", "");
            seen.add("body", m.get("body"));
            result.add(seen);
        }
        return result;
    }

    private JsonObject userJson(long uid, String fields) {
        final JsonObject user = users.get(uid);
        final JsonObject result = new JsonObject();
        result.addProperty("uid", uid);
        result.add("first_name", user.get("first_name"));
        result.add("last_name", user.get("last_name"));
        for (String field : USER_FIELDS) {
            if (fields != null && (',' + fields.replace(" ", "") + ',').contains(',' + field + ',')) {
                if (user.has(field)) {
                    result.add(field, user.get(field));
                }
            }
        }
        return result;
    }

    private List<Long> friendsOf(long uid) {
        final List<Long> result = new ArrayList<>();
        for (long[] pair : friendships) {
            if (pair[0] == uid) {
                result.add(pair[1]);
            } else if (pair[1] == uid) {
                result.add(pair[0]);
            }
        }
        return result;
    }

    private JsonObject findByLogin(String login) {
        for (JsonObject user : users.values()) {
            if (user.get("login").getAsString().equals(login)) {
                return user;
            }
        }
        return null;
    }

    private long userId(Map<String, String> params, String name) throws ApiError {
        final String value = params.get(name);
        try {
            final long uid = Long.parseLong(value);
            if (users.containsKey(uid)) {
                return uid;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new ApiError(113, "Invalid user id");
    }

    private static boolean between(JsonObject m, long a, long b) {
        final long from = m.get("from").getAsLong();
        final long to = m.get("to").getAsLong();
        return (from == a && to == b) || (from == b && to == a);
    }

    private List<JsonArray> eventsOf(long uid) {
        List<JsonArray> queue = events.get(uid);
        if (queue == null) {
            queue = new ArrayList<>();
            events.put(uid, queue);
        }
        return queue;
    }

    private synchronized void pushEvent(long uid, JsonArray event) {
        eventsOf(uid).add(event);
        notifyAll();
    }

    private static JsonArray event(Object... values) {
        final JsonArray result = new JsonArray();
        for (Object value : values) {
            if (value instanceof Number) {
                result.add((Number) value);
            } else {
                result.add(String.valueOf(value));
            }
        }
        return result;
    }

    private static int parseInt(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static void parseParams(String encoded, Map<String, String> into) throws IOException {
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                final int eq = pair.indexOf('=');
                if (eq > 0) {
                    into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static final class ApiError extends Exception {
        private final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }

        JsonObject toJson(Map<String, String> params) {
            final JsonObject error = new JsonObject();
            error.addProperty("error_code", code);
            error.addProperty("error_msg", getMessage());
            final JsonArray requestParams = new JsonArray();
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (!e.getKey().equals("access_token")) {
                    final JsonObject p = new JsonObject();
                    p.addProperty("key", e.getKey());
                    p.addProperty("value", e.getValue());
                    requestParams.add(p);
                }
            }
            error.add("request_params", requestParams);
            return error;
        }
    }
}
