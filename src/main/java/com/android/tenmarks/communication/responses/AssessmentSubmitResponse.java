/*
 * Builds the assessment submit call as a GET whose path version comes from the school-year flag;
 * id 42 with the flag true gives /assignable/v/1/assessment/42/language/<lang>/submit. The reply
 * stays a raw string for the listener, which Assessment parses.
 */
package com.android.tenmarks.communication.responses;

import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

public class AssessmentSubmitResponse extends Response {

    public static Request<String> getSubmitRequest(boolean isSchoolYearBTS16OrAfter, long id, String language, Listener<String> listener, ErrorListener errorListener) {
        String url = Urls.makeUri(String.format("/assignable/v/%d/assessment/%s/language/%s/submit", isSchoolYearBTS16OrAfter ? 1 : 0, Long.toString(id), language)).toString();
        Request<String> req = new StringRequest(Request.Method.GET, url, listener, errorListener);
        return req;
    }
}
