/*
 * STAND-IN SERVER, not part of the app. The app's own backend can't be had, so this small HTTP
 * server (JDK com.sun.net.httpserver only) replaces it for tests and for the start command.
 *
 * - It serves the three hosts the app names (server.example, app-server.example,
 *   app-catalog.example) from one in-memory state, seeded from seed.json beside this file.
 * - The app's URLs stay as they are: shared() sets the JVM proxy properties (http.proxyHost /
 *   http.proxyPort) to this server, so requests arrive in absolute form and are dispatched on
 *   host and path.
 * - Every call reads and changes the stored state; nothing is a canned answer.
 *
 * Endpoints live in one class per area (CatalogApi, AccountApi, …), each with a static
 * register(StandInServer) that adds its routes; init() below calls them. Parameters are the
 * union of query and body (urlencoded, or JSON), the body winning, and the API key is taken
 * from the API-Key header, the api_key query or the api_key form field.
 */
package com.veltera.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class StandInServer {

    /** One route: returns a Map/List (sent as JSON), a Response, or a String. */
    public interface Handler {
        Object handle(Request r) throws Exception;
    }

    /** A raw answer: status, headers, bytes. */
    public static final class Response {
        public int status = 200;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body = new byte[0];

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.body = body;
            if (contentType != null) headers.put("Content-Type", contentType);
        }
    }

    /** One incoming request. */
    public final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body;
        /** Headers to add to the answer (e.g. Set-Cookie). */
        public final Map<String, String> replyHeaders = new LinkedHashMap<>();

        Request(String method, String host, String path) {
            this.method = method;
            this.host = host;
            this.path = path;
        }

        public String param(String name) {
            return params.get(name);
        }

        public String param(String name, String def) {
            String v = params.get(name);
            return v == null ? def : v;
        }

        public int intParam(String name, int def) {
            try {
                return Integer.parseInt(params.get(name).trim());
            } catch (Exception e) {
                return def;
            }
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        public String cookie(String name) {
            String all = header("cookie");
            if (all == null) return null;
            for (String part : all.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1];
            }
            return null;
        }

        public String apiKey() {
            String k = header("api-key");
            if (k == null || k.isEmpty()) k = params.get("api_key");
            return k == null || k.isEmpty() ? null : k;
        }

        /** The user of the API key, or null. */
        public Map<String, Object> user() {
            String k = apiKey();
            return k == null ? null : state.find("users", "api_key", k);
        }

        /** The user of the web session cookie (PHPSESSID), or null. */
        public Map<String, Object> sessionUser() {
            String sid = cookie("PHPSESSID");
            Object id = sid == null ? null : sessions.get(sid);
            return id == null ? null : state.find("users", "id", id);
        }

        /** Starts a web session for the user and sends its cookie. */
        public void startSession(Map<String, Object> user) {
            String sid = UUID.randomUUID().toString().replace("-", "");
            sessions.put(sid, State.num(user.get("id")));
            replyHeaders.put("Set-Cookie", "PHPSESSID=" + sid + "; Path=/");
        }

        /** http://host:port-less base of this request's host, for absolute URLs. */
        public String base() {
            return "http://" + host;
        }
    }

    private static StandInServer shared;

    public final State state = new State();
    final Map<String, Long> sessions = new ConcurrentHashMap<>();
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final Map<String, Handler> prefixes = new ConcurrentHashMap<>();
    private HttpServer server;

    /** The server of this JVM (class loader), started on a free port with the proxy set to it. */
    public static synchronized StandInServer shared() {
        if (shared == null) {
            StandInServer s = new StandInServer();
            s.start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(s.port()));
            System.setProperty("http.nonProxyHosts", "");
            shared = s;
        }
        return shared;
    }

    public StandInServer() {
        reset();
        init();
    }

    private void init() {
        CatalogApi.register(this);
        AccountApi.register(this);
        StaticFiles.register(this);
        DownloadsApi.register(this);
        UserApi.register(this);
        SettingsApi.register(this);
        DetailApi.register(this);
        MessagesApi.register(this);
    }

    /** Back to the seeded state. */
    public synchronized void reset() {
        sessions.clear();
        try (InputStream in = StandInServer.class.getResourceAsStream("seed.json")) {
            state.load(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A route for one path on every host. */
    public void route(String path, Handler h) {
        routes.put(path, h);
    }

    /** A route for one path on one host. */
    public void route(String host, String path, Handler h) {
        routes.put(host + path, h);
    }

    /** A route for every path under a prefix (e.g. "/static/"). */
    public void prefix(String pathPrefix, Handler h) {
        prefixes.put(pathPrefix, h);
    }

    private void start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    // ==================== envelopes ====================

    public static Map<String, Object> ok(Object data) {
        return ok("ok", data);
    }

    public static Map<String, Object> ok(String msg, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", 200);
        m.put("msg", msg);
        if (data != null) m.put("data", data);
        return m;
    }

    public static Map<String, Object> fail(int code, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("msg", msg);
        return m;
    }

    /** Builds a map from key, value pairs. */
    public static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    // ==================== dispatch ====================

    private void serve(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                host = ex.getRequestHeaders().getFirst("Host");
                if (host == null) host = "";
                int colon = host.indexOf(':');
                if (colon >= 0) host = host.substring(0, colon);
            }
            Request r = new Request(ex.getRequestMethod(), host, uri.getPath() == null ? "/" : uri.getPath());
            for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
                r.headers.put(e.getKey().toLowerCase(), e.getValue().get(0));
            }
            parseForm(uri.getRawQuery(), r.params);
            r.body = readAll(ex.getRequestBody());
            String text = new String(r.body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                try {
                    for (Map.Entry<String, Object> e : ((Map<String, Object>) Json.parse(text)).entrySet()) {
                        r.params.put(e.getKey(), String.valueOf(e.getValue()));
                    }
                } catch (RuntimeException ignored) {
                }
            } else if (!text.isEmpty()) {
                parseForm(text, r.params);
            }
            Handler h = routes.get(r.host + r.path);
            if (h == null) h = routes.get(r.path);
            if (h == null) {
                for (Map.Entry<String, Handler> e : prefixes.entrySet()) {
                    if (r.path.startsWith(e.getKey())) h = e.getValue();
                }
            }
            Object out;
            synchronized (state) {
                out = h == null ? new Response(404, "text/plain", ("no route " + r.path).getBytes()) : h.handle(r);
            }
            Response resp;
            if (out instanceof Response) {
                resp = (Response) out;
            } else if (out instanceof String) {
                resp = new Response(200, "text/html; charset=utf-8", ((String) out).getBytes(StandardCharsets.UTF_8));
            } else {
                resp = new Response(200, "application/json; charset=utf-8",
                        Json.write(out).getBytes(StandardCharsets.UTF_8));
            }
            resp.headers.putAll(r.replyHeaders);
            send(ex, resp, "HEAD".equals(r.method));
        } catch (Throwable t) {
            t.printStackTrace();
            send(ex, new Response(200, "application/json; charset=utf-8",
                    Json.write(fail(500, "stand-in error: " + t)).getBytes(StandardCharsets.UTF_8)), false);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, Response resp, boolean head) throws IOException {
        for (Map.Entry<String, String> e : resp.headers.entrySet()) {
            // One header line per "\n"-separated value (several Set-Cookie lines).
            for (String v : e.getValue().split("\n")) ex.getResponseHeaders().add(e.getKey(), v);
        }
        long len = resp.body.length;
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(len));
            ex.sendResponseHeaders(resp.status, -1);
            return;
        }
        ex.sendResponseHeaders(resp.status, len == 0 ? -1 : len);
        if (len > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(resp.body);
            }
        }
    }

    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
