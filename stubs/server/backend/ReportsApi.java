package backend;

import static backend.Data.obj;
import static backend.Data.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Backend stand-in: results and reports, aggregated from the recorded work. Items of data.json with
 * "answers" are completed work: their records are graded at start ("done": the day offset finished).
 */
class ReportsApi {

    /** Sums over an item's work records; add() sums what the score card shows. */
    static class Tally {
        int n, correct, partial, hints, videos, time, points;
        float score;
        long at;

        Tally add(Tally t) {
            n += t.n;
            score += t.score;
            hints += t.hints;
            videos += t.videos;
            at = Math.max(at, t.at);
            return this;
        }

        float pct() {
            return n == 0 ? 0 : score * 100 / n;
        }

        Map<String, Object> counters(Object... more) {
            return with(obj("numQuestions", n, "numVideosUsed", videos, "numHintsUsed", hints, "latestDateWorkDone", at,
                    "averageScorePercent", pct()), more);
        }
    }

    static Map<String, Object> with(Map<String, Object> m, Object... more) {
        m.putAll(obj(more));
        return m;
    }

    static void register(Backend b) {
        Data d = b.data;
        for (JsonObject room : d.classrooms) {
            for (JsonObject w : Data.work(room)) {
                for (Data.Student s : d.students) {
                    if (w.has("answers") && s.classrooms.contains(room.get("classroomId").getAsLong())) {
                        seed(d, d.records(s, w), w.getAsJsonArray("answers"));
                    }
                }
            }
        }
        b.route("GET", "/sapi/assignable/(\\d+)/result", true, c -> result(d, c));
        b.route("GET", "/sapi/student_reports/assignments_report_by_standard", true, c -> byStandard(d, c));
        b.route("GET", "/sapi/student_reports/get_recent_work(/language/\\w+)?", true, c -> recentWork(d, c));
        b.route("GET", "/sapi/student_reports/assessments(/language/\\w+)?", true, c -> assessments(d, c));
        b.route("GET", "/sapi/student_reports/practice", true, c -> practice(d, c));
    }

    /** Grades seeded answers against the questions' correct answers. */
    static void seed(Data d, List<JsonObject> records, JsonArray answers) {
        for (int i = 0; i < records.size(); i++) {
            JsonObject r = records.get(i);
            JsonArray given = answers.get(i).getAsJsonArray(), ok = new JsonArray();
            JsonArray parts = d.question(r.get("ccQuestionId").getAsString()).getAsJsonArray("contents");
            int right = 0;
            for (int p = 0; p < parts.size(); p++) {
                ok.add(given.get(p).equals(parts.get(p).getAsJsonObject().getAsJsonObject("answer").get("answer")));
                right += ok.get(p).getAsBoolean() ? 1 : 0;
            }
            r.add("userAnswers", given);
            r.add("partsCorrect", ok);
            r.addProperty("numCorrectParts", right);
            r.addProperty("answerStatus", right == parts.size() ? "CORRECT" : right > 0 ? "PARTIALLY_CORRECT" : "INCORRECT");
            r.addProperty("studentWorkStatus", "VIEWED");
            r.addProperty("submitted", true);
            r.addProperty("timeSpent", 60);
        }
    }

    static boolean done(Data d, Data.Student s, JsonObject w) {
        return "COMPLETED".equals(d.status(s, w));
    }

    static String day(long ms) {
        return new SimpleDateFormat("MMM d, yyyy", Locale.US).format(new Date(ms));
    }

    /** A graded question's score: 1 if correct, its share of correct parts if partly correct, else 0. */
    static float score(JsonObject r) {
        String st = r.get("answerStatus").getAsString();
        if (st.equals("CORRECT") || st.equals("REGRADED_CORRECT")) {
            return 1;
        }
        JsonArray parts = r.getAsJsonArray("partsCorrect");
        int right = 0;
        for (JsonElement p : parts) {
            right += p.getAsBoolean() ? 1 : 0;
        }
        return st.equals("PARTIALLY_CORRECT") ? (float) right / parts.size() : 0;
    }

