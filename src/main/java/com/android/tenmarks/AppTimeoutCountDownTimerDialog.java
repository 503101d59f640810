/*
 * Shows a three-minute logout countdown as a dialog and tells its owner how it ended. onStart
 * builds and starts a LogoutCountDownTimer, which writes the remaining minutes and seconds, with
 * plural labels, into the views found in getTimeoutDialog. If the countdown ends, onFinish sets
 * mLogoutTimerFinished and reports onTimeout(true). Without a callback it shows a
 * SessionTimeoutDialog itself, and then it dismisses the dialog. If the dialog pauses before that,
 * onPause cancels the countdown and reports onTimeout(false).
 */
package com.android.tenmarks;

import static com.android.tenmarks.utils.LogUtils.LOGD;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.android.tenmarks.widgets.FontButton;
import com.android.tenmarks.widgets.FontTextView;

import java.util.concurrent.TimeUnit;

public class AppTimeoutCountDownTimerDialog extends DialogFragment {

    private static final String TAG = "AppTimeoutCountDownTimerDialog";

    /**
     * These views are set in getTimeoutDialog and written by onTick; DialogFragment creates its
     * dialog before onStart starts the timer.
     */
    private FontTextView mMinutes;

    private FontTextView mLabelMinutes;

    private FontTextView mSeconds;

    private FontTextView mLabelSeconds;

    private LogoutCountDownTimer mLogoutTimer;

    private AppTimeoutCallback mAppTimeoutCallback;

    /**
     * Set by onFinish and cleared in onStart; onPause reads it so it does not report a return
     * after a session timeout was already reported.
     */
    private boolean mLogoutTimerFinished = false;

    private class LogoutCountDownTimer extends CountDownTimer {

        public LogoutCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // For 125000: minutes 2, remainder 5000, seconds 5.
            long remainingMillis = millisUntilFinished;

            long minutes = TimeUnit.MILLISECONDS.toMinutes(remainingMillis);

            remainingMillis = remainingMillis - TimeUnit.MINUTES.toMillis(minutes);

            long seconds = TimeUnit.MILLISECONDS.toSeconds(remainingMillis);

            mMinutes.setText("" + minutes);
            mSeconds.setText("" + seconds);
            // getQuantityString takes an int and picks the singular or plural label by locale
            // rules; the values here are small, so the cast is lossless.
            mLabelMinutes.setText(getResources().getQuantityString(
                    R.plurals.dlg_app_timeout_label_time_unit_minute, (int) minutes));
            mLabelSeconds.setText(getResources().getQuantityString(
                    R.plurals.dlg_app_timeout_label_time_unit_second, (int) seconds));

        }

        @Override
        public void onFinish() {
            mLogoutTimerFinished = true;
            LOGD(TAG, "AppTimeout Logout timer finished....showing session timeout dlg now..");
            if (mAppTimeoutCallback != null) {
                mAppTimeoutCallback.onTimeout(true);
            } else if (isResumed()) {
                // Restored after a recreation, where no callback is set again: show the session
                // timeout dialog here, as the activities' callbacks do.
                DialogFragment sessionTimeoutDialog = SessionTimeoutDialog.createInstance();
                sessionTimeoutDialog.setCancelable(false);
                sessionTimeoutDialog.show(getFragmentManager(), "SessionTimeoutDialog");
            }
            // Dismissed only after mLogoutTimerFinished is set, so a pause that follows does not
            // also report onTimeout(false).
            getDialog().dismiss();
        }
    }

    public static AppTimeoutCountDownTimerDialog createInstance() {
        return new AppTimeoutCountDownTimerDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();

        return getTimeoutDialog(args);
    }

    private Dialog getTimeoutDialog(Bundle args) {

        final Context context = getActivity();
        final Dialog dialog = new Dialog(context, R.style.ThemeCustomDialog);
        View view = View.inflate(getActivity(), R.layout.dialog_app_timeout, null);

        mMinutes = (FontTextView) view.findViewById(R.id.minutes);
        mLabelMinutes = (FontTextView) view.findViewById(R.id.lblminutes);

        mSeconds = (FontTextView) view.findViewById(R.id.seconds);
        mLabelSeconds = (FontTextView) view.findViewById(R.id.lblseconds);

        FontButton btnIamBack = (FontButton) view.findViewById(R.id.btnIamBack);
        btnIamBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Cancelling keeps onFinish from firing after the user has returned; when the
                // fragment then pauses, onPause reports onTimeout(false).
                if (mLogoutTimer != null) {
                    mLogoutTimer.cancel();
                }

                dialog.dismiss();
            }
        });

        view.setVisibility(View.VISIBLE);

        dialog.setContentView(view);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        /*
         * Logout countdown of 3 minutes, updated every second.
         */
        long millisInFuture = 180000L;

        long countDownInterval = 1000L;

        // A new timer on each start gives the full three minutes again, because onPause cancelled
        // the old one.
        mLogoutTimer = new LogoutCountDownTimer(millisInFuture, countDownInterval);
        mLogoutTimer.start();
        mLogoutTimerFinished = false;
    }

    @Override
    public void onPause() {

        if (mLogoutTimer != null) {
            mLogoutTimer.cancel();
        }

        // Reports a return only if a callback is set and the countdown has not finished, so the
        // owner can restart its inactivity timer.
        if (mAppTimeoutCallback != null && !mLogoutTimerFinished) {
            mAppTimeoutCallback.onTimeout(false);
        }

        super.onPause();
    }

    public interface AppTimeoutCallback {

        public void onTimeout(boolean sessionTimeout);
    }

    public void setAppTimeoutCallback(AppTimeoutCallback callback) {
        mAppTimeoutCallback = callback;
    }
}
