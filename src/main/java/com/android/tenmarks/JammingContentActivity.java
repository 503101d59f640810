/*
 * Hosts one frame in which a jamming content fragment is shown first and is later swapped for a
 * summary or a fresh content fragment through the listener callbacks. A visibility flag set in
 * onResume and cleared in onPause gates those swaps, so no fragment transaction is committed while
 * the activity is paused. On back, the content fragment is first asked to hide its keyboard.
 */
package com.android.tenmarks;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.android.tenmarks.communication.responses.JamSummaryResponse;
import com.android.tenmarks.ui.JammingContentFragment;
import com.android.tenmarks.ui.JammingSummaryFragment;
import com.android.tenmarks.ui.OnJammingInteractionListener;
import com.android.tenmarks.utils.LogUtils;

/**
 * Activity that loads the Jamming Content fragment and the Jamming Summary
 * Fragment.
 * 
 * 
 */
public class JammingContentActivity extends TenMarksActivity implements OnJammingInteractionListener {

	/**
	 * True only between onResume and onPause; onShowSummary and onJamSkill drop their requests
	 * while it is false rather than queueing them.
	 */
	private boolean mActivityVisible;

	/**
	 * @see com.android.tenmarks.TenMarksActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_frame);
		// The content fragment is added only on first creation; after recreation the
		// restored one is kept.
		if (savedInstanceState == null) {
			Bundle args = getIntent().getExtras();
			JammingContentFragment frag = JammingContentFragment.createInstance(args);

			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			// Replace keeps a single fragment in the frame, and with no back stack entry a back
			// press leaves the activity.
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
	public void onBackPressed() {
		// hide the keyboard first before leaving the activity
		if (onHideKeyboard()) {
			return;
		}

		super.onBackPressed();
	}

	/**
	 * Hides the keyboard of the jamming content fragment
	 * @return true if the keyboard was hidden
	 */
	private boolean onHideKeyboard() {
		// Only a JammingContentFragment is asked, so once the summary occupies the frame, back
		// goes straight to the default handling.
		android.support.v4.app.Fragment frag = getSupportFragmentManager().findFragmentById(R.id.frame);
        boolean hidden = false;
		if (frag instanceof JammingContentFragment) {
            hidden = ((JammingContentFragment) frag).onHideKeyboard();
		}
        return hidden;
    }

	
	/**
	 * Replaces this activity's {@link JammingContentFragment} with the {@link JammingSummaryFragment}.
	 * @see com.android.tenmarks.ui.OnJammingInteractionListener#onShowSummary(com.android.tenmarks.communication.responses.JamSummaryResponse, int)
	 */
	@Override
	public void onShowSummary(JamSummaryResponse jamSummaryResponse, int timingBonus) {

		if (mActivityVisible) {
			try {
				FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
				trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				trans.replace(R.id.frame,
						JammingSummaryFragment.createInstance(timingBonus, jamSummaryResponse)).commit();
			}
			catch (IllegalStateException ilse) {
				// A commit after the state is saved throws IllegalStateException; it and any other
				// exception are logged and swallowed so the callback never propagates them.
				LogUtils.LOGE("JammingActivity", "Illegal State Exception while replacing jamming stats",
						ilse);
				
			}
			catch (Exception ex) {
				LogUtils.LOGE("JammingActivity", "error while replacing jamming stats",
						ex);
			}
		}
	}
	
	/**
	 * @see com.android.tenmarks.ui.OnJammingInteractionListener#onJamSkill(long, java.lang.String)
	 */
	@Override
	public void onJamSkill(long skillId, String skillName) {
		if (mActivityVisible) {
			try {
				// The new arguments carry only the skill id and name, not the launching intent's
				// extras.
				Bundle args = new Bundle();
				args.putLong("skill_id", skillId);
				args.putString("skill_name", skillName);
				JammingContentFragment frag = JammingContentFragment.createInstance(args);
				FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
				trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				// This replaces whatever is in the frame, such as the summary, without a back
				// stack entry, so back does not return to it.
				trans.replace(R.id.frame, frag).commit();
			}
			catch (IllegalStateException ilse) {
				LogUtils.LOGE("JammingActivity", "Illegal State Exception while replacing jamming stats",
						ilse);
			}
			catch (Exception ex) {
				LogUtils.LOGE("JammingActivity", "error while replacing jamming stats",
						ex);
			}
		}
	}
}
