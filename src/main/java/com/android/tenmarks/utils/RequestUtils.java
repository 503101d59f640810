/*
 * Copies the standard headers from LoginUtils onto a request before it is queued, for the two
 * request classes that accept them.
 */
package com.android.tenmarks.utils;

import android.content.Context;

import com.android.tenmarks.toolbox.GsonRequest;
import com.android.tenmarks.toolbox.StringRequest;
import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

public class RequestUtils {

    private RequestUtils() {
    }

    /**
     * Gives the request a copy of the standard headers (app version, auth token, classroom id).
     */
    public static void preAdd(Context context, Request<?> request) {
        // A new map is made for each request, so changing one request's headers leaves the source
        // map alone. A request of any other class gets no headers.
        Map<String, String> headers = new HashMap<String, String>(LoginUtils.getStandardHeader(context));
        if (request instanceof GsonRequest) {
            ((GsonRequest<?>) request).setStandardHeader(headers);
        } else if (request instanceof StringRequest) {
            ((StringRequest) request).setStandardHeader(headers);
        }
    }
}
