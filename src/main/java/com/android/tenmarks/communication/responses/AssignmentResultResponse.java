/*
 * Models the result summary of one assignable and builds the GET that fetches it. The reply
 * decodes into data, which holds totals, per-question StudentWorkResults, and optional follow-up
 * views for a do-over worksheet or a next TI worksheet. The toString methods give readable dumps
 * of the main figures.
 */
package com.android.tenmarks.communication.responses;

import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.communication.responses.AssignableResponse.AssignableData;
import com.android.tenmarks.toolbox.GsonRequest;
import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

import java.util.List;

public class AssignmentResultResponse extends Response {

    /**
     * Assignable 42 gives /assignable/42/result, the same path DetailResultResponse.getRequest
     * builds with a Uri builder, but here it is decoded into this lighter summary type and gets no
     * custom retry policy.
     */
    public static Request<AssignmentResultResponse> getAssignmentSummaryRequest(long assignableId, Listener<AssignmentResultResponse> listener, ErrorListener errorListener) {
        String url = Urls.makeUri(String.format("/assignable/%s/result", Long.toString(assignableId))).toString();

        Request<AssignmentResultResponse> req = new GsonRequest<AssignmentResultResponse>(Request.Method.GET, url, AssignmentResultResponse.class, null,
                listener, errorListener);
        return req;
    }

    /**
     * score and percentage are floats as sent; the three answer counts sit beside numQuestions
     * with no check here that they sum to it.
     */
    public static class AssignmentResultData {
        public float score;
        public int numQuestions;
        public int numQuestionCorrect;
        public int numQuestionPartiallyCorrect;
        public int numQuestionIncorrect;
        public int timeSpent;
        public int numVideosUsed;
        public int numHintsUsed;
        public int pointsEarned;
        public float percentage;
        public List<StudentWorkResults> studentWorkResults;

        public float conceptStrength;
        public MainWorksheetDataView mainWorksheetDataView;
        /**
         * Declared as Object, so its shape is whatever the decoder produces.
         */
        public Object rewardTowardsWorksheetCounts;
        public DoOverDataView doOverDataView;

        @Override
        public String toString() {
            return "AssignmentResultData [score=" + score + ", numQuestions=" + numQuestions + ", numQuestionCorrect=" + numQuestionCorrect + ", numQuestionPartiallyCorrect="
                    + numQuestionPartiallyCorrect + ", numQuestionIncorrect=" + numQuestionIncorrect + ", timeSpent=" + timeSpent + ", numVideosUsed=" + numVideosUsed
                    + ", numHintsUsed=" + numHintsUsed + ", percentage=" + percentage + ", studentWorkResults=" + studentWorkResults + ", conceptStrength=" + conceptStrength + "]";
        }
    }

    public static class StudentWorkResults {
        public long studentWorkId;
        public int index;
        public String questionId;
        public long trackId;
        public int numHintsUsed;
        public int numVideosUsed;
        public String answerStatus;
        public Object questionView;
        public Object userAnswers;
        public Object partsCorrect;
        public boolean hasResult;

        @Override
        public String toString() {
            // Object-typed fields print through their own toString.
            return "StudentWorkResults [studentWorkId=" + studentWorkId + ", index=" + index + ", questionId=" + questionId + ", trackId=" + trackId + ", numHintsUsed=" + numHintsUsed
                    + ", numVideosUsed=" + numVideosUsed + ", answerStatus=" + answerStatus + ", questionView=" + questionView + ", userAnswers=" + userAnswers + ", partsCorrect=" + partsCorrect
                    + ", hasResult=" + hasResult + "]";
        }
    }

    /**
     * Links to a follow-up: nextDoOverWorksheetView uses the abstract AssignableData type, while
     * the next TI worksheet gets the flat NextTiWorksheetView below.
     */
    public static class MainWorksheetDataView {
        public AssignableData nextDoOverWorksheetView;
        public NextTiWorksheetView nextTiWorksheetView;
    }

    /**
     * Do-over figures: the main worksheet's assignable id and score beside the cumulative
     * percentage and score.
     */
    public static class DoOverDataView {
        public long mainWorksheetAssignableId;
        public float mainWorksheetScore;
        public float cumulativePercentage;
        public float cumulativeScore;
    }

    /**
     * Flat mirror of a TI worksheet entry. Several ids such as classroomId, assignableId and
     * trackId are strings here while id and the timestamps are longs, and tiTitle matches the
     * field Amplifier shows as its title.
     */
    public static class NextTiWorksheetView {
        public long id;
        public String classroomId;
        public Object classroomName;
        public String type;
        public String worksheetType;
        public Object worksheetStatusWithSoftDueDate;
        public String assignmentId;
        public String source;
        public String status;
        public String assignableId;
        public String title;
        public List<String> tiTitles;
        public String tiTitle;
        public String monsterCode;
        public String dueDate;
        public long dueDateTimestamp;
        public String iconUrl;
        public String trackCode;
        public int numQuestions;
        public String lastWorkedOnDate;
        public long lastWorkedOnTimestamp;
        public String standard;
        public Object userAssignmentCompletedAt;
        public String classLevelCurriculumId;
        public String userAssignmentId;
        public String userAssignmentStatus;
        public int numDaysInDueDate;
        public String albumId;
        public String trackId;
    }

    /**
     * Delegates to data's toString and prints null when data is null.
     */
    public String toString() {
        return "AssignmentResultResponse [data=" + data + "]";
    }

    public AssignmentResultData data;
}
