/*
 * Callback type that receives a single PendingInvoke configuration.
 */
package com.android.tenmarks.ui;

public interface InvokeableMethod {

	public void invoke(PendingInvoke config);

}
