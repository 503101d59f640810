/*
 * Callback type that receives an array of PendingInvoke configurations.
 */
package com.android.tenmarks.ui;

public interface InvokeablePage {

	public void invoke(PendingInvoke[] config);

}
