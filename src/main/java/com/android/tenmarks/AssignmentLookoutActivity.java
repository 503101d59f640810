/*
 * Hosts a worksheet fragment in the main frame and manages four overlay panels above it (hints,
 * scratch pad, explanation, videos list), each kept in its own container whose visibility is
 * switched along with the fragment add or remove. Showing a panel first closes the other panels
 * through onHideAllPopUps, keyed on the id of the tapped view. Each back press closes one layer in
 * a fixed order and finally asks the worksheet fragment to save and exit. Touches are swallowed
 * until the fragment unblocks them. An inactivity timer runs only while the activity is resumed
 * and restarts on user interaction; when it finishes it shows a timeout dialog that either
 * restarts the timer or escalates to a session timeout dialog.
 */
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
import com.android.tenmarks.ui.worksheet.AssignmentLookoutFragment;
import com.android.tenmarks.ui.worksheet.OnAssignmentCommandsListener;
import com.android.tenmarks.utils.ActivityUtils;
import com.android.tenmarks.utils.LogUtils;
import com.android.tenmarks.utils.WindowUtils;

import java.util.List;

/**
 * Receives callbacks from the worksheet, scratch pad and explanation fragments; most worksheet
 * commands are forwarded to the fragment in the main frame when it is an
 * AssignmentLookoutFragment.
 */
