/*
 * Extends GsonRequest so the request also holds its listener as a PendingResponseListener. Callers
 * can read the PendingInvoke it carries back from the request.
 */
package com.android.tenmarks.toolbox;

import com.android.volley.Response;

import java.util.Map;

public class PendingGsonRequest extends GsonRequest {

    private PendingResponseListener mPendingRespListener;

    public PendingGsonRequest(int method, String url, Class clazz, Map headers,
            PendingResponseListener listener, Response.ErrorListener errorListener) {
        super(method, url, clazz, headers, listener, errorListener);
        // The same listener goes to the superclass and to this field; setPendingRespListener
        // changes only this field.
        mPendingRespListener = listener;
    }

    public PendingResponseListener getPendingRespListener() {
        return mPendingRespListener;
    }

    public void setPendingRespListener(PendingResponseListener mPendingRespListener) {
        this.mPendingRespListener = mPendingRespListener;
    }
}
