/*
 * Base for Volley success listeners that carry a PendingInvoke given at construction; subclasses
 * still supply onResponse.
 */
package com.android.tenmarks.toolbox;

import com.android.tenmarks.ui.PendingInvoke;
import com.android.volley.Response;

public abstract class PendingResponseListener<T> implements Response.Listener<T> {
    protected PendingInvoke mPendingInvoke;

    public PendingResponseListener(PendingInvoke pendingInvoke) {
        mPendingInvoke = pendingInvoke;
    }

    public PendingInvoke getPendingInvoke() {
        return mPendingInvoke;
    }
}
