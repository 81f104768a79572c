/*
 * Stand-in for the app's back end, which can't be had here: a small HTTP server (the JDK's
 * com.sun.net.httpserver) with its state in memory. Only the path of a request counts; each
 * area's paths live in its *Routes class. Replies are JSON shaped as the app's callers parse them:
 * "message" is "ok" or an error text. Start: StubServer.main(new String[]{"8080"}), or start(0)
 * in a test for a free port.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /** One request: its method, path, the query and form (or multipart) fields, and the path's groups. */
    public static class Req {
        public String method;
        public String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public Matcher match;

        public String get(String key) {
            return params.get(key);
        }

        public String group(int i) {
            return match.group(i);
        }
    }

    public interface Handler {
        JsonObject handle(Req req) throws Exception;
    }

    /** A handler for the signed-in user that the request names. */
    public interface UserHandler {
        JsonObject handle(Req req, JsonObject user) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String regex, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    /** Tables of records, by name; each record is a JSON object with a String "id". */
    public final Map<String, List<JsonObject>> tables = new ConcurrentHashMap<>();
    /** The last SMS code "sent" to each phone. */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    /** Uploaded files by key. */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private int nextId = 1;
    private HttpServer http;

    public StubServer() {
        AccountRoutes.register(this);
        ProfileRoutes.register(this);
        InquiryRoutes.register(this);
        CarRoutes.register(this);
        PurchaseRoutes.register(this);
        QuoteRoutes.register(this);
        SalesRoutes.register(this);
        ChatRoutes.register(this);
        on("POST", "/upload", req -> {
            String key = req.get("key") != null ? req.get("key") : "upload/" + newId();
            uploads.put(key, req.files.get("file"));
            JsonObject o = new JsonObject();
            o.addProperty("hash", Integer.toHexString(java.util.Arrays.hashCode(req.files.get("file"))));
            o.addProperty("key", key);
            return o;
        });
    }

    /** Adds a route: method GET, POST, PUT or DELETE, and a regex matched against the whole path. */
    public void on(String method, String regex, Handler handler) {
        routes.add(new Route(method, regex, handler));
    }

    /** Adds a route for the signed-in user only (see user); anyone else is told "请先登录". */
    public void signedIn(String method, String regex, UserHandler handler) {
        signedIn(method, regex, () -> message("请先登录"), handler);
    }

    /** Adds a route for the signed-in user only (see user); anyone else gets the denied reply. */
    public void signedIn(String method, String regex, java.util.function.Supplier<JsonObject> denied, UserHandler handler) {
        on(method, regex, req -> {
            JsonObject u = user(req);
            return u == null ? denied.get() : handler.handle(req, u);
        });
    }

    public synchronized String newId() {
        return String.valueOf(nextId++);
    }

    public List<JsonObject> table(String name) {
        return tables.computeIfAbsent(name, k -> java.util.Collections.synchronizedList(new ArrayList<>()));
    }

    public JsonObject find(String table, String id) {
        synchronized (table(table)) {
            for (JsonObject o : table(table)) {
                if (o.get("id").getAsString().equals(id)) {
                    return o;
                }
            }
        }
        return null;
    }

    /** Adds a record with a new id to the table and returns it. */
    public JsonObject insert(String table, JsonObject record) {
        record.addProperty("id", newId());
        table(table).add(record);
        return record;
    }

    /** "Sends" a new SMS code to the phone: it is kept and printed to the log. */
    public String sms(String phone) {
        String code = String.format("%06d", new java.util.Random().nextInt(1000000));
        codes.put(phone, code);
        System.out.println("stub server: SMS code for " + phone + ": " + code);
        return code;
    }

    public boolean checkSms(String phone, String code) {
        return code != null && code.equals(codes.get(phone));
    }

    /** The user that the phone and token params name, or null. */
    public JsonObject user(Req req) {
        String phone = req.get("phone");
        String token = req.get("token");
        synchronized (table("users")) {
            for (JsonObject u : table("users")) {
                if (phone != null && token != null && phone.equals(str(u, "phone_full")) && token.equals(str(u, "token"))) {
                    return u;
                }
            }
        }
        return null;
    }

    public static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    public static JsonObject ok() {
        return message("ok");
    }

    public static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    /** A reply served as an HTML page instead of JSON. */
    public static JsonObject html(String page) {
        JsonObject o = new JsonObject();
        o.addProperty("text/html", page);
        return o;
    }

    public static JsonObject ok(String key, JsonElement value) {
        JsonObject o = ok();
        o.add(key, value);
        return o;
    }

    public static JsonArray array(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) {
            a.add(o.deepCopy());
        }
        return a;
    }

    /** One page of the list (params page and size; 1 and 10 when absent), with total_pages. */
    public static JsonObject page(List<JsonObject> items, Req req) {
        int size = req.get("size") == null ? 10 : Integer.parseInt(req.get("size"));
        int page = req.get("page") == null ? 1 : Integer.parseInt(req.get("page"));
        List<JsonObject> shown = items.subList(Math.min(items.size(), (page - 1) * size), Math.min(items.size(), page * size));
        JsonObject reply = ok("data", array(shown));
        reply.addProperty("total_pages", (items.size() + size - 1) / size);
        return reply;
    }

    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.method = ex.getRequestMethod();
        req.path = ex.getRequestURI().getRawPath();
        parse(ex.getRequestURI().getRawQuery(), req.params);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9), req);
        } else {
            parse(new String(body, StandardCharsets.UTF_8), req.params);
        }
        JsonObject reply = null;
        int status = 200;
        try {
            for (Route r : routes) {
                Matcher m = r.pattern.matcher(req.path);
                if (r.method.equals(req.method) && m.matches()) {
                    req.match = m;
                    reply = r.handler.handle(req);
                    break;
                }
            }
            if (reply == null) {
                status = 404;
                reply = message("not found: " + req.method + " " + req.path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            reply = message("server error: " + e);
        }
        boolean page = reply.size() == 1 && reply.has("text/html");
        byte[] out = (page ? reply.get("text/html").getAsString() : reply.toString()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (page ? "text/html" : "application/json") + "; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                into.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static void multipart(byte[] body, String boundary, Req req) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (head < 0 || !name.find() || name.start() > head) {
                continue;
            }
            String value = part.substring(head + 4, part.length() - 2);
            if (part.substring(0, head).contains("filename=")) {
                req.files.put(name.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                req.params.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = new StubServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stub server: listening on http://127.0.0.1:" + port);
    }
}
