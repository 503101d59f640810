/*
 * Collects a dialog type and game info in a Bundle, along with a calling fragment and a request
 * code, through chained setters. build() creates a GamesGenericDialog from those arguments and
 * makes the calling fragment its target, so the dialog's buttons report to that fragment's
 * onActivityResult.
 */
package com.android.tenmarks.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.android.tenmarks.communication.responses.GameDataResponse;

public class GamesGenericDialogBuilder {

    private Bundle extras = new Bundle();
    private Fragment callingFrag;
    /**
     * Stays 0 unless setRequestCode is called.
     */
    private int requestCode;

    public GamesGenericDialogBuilder setDialogType(GamesGenericDialog.Type type) {
        extras.putSerializable("dialog_type", type);
        return this;
    }

    public GamesGenericDialogBuilder setGameInfo(GameDataResponse.GameInfo gameInfo) {
        extras.putParcelable("game_info", gameInfo);
        return this;
    }

    public GamesGenericDialogBuilder setCallingFragment(Fragment fragment) {
        this.callingFrag = fragment;
        return this;
    }

    public GamesGenericDialogBuilder setRequestCode(int code) {
        this.requestCode = code;
        return this;
    }

    public GamesGenericDialog build() {
        DialogFragment dialog = GamesGenericDialog.createNewInstance(extras);
        dialog.setTargetFragment(callingFrag, requestCode);
        return (GamesGenericDialog) dialog;
    }
}
