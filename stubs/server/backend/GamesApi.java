package backend;

import static backend.Data.obj;
import static backend.Data.ok;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Backend stand-in: math labs and games: labs, game data, game time played and bought. */
class GamesApi {
    final Data data;
    /** Seconds played by "username/day" and game time left by "username/gameId". */
    final Map<String, Integer> played = new HashMap<>(), left = new HashMap<>();

    GamesApi(Data data) {
        this.data = data;
    }

    static void register(Backend b) {
        GamesApi g = new GamesApi(b.data);
        b.route("GET", "/sapi/lab/list/classroom/(\\d+)", true, g::labs);
        b.route("GET", "/tcsso/token_login", false, g::tokenLogin);
        b.route("GET", "/student/math_labs/(?:preview/)?(\\d+)/slide/(-?\\d+)", false, g::labPage);
        b.route("GET", "/tmbinary/videos/tm_lab_student_ftu_(elementary|mshs)\\.mp4", false, c -> {
            Backend.send(c.ex, 200, "video/mp4", Files.readAllBytes(HelpApi.MEDIA.resolve("video.mp4")));
            return null;
        });
        b.route("GET", "/sapi/student/tenmarket/v/2/get_game_data", true, g::gameData);
        b.route("POST", "/sapi/student/tenmarket/get_time_left_for_day", true, c -> ok(g.dayLeft(c.me)));
        b.route("GET", "/sapi/tenmarket/v/1/time_played", true, g::timePlayed);
        b.route("GET", "/sapi/tenmarket/v/1/time_purchased", true, g::timePurchased);
    }

    static int num(JsonObject o, String name, String key) {
        JsonObject m = o.getAsJsonObject(name);
        return m != null && m.has(key) ? m.get(key).getAsInt() : 0;
    }

    Object labs(Backend.Call c) {
        if (data.room(c.me, Long.parseLong(c.m.group(1))) == null) {
            throw new Backend.Fail(404, "Unknown classroom " + c.m.group(1));
        }
        return ok(data.labs.getOrDefault(c.m.group(1), new ArrayList<>()));
    }

    static Object redirect(Backend.Call c, String to) throws IOException {
        c.ex.getResponseHeaders().set("Location", to);
        c.ex.sendResponseHeaders(302, -1);
        c.ex.close();
        return null;
    }

    /** A valid token becomes the lab session's cookie; a bad one is sent to the sign-in page. */
    Object tokenLogin(Backend.Call c) throws IOException {
        String token = c.p.get("authToken");
        if (!data.tokens.containsKey(String.valueOf(token))) {
            return redirect(c, "/login/student");
        }
        c.ex.getResponseHeaders().set("Set-Cookie", "lab=" + token + "; Path=/");
        return redirect(c, c.p.get("next"));
    }

    /** The lab as a plain page: one answer box on the app's math keyboard, and Done back to /home. */
    Object labPage(Backend.Call c) throws IOException {
        Data.Student s = data.tokens.get(String.valueOf(c.header("Cookie")).replaceAll(".*lab=([^;]*).*", "$1"));
        if (s == null) {
            return redirect(c, "/login/student");
        }
        for (long room : s.classrooms) {
            for (JsonObject lab : data.labs.getOrDefault(String.valueOf(room), new ArrayList<>())) {
                if (lab.get("id").getAsString().equals(c.m.group(1))) {
                    String html = "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>"
                            + "<h1>" + lab.get("labName").getAsString() + "</h1><p>" + lab.get("conceptName").getAsString()
                            + ", slide " + c.m.group(2) + "</p><input id=\"a\" onfocus=\"Android.showSoftInput("
                            + data.room(s, room).get("classLevelId") + ")\" onblur=\"Android.hideSoftInput()\">"
                            + "<p><a href=\"/home\">Done</a></p><script>var a = document.getElementById('a');"
                            + "function onMathQuillKeyPress(e) { a.value += e; }"
                            + "function onMoveCursor(n) { a.selectionStart = a.selectionEnd = a.selectionStart + n; }"
                            + "function scrollUpFocusedView() { a.scrollIntoView(); }</script></body></html>";
                    Backend.send(c.ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                    return null;
                }
            }
        }
        throw new Backend.Fail(404, "Unknown lab " + c.m.group(1));
    }

    JsonObject game(Backend.Call c) {
        for (JsonElement g : data.games.getAsJsonArray("list")) {
            if (g.getAsJsonObject().get("gameId").getAsString().equals(c.p.get("gameId"))) {
                return g.getAsJsonObject();
            }
        }
        throw new Backend.Fail(404, "Unknown game " + c.p.get("gameId"));
    }

    int timeLeft(Data.Student s, String gameId) {
        return left.computeIfAbsent(s.username + "/" + gameId,
                k -> num(data.games.getAsJsonObject("gameTime"), s.username, gameId));
    }

    String today(Data.Student s) {
        String day = s.username + "/" + LocalDate.now();
        played.computeIfAbsent(day, k -> num(data.games, "playedToday", s.username));
        return day;
    }

    int dayLeft(Data.Student s) {
        return Math.max(0, data.games.get("secondsPerDay").getAsInt() - played.get(today(s)));
    }

    Object gameData(Backend.Call c) {
        List<Object> games = new ArrayList<>();
        for (JsonElement g : data.games.getAsJsonArray("list")) {
            games.add(obj("timeLeftInSeconds", timeLeft(c.me, g.getAsJsonObject().get("gameId").getAsString()), "game", g));
        }
        return ok(obj("gameCollectionTurnedOn", !c.me.classrooms.isEmpty(), "gameData", games));
    }

    /** The seconds played come off the game's time and the day's. */
    Object timePlayed(Backend.Call c) {
        String id = game(c).get("gameId").getAsString();
        int seconds = Integer.parseInt(c.p.get("secondsPlayed"));
        int game = Math.max(0, timeLeft(c.me, id) - seconds);
        left.put(c.me.username + "/" + id, game);
        played.merge(today(c.me), seconds, Integer::sum);
        return ok(obj("secondsLeftForDay", dayLeft(c.me), "secondsLeftForGame", game, "gameId", Integer.valueOf(id),
                "hasTimeLeft", game > 0));
    }

    /** qty ten-minute packages at the game's base price each, paid with points. */
    Object timePurchased(Backend.Call c) {
        JsonObject g = game(c);
        if (!g.get("pricePackageId").getAsString().equals(c.p.get("packageId"))) {
            throw new Backend.Fail(404, "Unknown package " + c.p.get("packageId"));
        }
        String id = g.get("gameId").getAsString();
        int qty = Integer.parseInt(c.p.get("qty"));
        int cost = g.get("basePrice").getAsInt() * qty;
        if (data.balance(c.me) < cost) {
            return obj("status", "error", "message", "Not enough points", "data", null);
        }
        data.spent.merge(c.me.username, cost, Integer::sum);
        int total = timeLeft(c.me, id) + qty * 600;
        left.put(c.me.username + "/" + id, total);
        long now = System.currentTimeMillis();
        return ok(obj("totalTimeLeft", total, "tenMarketPurchase", obj("tenMarketPurchaseId", "p-" + now,
                "gameId", Integer.valueOf(id), "gameName", g.get("name").getAsString(),
                "schoolYear", String.valueOf(LocalDate.now().getYear()), "timePurchasedSeconds", qty * 600,
                "pointsUsed", cost, "dateCreated", now, "dateModified", now)));
    }
}