    /** An item's sums; finished on its "done" day at noon, else (submitted while running) now. */
    static Tally tally(Data d, Data.Student s, JsonObject w) {
        Tally t = new Tally();
        for (JsonObject r : d.records(s, w)) {
            t.n++;
            t.score += score(r);
            t.correct += score(r) == 1 ? 1 : 0;
            t.partial += r.get("answerStatus").getAsString().equals("PARTIALLY_CORRECT") ? 1 : 0;
            t.hints += r.get("numHintsUsed").getAsInt();
            t.videos += r.get("numVideosUsed").getAsInt();
            t.time += r.get("timeSpent").getAsInt();
            t.points += r.get("pointsGained").getAsInt();
        }
        t.at = w.has("done") ? d.t0 + w.get("done").getAsLong() * 86400000L : System.currentTimeMillis();
        return t;
    }

    /** Per-question results with their questions (correct answers as strings), and do-over data. */
    static Object result(Data d, Backend.Call c) {
        JsonObject w = WorkApi.item(d, c, c.m.group(1));
        Tally t = tally(d, c.me, w);
        List<Object> results = new ArrayList<>();
        for (JsonObject r : d.records(c.me, w)) {
            JsonObject q = d.question(r.get("ccQuestionId").getAsString());
            JsonArray answers = new JsonArray();
            q.getAsJsonArray("contents").forEach(p -> answers.add(p.getAsJsonObject().getAsJsonObject("answer").get("answer")));
            q.add("answers", answers);
            results.add(obj("studentWorkId", r.get("id"), "index", results.size(), "questionId", r.get("ccQuestionId"),
                    "numHintsUsed", r.get("numHintsUsed"), "numVideosUsed", r.get("numVideosUsed"), "answerStatus",
                    r.get("answerStatus"), "userAnswers", r.get("userAnswers"), "partsCorrect", r.get("partsCorrect"),
                    "hasResult", WorkApi.graded(r), "questionView", q));
        }
        Map<String, Object> doOver = null;
        if (w.has("main")) {
            JsonObject main = WorkApi.item(d, c, w.get("main").getAsString());
            float sum = cumulative(d, c.me, main, w);
            doOver = obj("mainWorksheetAssignableId", main.get("id"), "mainWorksheetScore", tally(d, c.me, main).score,
                    "cumulativeScore", sum, "cumulativePercentage", sum * 100 / d.records(c.me, main).size());
        }
        return ok(obj("score", t.score, "percentage", t.pct(), "numQuestions", t.n, "numQuestionCorrect", t.correct,
                "numQuestionPartiallyCorrect", t.partial, "numQuestionIncorrect", t.n - t.correct - t.partial,
                "timeSpent", t.time, "numVideosUsed", t.videos, "numHintsUsed", t.hints, "pointsEarned", t.points,
                "doOverDataView", doOver, "studentWorkResults", results));
    }

    /** The main worksheet's score counting each question at its better result in the main or the do-over. */
    static float cumulative(Data d, Data.Student s, JsonObject main, JsonObject doOver) {
        float sum = 0;
        for (JsonObject r : d.records(s, main)) {
            float best = score(r);
            for (JsonObject o : done(d, s, doOver) ? d.records(s, doOver) : List.<JsonObject>of()) {
                best = o.get("ccQuestionId").equals(r.get("ccQuestionId")) ? Math.max(best, score(o)) : best;
            }
            sum += best;
        }
        return sum;
    }

    /** The item's standard, or that of a worksheet of the same track in the classroom. */
    static String standard(JsonObject room, JsonObject w) {
        for (JsonObject o : Data.work(room)) {
            if (!w.has("standard") && o.has("standard") && o.get("trackCode").equals(w.get("trackCode"))) {
                return o.get("standard").getAsString();
            }
        }
        return w.has("standard") ? w.get("standard").getAsString() : null;
    }

    static String domain(String standard) {
        return standard.split("\\.")[1];
    }

