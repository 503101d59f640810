/*
 * Models the detailed per-question result of an assignable and builds the GET that fetches it.
 * Every nested class is Serializable, so a single StudentWorkResult with its QuestionView, hints
 * and videos can travel in a Bundle through putSelf and get. Lists start as empty ArrayLists, so
 * an instance whose lists were never assigned yields empty lists rather than null.
 */
package com.android.tenmarks.communication.responses;

import android.os.Bundle;

import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.toolbox.GsonRequest;
import com.android.tenmarks.utils.CommonUtils;
import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DetailResultResponse extends Response implements Serializable {

    public DetailResultData data;

    public static class DetailResultData implements Serializable {

        public static class StudentWorkResult implements Serializable {

            /**
             * Bundle key used by both putSelf and get; being private, it is reachable by other
             * code only through those two methods.
             */
            private static final String KEY = "data";

            public static class QuestionView implements Serializable {

                public static class Hint implements Serializable {
                    public int part;
                    public String content;
                }

                public static class Content implements Serializable {
                    public String stem;
                    public String solutionExplanation;
                    /**
                     * Serializing a StudentWorkResult succeeds only if the values held in
                     * Object-typed fields such as mcRowHeader, mcRowViews, format, contents and
                     * partsCorrect are themselves serializable; otherwise writing it out throws
                     * NotSerializableException.
                     */
                    public Object mcRowHeader;
                    public Object mcRowViews;
                    public String answerType;
                    public Object format;
                    public String prompt;

                    public List<String> mcOptions = new ArrayList<String>();

                }

                public String id;
                public long trackId;
                public String source;
                public int version;
                public String trackCode;
                public long questionTypeId;
                public List<Object> contents;
                public long toolboxId;
                public List<String> answers = new ArrayList<String>();

                public List<Hint> hints = new ArrayList<Hint>();
                public List<Video> videos = new ArrayList<Video>();

            }

            public long studentWorkId;
            public int index;
            public String questionId;
            public int trackId;
            public int numHintsUsed;
            public int numVideosUsed;
            public String answerStatus;
            public List<String> userAnswers = new ArrayList<String>();
            public List<Object> partsCorrect = new ArrayList<Object>();
            public boolean hasResult;
            public QuestionView questionView;

            public static StudentWorkResult get(Bundle data) {
                // Casts whatever sits under data and returns null when nothing was put there.
                return (StudentWorkResult) data.getSerializable(KEY);
            }

            public void putSelf(Bundle result) {
                result.putSerializable(KEY, this);
            }
        }

        public float score;
        public int numQuestions;
        public int numQuestionCorrect;
        public int numQuestionPartiallyCorrect;
        public int numQuestionIncorrect;
        public int timeSpent;
        public int numVideosUsed;
        public int numHintsUsed;
        public float conceptStrength;
        public List<StudentWorkResult> studentWorkResults = new ArrayList<StudentWorkResult>();
    }

    public static Request<DetailResultResponse> getRequest(long assignableId, Listener<DetailResultResponse> listener, ErrorListener errorListener) {
        // Uri path building gives /assignable/42/result for assignable 42, escaping each appended
        // segment.
        String url = Urls.makeUri("/assignable").buildUpon().appendPath(Long.toString(assignableId)).appendPath("result").build().toString();

        Request<DetailResultResponse> req = new GsonRequest<DetailResultResponse>(Request.Method.GET, url, DetailResultResponse.class, null, listener, errorListener);

        // Applies the CommonUtils retry policy to this request before it is returned, so callers
        // that enqueue it get that policy.
        CommonUtils.setCustomizedRetryPolicy(req);
        return req;
    }

}
