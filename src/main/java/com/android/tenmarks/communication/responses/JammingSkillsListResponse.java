/*
 * Models the practice skill list reply and builds a GET for it. The reply nests three levels. Data
 * holds overall counters plus a list of SkillGroupView. Each SkillGroupView holds the same
 * counters for one SkillGroup plus its JamSkillView entries, and each JamSkillView holds one
 * skill's figures. Data, SkillGroupView and SkillGroup are plain holders, not Parcelable, and
 * toString at each level prints the nested lists, so printing Data dumps the whole tree.
 */
package com.android.tenmarks.communication.responses;

import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.toolbox.GsonRequest;
import com.android.volley.Request;

import java.util.ArrayList;
import java.util.List;

/**
 * Practice skills list, grouped by skill group.
 */
public class JammingSkillsListResponse extends Response {
    public Data data;

    public static class SkillGroupView {
        public int numSessions;
        public int numQuestions;
        public int numQuestionsCorrect;
        public int numQuestionsPartiallyCorrect;
        public int numQuestionsIncorrect;
        public int totalScore;
        /**
         * Declared as Object, so code reading it must check the runtime type before using it as a
         * number.
         */
        public Object avgScore;
        public long timeSpent;
        public SkillGroup skillGroup;
        /**
         * Starts as an empty list, so a newly constructed instance never holds null here.
         */
        public List<JamSkillView> skillViews = new ArrayList<>();

        @Override
        public String toString() {
            return "SkillGroupView{" + "numSessions=" + numSessions + ", numQuestions=" + numQuestions + ", numQuestionsCorrect="
                    + numQuestionsCorrect + ", numQuestionsPartiallyCorrect=" + numQuestionsPartiallyCorrect + ", numQuestionsIncorrect="
                    + numQuestionsIncorrect + ", totalScore=" + totalScore + ", avgScore=" + avgScore + ", timeSpent=" + timeSpent
                    + ", skillGroup=" + skillGroup + ", skillViews=" + skillViews + '}';
        }
    }

    public static class SkillGroup {
        public long id;
        public String name;
        public String spanishName;

        @Override
        public String toString() {
            return "SkillGroup{" + "id=" + id + ", name='" + name + '\'' + ", spanishName='" + spanishName + '\'' + '}';
        }
    }

    public static class Data {
        public int numSessions;
        public int numQuestions;
        public int numQuestionsCorrect;
        public int numQuestionsPartiallyCorrect;
        public int numQuestionsIncorrect;
        public int totalScore;
        /**
         * Also typed Object, so check its runtime type before doing arithmetic with it.
         */
        public Object avgScore;
        public long timeSpent;
        /**
         * Starts empty, so a newly constructed Data can be iterated without a null check.
         */
        public List<SkillGroupView> skillGroupViews = new ArrayList<>();

        @Override
        public String toString() {
            return "Data{" + "numSessions=" + numSessions + ", numQuestions=" + numQuestions + ", numQuestionsCorrect="
                    + numQuestionsCorrect + ", numQuestionsPartiallyCorrect=" + numQuestionsPartiallyCorrect
                    + ", numQuestionsIncorrect=" + numQuestionsIncorrect + ", totalScore=" + totalScore + ", avgScore=" + avgScore
                    + ", timeSpent=" + timeSpent + ", skillGroupViews=" + skillGroupViews + '}';
        }
    }

    public static Request<JammingSkillsListResponse> getSkillsListRequest(com.android.volley.Response.Listener<JammingSkillsListResponse> successListener,
            com.android.volley.Response.ErrorListener errorListener) {
        String uri = Urls.makeUri("/practice/skill_list").toString();
        // Builds a GET with JammingSkillsListResponse.class as the target type and returns it
        // unqueued.
        Request<JammingSkillsListResponse> request = new GsonRequest<JammingSkillsListResponse>(Request.Method.GET, uri,
                JammingSkillsListResponse.class, null, successListener, errorListener);
        return request;
    }

}
