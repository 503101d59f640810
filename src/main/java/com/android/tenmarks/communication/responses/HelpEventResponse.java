/*
 * Builds the POST that reports a hint or video was used on a piece of student work, and models its
 * reply: an EventData with an event type, points earned and a description.
 */
package com.android.tenmarks.communication.responses;

import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.toolbox.GsonRequest;
import com.android.volley.Request;

/**
 * The response from the help/hint request.
 */
public class HelpEventResponse extends Response {

    public EventData data;

    public static class EventData {
        public String eventType;
        public int pointsEarned;
        public String description;
    }

    public static Request<HelpEventResponse> getHelpEventRequest(boolean video, long assignableId, long studentWorkId,
            com.android.volley.Response.Listener<HelpEventResponse> listener, com.android.volley.Response.ErrorListener errorListener) {

        // The video flag only picks the endpoint, and both paths take the same two query
        // parameters.
        String format = video ? "/tenmarket/v/1/video_used?assignableId=%s&studentWorkId=%s"
                : "/tenmarket/v/1/hint_used?assignableId=%s&studentWorkId=%s";
        // The ids become strings first so they fill both %s slots. For example, video false,
        // assignableId 12 and studentWorkId 34 give
        // /tenmarket/v/1/hint_used?assignableId=12&studentWorkId=34 before makeUri wraps it.
        String uri = Urls.makeUri(String.format(format, String.valueOf(assignableId), String.valueOf(studentWorkId))).toString();
        Request<HelpEventResponse> request = new GsonRequest<>(Request.Method.POST, uri,
                HelpEventResponse.class, null, listener, errorListener);
        return request;
    }

}
