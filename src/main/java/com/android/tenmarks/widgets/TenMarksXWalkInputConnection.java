package com.android.tenmarks.widgets;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

/**
 * Input connection that turns single-character deletes into backspace key events.
 */
public class TenMarksXWalkInputConnection extends BaseInputConnection {

    public TenMarksXWalkInputConnection(View targetView, boolean fullEditor) {
        super(targetView, fullEditor);
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        // A single character before the cursor is sent as a DEL key press and release.
        if (beforeLength == 1 && afterLength == 0) {
            // Both key events must be accepted. If the down event fails, the up event is never
            // sent.
            return super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                    && super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        }
        // Longer deletes, and any delete after the cursor, take the default path.
        return super.deleteSurroundingText(beforeLength, afterLength);
    }
}
