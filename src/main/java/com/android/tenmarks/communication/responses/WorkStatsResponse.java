/*
 * Response listing the classrooms that have open work for the student, parsed by GsonRequest from
 * a GET to a fixed endpoint. getWorkStatsRequest only builds the request. The caller adds it to a
 * Volley queue and receives either the parsed object or an error through the given listeners.
 */
package com.android.tenmarks.communication.responses;

import android.support.annotation.NonNull;

import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.toolbox.GsonRequest;
import com.android.volley.Request;

import java.util.List;

public class WorkStatsResponse extends com.android.tenmarks.communication.responses.Response {

    public static class Data {
        public List<Classroom> classrooms;
    }

    public Data data;

    @NonNull
    public static Request<WorkStatsResponse> getWorkStatsRequest(@NonNull com.android.volley.Response.Listener<WorkStatsResponse> listener,
                                                                        @NonNull com.android.volley.Response.ErrorListener errorListener) {
        Request<WorkStatsResponse> request =
                new GsonRequest<WorkStatsResponse>(Request.Method.GET,
                        Urls.makeUrl("/student_classroom/get_all_classrooms_open_work"),
                        WorkStatsResponse.class, null, listener, errorListener);
        return request;
    }
}
