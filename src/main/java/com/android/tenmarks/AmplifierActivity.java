/*
 * Hosts an AmplifierFragment and logs the user out after inactivity in two stages. An
 * AppTimeoutTimer counts down while the activity is resumed: onResume starts it, onPause cancels
 * it, and each user interaction restarts it. When it runs out, it shows an
 * AppTimeoutCountDownTimerDialog. That dialog's callback either restarts the timer or replaces the
 * dialog with a non-cancelable SessionTimeoutDialog. The mActivityVisible flag, set in onResume
 * and cleared in onPause, gates each fragment transaction, so dialogs are only added or removed
 * while the activity is in front.
 */
package com.android.tenmarks;

import static com.android.tenmarks.utils.LogUtils.LOGD;
import static com.android.tenmarks.utils.LogUtils.LOGE;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.android.tenmarks.ui.AmplifierFragment;

public class AmplifierActivity extends TenMarksActivity {

    /**
     * Timeout dialog tag. We pass this to the Fragment transaction so that we can find it
     * again later if needed.
     */
    private static final String TIME_OUT_DIALOG = "TimeOutDialog";

    /**
     * Tag of the session timeout dialog.
     */
    public static final String SESSION_TIME_OUT_DIALOG = "SessionTimeoutDialog";


    private static final String TAG = "AmplifierActivity";

    /**
     * True only between onResume and onPause; the timeout code checks it before touching the
     * fragment manager.
     */
    private boolean mActivityVisible;

    private AppTimeoutTimer mAppTimeoutTimer;

    /**
     * Only the end of the countdown matters, so onTick is left empty and onFinish does all the
     * work.
     */
    private class AppTimeoutTimer extends CountDownTimer {

        private AppTimeoutTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            LOGD(TAG, "AppTimeout CountDownTimer Constructor...");
        }

        @Override
        public void onTick(long millisUntilFinished) {
            //NO NEED TO IMPLEMENT THIS METHOD AS WE DO NOTHING IN THIS METHOD
        }

        @Override
        public void onFinish() {
            LOGD(TAG, "AppTimeout timer finished...launching logout dialog...");

            FragmentManager fm = getSupportFragmentManager();
            Fragment timeoutFragment = fm.findFragmentByTag(TIME_OUT_DIALOG);

            //remove already visible timeout dialog, if any.
            if (timeoutFragment != null && mActivityVisible) {
                // A fragment commit can throw IllegalStateException once the activity state is
                // saved; the error is only logged and the new dialog is still built.
                try {
                    fm.beginTransaction().remove(timeoutFragment).commit();
                } catch (IllegalStateException ilse) {
                    LOGD(TAG, "IllegalStateException while removing already visible "
                            + "timeout dialog.", ilse);
                }
            }

            final AppTimeoutCountDownTimerDialog dialog = AppTimeoutCountDownTimerDialog
                    .createInstance();

            dialog.setAppTimeoutCallback(new AppTimeoutCountDownTimerDialog.AppTimeoutCallback() {

                @Override
                public void onTimeout(boolean sessionTimeout) {
                    if (sessionTimeout) {
                        LOGD(TAG, "AppTimeout launching session time-out dialog.");

                        try {

                            FragmentManager fm = getSupportFragmentManager();

                            Fragment oldDlg = fm.findFragmentByTag(SESSION_TIME_OUT_DIALOG);
                            // As with the timeout dialog, the old session dialog is dropped so
                            // only one exists under its tag.
                            if (oldDlg != null && mActivityVisible) {

                            fm.beginTransaction().remove(oldDlg).commit();
                            }

                            if (mActivityVisible) {
                                DialogFragment SessionDlg = SessionTimeoutDialog
                                        .createInstance();
                                // Not cancelable, so a back press or an outside touch cannot close
                                // it and skip the session timeout.
                                SessionDlg.setCancelable(false);
                                SessionDlg.show(fm, SESSION_TIME_OUT_DIALOG);
                            }
                        } catch (IllegalStateException ilse) {
                            LOGD(TAG, "IllegalStateException while showing SessionTimeout Dialog",
                                    ilse);
                        }
                    } else {
                        restartTimeoutTimer();
                    }
                }
            });
            try
            {
                // While hidden, the dialog is not shown and the timer is not restarted here; the
                // next onResume starts the timer again.
                if (mActivityVisible) {
                    dialog.show(getSupportFragmentManager(), TIME_OUT_DIALOG);
                }
            } catch (IllegalStateException ilse) {
                LOGE(TAG, "IllegalStateException while displaying Apptimeout dialog", ilse);
            }
            
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_amplifier);
        // On recreation the fragment manager restores the existing fragment, so adding it only on
        // a fresh start avoids a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container,
                    AmplifierFragment.createInstance(getIntent().getExtras())).commit();
        }

        /*
         * Inactivity timeout of 12 minutes, ticking every 10 seconds.
         */
        long millisInFuture = 720000L;
        long countDownInterval = 10000L;

        // Built here but not started; onResume starts it.
        mAppTimeoutTimer = new AppTimeoutTimer(millisInFuture, countDownInterval);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActivityVisible = true;

        if (mAppTimeoutTimer != null) {
            // Each resume gives the full twelve minutes afresh, because onPause cancelled the
            // previous run.
            mAppTimeoutTimer.start();
            LOGD(TAG, "AppTimeout started timer in onResume");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mActivityVisible = false;

        if (mAppTimeoutTimer != null) {
            mAppTimeoutTimer.cancel();
            LOGD(TAG, "AppTimeout cancelled timer in onPause");
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        LOGD(TAG, "AppTimeout Inside onUserInteraction....");
        // Any touch, key or trackball event counts as activity and pushes the timeout back to the
        // full twelve minutes.
        restartTimeoutTimer();
    }

    private void restartTimeoutTimer() {
        if (mAppTimeoutTimer != null) {
            mAppTimeoutTimer.cancel();
            mAppTimeoutTimer.start();
            LOGD(TAG, "AppTimeout cancel/started timer in restartTimeoutTimer()");
        }
    }
}
