/*
 * A dialog with one OK button whose click clears the local login, starts the login flow and
 * finishes the hosting activity, so the user leaves the screen where the session timed out.
 */
package com.android.tenmarks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.android.tenmarks.utils.ActivityUtils;
import com.android.tenmarks.utils.LoginUtils;

/**
 * Tells the user the session timed out; its button logs out and opens the login flow.
 */
public class SessionTimeoutDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public static SessionTimeoutDialog createInstance() {
        return new SessionTimeoutDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.fragment_sessiontimeout_label_log_back)
                .setPositiveButton(R.string.general_label_ok, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The activity is read once and used for all three steps; finishing it last keeps it
        // usable as the context for the logout and the launch.
        Activity activity = getActivity();
        LoginUtils.logoutLocally(activity);
        ActivityUtils.launchLoginFlow(activity);
        activity.finish();
    }
}
