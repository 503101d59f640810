package com.android.tenmarks.widgets;

import android.view.MotionEvent;

/**
 * Defines a View that scrolls in an uncommon direction
 */
public interface DirectionalScroller {
    /**
     * Given a touch event, returns the event to handle in its place.
     */
    public MotionEvent modifyMotionEvent(MotionEvent ev);
}
