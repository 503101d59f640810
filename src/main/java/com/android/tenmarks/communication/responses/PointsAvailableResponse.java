/*
 * Builds a GET for the student rewards points-available path and holds the single int returned in
 * data. The request is returned unsent for the caller to queue.
 */
package com.android.tenmarks.communication.responses;

import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.toolbox.GsonRequest;
import com.android.volley.Request;

/**
 * Game Points Available response.
 */
public class PointsAvailableResponse extends Response {

    public int data;

    public static Request<PointsAvailableResponse> getPointsAvailableRequest(com.android.volley.Response.Listener<PointsAvailableResponse> successListener,
            com.android.volley.Response.ErrorListener errorListener) {
        // buildUpon copies the Uri into a builder, and the builder's toString gives the same
        // address with nothing added.
        String uri = Urls.makeUri("/student_rewards/v/1/pointsAvailable").buildUpon().toString();
        Request<PointsAvailableResponse> request = new GsonRequest<>(Request.Method.GET, uri, PointsAvailableResponse.class, null, successListener,
                errorListener);
        return request;
    }

}
