/*
 * Base activity for the screens here. Before creation it reads the classroom language to set
 * isSpanish and applies the locale; it reapplies the locale on each resume and calls
 * LoginUtils.recordAuthTokenTimeOut on each pause. It ignores every touch while a fragment has
 * blocked the UI, and forwards proceedWithPostResume to whichever dashboard fragment occupies
 * R.id.frame.
 */
package com.android.tenmarks;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;

import com.android.tenmarks.ui.DashboardFragment;
import com.android.tenmarks.ui.JammingDashboardFragment;
import com.android.tenmarks.ui.MathLabsDashboardFragment;
import com.android.tenmarks.ui.ReportsDashboard;
import com.android.tenmarks.ui.WorkDashboardFragment;
import com.android.tenmarks.utils.LoginUtils;

public abstract class TenMarksActivity extends FragmentActivity implements OnTouchCommandListener {

	private static final String TAG = "TenMarksActivity";

	protected boolean isUiBlocked = false;

	protected boolean isSpanish = false;

	protected String mLanguageName = "ENGLISH";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mLanguageName = LoginUtils.getSelectedClassroomLanguageName(this, true);

		isSpanish = mLanguageName.equalsIgnoreCase("SPANISH");
		// The locale is changed before super.onCreate, which may restore fragments and their
		// views.
		LoginUtils.changeLocale(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		LoginUtils.recordAuthTokenTimeOut(this);

	}

	@Override
	protected void onResume() {
		LoginUtils.changeLocale(this);
		super.onResume();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returning true marks the event as consumed without passing it to any view, so every
		// touch is ignored while blocked.
		return isUiBlocked ? true : super.dispatchTouchEvent(ev);
	}

	@Override
	public void onUnblockTouch() {
		isUiBlocked = false;
	}

	@Override
	public void onBlockTouch() {
		isUiBlocked = true;
	}

	@Override
	public void proceedWithPostResume() {

		Fragment frag = getSupportFragmentManager().findFragmentById(R.id.frame);
		// Fragments of any other type are ignored.
		if (frag instanceof DashboardFragment) {
			((DashboardFragment) frag).proceedWithPostResume();
		} else if (frag instanceof WorkDashboardFragment) {
			((WorkDashboardFragment) frag).proceedWithPostResume();
		} else if (frag instanceof ReportsDashboard) {
			((ReportsDashboard) frag).proceedWithPostResume();
		} else if (frag instanceof JammingDashboardFragment) {
			((JammingDashboardFragment) frag).proceedWithPostResume();
		} else if (frag instanceof MathLabsDashboardFragment) {
			((MathLabsDashboardFragment) frag).proceedWithPostResume();
		}
	}
}
