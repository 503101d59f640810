/*
 * A Volley string request that sends only the standard headers it was given, copied into a new map
 * on each call.
 */
package com.android.tenmarks.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * Volley's StringRequest plus the standard headers that RequestUtils.preAdd sets.
 */
public class StringRequest extends com.android.volley.toolbox.StringRequest {

    private Map<String, String> mStandardHeader = new HashMap<String, String>();

    public StringRequest(int method, String url, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    public void setStandardHeader(Map<String, String> standardHeader) {
        mStandardHeader = standardHeader;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Returns a copy, so a caller changing the map leaves the stored one untouched; no other
        // headers are added.
        return new HashMap<String, String>(mStandardHeader);
    }
}
