package backend;

import static backend.Data.obj;
import static backend.Data.ok;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Backend stand-in: helpers over a question: videos with captions, read-aloud sound, scratch-paper upload. */
class HelpApi {
    static final Path MEDIA = Paths.get("stubs/server/backend/media");
    /** Uploaded scratch pages by "studentWorkId/page". */
    static final Map<String, byte[]> SCRATCH = new ConcurrentHashMap<>();
    /** Help events: "hint|video/studentWorkId" (newer) or "hint|video/assignableId" (legacy), per student. */
    static final Set<String> USED = ConcurrentHashMap.newKeySet();

    static void register(Backend b) {
        b.route("POST", "/sapi/tenmarket/v/1/(hint|video)_used", true, c -> used(b.data, c, c.p.get("studentWorkId")));
        b.route("POST", "/sapi/tenmarket/(hint|video)_used", true, c -> used(b.data, c, c.p.get("assignableId")));
        b.route("GET", "/sapi/binary/video/(\\d+)", true, c -> video(b.data, c));
        b.route("GET", "/binary/videos/(\\d+)\\.mp4", false, c -> file(b.data, c, "video.mp4", "video/mp4"));
        b.route("GET", "/captions/(\\d+)_(en|es)\\.srt", false, c -> {
            if (!videoOf(b.data, c.m.group(1)).getAsJsonArray("captions").contains(new JsonPrimitive(c.m.group(2)))) {
                throw new Backend.Fail(404, "No captions");
            }
            return file(null, c, c.m.group(2) + ".srt", "text/plain; charset=utf-8");
        });
        b.route("GET", "/sapi/question/([^/]+)/(?:hint/(\\d+)/)?tts(?:/language/(ENGLISH|SPANISH))?", true, c -> tts(b.data, c));
        b.route("GET", "/sound/[\\w-]+\\.wav", false, c -> file(null, c, "tts.wav", "audio/wav"));
        b.route("POST", "/sapi/student_work/v/2/(\\d+)/scratch_paper/(\\d+)", true, HelpApi::scratch);
        b.route("GET", "/scratch/(\\d+)/(\\d+)\\.png", false, c -> {
            byte[] png = SCRATCH.get(c.m.group(1) + "/" + c.m.group(2));
            if (png == null) {
                throw new Backend.Fail(404, "No scratch paper");
            }
            Backend.send(c.ex, 200, "image/png", png);
            return null;
        });
    }

    /** Read-aloud of a question or one of its hints: a sound named by question, hint and language. */
    static Object tts(Data data, Backend.Call c) {
        JsonObject q = data.question(c.m.group(1));
        String hint = c.m.group(2);
        if (q == null || hint != null && Integer.parseInt(hint) > q.getAsJsonArray("hints").size()) {
            throw new Backend.Fail(404, "Nothing to read");
        }
        return ok(obj("soundUrl", "/sound/" + c.m.group(1) + (hint == null ? "" : "-" + hint) + "-"
                + (c.m.group(3) == null ? "ENGLISH" : c.m.group(3)) + ".wav"));
    }

    /** The first hint and the first video used on a piece of work earn a point each. */
    static Object used(Data data, Backend.Call c, String on) {
        String kind = c.m.group(1);
        int points = USED.add(c.me.username + "/" + kind + "/" + on) ? 1 : 0;
        data.earned.merge(c.me.username, points, Integer::sum);
        return ok(obj("eventType", kind.toUpperCase() + "_USED", "pointsEarned", points, "description", ""));
    }

    static JsonObject videoOf(Data data, String id) {
        JsonObject v = data.videos.get(id);
        if (v == null) {
            throw new Backend.Fail(404, "Unknown video " + id);
        }
        return v;
    }

    /** A bare VideoHint: the video's path on the host and an absolute caption URL per language. */
    static Object video(Data data, Backend.Call c) {
        String id = c.m.group(1);
        JsonObject v = videoOf(data, id);
        List<Object> cc = new ArrayList<>();
        for (JsonElement lang : v.getAsJsonArray("captions")) {
            String code = lang.getAsString();
            cc.add(obj("language", code.equals("es") ? "Español" : "English", "languageCode", code,
                    "captionUrl", "http://" + c.header("Host") + "/captions/" + id + "_" + code));
        }
        return obj("sequence", v.get("sequence"), "title", v.get("title"), "description", v.get("description"),
                "url", "/binary/videos/" + id + ".mp4", "closeCaptioned", !cc.isEmpty(), "closeCaptionViews", cc);
    }

    /** Serves a media file; given the data, only for a known video. */
    static Object file(Data data, Backend.Call c, String name, String type) throws Exception {
        if (data != null) {
            videoOf(data, c.m.group(1));
        }
        Backend.send(c.ex, 200, type, Files.readAllBytes(MEDIA.resolve(name)));
        return null;
    }

    /** Keeps the multipart part named "file" as the page of the student work. */
    static Object scratch(Backend.Call c) {
        String body = new String(c.body, StandardCharsets.ISO_8859_1);
        String boundary = body.substring(0, body.indexOf("\r\n"));
        int part = body.indexOf("name=\"file\"");
        if (!boundary.startsWith("--") || part < 0) {
            throw new Backend.Fail(400, "No file part");
        }
        int start = body.indexOf("\r\n\r\n", part) + 4;
        byte[] png = body.substring(start, body.indexOf("\r\n" + boundary, start)).getBytes(StandardCharsets.ISO_8859_1);
        String work = c.m.group(1);
        int page = Integer.parseInt(c.m.group(2));
        SCRATCH.put(work + "/" + page, png);
        return ok(obj("scratchPaperId", Long.parseLong(work) * 10 + page, "url", "/scratch/" + work + "/" + page + ".png",
                "createdAt", System.currentTimeMillis(), "seq", page));
    }
}
