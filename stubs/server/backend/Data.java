/*
 * Stand-in for the app's backend (not the real one; written from the app's callers): the data
 * behind backend.Backend, read from data.json, plus what changes while the server runs (tokens,
 * statuses, points). Work dates in data.json are whole-day offsets from the server's start.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

class Data {
    static final Gson GSON = new Gson();

    static class Student {
        String username, password, firstname, lastname, clever;
        int points;
        List<Long> classrooms;
    }

    static class Assets {
        String version, changed, append;
    }

    List<Student> students;
    List<JsonObject> classrooms;
    Assets assets;
    String vendorUrl;
    Map<String, String> pages;
    /** Domain names and standard texts by code; jam sessions (username, skill, day, correct, incorrect, time), closed ones added. */
    Map<String, String> domains, standards;
    List<JsonObject> jams;
    List<JsonObject> skillGroups;
    Map<String, JsonObject> videos;
    List<JsonObject> questions;

    /** Math labs by classroom id; games: catalogue, seconds of play per day and game time left per student. */
    Map<String, List<JsonObject>> labs;
    JsonObject games;

    final transient long t0 = System.currentTimeMillis();
    final transient Map<String, Student> tokens = new HashMap<>();
    final transient Map<String, String> status = new HashMap<>();
    final transient Map<String, Integer> earned = new HashMap<>();
    final transient Map<String, Integer> spent = new HashMap<>();
    final transient List<String> resetRequests = new ArrayList<>();
    /** Work records (api 4.26 rows) by "username/assignableId". */
    final transient Map<String, List<JsonObject>> records = new HashMap<>();
    /** Submit results (api 4.25 data) by "username/assignableId". */
    final transient Map<String, Map<String, Object>> submits = new HashMap<>();

    static Data load() throws IOException {
        InputStream in = Data.class.getResourceAsStream("data.json");
        if (in == null) {
            in = new FileInputStream("stubs/server/backend/data.json");
        }
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return GSON.fromJson(r, Data.class);
        }
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static Map<String, Object> ok(Object data) {
        return obj("status", "success", "message", "", "data", data);
    }

    Student student(String username) {
        for (Student s : students) {
            if (s.username.equalsIgnoreCase(String.valueOf(username))) {
                return s;
            }
        }
        return null;
    }

    Student cleverStudent(String code) {
        for (Student s : students) {
            if (s.clever != null && s.clever.equals(code)) {
                return s;
            }
        }
        return null;
    }

    /** A new token replaces the student's older one, which then gets "Invalid Token". */
    Map<String, Object> login(Student s) {
        String token = UUID.randomUUID().toString();
        tokens.values().removeIf(s::equals);
        tokens.put(token, s);
        return ok(obj("token", token, "username", s.username, "firstname", s.firstname,
                "lastname", s.lastname, "classrooms", classrooms(s)));
    }

    int balance(Student s) {
        return s.points + earned.getOrDefault(s.username, 0) - spent.getOrDefault(s.username, 0);
    }

    /** One of the student's classrooms, or null. */
    JsonObject room(Student s, long id) {
        for (JsonObject c : classrooms) {
            if (c.get("classroomId").getAsLong() == id && s.classrooms.contains(id)) {
                return c;
            }
        }
        return null;
    }

    static List<JsonObject> work(JsonObject room) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : room.getAsJsonArray("work")) {
            l.add(e.getAsJsonObject());
        }
        return l;
    }

    List<JsonObject> classrooms(Student s) {
        List<JsonObject> l = new ArrayList<>();
        for (long id : s.classrooms) {
            JsonObject c = room(s, id).deepCopy();
            c.remove("work");
            c.add("openWorkStats", GSON.toJsonTree(stats(s, room(s, id))));
            l.add(c);
        }
        return l;
    }

    String status(Student s, JsonObject w) {
        String st = status.get(s.username + "/" + w.get("id").getAsLong());
        return st != null ? st : w.get("status").getAsString();
    }

    /** "start" is the start of the day so many days from the server's start, "due" that day's 11:59 PM. */
    long at(JsonObject w, String key) {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate day = Instant.ofEpochMilli(t0).atZone(zone).toLocalDate().plusDays(w.get(key).getAsLong());
        return (key.equals("due") ? day.atTime(23, 59) : day.atStartOfDay()).atZone(zone).toInstant().toEpochMilli();
    }

    static long daysTo(long ms) {
        return ChronoUnit.DAYS.between(LocalDate.now(),
                Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate());
    }

    static boolean isAssessment(JsonObject w) {
        return "ASSESSMENT".equals(w.get("type").getAsString());
    }

    /** Open work: started, not completed, and for assessments not yet due. */
    boolean isOpen(Student s, JsonObject w) {
        long now = System.currentTimeMillis();
        return !"COMPLETED".equals(status(s, w)) && at(w, "start") < now
                && (!isAssessment(w) || now < at(w, "due"));
    }

    Map<String, Object> stats(Student s, JsonObject room) {
        int[] n = new int[6];
        for (JsonObject w : work(room)) {
            if (isOpen(s, w)) {
                int a = isAssessment(w) ? 1 : 0;
                long days = daysTo(at(w, "due"));
                n[a]++;
                if (days == 0 || days == 1) {
                    n[2 + 2 * (int) days + a]++;
                }
            }
        }
        return obj("numOpenAssignments", n[0], "numOpenAssessments", n[1],
                "numAssignmentsDueToday", n[2], "numAssessmentsDueToday", n[3],
                "numAssignmentsDueTomorrow", n[4], "numAssessmentsDueTomorrow", n[5]);
    }

    /** A dashboard card: the item's own fields plus the student's status and computed dates, soft-due unless it says. */
    JsonObject card(Student s, JsonObject w) {
        JsonObject c = w.deepCopy();
        c.remove("start");
        c.remove("due");
        long due = at(w, "due");
        Date d = new Date(due);
        c.addProperty("assignableId", w.get("id").getAsLong());
        c.addProperty("status", status(s, w));
        c.addProperty("startDateTimestamp", at(w, "start"));
        c.addProperty("dueDateTimestamp", due);
        c.addProperty("dueDate", new SimpleDateFormat("MMM d, yyyy", Locale.US).format(d));
        c.addProperty("dueDateTimePart", new SimpleDateFormat("h:mma", Locale.US).format(d));
        c.addProperty("numDaysInDueDate", daysTo(due));
        if (!w.has("softDue")) {
            c.addProperty("softDue", true);
        }
        return c;
    }

    /** A question in the shape of api 4.36, made from its data.json entry ("parts": [content, answer]). */
    JsonObject question(String id) {
        for (JsonObject e : questions) {
            if (e.get("id").getAsString().equals(id)) {
                JsonObject q = e.deepCopy();
                JsonArray contents = new JsonArray(), hints = new JsonArray();
                for (JsonElement p : q.remove("parts").getAsJsonArray()) {
                    Map<String, Object> answer = obj("answer", p.getAsJsonArray().get(1).getAsString(),
                            "answerType", "numeric", "multistepPresent", false, "summativeFormat", "rational");
                    contents.add(GSON.toJsonTree(obj("part", contents.size() + 1, "content",
                            p.getAsJsonArray().get(0).getAsString(), "answerType", "numeric", "answer", answer)));
                    q.add("answers", GSON.toJsonTree(answer));
                }
                for (JsonElement h : q.remove("hints").getAsJsonArray()) {
                    hints.add(GSON.toJsonTree(obj("part", 1, "content", h.getAsString())));
                }
                q.add("contents", contents);
                q.add("hints", hints);
                q.addProperty("version", 1);
                q.addProperty("trackId", 1);
                q.addProperty("questionTypeId", 1);
                q.addProperty("source", "TENMARKS");
                return q;
            }
        }
        return null;
    }

    /** The student's records for an item: one per question of its track, made when first asked for. */
    List<JsonObject> records(Student s, JsonObject w) {
        long id = w.get("id").getAsLong();
        return records.computeIfAbsent(s.username + "/" + id, k -> {
            List<JsonObject> l = new ArrayList<>();
            boolean second = false;
            for (JsonObject room : classrooms) {
                second |= !isAssessment(w) && work(room).contains(w) && room.get("versionId").getAsInt() > 2;
            }
            for (JsonObject q : questions) {
                if (q.get("trackCode").equals(w.get("trackCode")) && l.size() < w.get("numQuestions").getAsInt()) {
                    l.add(GSON.toJsonTree(obj("id", (students.indexOf(s) + 1) * 1000000L + id * 10 + l.size(),
                            "assignableId", id, "ccQuestionId", q.get("id").getAsString(), "version", 1,
                            "trackId", 1, "questionTypeId", 1, "displayNumber", String.valueOf(l.size() + 1),
                            "timeSpent", 0, "numHintsUsed", 0, "numVideosUsed", 0, "videosWatchedIds", new ArrayList<>(),
                            "numCorrectParts", 0, "numParts", q.getAsJsonArray("parts").size(),
                            "studentWorkStatus", "UNVIEWED", "answerStatus", "NOT_ANSWERED", "partsCorrect",
                            new ArrayList<>(), "submitted", false, "immediateFeedbackSupported", !isAssessment(w),
                            "pointsGained", 0, "source", "TENMARKS", "secondAttemptAllowed", second,
                            "scratchPaperViews", new ArrayList<>()))
                            .getAsJsonObject());
                }
            }
            return l;
        });
    }
}
