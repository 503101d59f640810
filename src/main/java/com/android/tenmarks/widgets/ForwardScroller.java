/*
 * Filters a touch stream so x may only stay the same or decrease. The first event whose x is
 * greater than the last accepted x is turned into ACTION_CANCEL, and later moves are dropped until
 * the gesture ends.
 */
package com.android.tenmarks.widgets;

import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;

public class ForwardScroller implements DirectionalScroller {
    /**
     * Starts at Integer.MAX_VALUE so the first event of a gesture is always accepted. For example,
     * x of 300 then 280 passes, and a later 290 is cancelled.
     */
    float mLastX = Integer.MAX_VALUE;
    boolean mRejectNext;

    @Override
    public MotionEvent modifyMotionEvent(MotionEvent ev) {
        MotionEvent result = ev;
        int action = MotionEventCompat.getActionMasked(ev);
        // Once a gesture is cancelled, later moves are dropped until ACTION_UP or ACTION_CANCEL resets the state.
        if (action == MotionEvent.ACTION_MOVE && mRejectNext) {
            return null;
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            reset();
        } else if (ev.getX() > mLastX) {
            ev.setAction(MotionEvent.ACTION_CANCEL);
            mRejectNext = true;
        } else {
            mLastX = ev.getX();
        }

        return result;
    }

    private void reset() {
        mRejectNext = false;
        mLastX = Integer.MAX_VALUE;
    }
}
