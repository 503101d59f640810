/*
 * Abstract, serializable helper that travels inside a Bundle under one fixed key: putSelf stores
 * the instance and get reads it back with a cast. It wraps an optional ViewingStrategy, and
 * adjustView forwards to it, doing nothing when the strategy is null. Subclasses decide what
 * happens when a question is ready.
 */
package com.android.tenmarks.ui.worksheet.state;

import android.os.Bundle;
import android.view.View;

import com.android.tenmarks.communication.responses.WorkRecordResponse;
import com.android.tenmarks.ui.worksheet.JSInvoker;
import com.android.tenmarks.ui.worksheet.type.ViewingStrategy;

import java.io.Serializable;

public  abstract class ViewHelper implements Serializable {
    private static final String VIEW_HELPER = "ViewHelper";
    private static final long serialVersionUID = -565210909174606233L;
    private final ViewingStrategy mViewingStrategy;

    public void putSelf(Bundle args) {
        args.putSerializable(VIEW_HELPER, this);
    }

    public static ViewHelper get(Bundle args) {
        // Gives null when the Bundle holds nothing under the key; anything else stored there that
        // is not a ViewHelper makes the cast throw ClassCastException.
        return (ViewHelper) args.getSerializable(VIEW_HELPER);
    }

    public ViewHelper(ViewingStrategy viewingStrategy) {
        mViewingStrategy = viewingStrategy;
    }

    public void adjustView(View v) {
        if (mViewingStrategy != null) {
            mViewingStrategy.adjustView(v);
        }
    }

    public abstract void onQuestionReady(
            JSInvoker jsInvoker, String contentName, WorkRecordResponse.WorkRecordData workRecordData, int currentIndex,
            boolean isAnswerVisible, String instructions, String assignableTitle, String webUrlKeyPrefix,
            boolean isTabletScreen);
}
