/*
 * Builds the password-reset call: a POST whose body carries form parameters and whose JSON reply
 * GsonRequest parses into this class for the listener. No per-request headers are passed, so only
 * the standard headers reach the server.
 */
package com.android.tenmarks.communication.responses;

import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.toolbox.GsonRequest;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

public class ForgotPasswordResponse extends Response {

    /**
     * POSTs the username as a form parameter to /forgot_password.
     */
    public static Request<ForgotPasswordResponse> getForgotPasswordRequest(final String username,
            com.android.volley.Response.Listener<ForgotPasswordResponse> listener,
            com.android.volley.Response.ErrorListener errorListener) {
        return new GsonRequest<ForgotPasswordResponse>(Request.Method.POST,
                Urls.makeUrl(Urls.PATH_FORGOT_PASSWORD), ForgotPasswordResponse.class, null,
                listener, errorListener) {
            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", username);
                return params;
            }
        };
    }
}
