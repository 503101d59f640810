/*
 * An XWalkView that changes only how the soft keyboard talks to it. Its input connection turns a
 * one-character backward delete into DEL key events and passes every other edit on unchanged.
 */
package com.android.tenmarks.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import org.xwalk.core.XWalkView;

public class TenMarksXWalkView extends XWalkView {
    public TenMarksXWalkView(Context context) {
        super(context);
    }

    public TenMarksXWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TenMarksXWalkView(Context context, Activity activity) {
        super(context, activity);
    }

    /**
     * Supplies an input connection that maps single-character deletes to key events.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // A new connection is built on each call, with fullEditor set to false. outAttrs is left
        // as it was received.
        TenMarksXWalkInputConnection ic = new TenMarksXWalkInputConnection(this, false);
        return ic;
    }
}
