/*
 * Stand-in written for this project. It plays, on one 127.0.0.1 port, the three services the app
 * calls: the app's own server (/api/...), the video-on-demand service (/vod/...) and the object
 * storage (/cos/...). It answers from the data file (stubs/standin-data.json) and an in-memory
 * state: logins hand out tokens, exiting a conference moves it to the history, uploads add
 * resources. Plain JDK HttpServer plus Gson.
 *
 * The app's server takes POST (its parameters in the query), the other two GET. JSON answers are
 * objects with "code" (0 = success) and "message" beside their payload, always with HTTP status
 * 200. Error codes: 1001 wrong account or password, 1002 invalid token,
 * 1003 no such conference, 1004 bad parameter, 1005 no such object, 3000 no more data.
 * Media (/vod/media, /cos/object) and unknown paths answer HTTP 404 when not found; an /api call
 * that is not a POST answers HTTP 405.
 *
 * Start: java standin.StandInServer [port (default 18080)] [data file (default stubs/standin-data.json)]
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.StandInData.Account;
import standin.StandInData.Conference;
import standin.StandInData.Resource;
import standin.StandInData.StoredObject;
import standin.StandInData.VodFile;

public final class StandInServer {
    static final String TOKEN_HEADER = "dmaccesstokenheader";

    static final int OK = 0;
    static final int WRONG_LOGIN = 1001;
    static final int INVALID_TOKEN = 1002;
    static final int NO_SUCH_CONFERENCE = 1003;
    static final int BAD_PARAMETER = 1004;
    static final int NO_SUCH_OBJECT = 1005;
    static final int NO_MORE_DATA = 3000;

    /** The /api paths that need a token (login does not). */
    private static final List<String> TOKEN_APIS = Arrays.asList(
            "/api/user/conferences.json",
            "/api/conference/enter.json",
            "/api/conference/exit.json",
            "/api/conference/upload.json",
            "/api/user/historyconferences.json");

    private final StandInData data;
    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, Account> accountsByToken = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();

    private StandInServer(int port, File dataFile) throws IOException {
        data = new StandInData(dataFile);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1; port 0 picks any free port. */
    public static StandInServer start(int port, File dataFile) {
        try {
            return new StandInServer(port, dataFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/standin-data.json");
        final StandInServer s = start(port, dataFile);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println(s.baseUrl());
        Thread.currentThread().join();   // keep running until killed
    }

    // ---- Routing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/api/") && !"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain; charset=utf-8", "POST only".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/api/")) {
                sendJson(ex, api(path, q, ex.getRequestHeaders().getFirst(TOKEN_HEADER)));
            } else if (path.equals("/vod/files")) {
                sendJson(ex, vodFiles(q));
            } else if (path.startsWith("/vod/media/") && path.endsWith(".mp4")) {
                String fileId = path.substring("/vod/media/".length(), path.length() - ".mp4".length());
                VodFile v = data.vodFilesById.get(fileId);
                sendBytes(ex, v == null ? null : v.mp4, "video/mp4");
            } else if (path.equals("/cos/meta")) {
                sendJson(ex, cosMeta(q));
            } else if (path.equals("/cos/object")) {
                StoredObject o = data.objectsById.get(q.get("objectId"));
                sendBytes(ex, o == null ? null : o.png, "image/png");
            } else {
                sendBytes(ex, null, null);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", ("stand-in error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Answers an /api call, or null for an unknown path. */
    private JsonObject api(String path, Map<String, String> q, String token) {
        if (path.equals("/api/user/login.json")) {
            return login(q.get("account"), q.get("password"));
        }
        if (!TOKEN_APIS.contains(path)) {
            return null;
        }
        Account caller = token == null ? null : accountsByToken.get(token);
        if (caller == null) {
            return result(INVALID_TOKEN, "invalid token");
        }
        switch (path) {
            case "/api/user/conferences.json":
                return conferences(caller);
            case "/api/conference/enter.json":
                return enter(caller, q.get("cn"));
            case "/api/conference/exit.json":
                return exit(caller, q.get("cn"));
            case "/api/conference/upload.json":
                return upload(caller, q.get("cn"), q.get("objectId"), q.get("type"));
            default:
                return history(caller, q.get("page"), q.get("size"));
        }
    }

    // ---- App server ----

    private JsonObject login(String account, String passwordMd5) {
        Account a = data.account(account);
        if (a == null || passwordMd5 == null || !a.passwordMd5.equalsIgnoreCase(passwordMd5.trim())) {
            return result(WRONG_LOGIN, "wrong account or password");
        }
        String token = randomHex(16);
        accountsByToken.put(token, a);

        JsonObject d = new JsonObject();
        d.addProperty("account", a.account);
        d.addProperty("token", token);
        d.addProperty("usersig", "usersig-" + randomHex(8));
        d.addProperty("username", a.username);
        d.addProperty("number", a.number);
        d.addProperty("timezone", a.timezone);
        JsonObject r = result(OK, "ok");
        r.add("data", d);
        return r;
    }

    private synchronized JsonObject conferences(Account caller) {
        long now = System.currentTimeMillis();
        JsonArray list = new JsonArray();
        for (Conference c : data.conferences) {
            if (c.hasMember(caller) && !c.isEnded(now)) {
                list.add(conferenceJson(c));
            }
        }
        JsonObject r = result(OK, "ok");
        r.add("data", list);
        return r;
    }

    private synchronized JsonObject enter(Account caller, String cn) {
        return callersConferences(caller, cn).isEmpty()
                ? result(NO_SUCH_CONFERENCE, "no such conference")
                : result(OK, "ok");
    }

    private synchronized JsonObject exit(Account caller, String cn) {
        List<Conference> found = callersConferences(caller, cn);
        if (found.isEmpty()) {
            return result(NO_SUCH_CONFERENCE, "no such conference");
        }
        for (Conference c : found) {
            c.exited = true;
        }
        return result(OK, "ok");
    }

    private synchronized JsonObject upload(Account caller, String cn, String objectId, String type) {
        List<Conference> found = callersConferences(caller, cn);
        if (found.isEmpty()) {
            return result(NO_SUCH_CONFERENCE, "no such conference");
        }
        Integer resourceType = parseInt(type);
        if (objectId == null || objectId.isEmpty() || resourceType == null || resourceType < 1 || resourceType > 2) {
            return result(BAD_PARAMETER, "bad parameter: objectId and type (1 or 2) are needed");
        }
        Resource r = new Resource();
        r.resourceType = resourceType;
        r.objectId = objectId;
        r.userNumber = caller.number;
        r.createTime = System.currentTimeMillis();
        found.get(0).resources.add(r);
        return result(OK, "ok");
    }

    private synchronized JsonObject history(Account caller, String pageParam, String sizeParam) {
        Integer page = pageParam == null ? Integer.valueOf(1) : parseInt(pageParam);
        Integer size = sizeParam == null ? Integer.valueOf(10) : parseInt(sizeParam);
        if (page == null || size == null || page < 1 || size < 1) {
            return result(BAD_PARAMETER, "bad parameter: page and size start at 1");
        }
        long now = System.currentTimeMillis();
        List<Conference> ended = new ArrayList<>();
        for (Conference c : data.conferences) {
            if (c.hasMember(caller) && c.isEnded(now)) {
                ended.add(c);
            }
        }
        long from = (long) (page - 1) * size;
        if (from >= ended.size()) {
            return result(NO_MORE_DATA, "no more data");
        }
        JsonArray list = new JsonArray();
        for (int i = (int) from; i < ended.size() && i < from + size; i++) {
            Conference c = ended.get(i);
            JsonObject item = conferenceJson(c);
            // The history names the caller "user" and the other side "tuser", as the app reads it.
            if (c.tuser == caller) {
                item.add("user", userJson(c.tuser));
                item.add("tuser", userJson(c.user));
            }
            JsonArray resources = new JsonArray();
            for (Resource res : c.resources) {
                JsonObject o = new JsonObject();
                o.addProperty("resourceType", res.resourceType);
                o.addProperty("objectId", res.objectId);
                o.addProperty("userNumber", res.userNumber);
                o.addProperty("createTime", res.createTime);
                resources.add(o);
            }
            item.add("resources", resources);
            list.add(item);
        }
        JsonObject r = result(OK, "ok");
        r.add("data", list);
        return r;
    }

    /** The caller's entries with that order number (a conference may be listed more than once). */
    private List<Conference> callersConferences(Account caller, String cn) {
        List<Conference> found = new ArrayList<>();
        for (Conference c : data.conferences) {
            if (c.ordernum.equals(cn) && c.hasMember(caller)) {
                found.add(c);
            }
        }
        return found;
    }

    private static JsonObject conferenceJson(Conference c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        if (c.name != null) {
            o.addProperty("name", c.name);
        }
        o.addProperty("ordernum", c.ordernum);
        o.addProperty("starttime", c.starttime);
        o.addProperty("endtime", c.endtime);
        o.add("user", userJson(c.user));
        o.add("tuser", userJson(c.tuser));
        return o;
    }

    private static JsonObject userJson(Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("account", a.account);
        o.addProperty("number", a.number);
        o.addProperty("username", a.username);
        o.addProperty("timezone", a.timezone);
        return o;
    }

    // ---- VOD service ----

    private JsonObject vodFiles(Map<String, String> q) {
        String prefix = q.containsKey("prefix") ? q.get("prefix") : "";
        JsonArray files = new JsonArray();
        for (VodFile v : data.vodFiles) {
            if (v.fileName.startsWith(prefix)) {
                JsonObject o = new JsonObject();
                o.addProperty("fileName", v.fileName);
                o.addProperty("url", baseUrl() + "/vod/media/" + v.fileId + ".mp4");
                o.addProperty("startTime", v.startTime);
                o.addProperty("duration", v.duration);
                files.add(o);
            }
        }
        JsonObject r = result(OK, "ok");
        r.add("files", files);
        return r;
    }

    // ---- Object storage ----

    private JsonObject cosMeta(Map<String, String> q) {
        StoredObject o = data.objectsById.get(q.get("objectId"));
        if (o == null) {
            return result(NO_SUCH_OBJECT, "no such object");
        }
        JsonObject r = result(OK, "ok");
        r.addProperty("ctime", o.ctime);
        return r;
    }

    // ---- Helpers ----

    private static JsonObject result(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    private static Integer parseInt(String s) {
        try {
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> q = new HashMap<>();
        if (rawQuery == null) {
            return q;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(decode(key), decode(value));
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** A JSON answer, or HTTP 404 when json is null (unknown path). */
    private void sendJson(HttpExchange ex, JsonObject json) throws IOException {
        if (json == null) {
            sendBytes(ex, null, null);
            return;
        }
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    /** The bytes with HTTP 200, or HTTP 404 when they are null. */
    private static void sendBytes(HttpExchange ex, byte[] body, String contentType) throws IOException {
        if (body == null) {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, contentType, body);
        }
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length);   // sets Content-Length
        ex.getResponseBody().write(body);
    }
}
