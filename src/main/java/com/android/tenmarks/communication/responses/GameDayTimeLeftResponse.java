/*
 * Holds the single int payload of the tenmarket time-left endpoint and builds the request for it,
 * a POST that is returned unsent for the caller to queue with Volley.
 */
package com.android.tenmarks.communication.responses;

import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.toolbox.GsonRequest;
import com.android.volley.Request;

/** Get the time left for the game day. */
public class GameDayTimeLeftResponse extends Response {

    public int data;

    public static Request<GameDayTimeLeftResponse> getGameDayTimeRequest(com.android.volley.Response.Listener<GameDayTimeLeftResponse> successListener,
            com.android.volley.Response.ErrorListener errorListener) {
        String url = Urls.makeUrl("/student/tenmarket/get_time_left_for_day");
        // Uses POST rather than GET, with GameDayTimeLeftResponse.class as the type the reply is
        // read into.
        Request<GameDayTimeLeftResponse> request = new GsonRequest<>(Request.Method.POST, url,
                GameDayTimeLeftResponse.class, null, successListener, errorListener);
        return request;
    }


}
