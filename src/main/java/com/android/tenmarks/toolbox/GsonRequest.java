/*
 * A Volley request that merges standard headers with per-request headers, decodes the reply body
 * as UTF-8 JSON into a fixed class on Volley's network thread, and passes the parsed object to the
 * listener on delivery. A body Gson cannot parse becomes a ParseError for the error listener
 * rather than a thrown exception.
 */
package com.android.tenmarks.toolbox;

import com.android.tenmarks.utils.GsonUtils;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonParseException;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * A request whose UTF-8 JSON reply is parsed with GsonUtils into the given class.
 */
public class GsonRequest<T> extends Request<T> {

    private final Class<T> mClazz;
    private final Map<String, String> mHeaders;
    private final Response.Listener<T> mListener;
    /**
     * Starts as an empty map so getHeaders works even when setStandardHeader is never called.
     */
    private Map<String, String> mStandardHeader = new HashMap<String, String>();

    public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers,
            Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mClazz = clazz;
        mHeaders = headers;
        mListener = listener;
    }

    /**
     * Set by RequestUtils.preAdd.
     */
    public void setStandardHeader(Map<String, String> standardHeader) {
        mStandardHeader = standardHeader;
    }

    /**
     * A fresh mutable map each call, so subclasses can add to it.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Per-request headers are put in second, so on a clash they win; e.g. a standard Accept
        // plus a custom Accept sends the custom value.
        Map<String, String> headers = new HashMap<String, String>(mStandardHeader);
        if (mHeaders != null) {
            headers.putAll(mHeaders);
        }
        return headers;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, Charset.forName("UTF-8"));
            // The cache entry comes from the reply's HTTP headers, so Volley caching follows the
            // server's cache directives.
            return Response.success(GsonUtils.getGson().fromJson(json, mClazz),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (JsonParseException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        mListener.onResponse(response);
    }
}