    /**
     * The score card, a bare object: completed worksheets by domain, standard and track. A domain's
     * average is the mean of its tracks' averages, as the app computes it; the overall one their mean.
     */
    static Object byStandard(Data d, Backend.Call c) {
        JsonObject room = c.room(d, "classroomId");
        Map<String, Map<String, Map<JsonElement, Tally>>> tree = new LinkedHashMap<>();
        Map<JsonElement, JsonElement> names = new LinkedHashMap<>();
        for (JsonObject w : Data.work(room)) {
            if (!Data.isAssessment(w) && done(d, c.me, w)) {
                String std = standard(room, w);
                tree.computeIfAbsent(domain(std), k -> new LinkedHashMap<>()).computeIfAbsent(std, k -> new LinkedHashMap<>())
                        .computeIfAbsent(w.get("trackCode"), k -> new Tally()).add(tally(d, c.me, w));
                names.putIfAbsent(w.get("trackCode"), w.get("title"));
            }
        }
        Tally all = new Tally();
        float sum = 0;
        List<Object> domains = new ArrayList<>();
        for (String dom : tree.keySet()) {
            Tally dt = new Tally();
            float tracksSum = 0;
            int tracks = 0;
            List<Object> standards = new ArrayList<>();
            for (String std : tree.get(dom).keySet()) {
                Tally st = new Tally();
                List<Object> own = new ArrayList<>();
                for (Map.Entry<JsonElement, Tally> t : tree.get(dom).get(std).entrySet()) {
                    st.add(t.getValue());
                    tracksSum += t.getValue().pct();
                    own.add(t.getValue().counters("name", names.get(t.getKey())));
                    tracks++;
                }
                dt.add(st);
                standards.add(st.counters("name", std, "description", d.standards.getOrDefault(std, std), "tracks", own));
            }
            all.add(dt);
            sum += tracksSum / tracks;
            domains.add(dt.counters("name", d.domains.getOrDefault(dom, dom), "averageScorePercent", tracksSum / tracks,
                    "standards", standards));
        }
        return all.counters("domainAveragePercent", domains.isEmpty() ? 0 : sum / domains.size(), "domains", domains);
    }

    static Map<String, Object> sheet(Data d, Data.Student s, JsonObject w) {
        Tally t = done(d, s, w) ? tally(d, s, w) : new Tally();
        return obj("assignableId", w.get("id"), "worksheetType", w.get("worksheetType"), "numQuestions", t.n,
                "totalScore", t.score, "timeSpent", clock(t.time), "status", done(d, s, w) ? "submitted"
                        : "NOT_STARTED".equals(d.status(s, w)) ? "not_started" : "started",
                "completedAt", done(d, s, w) ? day(t.at) : "");
    }

    /** Completed main worksheets, each with its do-overs; a do-over's percentage is the cumulative one. */
    static Object recentWork(Data d, Backend.Call c) {
        JsonObject room = c.room(d, "classroomId");
        List<Object> list = new ArrayList<>();
        for (JsonObject w : Data.work(room)) {
            if (w.has("worksheetType") && w.get("worksheetType").getAsString().equals("MAIN") && done(d, c.me, w)) {
                Map<String, Object> main = sheet(d, c.me, w);
                List<Object> sheets = new ArrayList<>(List.of(main));
                String status = "completed";
                for (JsonObject o : Data.work(room)) {
                    if (o.has("main") && o.get("main").equals(w.get("id"))) {
                        Map<String, Object> m = sheet(d, c.me, o);
                        m.put("cumulativePercentage", cumulative(d, c.me, w, o) * 100 / d.records(c.me, w).size());
                        sheets.add(m);
                        status = done(d, c.me, o) ? status : "do_over_generated";
                    }
                }
                list.add(obj("title", w.get("title"), "status", status, "completedAt", main.get("completedAt"),
                        "dueDate", day(d.at(w, "due")), "worksheets", sheets));
            }
        }
        return ok(obj("numCompletedAssignments", list.size(), "userAssignments", list));
    }

