/*
 * Models a worksheet entry of worksheet type TI as a parcelable WorkSheet subclass. It adds a
 * tiTitle, written to and read from the parcel after the superclass fields, and shows that title
 * as its display title. Its next screen is opened through ActivityUtils.launchAmplifier with its
 * id. The start, submit and viewing-strategy hooks all throw IllegalStateException, and
 * canBeStarted returns false to match.
 */
package com.android.tenmarks.communication.responses;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.tenmarks.communication.responses.AssignableResponse.AssignableData;
import com.android.tenmarks.communication.responses.AssignableResponse.WorkSheetStart;
import com.android.tenmarks.toolbox.RequestStatusListener;
import com.android.tenmarks.ui.worksheet.state.WorkSheetState;
import com.android.tenmarks.ui.worksheet.type.ViewingStrategy;
import com.android.tenmarks.utils.ActivityUtils;
import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

public class Amplifier extends WorkSheet {
    public static final String TYPE = "TI";

    public String tiTitle;

    /**
     * Reads the superclass fields first and then tiTitle, mirroring writeToParcel; changing either
     * order would shift every later read.
     */
    protected Amplifier(Parcel in) {
        super(in);
        tiTitle = in.readString();
    }

    /**
     * The result type is inferred from the return, so a bundle holding some other parcelable under
     * KEY fails with a ClassCastException here, and an absent key returns null.
     */
    public static Amplifier get(Bundle bundle) {
        return bundle.getParcelable(KEY);
    }

    @Override
    public void launchNextActivity(Context context) {
        ActivityUtils.launchAmplifier(context, id);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(tiTitle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getDisplayTitle(String pref) {
        return tiTitle;
    }

    /**
     * Both checks are needed: the object must be an Amplifier and its worksheetType must equal TI,
     * so a null argument or an Amplifier with another worksheet type gives false.
     */
    public static boolean isAmplifier(final AssignableData d) {
        if (d instanceof Amplifier) {
            Amplifier amplifier = (Amplifier) d;
            if (TYPE.equals(amplifier.worksheetType)) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    @Override
    public Request<WorkSheetStart> getStartRequest(Context context, Listener<WorkSheetStart> listener, ErrorListener errorListener) {
        throw new IllegalStateException("Amplifier can not invoke getStartRequest()");
    }

    @Override
    public Request<?> buildSubmitRequest(Context context, WorkSheetState ws, WorkRecordResponse wr, int totalPoints, final RequestStatusListener listener) {
        throw new IllegalStateException("Amplifier can not invoke buildSubmitRequest()");
    }

    @Override
    public ViewingStrategy getViewingStrategy() {
        throw new IllegalStateException("Amplifier can not invoke getViewingStrategy()");
    }

    @Override
    public boolean canBeStarted() {
        return false;
    }

    public static final Parcelable.Creator<Amplifier> CREATOR = new Parcelable.Creator<Amplifier>() {
        @Override
        public Amplifier createFromParcel(Parcel in) {
            return new Amplifier(in);
        }

        @Override
        public Amplifier[] newArray(int size) {
            return new Amplifier[size];
        }
    };
}
