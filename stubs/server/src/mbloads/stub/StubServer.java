package mbloads.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * A stand-in for the app's backend, which can't be had: a small HTTP server, JDK only, used for
 * tests and for runs of the app. It answers the paths the app calls under /api/v3/ (the WS_*
 * constants of WSConstants), with the reply shapes the app's WS classes parse, and keeps real state
 * in memory (sessions, loads, orders, messages, notifications, ...) seeded from a plain data file.
 *
 * <ul>
 *   <li>{@link #start(int)} listens on 127.0.0.1 only (port 0 picks a free port, see {@link #port()}).</li>
 *   <li>{@link #reset()} throws all state away and re-reads the seed file.</li>
 *   <li>The seed file is system property {@code mbloads.stub.seed}, default
 *       {@code stubs/server/seed.txt} relative to the working directory.</li>
 *   <li>Requests: POST with application/x-www-form-urlencoded or multipart/form-data bodies
 *       (query-string parameters are merged in, so GET works too). Uploaded files are kept in
 *       memory and served at {@code http://127.0.0.1:PORT/uploads/<name>}.</li>
 * </ul>
 * The endpoints themselves are in {@link Api}.
 */
public final class StubServer {

    private final HttpServer server;
    private final ExecutorService pool;
    private final Api api;
    private final Map<String, Integer> calls = new java.util.concurrent.ConcurrentHashMap<>();
    private volatile String failNext;
    private volatile String editNext;
    private volatile Consumer<Map<String, Object>> edit;

    private StubServer(HttpServer server, ExecutorService pool) {
        this.server = server;
        this.pool = pool;
        this.api = new Api();
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port), seeded from the seed file. */
    public static StubServer start(int port) {
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot listen on 127.0.0.1:" + port, e);
        }
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "mbloads-stub");
            t.setDaemon(true);
            return t;
        });
        StubServer s = new StubServer(http, pool);
        try {
            s.reset();
        } catch (RuntimeException e) {
            s.stop();
            throw e;
        }
        http.createContext("/", s::handle);
        http.setExecutor(pool);
        http.start();
        return s;
    }

    /** Stops listening and ends the worker threads. */
    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Re-seeds all state (users, sessions, loads, orders, messages, uploads...) from the seed file. */
    public void reset() {
        Path seed = Path.of(System.getProperty("mbloads.stub.seed", "stubs/server/seed.txt"));
        api.reset(Db.load(seed), "http://127.0.0.1:" + port());
        failNext = null;
        editNext = null;
        calls.clear();
    }

    /** Makes the next request to this endpoint (a path under /api/v3/, e.g. "loads/get_loads") answer status 0, once. */
    public void failNext(String endpoint) {
        failNext = endpoint;
    }

    /** Makes the next reply from this endpoint go through edit before it is sent (e.g. to leave out a field), once. */
    public void editNext(String endpoint, Consumer<Map<String, Object>> edit) {
        this.edit = edit;
        editNext = endpoint;
    }

    /** How many requests this endpoint has had since the last reset. */
    public int calls(String endpoint) {
        return calls.getOrDefault(endpoint, 0);
    }

    /** The port actually listened on. */
    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] a) {
        int port = Integer.parseInt(System.getProperty("mbloads.stub.port", "8089"));
        StubServer s = start(port);
        System.out.println("MbLoads stub backend at http://127.0.0.1:" + s.port() + "/api/v3/");
    }

    // ---------------------------------------------------------------- HTTP plumbing

    /** A parsed request: text fields, uploaded files, and (once authenticated) the user. */
    static final class Req {
        final String method;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, Part> files = new LinkedHashMap<>();
        Db.Row user;

        Req(String method) { this.method = method; }

        /** A text field, trimmed; "" when absent. */
        String p(String k) { String v = params.get(k); return v == null ? "" : v.trim(); }

        boolean has(String k) { return params.containsKey(k); }

        /** An uploaded file part, or null when absent or empty. */
        Part file(String k) { Part f = files.get(k); return f == null || f.data.length == 0 ? null : f; }
    }

    record Part(String filename, String contentType, byte[] data) {}

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/uploads/")) {
                Db.Upload u = api.upload(URLDecoder.decode(path.substring(9), StandardCharsets.UTF_8));
                if (u == null) { send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)); return; }
                ex.getResponseHeaders().set("Content-Type", u.contentType());
                ex.sendResponseHeaders(200, u.bytes().length == 0 ? -1 : u.bytes().length);
                if (u.bytes().length > 0) ex.getResponseBody().write(u.bytes());
                return;
            }
            if (!path.startsWith("/api/v3/")) {
                sendJson(ex, 404, Map.of("status", 0, "message", "Unknown path " + path));
                return;
            }
            Req req = new Req(ex.getRequestMethod());
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) parseForm(q, req);
            byte[] body = ex.getRequestBody().readAllBytes();
            String ctype = ex.getRequestHeaders().getFirst("Content-Type");
            if (ctype != null && ctype.toLowerCase().startsWith("multipart/form-data")) parseMultipart(body, ctype, req);
            else if (body.length > 0) parseForm(new String(body, StandardCharsets.UTF_8), req);
            String endpoint = path.substring(8).replaceAll("/+$", "");
            calls.merge(endpoint, 1, Integer::sum);
            if (endpoint.equals(failNext)) {
                failNext = null;
                sendJson(ex, 200, Map.of("status", 0, "message", "The server is busy, please try again."));
                return;
            }
            Map<String, Object> reply = api.dispatch(endpoint, req);
            if (endpoint.equals(editNext)) {
                editNext = null;
                edit.accept(reply);
            }
            if (Boolean.getBoolean("mbloads.stub.verbose"))
                System.err.println("[stub] " + req.method + " " + path + " " + req.params.keySet() + " -> " + reply.get("status"));
            sendJson(ex, reply.containsKey(Api.NOT_FOUND) ? 404 : 200, reply);
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(ex, 500, Map.of("status", 0, "message", "Server error: " + e));
        }
    }

    private static void sendJson(HttpExchange ex, int code, Map<String, Object> reply) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>(reply);
        out.remove(Api.NOT_FOUND);
        send(ex, code, "application/json; charset=utf-8", Json.write(out).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    static void parseForm(String s, Req req) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            req.params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Splits a multipart/form-data body on its boundary; text parts go to params, file parts to files. */
    static void parseMultipart(byte[] body, String contentType, Req req) {
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
        }
        if (boundary == null) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
            else if (start < body.length && body[start] == '\n') start += 1;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            else if (end >= 1 && body[end - 1] == '\n') end -= 1;
            int hdrEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int sepLen = 4;
            if (hdrEnd < 0 || hdrEnd > end) { hdrEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start); sepLen = 2; }
            if (hdrEnd >= 0 && hdrEnd <= end) {
                String headers = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
                int dataStart = Math.min(hdrEnd + sepLen, end);
                byte[] data = java.util.Arrays.copyOfRange(body, dataStart, end);
                String name = null, filename = null, ptype = null;
                for (String h : headers.split("\r?\n")) {
                    String lower = h.toLowerCase();
                    if (lower.startsWith("content-disposition:")) {
                        name = headerParam(h, "name");
                        filename = headerParam(h, "filename");
                    } else if (lower.startsWith("content-type:")) {
                        ptype = h.substring(13).trim();
                    }
                }
                if (name != null) {
                    if (filename != null) req.files.put(name, new Part(filename, ptype, data));
                    else req.params.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerParam(String header, String key) {
        for (String p : header.split(";")) {
            p = p.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String v = p.substring(eq + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
