package backend;

import static backend.Data.obj;
import static backend.Data.ok;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/** Backend stand-in: rewards, certificates and the amplifier. */
class RewardsApi {
    static final String[] LEVELS = {"Starter", "Explorer", "Champion", "Legend"};
    static final int[] LEVEL_AT = {0, 50, 150, 300};

    static void register(Backend b) {
        Data d = b.data;
        b.route("GET", "/sapi/student_rewards/points", true, c -> points(d, c.me));
        b.route("GET", "/sapi/student_rewards", true, c -> rewards(d, c));
        b.route("POST", "/sapi/student/tenmarket/get_certificates", true, c -> certificates(d, c.me));
        b.route("GET", "/img/(\\w+)\\.png", false, RewardsApi::image);
        b.route("GET", "/sapi/assignable/(\\d+)/interactive", true, c -> ok(List.of(d.card(c.me, amplifier(d, c)))));
        b.route("GET", "/student/interactive/(\\d+)", false, c -> page(d, c));
    }

    /** Points ever earned: spending lowers the balance, not the level. */
    static int lifetime(Data d, Data.Student s) {
        return s.points + d.earned.getOrDefault(s.username, 0);
    }

    static Object points(Data d, Data.Student s) {
        int p = lifetime(d, s);
        int i = 0;
        while (i + 1 < LEVEL_AT.length && p >= LEVEL_AT[i + 1]) {
            i++;
        }
        int next = i + 1 < LEVEL_AT.length ? LEVEL_AT[i + 1] : p;
        return ok(obj("level", i + 1, "levelName", LEVELS[i], "levelImage", "/img/level" + (i + 1) + ".png",
                "totalPoints", p, "pointsRequiredForNextLevel", next - LEVEL_AT[i],
                "pointsEarnedForNextLevel", p - LEVEL_AT[i]));
    }

    /** The summer classroom's rewards: earned once the student's points reach a reward's points. */
    static Object rewards(Data d, Backend.Call c) {
        JsonObject room = c.room(d, "classroomId");
        if (!room.has("rewards")) {
            throw new Backend.Fail(404, "Rewards are for summer program classes.");
        }
        int p = lifetime(d, c.me);
        List<Object> earned = new ArrayList<>(), unearned = new ArrayList<>();
        for (JsonElement e : room.getAsJsonArray("rewards")) {
            JsonObject r = e.getAsJsonObject();
            int need = r.get("points").getAsInt();
            Map<String, Object> reward = obj("id", r.get("id").getAsLong(), "title", r.get("title").getAsString(),
                    "message", r.get("message").getAsString(), "imageUrl", "/img/reward" + r.get("id") + ".png");
            if (p >= need) {
                earned.add(reward);
            } else {
                unearned.add(obj("reward", reward, "percentageTowardsCompletion", 100f * p / need,
                        "pointsAcquired", p, "pointsNeeded", need - p));
            }
        }
        return ok(obj("earnedCustomRewards", earned, "unearnedCustomRewardsData", unearned));
    }

    /** One per completed main worksheet that carries a certificate (funName), in data order. */
    static Object certificates(Data d, Data.Student s) {
        List<Object> l = new ArrayList<>();
        for (long id : s.classrooms) {
            JsonObject room = d.room(s, id);
            for (JsonObject w : Data.work(room)) {
                if (w.has("funName") && "MAIN".equals(w.get("worksheetType").getAsString())
                        && "COMPLETED".equals(d.status(s, w))) {
                    l.add(obj("funName", w.get("funName").getAsString(), "title", w.get("title").getAsString(),
                            "classroomName", room.get("classroomName").getAsString(), "completedAt", d.at(w, "done"),
                            "worksheetId", w.get("id").getAsLong(),
                            "domainCode", w.get("standard").getAsString().split("\\.")[1]));
                }
            }
        }
        return ok(l);
    }

    /** A square of one colour, chosen by the image's name. */
    static Object image(Backend.Call c) throws Exception {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        int rgb = c.m.group(1).hashCode() & 0xffffff;
        for (int i = 0; i < 32 * 32; i++) {
            img.setRGB(i % 32, i / 32, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        Backend.send(c.ex, 200, "image/png", out.toByteArray());
        return null;
    }

    /** The student's amplifier ("TI") worksheet with the id in the path. */
    static JsonObject amplifier(Data d, Backend.Call c) {
        for (long room : c.me.classrooms) {
            for (JsonObject w : Data.work(d.room(c.me, room))) {
                if (w.get("id").getAsString().equals(c.m.group(1)) && w.has("worksheetType")
                        && "TI".equals(w.get("worksheetType").getAsString())) {
                    return w;
                }
            }
        }
        throw new Backend.Fail(404, "Unknown amplifier " + c.m.group(1));
    }

    /** The amplifier's page for the student whose web session /tcsso/token_login (GamesApi) opened. */
    static Object page(Data d, Backend.Call c) throws Exception {
        String cookie = String.valueOf(c.header("Cookie"));
        c.me = d.tokens.get(cookie.replaceAll(".*lab=([^;]*).*", "$1"));
        if (c.me == null) {
            throw new Backend.Fail(403, "Invalid Token");
        }
        JsonObject w = amplifier(d, c);
        Backend.send(c.ex, 200, "text/html; charset=utf-8", ("<html><body><h1>" + w.get("tiTitle").getAsString()
                + "</h1><p>" + w.get("numQuestions") + " questions</p><a href=\"/home\">Done</a></body></html>")
                .getBytes(StandardCharsets.UTF_8));
        return null;
    }
}
