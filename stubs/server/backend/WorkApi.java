package backend;

import static backend.Data.obj;
import static backend.Data.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Backend stand-in: assignments and assessments: start, work records, question lists, grading, submit. */
class WorkApi {
    static final String L = "/language/\\w+";

    static void register(Backend b) {
        Data d = b.data;
        b.route("GET", "/sapi/assignable/(worksheet|assessment)/(\\d+)" + L + "/start", true, c -> start(d, c));
        b.route("GET", "/sapi/student_work/v/2/get_for_assignable/(\\d+)" + L, true, c -> records(d, c));
        b.route("GET", "/sapi/question/v/1" + L + "/list", true, c -> questions(d, c));
        b.route("POST", "/sapi/student_work/v/2" + L + "/(\\d+)", true, c -> save(d, c));
        b.route("GET", "/sapi/assignable/worksheet/(\\d+)" + L + "/submit", true,
                c -> ok(submit(d, c, item(d, c, c.m.group(1)))));
        b.route("GET", "/sapi/assignable/v/[01]/assessment/(\\d+)" + L + "/submit", true,
                c -> ok(obj("pointsGained", submit(d, c, item(d, c, c.m.group(1))).get("pointsGainedOnSubmit"))));
    }

    static JsonObject item(Data d, Backend.Call c, String id) {
        for (long room : c.me.classrooms) {
            for (JsonObject w : Data.work(d.room(c.me, room))) {
                if (w.get("id").getAsString().equals(id)) {
                    return w;
                }
            }
        }
        throw new Backend.Fail(404, "Unknown assignable " + id);
    }

    static Object start(Data d, Backend.Call c) {
        JsonObject w = item(d, c, c.m.group(2));
        if (!"NOT_STARTED".equals(d.status(c.me, w))) {
            return obj("status", "error", "message", Data.isAssessment(w) ? "Assessment is already started."
                    : "Worksheet has already been started.");
        }
        d.status.put(c.me.username + "/" + w.get("id").getAsLong(), "STARTED");
        d.records(c.me, w);
        return ok(obj());
    }

    /** The records in question order; the newer screen starts at the first one not answered yet. */
    static Object records(Data d, Backend.Call c) {
        List<Object> views = new ArrayList<>();
        int next = -1;
        for (JsonObject r : d.records(c.me, item(d, c, c.m.group(1)))) {
            if (next < 0 && !answered(r.get("userAnswers"))) {
                next = views.size();
            }
            views.add(view(d, r));
        }
        return ok(obj("nextStudentWorkIndex", Math.max(next, 0), "studentWorkViews", views));
    }

    static Object questions(Data d, Backend.Call c) {
        Map<String, Object> qs = new LinkedHashMap<>();
        for (String kv : c.ex.getRequestURI().getRawQuery().split("&")) {
            if (kv.startsWith("questionIds=")) {
                String id = URLDecoder.decode(kv.substring(12), StandardCharsets.UTF_8);
                JsonObject q = d.question(id);
                if (q == null) {
                    throw new Backend.Fail(404, "Unknown question " + id);
                }
                qs.put(id, q);
            }
        }
        return ok(qs);
    }

    /**
     * Saves a record (an upsert: graded records stay as they are). The app sends a save and a check
     * alike, so an answered worksheet record is graded at once: a wrong first answer where a second
     * attempt is allowed comes back SECOND_ATTEMPT and NOT_GRADED. Assessments wait for the submit.
     */
    static Object save(Data d, Backend.Call c) {
        String id = c.m.group(1);
        JsonObject w = item(d, c, String.valueOf(Long.parseLong(id) % 1000000 / 10));
        for (JsonObject r : d.records(c.me, w)) {
            if (r.get("id").getAsString().equals(id)) {
                if (!graded(r)) {
                    JsonObject b = c.json.getAsJsonObject();
                    for (String k : new String[] {"timeSpent", "numHintsUsed", "numVideosUsed", "videosWatchedIds"}) {
                        if (b.has(k)) {
                            r.add(k, b.get(k));
                        }
                    }
                    JsonElement a = b.get("userAnswers");
                    r.add("userAnswers", a != null && a.isJsonArray() ? a : new JsonArray());
                    r.addProperty("answerStatus", answered(a) ? "NOT_GRADED" : "NOT_ANSWERED");
                    if ("UNVIEWED".equals(r.get("studentWorkStatus").getAsString())) {
                        r.addProperty("studentWorkStatus", "VIEWED");
                    }
                    if (answered(a) && !Data.isAssessment(w)) {
                        grade(d, c.me, r, false);
                    }
                }
                return ok(view(d, r));
            }
        }
        throw new Backend.Fail(404, "Unknown work record " + id);
    }

