/*
 * Callback pair that reports whether a request succeeded or failed with a VolleyError.
 */
package com.android.tenmarks.toolbox;

import com.android.volley.VolleyError;

public interface RequestStatusListener {

	// called when success
	public void onSuccess();
	
	public void onError(VolleyError error);
}
