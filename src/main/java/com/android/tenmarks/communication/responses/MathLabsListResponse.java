/*
 * Fetches and models the Math Lab list for one classroom. The GET built by getMathLabsListResponse
 * yields a list of Concept entries, each with an id, concept name, lab name and a status string.
 * Every status check converts that string with MathLabStatus.valueOf and compares it against one
 * constant.
 */
package com.android.tenmarks.communication.responses;

import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.toolbox.GsonRequest;
import com.android.volley.Request;

import java.util.List;

/**
 * Get Math Lab List.
 */
public class MathLabsListResponse extends Response {

    public List<Concept> data;

    public static class Concept {
        public enum MathLabStatus {
            COMPLETED, COMPLETED_BY_TEACHER, NOT_STARTED, DO_AGAIN, IN_PROGRESS
        }

        public long id;

        public String conceptName;

        public String labName;

        /**
         * Must hold a MathLabStatus name spelled exactly, such as "DO_AGAIN", because every check
         * below parses it.
         */
        public String status;

        public boolean isStatusSameAs(MathLabStatus test) {
            // Enum.valueOf throws IllegalArgumentException for a string that matches no constant
            // and NullPointerException for null. In those cases every isStatus method throws
            // rather than returning false.
            return test == MathLabStatus.valueOf(status);
        }

        public boolean isStatusCompleted() {
            return MathLabStatus.COMPLETED == MathLabStatus.valueOf(status);
        }

        public boolean isStatusCompletedByTeacher() {
            return MathLabStatus.COMPLETED_BY_TEACHER == MathLabStatus.valueOf(status);
        }

        public boolean isStatusNotStarted() {
            return MathLabStatus.NOT_STARTED == MathLabStatus.valueOf(status);
        }

        public boolean isStatusDoAgain() {
            return MathLabStatus.DO_AGAIN == MathLabStatus.valueOf(status);
        }

        public boolean isStatusInProgress() {
            return MathLabStatus.IN_PROGRESS == MathLabStatus.valueOf(status);
        }

        @Override
        public String toString() {
            return "Concept{" + "conceptName=" + conceptName + ", labName=" + labName + ", status=" + status + '}';
        }
    }

    public static Request<MathLabsListResponse> getMathLabsListResponse(long classroomId, com.android.volley.Response.Listener<MathLabsListResponse> successListener,
            com.android.volley.Response.ErrorListener errorListener) {
        // For example, classroomId 7 gives /lab/list/classroom/7 before makeUri builds the full
        // URI.
        String uri = Urls.makeUri(String.format("/lab/list/classroom/%s", Long.toString(classroomId))).toString();
        Request<MathLabsListResponse> request = new GsonRequest<MathLabsListResponse>(Request.Method.GET, uri, MathLabsListResponse.class, null,
                successListener, errorListener);
        return request;
    }

}
