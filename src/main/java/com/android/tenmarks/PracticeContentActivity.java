/*
 * Hosts the practice content fragment and, when that fragment reports stats, swaps in a stats
 * fragment with a fade. The mActivityVisible flag, set between onResume and onPause, gates the
 * swap. A back press first gives the content fragment a chance to hide its keyboard.
 */
package com.android.tenmarks;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.android.tenmarks.communication.responses.PracticeStatsResponse;
import com.android.tenmarks.ui.PracticeContentFragment;
import com.android.tenmarks.ui.PracticeStatsFragment;
import com.android.tenmarks.utils.LogUtils;

public class PracticeContentActivity extends TenMarksActivity implements PracticeContentFragment.OnFragmentInteractionListener {
	
	/**
	 * True only between onResume and onPause; a transaction committed after state is saved can
	 * throw IllegalStateException.
	 */
	private boolean mActivityVisible = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_frame);

		final Bundle extras = getIntent().getExtras();
		// The fragment is added only on first creation; on recreation the restored fragment is kept.
		if (savedInstanceState == null) {
			final PracticeContentFragment frag = PracticeContentFragment.createInstance(extras);
			final FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			trans.replace(R.id.frame, frag).commit();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mActivityVisible = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mActivityVisible = true;
	}
	
	@Override
	public void onShowStats(PracticeStatsResponse practiceStatsResponse) {

		// Stats that arrive while paused are dropped, not shown later.
		if (!mActivityVisible) {
			return;
		}

		try {
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			trans.replace(R.id.frame, PracticeStatsFragment.createInstance(this, practiceStatsResponse)).commit();
		} catch (IllegalStateException ilse) {
			LogUtils.LOGE("PracticeActivity", "error while replacing practice stats", ilse);
		} catch (Exception ex) {
			LogUtils.LOGE("PracticeActivity", "error while replacing practice stats", ex);
		}
	}

	@Override
	public void onBackPressed() {
		// A back press that only closes the keyboard does not leave the screen.
		if (!onHideKeyboard()) {
			super.onBackPressed();
		}
	}
	
	private boolean onHideKeyboard() {
		final Fragment frag = getSupportFragmentManager().findFragmentById(R.id.frame);
		// Any other fragment in the frame yields false, so Back behaves normally.
		if (frag instanceof PracticeContentFragment) {
			return ((PracticeContentFragment) frag).onHideKeyboard();
		} else {
			return false;
		}
	}

}