    /** The assessments begun so far, by assessment type; completed ones with their scores. */
    static Object assessments(Data d, Backend.Call c) {
        JsonObject room = c.room(d, "classroomId");
        Map<String, List<Object>> sets = new LinkedHashMap<>();
        Map<String, Object> level = obj("displayName", room.get("classLevelName"));
        int completed = 0;
        for (JsonObject w : Data.work(room)) {
            if (Data.isAssessment(w) && d.at(w, "start") < System.currentTimeMillis()) {
                boolean fin = done(d, c.me, w);
                Tally t = fin ? tally(d, c.me, w) : new Tally();
                completed += fin ? 1 : 0;
                String std = standard(room, w), type = w.get("assessmentType").getAsString().toLowerCase(Locale.US);
                // An unfinished one has no score yet, but its questions are counted.
                int n = fin || !w.has("numQuestions") ? t.n : w.get("numQuestions").getAsInt();
                Object[] score = {"numQuestions", n, "score", t.score, "percentage", t.pct()};
                List<Object> doms = new ArrayList<>(), stds = new ArrayList<>();
                if (std != null) {
                    doms.add(with(obj("code", domain(std), "name", d.domains.getOrDefault(domain(std), domain(std))), score));
                    stds.add(with(obj("code", std, "name", std, "text", d.standards.getOrDefault(std, std)), score));
                }
                sets.computeIfAbsent(type, k -> new ArrayList<>()).add(with(obj("assignableId", w.get("id"), "classLevel",
                        level, "title", w.get("title"), "completedAt", fin ? day(t.at) : "", "dueDate", day(d.at(w, "due")),
                        "domains", doms, "standards", stds), score));
            }
        }
        List<Object> out = new ArrayList<>();
        sets.forEach((type, l) -> out.add(obj("assessmentType", type, "userAssessments", l)));
        return ok(obj("numCompletedAssessments", completed, "userAssessmentSets", out));
    }

    static String clock(int seconds) {
        return String.format(seconds >= 3600 ? "%d:%02d:%02d" : "%2$02d:%3$02d", seconds / 3600, seconds / 60 % 60,
                seconds % 60);
    }

    /** A practice report node over the given jam sessions. */
    static Map<String, Object> node(String name, List<JsonObject> sessions, List<Object> children) {
        int n = 0, right = 0, time = 0;
        for (JsonObject s : sessions) {
            right += s.get("correct").getAsInt();
            n += s.get("correct").getAsInt() + s.get("incorrect").getAsInt();
            time += s.get("time").getAsInt();
        }
        return obj("name", name, "fullName", name, "timeSpent", clock(time), "numQuestions", n, "score", right, "percentScore", n == 0 ? 0f : 100f * right / n, "children", children);
    }

    /** The student's jam sessions in this classroom's skills, by skill group, skill, month and session. */
    static Object practice(Data d, Backend.Call c) {
        JsonElement room = c.room(d, "classroomId").get("classroomId");
        List<JsonObject> all = new ArrayList<>();
        List<Object> groups = new ArrayList<>();
        for (JsonObject g : d.skillGroups) {
            List<JsonObject> inGroup = new ArrayList<>();
            List<Object> skills = new ArrayList<>();
            for (JsonElement e : g.getAsJsonArray("classrooms").contains(room) ? g.getAsJsonArray("skills") : new JsonArray()) {
                Map<String, List<JsonObject>> months = new LinkedHashMap<>();
                for (JsonObject s : d.jams) {
                    if (s.get("username").getAsString().equals(c.me.username) && s.get("skill").equals(e.getAsJsonObject().get("id"))) {
                        String month = new SimpleDateFormat("MMM yyyy", Locale.US).format(new Date(jamAt(d, s)));
                        months.computeIfAbsent(month, k -> new ArrayList<>()).add(s);
                    }
                }
                List<JsonObject> inSkill = new ArrayList<>();
                List<Object> monthNodes = new ArrayList<>();
                months.forEach((month, l) -> {
                    List<Object> sessions = new ArrayList<>();
                    l.forEach(s -> sessions.add(node(day(jamAt(d, s)), List.of(s), List.of())));
                    monthNodes.add(node(month, l, sessions));
                    inSkill.addAll(l);
                });
                if (!inSkill.isEmpty()) {
                    skills.add(node(e.getAsJsonObject().get("name").getAsString(), inSkill, monthNodes));
                    inGroup.addAll(inSkill);
                }
            }
            if (!inGroup.isEmpty()) {
                groups.add(node(g.get("name").getAsString(), inGroup, skills));
                all.addAll(inGroup);
            }
        }
        Map<String, Object> top = node("All", all, groups);
        top.put("numJamSessions", all.size());
        return ok(top);
    }

    static long jamAt(Data d, JsonObject s) {
        return d.t0 + s.get("day").getAsLong() * 86400000L;
    }
}
