/*
 * A ViewPager whose paging stays off until setPagingEnabled(true) is called. While off, it neither
 * intercepts nor handles touches, so they stay with its children. While on, each touch event first
 * goes through an optional DirectionalScroller, which may rewrite the event or return null to drop
 * it.
 */
package com.android.tenmarks.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoScrollViewPager extends ViewPager {
    /**
     * Defaults to false, so a newly built pager does not page.
     */
    private boolean isPagingEnabled;
    private DirectionalScroller mDirectionalScroller;

    public NoScrollViewPager(Context context) {
        super(context);
    }

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDirectionalScroller(DirectionalScroller ds) {
        mDirectionalScroller = ds;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;
        if (isPagingEnabled) {
            ev = (mDirectionalScroller == null) ? ev : mDirectionalScroller.modifyMotionEvent(ev);
            // a rejected event is still reported as consumed
            result = (ev == null) || super.onTouchEvent(ev);
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isPagingEnabled && super.onInterceptTouchEvent(ev);
    }

    public void setPagingEnabled(boolean enabled) {
        isPagingEnabled = enabled;
    }

}
