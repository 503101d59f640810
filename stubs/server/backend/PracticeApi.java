package backend;

import static backend.Data.obj;
import static backend.Data.ok;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Backend stand-in: skill practice and jamming. Questions are made per skill (a op b) and graded against the
 * answer kept for their qd; sessions count the answers; 5 correct in a row earns a skill's pro badge once.
 */
class PracticeApi {
    static final String INVALID = "Invalid request data.";
    static final int PRO_STREAK = 5;

    static class Question {
        String qd, student, text, answer;
        JsonObject skill;
        Map<String, Object> shown;
        boolean graded;
    }

    static class Session {
        String id, student;
        JsonObject skill;
        int correct, incorrect, time;
        boolean closed;

        int stars() {
            int pct = 100 * correct / (correct + incorrect);
            return pct >= 90 ? 3 : pct >= 70 ? 2 : 1;
        }
    }

    final Data data;
    final Random random = new Random();
    final Map<String, Question> questions = new HashMap<>();
    final List<Session> sessions = new ArrayList<>();
    /** "username/skillId" of the pro badges earned. */
    final Set<String> pros = new HashSet<>();

    /** data.json's jam rows are the students' earlier sessions, closed. */
    PracticeApi(Data data) {
        this.data = data;
        for (JsonObject j : data.jams) {
            for (JsonObject g : data.skillGroups) {
                for (JsonObject s : skills(g)) {
                    if (s.get("id").equals(j.get("skill"))) {
                        Session ses = new Session();
                        ses.id = "ps-" + (sessions.size() + 1);
                        ses.student = j.get("username").getAsString();
                        ses.skill = s;
                        ses.correct = j.get("correct").getAsInt();
                        ses.incorrect = j.get("incorrect").getAsInt();
                        ses.time = j.get("time").getAsInt();
                        ses.closed = true;
                        sessions.add(ses);
                    }
                }
            }
        }
    }

    static void register(Backend b) {
        PracticeApi p = new PracticeApi(b.data);
        b.route("GET", "/sapi/practice/skill_list", true, p::skillList);
        b.route("POST", "/sapi/practice/skill/(\\d+)/language/(ENGLISH|SPANISH)/generate", true, p::generate);
        b.route("POST", "/sapi/practice(/v/1)?/language/(ENGLISH|SPANISH)/submit", true, p::submit);
        b.route("POST", "/sapi/practice(/v/1)?/close_session/([^/]+)", true, p::close);
        b.route("GET", "/sapi/practice/tts", true, p::tts);
    }

