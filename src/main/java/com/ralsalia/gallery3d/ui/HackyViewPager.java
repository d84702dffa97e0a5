/*
 * Both touch entry points apply the same locked check and the same catch-all, so locking stops
 * intercepting and dragging alike.
 */
package com.ralsalia.gallery3d.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that ignores anything thrown while handling touch events and
 * can be locked to stop paging.
 */
public class HackyViewPager extends ViewPager {

    private boolean locked = false;

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            // Returning false while locked lets the touch pass on to the child pages instead of
            // being taken as a swipe.
            return !locked ? super.onInterceptTouchEvent(event) : false;
        } catch (Throwable e) {
            // ignore
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean res = false;
        try {
            return !locked ? super.onTouchEvent(event) : false;
        } catch (Throwable e) {
            // ignore
        }
        // Reached only when the superclass threw; res is never changed, so that case reports
        // false.
        return res;
    }

    public void setLocked(boolean isLocked) {
        this.locked = isLocked;
    }
}
