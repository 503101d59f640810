/*
 * Keeps at most one blocking ProgressDialog in a static field, shared by every caller. show reuses
 * that dialog when it belongs to the same activity, and otherwise dismisses it and builds a new
 * one owned by the new activity. A Runnable posted to the main looper calls hide once the optional
 * timeout passes. hide dismisses and forgets the dialog whatever activity is passed to it.
 */
package com.android.tenmarks.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.android.tenmarks.utils.LogUtils;

/**
 * One blocking progress dialog for the whole app. Showing again on the same activity replaces its
 * texts; timeoutMillis hides it after that delay (-1: never).
 */
public class ModalProgress {

    private static final String TAG = "ModalProgress";

    /**
     * The handler is bound to the main looper, so the timed hide runs on the UI thread whichever
     * thread called show.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final Runnable sHide = new Runnable() {
        @Override
        public void run() {
            hide(null);
        }
    };
    private static ProgressDialog sDialog;

    public static void show(FragmentActivity activity, String title, String message) {
        show(activity, title, message, -1);
    }

    public static void show(FragmentActivity activity, String title, String message, int timeoutMillis) {
        // A dialog owned by another activity is not reused, because its window belongs to that
        // activity.
        if (sDialog == null || sDialog.getOwnerActivity() != activity) {
            hide(activity);
            sDialog = new ProgressDialog(activity);
            sDialog.setOwnerActivity(activity);
            sDialog.setCancelable(false);
        }
        sDialog.setTitle(title);
        sDialog.setMessage(message);
        sDialog.show();
        // Any earlier pending hide is removed first, so each show restarts the timeout; for
        // example show(a, .., 3000) followed one second later by show(a, .., -1) leaves the dialog
        // up with no hide scheduled.
        sHandler.removeCallbacks(sHide);
        if (timeoutMillis >= 0) {
            sHandler.postDelayed(sHide, timeoutMillis);
        }
    }

    public static void hide(Activity activity) {
        if (sDialog != null) {
            try {
                sDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // its window went with a destroyed activity
                LogUtils.LOGE(TAG, "dismiss", e);
            }
            // The field is cleared even when dismiss failed, so the next show builds a fresh
            // dialog.
            sDialog = null;
        }
    }
}