    static boolean answered(JsonElement a) {
        if (a != null && a.isJsonArray()) {
            for (JsonElement e : a.getAsJsonArray()) {
                if (!e.getAsString().trim().isEmpty() && !e.getAsString().trim().equals("{}")) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean graded(JsonObject r) {
        String st = r.get("answerStatus").getAsString();
        return !st.equals("NOT_ANSWERED") && !st.equals("NOT_GRADED");
    }

    static JsonObject view(Data d, JsonObject r) {
        JsonObject v = r.deepCopy();
        if (graded(r)) {
            v.add("question", d.question(r.get("ccQuestionId").getAsString()));
        }
        return v;
    }

    static String norm(String s) {
        return s.replaceAll("[\\s,]", "").toLowerCase(Locale.US);
    }

    /** Grades the record's answers part by part; 10 points for all parts right, 5 on a second attempt. */
    static void grade(Data d, Data.Student s, JsonObject r, boolean last) {
        JsonArray parts = d.question(r.get("ccQuestionId").getAsString()).getAsJsonArray("contents");
        JsonArray a = r.getAsJsonArray("userAnswers"), right = new JsonArray();
        int n = 0;
        for (int i = 0; i < parts.size(); i++) {
            String answer = parts.get(i).getAsJsonObject().getAsJsonObject("answer").get("answer").getAsString();
            right.add(i < a.size() && norm(a.get(i).getAsString()).equals(norm(answer)));
            n += right.get(i).getAsBoolean() ? 1 : 0;
        }
        boolean second = "SECOND_ATTEMPT".equals(r.get("studentWorkStatus").getAsString());
        if (n < parts.size() && !last && !second && r.get("secondAttemptAllowed").getAsBoolean()) {
            r.addProperty("studentWorkStatus", "SECOND_ATTEMPT");
            r.addProperty("previousAnswer", a.toString());
            return;
        }
        int points = (second ? 5 : 10) * n / parts.size();
        r.addProperty("studentWorkStatus", second ? "SECOND_ATTEMPT" : "FIRST_ATTEMPT");
        r.addProperty("answerStatus", n == parts.size() ? "CORRECT" : n > 0 ? "PARTIALLY_CORRECT" : "INCORRECT");
        r.add("partsCorrect", right);
        r.addProperty("numCorrectParts", n);
        r.addProperty("submitted", true);
        r.addProperty("pointsGained", points);
        d.earned.merge(s.username, points, Integer::sum);
    }

    /**
     * Grades what is still ungraded and answered, marks the item COMPLETED and keeps the result.
     * A worksheet adds 5 points per correct question; an assessment earns its questions' points.
     */
    static Map<String, Object> submit(Data d, Backend.Call c, JsonObject w) {
        long id = w.get("id").getAsLong();
        if ("COMPLETED".equals(d.status(c.me, w))) {
            throw new Backend.Fail(400, "This work has already been submitted.");
        }
        int correct = 0, partial = 0, hints = 0, videos = 0, time = 0, points = 0;
        double score = 0;
        List<JsonObject> l = d.records(c.me, w);
        for (JsonObject r : l) {
            if (!graded(r) && answered(r.get("userAnswers"))) {
                grade(d, c.me, r, true);
                points += Data.isAssessment(w) ? r.get("pointsGained").getAsInt() : 0;
            }
            String st = r.get("answerStatus").getAsString();
            correct += st.equals("CORRECT") ? 1 : 0;
            partial += st.equals("PARTIALLY_CORRECT") ? 1 : 0;
            score += r.get("numCorrectParts").getAsDouble() / r.get("numParts").getAsInt();
            hints += r.get("numHintsUsed").getAsInt();
            videos += r.get("numVideosUsed").getAsInt();
            time += r.get("timeSpent").getAsInt();
        }
        if (!Data.isAssessment(w)) {
            points = 5 * correct;
            d.earned.merge(c.me.username, points, Integer::sum);
        }
        d.status.put(c.me.username + "/" + id, "COMPLETED");
        Map<String, Object> res = obj("id", id, "assignableId", id, "worksheetType", w.get("worksheetType"),
                "numQuestions", l.size(), "numCorrect", correct, "numPartiallyCorrect", partial, "totalScore", score,
                "numHints", hints, "numVideos", videos, "timeSpent", String.format("%02d:%02d", time / 60, time % 60),
                "timeSpentSeconds", time, "status", "submitted", "pointsGainedOnSubmit", points,
                "completedAt", new SimpleDateFormat("MMM d, yyyy", Locale.US).format(new Date()));
        d.submits.put(c.me.username + "/" + id, res);
        return res;
    }
}
