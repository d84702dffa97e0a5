/*
 * Passes both interception and touch handling to FastScroller.handleTouchEvent, so an ACTION_DOWN
 * on the thumb is claimed during interception and the events that follow reach the same logic
 * through onTouchEvent. Requests to disallow interception are ignored.
 */
package com.ralsalia.gallery3d.fastscroll;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

class FastScrollTouchListener implements RecyclerView.OnItemTouchListener {

    private FastScroller fastScroller;

    public FastScrollTouchListener(FastScroller fastScroller) {
        this.fastScroller = fastScroller;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        return fastScroller.interceptTouchEvent(recyclerView, event);
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        fastScroller.handleTouchEvent(recyclerView, event);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
