package com.android.tenmarks;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.android.tenmarks.communication.responses.AssignableResponse;
import com.android.tenmarks.communication.responses.DetailResultResponse;
import com.android.tenmarks.communication.responses.VideoHint;
import com.android.tenmarks.communication.responses.WorkRecordResponse;
import com.android.tenmarks.communication.responses.WorkRecordWithIndex;
import com.android.tenmarks.ui.ExplanationFragment;
import com.android.tenmarks.ui.HintFragment;
import com.android.tenmarks.ui.PendingInvoke;
import com.android.tenmarks.ui.ScratchPadPagerFragment;
import com.android.tenmarks.ui.worksheet.DoAssignableFragment;
import com.android.tenmarks.ui.worksheet.OnAssignmentCommandsListener;
import com.android.tenmarks.utils.ActivityUtils;
import com.android.tenmarks.utils.LogUtils;
import com.android.tenmarks.utils.WindowUtils;

import java.util.List;

/**
 * The Activity that hosts the assignable fragment together with the hint,
 * scratch pad and explanation overlays.
 * 
 */
// This class implements the interface OnAssignmentCommandsListener but because
// this is not housed inside a fragment, we need to delegate commands to the
// webframe fragment

public class DoAssignableActivity extends TenMarksActivity implements OnAssignmentCommandsListener,
		ScratchPadPagerFragment.OnScratchPadCommandListener, ExplanationFragment.OnExplanationCommandListener {

	/**
	 * Fragment tag of the inactivity dialog. onFinish uses it to find and remove a dialog left
	 * over from an earlier timeout.
	 */
	private static final String TIME_OUT_DIALOG = "TimeOutDialog";

	/**
	 * Fragment tag of the session-timeout dialog. Any earlier copy is removed before a new one is
	 * shown, so at most one stays open.
	 */
	public static final String SESSION_TIME_OUT_DIALOG = "SessionTimeoutDialog";

    private static final String TAG = "DoAssignableActivity";

    private AppTimeoutTimer mAppTimeoutTimer;

	private boolean mActivityVisible;

	/**
	 * 
	 * @param savedInstanceState
	 *            Standard Android bundle for onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_lookout_assignment);

		// load the content
		if (savedInstanceState == null) {
			// replace fragments according to the class
			String className = DoAssignableFragment.class.getName();
			// The "class_key" extra chooses which fragment fills webFrame, and
			// DoAssignableFragment is the default. With any other class, every call below that
			// needs a DoAssignableFragment does nothing.
			Bundle args = getIntent().getExtras();
			if (args != null) {
				className = args.getString("class_key", DoAssignableFragment.class.getName());
			}
			// This runs only on a fresh start. After recreation the FragmentManager restores
			// webFrame itself, and adding again would stack a second fragment.
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.webFrame, Fragment.instantiate(this, className, getIntent().getExtras()));
			ft.commit();
			
		}
		
		// register click listener on the overlayed scratch pad view.
		findViewById(R.id.scratchPadFrame).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onHideScratchPad();
			}
		});

        // 720000 ms is 12 minutes without interaction before the timeout dialog appears. The 10000
        // ms tick interval has no effect because onTick does nothing.
        final long millisInFuture = 720000L;
        final long countDownInterval = 10000L;
        // The timer is only built here. It first counts down from onResume.
        mAppTimeoutTimer = new AppTimeoutTimer(millisInFuture, countDownInterval);

	}

    /**
     * While mBlockUI is set, every touch is consumed before any view sees it. super is also
     * skipped, so onUserInteraction does not run and blocked touches do not reset the inactivity
     * timer.
     */
    @Override
    // blocks the ui when dialogs are up
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mBlockUI) {
            // eat the touch
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * This starts true, so the screen ignores touches until the hosted fragment calls
     * onUnblockTouch.
     */
    private boolean mBlockUI = true;

    /**
     * Each step closes at most one layer and stops, so one back press removes one overlay. The
     * keyboard goes first, then the scratch pad, explanation, hints and videos list. The save step
     * returns true whenever webFrame holds a DoAssignableFragment. In that case
     * super.onBackPressed is reached only for other fragment classes.
     */
    @Override
	public void onBackPressed() {
		// the order is important because when a dialog is showing, we shouldn't
		// close the listing and worksheet activity

		if (onHideKeyboard()) {
			return;
		}

		if (onHideScratchPad()) {
			return;
		}

		if (onHideExplanation()) {
			return;
		}

		if (onHideHints()) {
			return;
		}

		if (onHideVideosList()) {
			return;
		}

		if (onSaveAssignmentAndExit()) {
			return;
		}
		
		
        super.onBackPressed();

	}

	/**
	 * @return true if the videos list was hidden, false if the videos wasn't
	 *         hidden
	 */
	@Override
	public boolean onHideVideosList() {
        boolean hidden;
		android.support.v4.app.Fragment frag = getSupportFragmentManager().findFragmentById(R.id.webFrame);
		if (frag instanceof DoAssignableFragment) {
            hidden = ((DoAssignableFragment) frag).hideVideosList();
		} else {
            hidden = false;
        }
        return hidden;
    }

	/**
	 * Hides the other popups when the videos list is shown.
	 * 
	 * @param anchorView
	 *            the view that will host the PopUp
	 */
	@Override
	public void onShowVideosList(final View anchorView) {
		// hide all popup windows
		onHideAllPopUps(anchorView.getId());
	}

	/**
	 * Hides the keyboard of the assignable fragment if it is showing
	 * 
	 * @return true if the keyboard was hidden
	 */
	private boolean onHideKeyboard() {
        boolean hidden;
		android.support.v4.app.Fragment frag = getSupportFragmentManager().findFragmentById(R.id.webFrame);
		if (frag instanceof DoAssignableFragment) {
            hidden = ((DoAssignableFragment) frag).onHideKeyboard();
		} else {
            hidden = false;
        }
        return hidden;
    }

	/**
	 * Saves the student work if possible and exits the assignment
	 * 
	 * @return true if the assignable fragment handled the save
	 */
	private boolean onSaveAssignmentAndExit() {
        boolean saved;
		android.support.v4.app.Fragment frag = getSupportFragmentManager().findFragmentById(R.id.webFrame);
		if (frag instanceof DoAssignableFragment) {
			((DoAssignableFragment) frag).saveAndExit();
            saved = true;
		} else {
            saved = false;
        }
        return saved;
    }

	/**
	 * 
	 * @param anchorView
	 *            the view to anchor the hint zoom window
	 * @param hintsArray
	 *            the hints to show.
     * @param hintsUsed
     *            the number of hints already used
     * @param triggerEvent
     */
	@Override
	public void onShowHints(View anchorView, String hintsArray, int hintsUsed, boolean triggerEvent) {
		// hide all popup windows
		onHideAllPopUps(anchorView.getId());

		// let's find the hint fragment.
		FragmentManager fm = getSupportFragmentManager();
		HintFragment hintFrag = (HintFragment) fm.findFragmentById(R.id.hintFrame);

		// A hint fragment is created only when none is shown. A second call while hints are open
		// keeps the old hints and ignores the new hintsArray and hintsUsed.
		if (hintFrag == null) {
			// reveal the framelayout
			findViewById(R.id.hintFrame).setVisibility(View.VISIBLE);

			// pass the intent args and the hintsArray json
			Bundle hintsBundle = new Bundle(getIntent().getExtras());
			hintsBundle.putString("hintsArray", hintsArray);
			hintsBundle.putInt("hintsUsed", hintsUsed);
			hintsBundle.putParcelable("sourceBounds",WindowUtils.getDrawingBounds(anchorView));

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// The hint fragment receives a copy of the intent extras plus "hintsArray",
			// "hintsUsed" and "sourceBounds".
			ft.replace(R.id.hintFrame, HintFragment.createInstance(hintsBundle));
			ft.commit();
		}
	}

    /**
     * Removes the Hint Fragment and hides its frame.
     * 
     * @return true if the hints were hidden. false if nothing was
     *         hidden.
     * 
     */
	@Override
	public boolean onHideHints() {
        
        boolean hidden;

        // let's find the hint fragment.
		FragmentManager fm = getSupportFragmentManager();
		HintFragment hintFrag = (HintFragment) fm.findFragmentById(R.id.hintFrame);

		// Returning false when nothing was shown lets onBackPressed move on to the next layer.
		if (hintFrag == null) {
            hidden = false;

        }
        else {
            FragmentTransaction ft = fm.beginTransaction();
			ft.remove(hintFrag);

			ft.commit();

			// hide the hint frame.
			findViewById(R.id.hintFrame).setVisibility(View.GONE);
            hidden = true;
        }

        return hidden;
    }

	/**
	 * @param anchorView
	 *            the view to anchor the scratch pad fragment
	 * @param drawAtLocation
	 *            the new location of the scratch pad fragment
	 * @param wsdAssignableId
	 *            works with the scratch pad to discern pad
     * @param workRecordDataId
     * @param questionId
	 */
	@Override
	public void onShowScratchPad(View anchorView, Rect drawAtLocation, long wsdAssignableId, long workRecordDataId, String questionId) {
		onHideAllPopUps(anchorView.getId());

		Bundle arguments = new Bundle();
		arguments.putLong("wsdAssignableId", wsdAssignableId);
        arguments.putLong("workRecordDataId", workRecordDataId);
        arguments.putString("questionId", questionId);
		arguments.putParcelable("sourceBounds", WindowUtils.getDrawingBounds(anchorView));
		arguments.putParcelable("drawAtLocation", drawAtLocation);

		// The frame is revealed and the arguments are built on every call. They only reach a new
		// pad, and an already loaded pad keeps its original arguments.
		findViewById(R.id.scratchPadFrame).setVisibility(View.VISIBLE);

		Fragment fragmentById = getSupportFragmentManager().findFragmentById(R.id.scratchPadFrame);

		// check if it's already loaded
		if (fragmentById == null) {
			// overlay this fragment on top of the existing one.
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.scratchPadFrame, ScratchPadPagerFragment.createInstance(arguments));
			ft.commit();
		}
	}
	
	/**
	 * Not used by this activity; does nothing.
	 *
	 * @param anchorView
	 *
	 * @param prevAssignableData
	 * @param prevWorkRecordData
	 */
	@Override
	public void onShowScratchPad(View anchorView, AssignableResponse.AssignableData prevAssignableData, WorkRecordResponse.WorkRecordData prevWorkRecordData) {
	}

	/**
	 * Launch the video hint selected by the user in the hint fragment
	 * 
	 * @param anchorView
	 *            the view which launched the video hint
	 * @param videoHint
	 *            the video hint object being launched
	 */
	@Override
	public void onShowVideoHint(View anchorView, VideoHint videoHint) {
		// The count is only recorded when the assignable fragment is present, but the video
		// launches either way.
		DoAssignableFragment frag = getDoAssignableFragment();
		
		// The value passed is always 1, whatever the number of videos opened.
		if (frag != null) {
			// mark that a video was watched
			frag.setNumVideosWatched(1);
		}
		
		ActivityUtils.launchVideoHint(anchorView.getContext(), videoHint);
	}

    /**
     * Removes the Scratchpad fragment and hides its frame.
     * 
     * @return true if the scratch pad dialog was hidden. false if nothing was
     *         hidden.
     * 
     */
	@Override
	public boolean onHideScratchPad() {
        boolean hidden;
		Fragment fragmentById = getSupportFragmentManager().findFragmentById(R.id.scratchPadFrame);

		// Returning false when nothing was shown lets onBackPressed and the frame click listener
		// move on safely.
		if (fragmentById == null) {
            hidden = false;
        }
        else {
			getSupportFragmentManager().beginTransaction().remove(fragmentById).commit();
			findViewById(R.id.scratchPadFrame).setVisibility(View.GONE);
            hidden = true;
        }

        return hidden;
    }

	/**
	 * Checks whether a certain intent is able to launch any packages
	 * 
	 * @param intent
	 *            the intent to query
	 * @return true if the intent is able, false otherwise
	 */
	private boolean isIntentAvailable(Intent intent) {
		PackageManager packageManager = getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		return list.size() > 0;
	}

	/**
	 * passes the number of hints used to the DoAssignableFragment
	 */
	@Override
	public void onSetHintsUsed(int numHints, boolean triggerEvent) {
		DoAssignableFragment frag = getDoAssignableFragment();
		if (frag != null) {
			frag.setHintsUsed(numHints);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * sends the save work record command to the web frame
	 * @see com.android.tenmarks.ui.worksheet.OnAssignmentCommandsListener#onSaveWorkRecord(com.android.tenmarks.ui.PendingInvoke, com.android.tenmarks.communication.responses.WorkRecordWithIndex, int)
	 */
	@Override
	public void onSaveWorkRecord(PendingInvoke callback, WorkRecordWithIndex workRecord, int pageIndex) {
		DoAssignableFragment frag = getDoAssignableFragment();
		if (frag != null) {
			frag.onSaveWorkRecord(callback, workRecord, pageIndex);
		}
	}
	
	/**
	 * @see com.android.tenmarks.ui.worksheet.OnAssignmentCommandsListener#onSkipSaveWorkRecord(com.android.tenmarks.ui.PendingInvoke)
	 */
	@Override
	public void onSkipSaveWorkRecord(PendingInvoke callback) {
		DoAssignableFragment frag = getDoAssignableFragment();
		if (frag != null) {
			frag.onSkipSaveWorkRecord(callback);
		}		
	}

    /**
     * Hides all popups except the one belonging to the given view.
     */
	@Override
	public void onHideAllPopUps(final int popupViewId) {

		// Each branch closes every overlay except the caller's own. The keyboard is never touched
		// here, and an unrecognised view id closes nothing.
		if (popupViewId == R.id.viewHints) {
			// hide all open dialogs
			onHideScratchPad();
			onHideExplanation();
			onHideVideosList();
			return;
		}

		if (popupViewId == R.id.viewScratchPad) {
			// hide all open dialogs
			onHideExplanation();
			onHideHints();
			onHideVideosList();
			return;
		}
		
		if (popupViewId == R.id.viewExplanation) {
			// hide all open dialogs
			onHideScratchPad();
			onHideHints();
			onHideVideosList();
			return;
		}

		if (popupViewId == R.id.viewVideos) {
			// hide all open dialogs
			onHideScratchPad();
			onHideHints();
			onHideExplanation();
			return;
		}

	}
	
	@Override
	public void onUnblockTouch() {
        mBlockUI = false;
    }


    @Override
	public void onBlockTouch() {
        mBlockUI = true;
    }

    /**
	 * Shows the explanation fragment with the data passed in.
	 * 
	 * @param anchorView
	 *            the view hosting the explanation fragment
	 * @param studentWorkResult
	 *            the data necessary for the explanation fragment
	 * @param workRecord
	 */
	@Override
	public void onShowExplanation(View anchorView, DetailResultResponse.DetailResultData.StudentWorkResult studentWorkResult, WorkRecordResponse.WorkRecordData workRecord) {

		// dismiss the other views
		onHideAllPopUps(anchorView.getId());

		// Unlike hints and the scratch pad, the explanation is always replaced. New data therefore
		// takes over from an explanation already on screen.
		Bundle args = new Bundle();
		args.putParcelable("sourceBounds", WindowUtils.getDrawingBounds(anchorView));
		args.putSerializable("data", studentWorkResult);
        args.putSerializable("replacement_data", workRecord);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ExplanationFragment explanationFragment = new ExplanationFragment();
		explanationFragment.setArguments(args);

		ft.replace(R.id.explanation, explanationFragment);
		ft.commit();

		findViewById(R.id.explanation).setVisibility(View.VISIBLE);

	}

    /**
     * 
     * @return true if the explanation was hidden, false if it wasn't hidden
     *         (not shown)
     */
	@Override
	public boolean onHideExplanation() {

        boolean hidden;

        FragmentManager fm = getSupportFragmentManager();
        Fragment explanationFrag = fm.findFragmentById(R.id.explanation);

        if (explanationFrag == null) {
            // do nothing
            hidden = false;
        }
        else {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(explanationFrag);

            ft.commit();

            // hide the explanation frame.
            findViewById(R.id.explanation).setVisibility(View.GONE);
            hidden = true;
        }

        return hidden;
    }
	
	/**
	 * calls the showKeyboard on the DoAssignableFragment
	 * @see com.android.tenmarks.ui.worksheet.OnAssignmentCommandsListener#showKeyboard(android.view.View, int)
	 */
	@Override
	public void showKeyboard(View anchorView, int studentLevel) {
		DoAssignableFragment fragment = getDoAssignableFragment();
		if (fragment != null) {
			fragment.showKeyboard(anchorView, studentLevel);
		}
	}
	
	/**
	 * calls the hideKeyboard on the DoAssignableFragment
	 * @see com.android.tenmarks.ui.worksheet.OnAssignmentCommandsListener#hideKeyboard(android.view.View)
	 */
	@Override
	public void hideKeyboard(View anchorView) {
		DoAssignableFragment fragment = getDoAssignableFragment();
		if (fragment != null) {
			fragment.hideKeyboard(anchorView);
		}
	}
	


	/**
	 * Find a DoAssignable Fragment. Return null if none were found
	 * @return null if no fragments were found, otherwise a doAssignableFragment instance
	 */
	private DoAssignableFragment getDoAssignableFragment() {
		// Every delegating method relies on this null when webFrame holds another class, and skips
		// its call.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.webFrame);
		if (fragment instanceof DoAssignableFragment) {
			fragment = (DoAssignableFragment) fragment;
		} else {
			fragment = null;
		}
		
		return (DoAssignableFragment) fragment;
	}

    @Override
	protected void onPause() {
		super.onPause();
		// The timer is stopped while hidden. onResume restarts it from the full 12 minutes, so
		// time in the background never counts.
		mActivityVisible = false;
        if (mAppTimeoutTimer != null) {
            mAppTimeoutTimer.cancel();
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		mActivityVisible = true;
        if (mAppTimeoutTimer != null) {
            mAppTimeoutTimer.start();
        }
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
	public void onUserInteraction() {
		super.onUserInteraction();
        // Any touch or key that reaches the activity resets the countdown to 12 minutes.
        restartTimeoutTimer();
	}

    private void restartTimeoutTimer() {
        if (mAppTimeoutTimer != null) {
            // CountDownTimer.start() begins again from the full duration. The cancel drops the
            // running countdown so two never overlap.
            mAppTimeoutTimer.cancel();
            mAppTimeoutTimer.start();
        }
    }

    /**
     * Class to manage the Apptimeout
     */
    private class AppTimeoutTimer extends CountDownTimer {

        /**
         * @param millisInFuture
         * @param countDownInterval
         */
        private AppTimeoutTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // do nothing;
        }

        @Override
        public void onFinish() {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag(TIME_OUT_DIALOG);
            // A leftover timeout dialog is removed before a fresh one is shown. Committing after
            // the state is saved throws IllegalStateException, which is logged and ignored.
            if (fragment != null && mActivityVisible) {
                try {
                    fragmentManager.beginTransaction().remove(fragment).commit();
                }
                catch (IllegalStateException ilse) {
                    LogUtils.LOGE(TAG, "IllegalStateException while removing already visible timeout dialog.",
                            ilse);
                }
            }

            final AppTimeoutCountDownTimerDialog countDownTimerDialog = AppTimeoutCountDownTimerDialog
                    .createInstance();
            countDownTimerDialog.setAppTimeoutCallback(new AppTimeoutCountDownTimerDialog.AppTimeoutCallback() {
                @Override
                public void onTimeout(boolean sessionTimeout) {
                    // A session timeout replaces any earlier session dialog. Otherwise the
                    // 12-minute countdown simply starts over.
                    if (sessionTimeout) {
                        try {
                            Fragment sFragment = fragmentManager.findFragmentByTag(SESSION_TIME_OUT_DIALOG);
                            if (sFragment != null && mActivityVisible) {
                                fragmentManager.beginTransaction().remove(sFragment).commit();
                            }
                            if (mActivityVisible) {
                                final DialogFragment dialogFragment = SessionTimeoutDialog.createInstance();
                                // Not cancelable, so back presses and outside touches cannot
                                // dismiss the session dialog.
                                dialogFragment.setCancelable(false);
                                dialogFragment.show(fragmentManager, SESSION_TIME_OUT_DIALOG);
                            }
                        }
                        catch (IllegalStateException ilse) {
                            LogUtils.LOGE(TAG, "IllegalStateException while showing SessionTimeout Dialog", ilse);
                        }
                    }
                    else {
                        restartTimeoutTimer();
                    }
                }
            });
            try {
                // When hidden, no dialog is shown and nothing restarts the timer until onResume.
                if (mActivityVisible) {
                    countDownTimerDialog.show(fragmentManager, TIME_OUT_DIALOG);
                }
            }
            catch (IllegalStateException ilse) {
                LogUtils.LOGE(TAG, "IllegalStateException while displaying Apptimeout dialog", ilse);
            }
        }
    }
}
