/*
 * Models the student rewards points reply, which holds the current level with its name and image,
 * total points, and progress toward the next level. It also builds the GET that fetches this reply
 * and returns it unsent for a Volley queue.
 */
package com.android.tenmarks.communication.responses;

import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.toolbox.GsonRequest;
import com.android.volley.Request;

/**
 * Points info response.
 */
public class PointsResponse extends Response {

    public PointsResponseData data;

    public static class PointsResponseData {

        public int level;
        public int totalPoints;
        public String levelName;
        public String levelImage;

        public int pointsRequiredForNextLevel;
        public int pointsEarnedForNextLevel;
    }

    public static Request<PointsResponse> getRequest(com.android.volley.Response.Listener<PointsResponse> successListener,
            com.android.volley.Response.ErrorListener errorListener) {

        String url = Urls.makeUrl("/student_rewards/points");
        // makeUrl already yields a String, so no Uri conversion step is needed before the request
        // is built.
        Request<PointsResponse> request = new GsonRequest<PointsResponse>(Request.Method.GET, url, PointsResponse.class, null, successListener,
                errorListener);
        return request;
    }

}
