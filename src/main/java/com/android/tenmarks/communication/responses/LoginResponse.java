/*
 * Login request and reply shape: getRequest POSTs the credentials as form fields, and GsonRequest
 * fills this class from the JSON reply, including the nested Data with the session token, the
 * student's names and the classroom list.
 */
package com.android.tenmarks.communication.responses;

import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.toolbox.GsonRequest;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginResponse extends Response {

    public Data data;

    /**
     * POSTs username and password as form parameters to /login/student.
     */
    public static Request<LoginResponse> getRequest(final String username, final String password,
            com.android.volley.Response.Listener<LoginResponse> listener,
            com.android.volley.Response.ErrorListener errorListener) {
        return new GsonRequest<LoginResponse>(Request.Method.POST,
                Urls.makeUrl(Urls.PATH_LOGIN_STUDENT), LoginResponse.class, null, listener,
                errorListener) {
            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", username);
                params.put("password", password);
                return params;
            }
        };
    }

    /**
     * Filled by Gson from the reply's data object; a key absent from the JSON leaves its field
     * null.
     */
    public static class Data {
        public String token;
        public String firstname;
        public String lastname;
        public String username;
        public List<Classroom> classrooms;
    }
}