public class AssignmentLookoutActivity extends TenMarksActivity implements OnAssignmentCommandsListener,
        ScratchPadPagerFragment.OnScratchPadCommandListener, ExplanationFragment.OnExplanationCommandListener {

    private static final String TAG = "AssignableActivity";
    /**
     * Tags under which the timeout dialogs are added, so a dialog that is still showing can be
     * found and removed before a new one is shown.
     */
    private static final String TIME_OUT_DIALOG = "TimeOutDialog";
    public static final String SESSION_TIME_OUT_DIALOG = "SessionTimeoutDialog";
    /**
     * Created in onCreate but not started there; onResume starts it, and onPause cancels it.
     */
    private AppTimeoutTimer mAppTimeoutTimer;

    /**
     * True between onResume and onPause; dialog transactions are gated on it because committing
     * after the state is saved throws IllegalStateException.
     */
    private boolean mActivityVisible = false;

    /**
     * Starts true, so every touch is swallowed until onUnblockTouch is called.
     */
    private boolean mBlockUI = true;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_lookout_assignment);

        // A null bundle means a fresh launch; on recreation the fragment manager restores the
        // existing worksheet fragment, and adding another would duplicate it.
        if (bundle == null) {
            String fragClass = AssignmentLookoutFragment.class.getName();
            Bundle startingBundle = getIntent().getExtras();
            if (startingBundle != null) {
                // The caller can choose the fragment class through the "class_key" extra. If it is
                // not an AssignmentLookoutFragment, the instanceof checks below make the
                // forwarding methods do nothing and return false.
                fragClass = startingBundle.getString("class_key", AssignmentLookoutFragment.class
                        .getName());
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The fragment receives the same launch extras as its arguments.
            transaction.replace(R.id.webFrame, Fragment.instantiate(this, fragClass, getIntent().getExtras()));
            transaction.commit();
        }

        // A click that reaches the scratch pad container itself closes the pad.
        findViewById(R.id.scratchPadFrame).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onHideScratchPad();
            }
        });

        // 720000 ms is 12 minutes of inactivity. The 10 s tick interval has no effect, because
        // onTick is empty.
        long timeOut = 720000L;
        long interval = 10000L;
        mAppTimeoutTimer = new AppTimeoutTimer(timeOut, interval);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While touches are blocked, this returns true without calling super, so the event is
        // consumed and no view receives it. Activity's own dispatch, which calls
        // onUserInteraction, is also skipped, so blocked touches do not restart the timer.
        return mBlockUI || super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        // The chain stops at the first step that returns true, so one press closes one layer. For
        // example, with only hints open, the keyboard, scratch pad and explanation steps return
        // false, onHideHints closes the hints and returns true, and nothing after it runs.
        // super.onBackPressed is reached only when the main frame does not hold an
        // AssignmentLookoutFragment, because onSaveAssignmentAndExit returns true whenever it
        // does.
        if (!onHideKeyboard() && !onHideScratchPad() && !onHideExplanation() && !onHideHints() && !onHideVideosList() && !onSaveAssignmentAndExit()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onHideVideosList() {
        // Returns false when the main frame holds another fragment, so the back chain moves on to
        // its next step.
        Fragment lookoutFrag = getSupportFragmentManager().findFragmentById(R.id.webFrame);
        if (lookoutFrag instanceof AssignmentLookoutFragment) {
            return ((AssignmentLookoutFragment) lookoutFrag).hideVideosList();
        }
        return false;
    }

    @Override
    public void onShowVideosList(View view) {
        // This only closes the other panels; nothing here shows the list itself.
        onHideAllPopUps(view.getId());
    }

    private boolean onHideKeyboard() {
        Fragment lookoutFrag = getSupportFragmentManager().findFragmentById(R.id.webFrame);
        if (lookoutFrag instanceof AssignmentLookoutFragment) {
            // True when the fragment reports that the back press was used to close its keyboard.
            return ((AssignmentLookoutFragment) lookoutFrag).onHideKeyboard();
        }
        return false;
    }

    /**
     * Last step of the back chain. It reports the press as handled whenever the worksheet fragment
     * exists, whatever handleBackPress then does.
     */
    private boolean onSaveAssignmentAndExit() {
        boolean handled = false;
        Fragment lookoutFrag = getSupportFragmentManager().findFragmentById(R.id.webFrame);
        if (lookoutFrag instanceof AssignmentLookoutFragment) {
            ((AssignmentLookoutFragment) lookoutFrag).handleBackPress();
            handled = true;
        }

        return handled;
    }

    @Override
    public void onShowHints(View view, String hintsArray, int hintsUsed, boolean triggerEvent) {
        onHideAllPopUps(view.getId());
        FragmentManager fragmentManager = getSupportFragmentManager();
        HintFragment hintFrag = (HintFragment) fragmentManager.findFragmentById(R.id.hintFrame);
        // An existing hint fragment is left in place, so later calls while it is showing do not
        // replace its hints.
        if (hintFrag == null) {
            // The container is shown before the fragment is committed into it.
            findViewById(R.id.hintFrame).setVisibility(View.VISIBLE);

            // Starts from a copy of the launch extras and adds the hint data plus the screen
            // bounds of the tapped view.
            Bundle fragBundle = new Bundle(getIntent().getExtras());
            fragBundle.putString("hintsArray", hintsArray);
            fragBundle.putInt("hintsUsed", hintsUsed);
            Rect sourceBounds = WindowUtils.getDrawingBounds(view);
            fragBundle.putParcelable("sourceBounds", sourceBounds);
            fragBundle.putBoolean("trigger_event", triggerEvent);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.hintFrame, HintFragment.createInstance(fragBundle));
            transaction.commit();
        }
    }

    @Override
    public boolean onHideHints() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        HintFragment hintFrag = (HintFragment) fragmentManager.findFragmentById(R.id.hintFrame);
        // No hint fragment means nothing to close, so false lets the back chain continue.
        if (hintFrag == null) {
            return false;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(hintFrag);
        transaction.commit();
        // The container is hidden as well as emptied, so an empty frame is not left visible.
        findViewById(R.id.hintFrame).setVisibility(View.GONE);
        return true;
    }

    @Override
    public void onShowScratchPad(View view, Rect scratchpadRect, long wsdAssignableId, long workDataId,
            String questionId) {
        // Closes the hints, explanation and videos list, because the id passed is that of the
        // scratch pad button.
        onHideAllPopUps(view.getId());
        Bundle bundle = new Bundle();
        bundle.putLong("wsdAssignableId", wsdAssignableId);
        bundle.putLong("workRecordDataId", workDataId);
        bundle.putString("questionId", questionId);
        bundle.putParcelable("sourceBounds", WindowUtils.getDrawingBounds(view));
        bundle.putParcelable("drawAtLocation", scratchpadRect);
        // The container is made visible even when a pad already exists. A new fragment is created
        // only when none is present, so the arguments of later calls are ignored while a pad is
        // showing.
        findViewById(R.id.scratchPadFrame).setVisibility(View.VISIBLE);
        Fragment prevFrag = getSupportFragmentManager().findFragmentById(R.id.scratchPadFrame);
        if (prevFrag == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.scratchPadFrame, ScratchPadPagerFragment.createInstance(bundle));
            transaction.commit();
        }
    }

    @Override
    public void onShowScratchPad(View view, AssignableResponse.AssignableData assignableData,
            WorkRecordResponse.WorkRecordData workRecordData) {}

    @Override
    public void onShowVideoHint(View view, VideoHint videoHint) {
        getAssignmentLookoutFragment();
        // Launches the video hint from the tapped view's context through ActivityUtils.
        ActivityUtils.launchVideoHint(view.getContext(), videoHint);
    }

    @Override
    public boolean onHideScratchPad() {
        // Returns false when no pad is showing, which lets the back chain and the frame click go
        // on.
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.scratchPadFrame);
        if (frag == null) {
            return false;
        }
        getSupportFragmentManager().beginTransaction().remove(frag).commit();
        findViewById(R.id.scratchPadFrame).setVisibility(View.GONE);
        return true;
    }

    @SuppressWarnings("unused")
    private boolean isIntentAvailable(Intent intent) {
        final PackageManager mgr = getPackageManager();
        List<ResolveInfo> list = mgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    @Override
    public void onSetHintsUsed(int hintsUsed, boolean triggerEvent) {
        // Ignored when the main frame does not hold the worksheet fragment.
        AssignmentLookoutFragment assignmentPagerFrag = getAssignmentLookoutFragment();
        if (assignmentPagerFrag != null) {
            assignmentPagerFrag.setHintsUsed(hintsUsed, triggerEvent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the main frame's fragment only when it is an AssignmentLookoutFragment, otherwise
     * null; every caller checks for null.
     */
    private AssignmentLookoutFragment getAssignmentLookoutFragment() {
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.webFrame);
        if (frag instanceof AssignmentLookoutFragment) {
            frag = (AssignmentLookoutFragment) frag;
        } else {
            frag = null;
        }
        return (AssignmentLookoutFragment) frag;
    }

    @Override
    public void onSaveWorkRecord(PendingInvoke pendingInvoke, WorkRecordWithIndex workrecord, int questionCount) {
        AssignmentLookoutFragment lookout = getAssignmentLookoutFragment();
        if (lookout != null) {
            lookout.onSaveWorkRecord(pendingInvoke, workrecord, questionCount);
        }
    }

    @Override
    public void onSkipSaveWorkRecord(PendingInvoke pendingInvoke) {
        AssignmentLookoutFragment lookout = getAssignmentLookoutFragment();
        if (lookout != null) {
            lookout.onSkipSaveWorkRecord(pendingInvoke);
        }
    }

    @Override
    public void onHideAllPopUps(int id) {
        if (id == R.id.viewHints) {
            onHideScratchPad();
            onHideExplanation();
            onHideVideosList();
        } else if (id == R.id.viewScratchPad) {
            onHideExplanation();
            onHideHints();
            onHideVideosList();
        } else if (id == R.id.viewExplanation) {
            onHideScratchPad();
            onHideHints();
            onHideVideosList();
        } else if (id == R.id.viewVideos) {
            onHideScratchPad();
            onHideHints();
            onHideExplanation();
        }
    }

    @Override
    public void onUnblockTouch() {
        // Read by dispatchTouchEvent; from now on touches reach the views again.
        mBlockUI = false;
    }

    @Override
    public void onBlockTouch() {
        mBlockUI = true;
    }

    /**
     * Unlike hints and the scratch pad, this replaces any explanation that is already showing on
     * each call.
     */
    @Override
    public void onShowExplanation(View view, DetailResultResponse.DetailResultData.StudentWorkResult data,
            WorkRecordResponse.WorkRecordData workRecordData) {
        onHideAllPopUps(view.getId());
        Bundle bundle = new Bundle();
        bundle.putParcelable("sourceBounds", WindowUtils.getDrawingBounds(view));
        // The result and the work record are passed as Serializable arguments under "data" and
        // "replacement_data".
        bundle.putSerializable("data", data);
        bundle.putSerializable("replacement_data", workRecordData);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment frag = new ExplanationFragment();
        frag.setArguments(bundle);
        transaction.replace(R.id.explanation, frag);
        transaction.commit();
        findViewById(R.id.explanation).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onHideExplanation() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment hintFrag = fragmentManager.findFragmentById(R.id.explanation);
        if (hintFrag == null) {
            return false;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(hintFrag);
        transaction.commit();
        findViewById(R.id.explanation).setVisibility(View.GONE);
        return true;

    }

    @Override
    public void showKeyboard(View view, int soundId) {
        AssignmentLookoutFragment assignmentLookoutFragment = getAssignmentLookoutFragment();
        if (assignmentLookoutFragment != null) {
            assignmentLookoutFragment.showKeyboard(view, soundId);
        }
    }

    @Override
    public void hideKeyboard(View view) {
        AssignmentLookoutFragment assignmentLookoutFragment = getAssignmentLookoutFragment();
        if (assignmentLookoutFragment != null) {
            assignmentLookoutFragment.hideKeyboard(view);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared before the timer is cancelled, so a dialog transaction that is still pending
        // sees the activity as hidden.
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
            // CountDownTimer.start() begins a full new countdown, so time spent paused does not
            // count toward the 12 minutes.
            mAppTimeoutTimer.start();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onUserInteraction() {
        // Android calls this for key and touch events that reach the activity's dispatch, so each
        // interaction pushes the timeout back.
        super.onUserInteraction();
        restartTimeoutTimer();
    }

    private void restartTimeoutTimer() {
        if (mAppTimeoutTimer != null) {
            // Cancelling before start resets the countdown to the full 12 minutes.
            mAppTimeoutTimer.cancel();
            mAppTimeoutTimer.start();
        }
    }

    /**
     * An inner class, so it can reach the activity's fragment manager, visibility flag and
     * restartTimeoutTimer.
     */
    private class AppTimeoutTimer extends CountDownTimer {

        private AppTimeoutTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment oldDialog = fragmentManager.findFragmentByTag(TIME_OUT_DIALOG);
            // A timeout dialog that is still showing is removed only while the activity is
            // visible. A failed commit is logged instead of crashing.
            if (oldDialog != null && mActivityVisible) {
                try {
                    fragmentManager.beginTransaction().remove(oldDialog).commit();
                } catch (IllegalStateException ilse) {
                    LogUtils.LOGE(TAG, "IllegalStateException while removing already visible timeout dialog.", ilse);
                }
            }
            AppTimeoutCountDownTimerDialog newDialog = AppTimeoutCountDownTimerDialog.createInstance();
            newDialog.setAppTimeoutCallback(new AppTimeoutCountDownTimerDialog.AppTimeoutCallback() {
                @Override
                public void onTimeout(boolean isSessionTimeout) {
                    // A session timeout replaces any existing session dialog with a new one, shown
                    // only while the activity is visible. Any other timeout result restarts the
                    // inactivity timer.
                    if (isSessionTimeout) {
                        try {
                            FragmentManager fm = getSupportFragmentManager();
                            Fragment sessionTimeoutDialog = fm.findFragmentByTag(SESSION_TIME_OUT_DIALOG);
                            if (sessionTimeoutDialog != null && mActivityVisible) {
                                fm.beginTransaction().remove(sessionTimeoutDialog).commit();
                            }
                            if (mActivityVisible) {
                                DialogFragment sessionTimeoutDialogNew = SessionTimeoutDialog.createInstance();
                                // Not cancelable, so back presses and outside taps cannot dismiss
                                // it.
                                sessionTimeoutDialogNew.setCancelable(false);
                                sessionTimeoutDialogNew.show(fm, SESSION_TIME_OUT_DIALOG);
                            }
                        } catch (IllegalStateException ilse) {
                            LogUtils.LOGE(TAG, "IllegalStateException while showing SessionTimeout Dialog", ilse);
                        }
                    } else {
                        restartTimeoutTimer();
                    }
                }
            });
            try {
                // Shown only while visible. Showing after onSaveInstanceState throws
                // IllegalStateException, which is caught and logged.
                if (mActivityVisible) {
                    newDialog.show(fragmentManager, TIME_OUT_DIALOG);
                }
            } catch (IllegalStateException ilse) {
                LogUtils.LOGE(TAG, "IllegalStateException while displaying Apptimeout dialog", ilse);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
        };

    }

}
