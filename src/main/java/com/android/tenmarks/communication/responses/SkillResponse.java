/*
 * Builds a POST request asking the server to generate a practice question for one skill in a given
 * language, and models the reply as SkillData carrying the question's prompt and format. The
 * previously seen question identifiers are sent as form parameters through the overridden
 * getParams.
 */
package com.android.tenmarks.communication.responses;

import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.toolbox.GsonRequest;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SkillResponse extends Response {

    public SkillData data;

    public static Request<SkillResponse> getSkillRequest(String language,
            long skillId, final List<String> previousQds,
            com.android.volley.Response.Listener<SkillResponse> listener,
            com.android.volley.Response.ErrorListener errorListener) {

        // Path example: skillId 42 and language "en" give /practice/skill/42/language/en/generate.
        String urlString = Urls.makeUri(
                String.format("/practice/skill/%s/language/%s/generate", Long.toString(skillId), language))
                .buildUpon().build().toString();

        Request<SkillResponse> request = new GsonRequest<SkillResponse>(
                Request.Method.POST, urlString, SkillResponse.class, null, listener,
                errorListener) {
            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                if (previousQds!=null && previousQds.size()>0) {
                    for (String previousQd : previousQds)
                        params.put("previous_qds", previousQd);
                }
                return params;
            }
        };
        return request;
    }

    public static class SkillData {
        public long toolbarId;
        public String qd;
        public Question question;
        public int questionNumber;
        public String questionHeader;

        public static class Question {
            public String prompt;
            public String format;
        }
    }
}
