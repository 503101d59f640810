/*
 * A message dialog built from fragment arguments, with a positive button and an optional negative
 * one. Every outcome goes back to the target fragment through onActivityResult with the target
 * request code, so the caller must call setTargetFragment before showing it; without a target the
 * result is dropped.
 */
package com.android.tenmarks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

/**
 * A message with one or two buttons. The target fragment gets RESULT_OK from the positive button
 * and RESULT_CANCELED from the negative button or a cancel, with no data.
 */
public class TextDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String MESSAGE = "message";
    private static final String POSITIVE = "positive";
    private static final String NEGATIVE = "negative";
    private static final String SHOW_NEGATIVE = "show_negative";

    public static TextDialog createInstance(String message) {
        // Null labels with showNegative false give a single button that falls back to the OK
        // string.
        return createInstance(message, null, null, false, -1);
    }

    public static TextDialog createInstance(String message, String positiveLabel, String negativeLabel, boolean showNegative, int index) {
        TextDialog dialog = new TextDialog();
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        args.putString(POSITIVE, positiveLabel);
        args.putString(NEGATIVE, negativeLabel);
        args.putBoolean(SHOW_NEGATIVE, showNegative);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String positive = args.getString(POSITIVE);
        // A null or empty positive label falls back to the shared OK string; e.g.
        // createInstance("Saved?") shows "Saved?" with an OK button.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(args.getString(MESSAGE))
                .setPositiveButton(TextUtils.isEmpty(positive) ? getString(R.string.general_label_ok) : positive, this);
        // The negative button appears only when requested, and its label is used exactly as given.
        if (args.getBoolean(SHOW_NEGATIVE)) {
            builder.setNegativeButton(args.getString(NEGATIVE), this);
        }
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Anything other than the positive button, which here can only be the negative one, maps
        // to RESULT_CANCELED.
        sendResult(which == DialogInterface.BUTTON_POSITIVE ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel such as Back lands here, so the target sees RESULT_CANCELED for it as for the
        // negative button.
        super.onCancel(dialog);
        sendResult(Activity.RESULT_CANCELED);
    }

    /**
     * The data Intent is always null, so the target can tell outcomes apart only by request code
     * and result code.
     */
    private void sendResult(int resultCode) {
        Fragment target = getTargetFragment();
        if (target != null) {
            target.onActivityResult(getTargetRequestCode(), resultCode, null);
        }
    }
}
