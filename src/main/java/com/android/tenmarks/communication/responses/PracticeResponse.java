/*
 * Models the JSON body of the practice skill list and builds the Volley request that fetches it.
 * getQuestionRequest issues a GET, and GsonRequest binds the reply into PracticeResponse, filling
 * the public fields by name. The result nests three levels. Data holds totals across all practice
 * plus a list of SkillGroupView. Each SkillGroupView holds the same totals for one SkillGroup plus
 * a list of SkillView, and each SkillView holds per-skill totals and its Skill. The toString
 * methods serve for printing and recurse through the nested lists.
 */
package com.android.tenmarks.communication.responses;

import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.toolbox.GsonRequest;
import com.android.volley.Request;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PracticeResponse extends Response {

    /**
     * Gson leaves this null when the JSON has no data object, so readers must check it before
     * descending into the nested views.
     */
    public Data data;

    @Override
    public String toString() {
        return "PracticeResponse{data=" + data + '}';
    }

    public static class Data {

        public int numSessions;
        public int numQuestions;
        public int numQuestionsCorrect;
        public int numQuestionsPartiallyCorrect;
        public int numQuestionsIncorrect;
        public int totalScore;
        /**
         * Typed as Object, so it holds whatever Gson binds from the JSON value, null included.
         * Callers must check its type before using it as a number, unlike SkillView.avgScore,
         * which is a float.
         */
        public Object avgScore;
        public long timeSpent;
        /**
         * Starts as an empty list, so an absent field leaves it empty rather than null; an
         * explicit JSON null still overwrites it with null.
         */
        public List<SkillGroupView> skillGroupViews = new ArrayList<>();

        @Override
        public String toString() {
            return "Data{" +
                    "numSessions=" + numSessions +
                    ", numQuestions=" + numQuestions +
                    ", numQuestionsCorrect=" + numQuestionsCorrect +
                    ", numQuestionsPartiallyCorrect=" + numQuestionsPartiallyCorrect +
                    ", numQuestionsIncorrect=" + numQuestionsIncorrect +
                    ", totalScore=" + totalScore +
                    ", avgScore=" + avgScore +
                    ", timeSpent=" + timeSpent +
                    ", skillGroupViews=" + skillGroupViews +
                    '}';
        }
    }

    public static class SkillGroupView {

        public int numSessions;
        public int numQuestions;
        public int numQuestionsCorrect;
        public int numQuestionsPartiallyCorrect;
        public int numQuestionsIncorrect;
        public int totalScore;
        public Object avgScore;
        public long timeSpent;
        public SkillGroup skillGroup;
        public List<SkillView> skillViews = new ArrayList<>();

        @Override
        public String toString() {
            return "SkillGroupView{" +
                    "numSessions=" + numSessions +
                    ", numQuestions=" + numQuestions +
                    ", numQuestionsCorrect=" + numQuestionsCorrect +
                    ", numQuestionsPartiallyCorrect=" + numQuestionsPartiallyCorrect +
                    ", numQuestionsIncorrect=" + numQuestionsIncorrect +
                    ", totalScore=" + totalScore +
                    ", avgScore=" + avgScore +
                    ", timeSpent=" + timeSpent +
                    ", skillGroup=" + skillGroup +
                    ", skillViews=" + skillViews +
                    '}';
        }
    }

    public static class SkillGroup {
        public long id;
        public String name;

        @Override
        public String toString() {
            return "SkillGroup{" +
                    "id=" + id +
                    ", name='" + name + '\'' +
                    '}';
        }
    }

    /**
     * Counts for one skill inside a group. Java serialization of an instance with a non-null skill
     * also requires Skill to be Serializable, which it is.
     */
    public static class SkillView implements Serializable {

        /** The number of sessions for the current skill. */
        public int numSessions;

        /** The number of total questions for the current skill. */
        public int numQuestions;

        /** The number of correct questions for the current skill. */
        public int numQuestionsCorrect;


        /** The number of partially correct questions for the current skill. */
        public int numQuestionsPartiallyCorrect;

        /** The number of incorrect questions for the current skill. */
        public int numQuestionsIncorrect;

        /** The total score for the current skill. */
        public int totalScore;

        /** The average score for the current skill. */
        public float avgScore;

        /** The total time spent for the current skill. */
        public long timeSpent;

        /** Skill for the skill view. */
        public Skill skill;

        /** The name of the skill group the current skill belongs to. */
        public String skillGroupName;

        @Override
        public String toString() {
            return "SkillView{" +
                    "numSessions=" + numSessions +
                    ", numQuestions=" + numQuestions +
                    ", numQuestionsCorrect=" + numQuestionsCorrect +
                    ", numQuestionsPartiallyCorrect=" + numQuestionsPartiallyCorrect +
                    ", numQuestionsIncorrect=" + numQuestionsIncorrect +
                    ", totalScore=" + totalScore +
                    ", avgScore=" + avgScore +
                    ", timeSpent=" + timeSpent +
                    ", skill=" + skill +
                    ", skillGroupName='" + skillGroupName + '\'' +
                    '}';
        }
    }

    /**
     * Serializable so that a SkillView holding one can be serialized along with it.
     */
    public static class Skill implements Serializable{
        public long id;
        public String name;
        public String standard;
        public long classLevelId;

        @Override
        public String toString() {
            return "Skill{" +
                    "id=" + id +
                    ", name='" + name + '\'' +
                    ", standard='" + standard + '\'' +
                    ", classLevelId=" + classLevelId +
                    '}';
        }
    }

    /**
     * Builds the request but does not send it. The caller must add it to a Volley RequestQueue,
     * after which listener receives the parsed PracticeResponse or errorListener receives the
     * failure. The path is turned into a full URL by Urls.makeUri.
     */
    public static Request<PracticeResponse> getQuestionRequest(com.android.volley.Response.Listener<PracticeResponse> listener, com.android.volley.Response.ErrorListener errorListener) {
        final String url = Urls.makeUri("/practice/skill_list").toString();
        final Request<PracticeResponse> practiceRequest =
                new GsonRequest<>(Request.Method.GET, url, PracticeResponse.class, null,
                        listener, errorListener);
        return practiceRequest;
    }

}
