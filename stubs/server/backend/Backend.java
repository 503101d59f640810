/*
 * Stand-in for the app's backend (not the real one; written from the app's callers, see
 * shared notes api.md). A small HTTP server on 127.0.0.1: the API under /sapi, the asset
 * updater under /assets/mobile, the Clever callback and a few host pages. Every answer is
 * computed from the request and backend.Data; nothing is canned.
 */
package backend;

import static backend.Data.obj;
import static backend.Data.ok;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Backend {
    static final Path ASSETS = Paths.get(System.getProperty("backend.assets", "src/main/assets"))
            .toAbsolutePath().normalize();

    interface Handler {
        /** Returns the JSON to send with 200, or null when it has replied itself. */
        Object handle(Call c) throws Exception;
    }

    static class Route {
        final String method;
        final Pattern path;
        final boolean auth;
        final Handler handler;

        Route(String method, String path, boolean auth, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.auth = auth;
            this.handler = handler;
        }
    }

    /** Thrown to answer with an HTTP code and {"status":"error","message":...}. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request: path groups, parameters (query plus form or JSON body), the logged-in student. */
    static class Call {
        final HttpExchange ex;
        final Matcher m;
        final Map<String, String> p = new HashMap<>();
        final byte[] body;
        JsonElement json;
        Data.Student me;

        Call(HttpExchange ex, Matcher m) throws IOException {
            this.ex = ex;
            this.m = m;
            body = ex.getRequestBody().readAllBytes();
            form(ex.getRequestURI().getRawQuery(), p);
            String b = new String(body, StandardCharsets.UTF_8).trim();
            if (b.startsWith("{") || b.startsWith("[")) {
                json = JsonParser.parseString(b);
                if (json.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                        if (e.getValue().isJsonPrimitive()) {
                            p.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            } else if (!b.startsWith("--")) {
                form(b, p);
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        /** The classroom named by the parameter, else by tm-student-classroom-id; it must be the student's. */
        JsonObject room(Data data, String param) {
            String id = p.containsKey(param) ? p.get(param) : header("tm-student-classroom-id");
            JsonObject room = id == null ? null : data.room(me, Long.parseLong(id.trim()));
            if (room == null) {
                throw new Fail(404, "Unknown classroom " + id);
            }
            return room;
        }
    }

    final Data data;
    final List<Route> routes = new ArrayList<>();

    Backend(Data data) {
        this.data = data;
        // Sign-in and session
        route("GET|POST", "/sapi/login/student", false, this::login);
        route("GET|POST", "/sapi/forgot_password", false, this::forgotPassword);
        route("GET", "/login/clever_mobile_kindle", false, this::clever);
        route("GET", "/sapi/student_classroom/get_all_classrooms_open_work", true, this::openWork);
        // Dashboards and points
        route("GET", "/sapi/assignable/v/3/get_work_list/?", true, this::workList);
        route("GET", "/sapi/get_vendor_url/learnosity/android", true, c -> ok(obj("vendorUrl", data.vendorUrl)));
        route("GET", "/sapi/student_rewards/v/1/pointsAvailable", true, c -> ok(data.balance(c.me)));
        // Assets and host pages
        route("GET", "/assets/mobile/manifest.json", false, this::manifest);
        route("GET", "/assets/mobile/(.+)", false, this::asset);
        route("GET", "/|/privacy-policy|/terms-of-use", false, this::page);
        // Work, helpers over a question, reports, practice, games, rewards
        WorkApi.register(this);
        HelpApi.register(this);
        ReportsApi.register(this);
        PracticeApi.register(this);
        GamesApi.register(this);
        RewardsApi.register(this);
    }

    void route(String method, String path, boolean auth, Handler handler) {
        routes.add(new Route(method, path, auth, handler));
    }

    public static HttpServer start(int port) throws IOException {
        Backend b = new Backend(Data.load());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", b::dispatch);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend on http://127.0.0.1:" + server.getAddress().getPort());
    }

    void dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        Object out;
        int code = 200;
        try {
            out = null;
            Route route = null;
            Matcher m = null;
            for (Route r : routes) {
                m = r.path.matcher(path);
                if (m.matches() && ex.getRequestMethod().matches(r.method)) {
                    route = r;
                    break;
                }
            }
            if (route == null) {
                throw new Fail(404, "Not found: " + path);
            }
            Call c = new Call(ex, m);
            if (route.auth) {
                c.me = data.tokens.get(String.valueOf(c.header("tm-auth-token")));
                if (c.me == null) {
                    throw new Fail(403, "Invalid Token");
                }
            }
            out = route.handler.handle(c);
        } catch (Fail f) {
            code = f.code;
            out = obj("status", "error", "message", f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = obj("status", "error", "message", String.valueOf(e));
        }
        if (out != null) {
            send(ex, code, "application/json; charset=utf-8", Data.GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static void form(String s, Map<String, String> into) {
        if (s == null) {
            return;
        }
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) {
                into.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                        i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
    }

    // Sign-in and session

    Object login(Call c) {
        Data.Student s = data.student(c.p.get("username"));
        if (s == null || !s.password.equals(c.p.get("password"))) {
            return obj("status", "error", "message", "Invalid username or password.");
        }
        return data.login(s);
    }

    Object forgotPassword(Call c) {
        Data.Student s = data.student(c.p.get("username"));
        if (s == null) {
            throw new Fail(404, "Unknown username.");
        }
        data.resetRequests.add(s.username);
        return obj("status", "success", "message", "");
    }

    /** Clever's callback: the code names a student; the browser is sent back into the app. */
    Object clever(Call c) throws IOException {
        // In this stub the code from the redirect is matched directly against each student's
        // clever field, whereas in Clever's OAuth sign-in the server first exchanges that code
        // with Clever for an access token and only then learns which user signed in.
        Data.Student s = data.cleverStudent(c.p.get("code"));
        String to = "tenmarks://clever/clever_login_failed";
        if (s != null) {
            to = "tenmarks://clever/clever_login_success?student_profile="
                    + URLEncoder.encode(Data.GSON.toJson(data.login(s)), StandardCharsets.UTF_8).replace("+", "%20");
        }
        c.ex.getResponseHeaders().set("Location", to);
        c.ex.sendResponseHeaders(302, -1);
        c.ex.close();
        return null;
    }

    Object openWork(Call c) {
        return ok(obj("classrooms", data.classrooms(c.me)));
    }

    // Dashboards

    Object workList(Call c) {
        List<JsonObject> cards = new ArrayList<>();
        for (JsonObject w : Data.work(c.room(data, "classroomId"))) {
            if (!"COMPLETED".equals(data.status(c.me, w))) {
                cards.add(data.card(c.me, w));
            }
        }
        return ok(obj("pointsAvailable", data.balance(c.me), "classroomTimeZone", ZoneId.systemDefault().getId(),
                "workViews", cards));
    }

    // Assets: the app's own assets with one file changed; hashes are SHA-1 hex of what is served.

    Object manifest(Call c) throws Exception {
        List<Object> files = new ArrayList<>();
        List<Path> all;
        try (Stream<Path> walk = Files.walk(ASSETS)) {
            all = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        for (Path f : all) {
            String url = ASSETS.relativize(f).toString().replace('\\', '/');
            if (!url.equals("manifest.json")) {
                StringBuilder hash = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-1").digest(assetBytes(url))) {
                    hash.append(String.format("%02x", b));
                }
                files.add(obj("url", url, "name", f.getFileName().toString(), "hash", hash.toString()));
            }
        }
        return obj("version", data.assets.version, "files", files);
    }

    byte[] assetBytes(String url) throws IOException {
        Path f = ASSETS.resolve(url).normalize();
        if (!f.startsWith(ASSETS) || !Files.isRegularFile(f)) {
            throw new Fail(404, "Not found: " + url);
        }
        byte[] b = Files.readAllBytes(f);
        if (url.equals(data.assets.changed)) {
            b = (new String(b, StandardCharsets.UTF_8) + data.assets.append).getBytes(StandardCharsets.UTF_8);
        }
        return b;
    }

    Object asset(Call c) throws IOException {
        String url = c.m.group(1);
        String type = Files.probeContentType(Paths.get(url));
        send(c.ex, 200, type != null ? type : "application/octet-stream", assetBytes(url));
        return null;
    }

    Object page(Call c) throws IOException {
        String title = data.pages.get(c.ex.getRequestURI().getPath());
        // Each host page here holds only its title as a heading, and a path with no entry in
        // data.pages prints null as that title; the site's real privacy policy and terms of use
        // pages carry their full text.
        send(c.ex, 200, "text/html; charset=utf-8",
                ("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
        return null;
    }
}
