/*
 * Lets fragments block or unblock touch input and trigger post-resume work.
 */
package com.android.tenmarks;

public interface OnTouchCommandListener {

	void onUnblockTouch();

	void onBlockTouch();

	void proceedWithPostResume();
}