    /** The skill groups of the student's current classroom. */
    List<JsonObject> groups(Backend.Call c) {
        JsonElement room = c.room(data, "classroomId").get("classroomId");
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject g : data.skillGroups) {
            if (g.getAsJsonArray("classrooms").contains(room)) {
                l.add(g);
            }
        }
        return l;
    }

    List<JsonObject> skills(JsonObject group) {
        List<JsonObject> l = new ArrayList<>();
        group.getAsJsonArray("skills").forEach(e -> l.add(e.getAsJsonObject()));
        return l;
    }

    List<Session> sessions(String student, JsonObject skill) {
        List<Session> l = new ArrayList<>();
        for (Session s : sessions) {
            if (s.student.equals(student) && (skill == null || s.skill == skill)) {
                l.add(s);
            }
        }
        return l;
    }

    boolean isPro(String student, JsonObject skill) {
        return pros.contains(student + "/" + skill.get("id"));
    }

    static Map<String, Object> stats(List<Session> list) {
        int correct = 0, incorrect = 0, time = 0;
        for (Session s : list) {
            correct += s.correct;
            incorrect += s.incorrect;
            time += s.time;
        }
        int n = correct + incorrect;
        return obj("numSessions", list.size(), "numQuestions", n, "numQuestionsCorrect", correct,
                "numQuestionsPartiallyCorrect", 0, "numQuestionsIncorrect", incorrect, "totalScore", correct,
                "avgScore", n == 0 ? 0f : 100f * correct / n, "timeSpent", time,
                "timeSpentFormatted", String.format("%d:%02d", time / 60, time % 60));
    }

    /** A skill's stats over the sessions given, with the skill, its group name and the student's pro badge. */
    Map<String, Object> view(String student, JsonObject skill, List<Session> list) {
        Map<String, Object> v = stats(list);
        JsonObject info = skill.deepCopy();
        info.remove("toolbarId");
        info.remove("op");
        info.remove("max");
        v.put("skill", info);
        for (JsonObject g : data.skillGroups) {
            if (skills(g).contains(skill)) {
                v.put("skillGroupName", g.get("name").getAsString());
            }
        }
        v.put("proBadge", isPro(student, skill));
        return v;
    }

    Object skillList(Backend.Call c) {
        String me = c.me.username;
        List<Object> groupViews = new ArrayList<>();
        List<Session> all = new ArrayList<>();
        for (JsonObject g : groups(c)) {
            List<Object> views = new ArrayList<>();
            List<Session> inGroup = new ArrayList<>();
            for (JsonObject s : skills(g)) {
                List<Session> l = sessions(me, s);
                views.add(view(me, s, l));
                inGroup.addAll(l);
            }
            Map<String, Object> gv = stats(inGroup);
            gv.put("skillGroup", obj("id", g.get("id"), "name", g.get("name"), "spanishName", g.get("spanishName")));
            gv.put("skillViews", views);
            groupViews.add(gv);
            all.addAll(inGroup);
        }
        Map<String, Object> d = stats(all);
        d.put("skillGroupViews", groupViews);
        return ok(d);
    }

    /** A new question of the skill, other than those the student was already given. */
    Object generate(Backend.Call c) {
        JsonObject skill = null;
        for (JsonObject g : groups(c)) {
            for (JsonObject s : skills(g)) {
                if (s.get("id").getAsString().equals(c.m.group(1))) {
                    skill = s;
                }
            }
        }
        if (skill == null) {
            throw new Backend.Fail(404, "Unknown skill " + c.m.group(1));
        }
        Set<String> asked = new HashSet<>();
        for (Question q : questions.values()) {
            if (q.student.equals(c.me.username) && q.skill == skill) {
                asked.add(q.text);
            }
        }
        String op = skill.get("op").getAsString();
        int max = skill.get("max").getAsInt();
        Question q = new Question();
        for (int i = 0; i < 1000 && (q.text == null || asked.contains(q.text)); i++) {
            int a = 1 + random.nextInt(max), b = 1 + random.nextInt(max);
            if (op.equals("-") && a < b) {
                int t = a;
                a = b;
                b = t;
            }
            q.text = a + " " + (op.equals("x") ? "×" : op) + " " + b;
            q.answer = String.valueOf(op.equals("+") ? a + b : op.equals("-") ? a - b : a * b);
        }
        q.qd = skill.get("id") + "-" + (questions.size() + 1);
        q.student = c.me.username;
        q.skill = skill;
        q.shown = obj("prompt", (c.m.group(2).equals("SPANISH") ? "¿Cuánto es " : "What is ") + q.text + "?",
                "format", "numeric");
        questions.put(q.qd, q);
        return ok(obj("toolbarId", skill.get("toolbarId"), "qd", q.qd, "question", q.shown,
                "questionNumber", 0, "questionHeader", ""));
    }

    Object submit(Backend.Call c) {
        Question q = questions.get(c.p.get("qd"));
        String sid = c.p.get("practiceSessionId");
        Session ses = null;
        for (Session s : sessions) {
            if (s.id.equals(sid) && q != null && s.student.equals(q.student) && s.skill == q.skill && !s.closed) {
                ses = s;
            }
        }
        if (q == null || !q.student.equals(c.me.username) || (sid != null && ses == null)) {
            return obj("status", "error", "message", INVALID);
        }
        if (ses == null) {
            ses = new Session();
            ses.id = "ps-" + (sessions.size() + 1);
            ses.student = q.student;
            ses.skill = q.skill;
            sessions.add(ses);
        }
        boolean right = c.p.getOrDefault("answers", "").split("&answers=")[0].trim().equals(q.answer);
        boolean jam = c.m.group(1) != null;
        int streak = right ? Integer.parseInt(c.p.getOrDefault("numCorrectInARow", "0")) + 1 : 0;
        boolean pro = false;
        if (!q.graded) {
            q.graded = true;
            ses.time += Integer.parseInt(c.p.getOrDefault("timeSpent", "0"));
            if (right) {
                ses.correct++;
                pro = jam && streak >= PRO_STREAK && pros.add(q.student + "/" + q.skill.get("id"));
                if (jam) {
                    data.earned.merge(q.student, 4, Integer::sum);
                }
            } else {
                ses.incorrect++;
            }
        }
        Map<String, Object> d = obj("practiceSessionId", ses.id, "answerStatus", right ? "CORRECT" : "INCORRECT",
                "partsCorrect", "[" + right + "]", "correctAnswer", List.of(q.answer), "question", q.shown);
        if (jam) {
            d.put("proBadge", pro);
            d.put("streakBadge", streak == 5 || streak == 10 || streak == 20 ? streak : 0);
        }
        return ok(d);
    }

    /** Closes the session: its stats against the earlier ones; for jamming also stars and skills to jam next. */
    Object close(Backend.Call c) {
        Session ses = null;
        for (Session s : sessions) {
            if (s.id.equals(c.m.group(2)) && s.student.equals(c.me.username)) {
                ses = s;
            }
        }
        if (ses == null) {
            throw new Backend.Fail(404, "Unknown practice session " + c.m.group(2));
        }
        if (!ses.closed) {
            data.jams.add(Data.GSON.toJsonTree(obj("username", ses.student, "skill", ses.skill.get("id"), "day", 0,
                    "correct", ses.correct, "incorrect", ses.incorrect, "time", ses.time)).getAsJsonObject());
        }
        ses.closed = true;
        String me = ses.student;
        List<Session> mine = sessions(me, ses.skill);
        Map<String, Object> session = view(me, ses.skill, List.of(ses));
        Map<String, Object> previous = view(me, ses.skill, mine.subList(0, mine.indexOf(ses)));
        Map<String, Object> overall = view(me, ses.skill, mine);
        if (c.m.group(1) == null) {
            Set<JsonObject> jammed = new HashSet<>();
            sessions(me, null).forEach(s -> jammed.add(s.skill));
            return ok(obj("totalSkillsJammed", jammed.size(), "overallStats", overall, "previousStats", previous,
                    "sessionStats", session));
        }
        int highest = 0;
        for (Session s : mine) {
            highest = Math.max(highest, s.stars());
        }
        List<Object> recommended = new ArrayList<>();
        for (JsonObject g : groups(c)) {
            for (JsonObject s : skills(g)) {
                if (s != ses.skill && !isPro(me, s)) {
                    recommended.add(obj("skillId", s.get("id"), "skillName", s.get("name"),
                            "spanishName", s.get("spanishName")));
                }
            }
        }
        return ok(obj("hasRecommendations", !recommended.isEmpty(), "stats", obj("overallStats", overall,
                "previousStats", previous, "sessionStats", session, "highestStars", highest,
                "currentSessionStars", ses.stars()), "recommendations", recommended));
    }

    Object tts(Backend.Call c) {
        Question q = questions.get(c.p.get("qd"));
        if (q == null || !q.student.equals(c.me.username)) {
            return obj("status", "error", "message", INVALID);
        }
        return ok(obj("soundUrl", "/sound/practice-" + q.qd + ".wav"));
    }
}
