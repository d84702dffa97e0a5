/*
 * Handles each RecyclerView scroll by first moving the gallery activity's toolbar and then passing
 * the deltas to the FastScroller. While the thumb is being dragged, the toolbar is hidden and
 * pinned; otherwise it scrolls by dy.
 */
package com.ralsalia.gallery3d.fastscroll;

import android.support.v7.widget.RecyclerView;

import com.ralsalia.gallery3d.app.AbstractGalleryActivity;

/**
 * Forwards RecyclerView scroll events to the activity and the fast scroller.
 */
class FastScrollListener extends RecyclerView.OnScrollListener {

    private FastScroller fastScroller;

    public FastScrollListener(FastScroller dragIndicator) {
        fastScroller = dragIndicator;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

        // Requires the RecyclerView's context to be an AbstractGalleryActivity, or the cast throws
        // ClassCastException.
        final AbstractGalleryActivity activity = (AbstractGalleryActivity) recyclerView.getContext();

        switch (fastScroller.getState()) {
            case FastScroller.STATE_DRAGGING:
                activity.hideToolbar();
                activity.setToolbarPinned(true);
                break;
            default:
                activity.scrollToolbar(dy);
        }
        // FastScroller.onScrolled itself ignores zero dy and drag-driven scrolls.
        fastScroller.onScrolled(dx, dy);

    }

}
