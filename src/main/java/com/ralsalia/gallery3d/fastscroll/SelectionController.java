package com.ralsalia.gallery3d.fastscroll;

import android.support.v7.widget.RecyclerView;

/**
 * Puts a fast scroller on a page's RecyclerView: a thumb that follows the scroll position and, when
 * dragged, scrolls the list and shows the label of the position reached. The page's
 * SelectionSource supplies the label and the grid geometry.
 */
public class SelectionController {
    private final SelectionSource source;
    private final GridScrollModel scrollModel = new GridScrollModel();
    private SelectionCallback callback;
    private RecyclerView recyclerView;
    private FastScroller fastScroller;
    private FastScrollTouchListener touchListener;
    private FastScrollListener scrollListener;
    private boolean started;

    public SelectionController(SelectionSource source) {
        this.source = source;
    }

    public void setCallback(SelectionCallback callback) {
        this.callback = callback;
    }

    /**
     * Moves the scroller to another RecyclerView; null takes it off the current one.
     */
    public void attachRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView == recyclerView) {
            return;
        }
        uninstall();
        this.recyclerView = recyclerView;
        if (started) {
            install();
        }
    }

    public void start() {
        started = true;
        install();
    }

    public void destroy() {
        started = false;
        uninstall();
        recyclerView = null;
    }

    /**
     * Ends a thumb drag and hides the thumb, as the layout is about to change.
     */
    public void reset() {
        if (fastScroller != null) {
            fastScroller.hideAfterTouch();
        }
    }

    private void install() {
        if (recyclerView == null || fastScroller != null) {
            return;
        }
        fastScroller = new FastScroller(this);
        touchListener = new FastScrollTouchListener(fastScroller);
        scrollListener = new FastScrollListener(fastScroller);
        recyclerView.addItemDecoration(fastScroller);
        recyclerView.addOnItemTouchListener(touchListener);
        recyclerView.addOnScrollListener(scrollListener);
    }

    private void uninstall() {
        if (recyclerView == null || fastScroller == null) {
            return;
        }
        fastScroller.cancelCallbacks();
        recyclerView.removeItemDecoration(fastScroller);
        recyclerView.removeOnItemTouchListener(touchListener);
        recyclerView.removeOnScrollListener(scrollListener);
        fastScroller = null;
        touchListener = null;
        scrollListener = null;
    }

    ScrollModel getScrollModel() {
        return scrollModel;
    }

    RecyclerView getRecyclerView() {
        return recyclerView;
    }

    void onFastScrollStateChanged(int state) {
        if (callback != null) {
            callback.onModeChanged(state);
        }
    }

    void onFastScrollProgressChanged(float progress) {
        if (callback != null) {
            callback.onScrollProgress(progress);
        }
    }

    public interface SelectionCallback {
        void onScrollProgress(float progress);

        /**
         * The scroller's state: 0 hidden, 1 visible, 2 hiding, 3 the thumb is dragged.
         */
        void onModeChanged(int mode);
    }

    /**
     * Scroll position and range in pixels of content.
     */
    interface ScrollModel {
        boolean canScroll();

        boolean isReversed();

        boolean isDraggable();

        float getScrollPosition();

        float getScrollRange();

        void setFastScrollState(int state);

        void setDragFraction(float fraction);

        /**
         * Scrolls to the fraction of the range and returns the bubble text for it.
         */
        String scrollToPosition(float fraction);
    }

    private class GridScrollModel implements ScrollModel {
        private int state;
        private float dragFraction;

        @Override
        public boolean canScroll() {
            return getScrollRange() > 0;
        }

        @Override
        public boolean isReversed() {
            return false;
        }

        @Override
        public boolean isDraggable() {
            return source.isEnabled();
        }

        @Override
        public float getScrollPosition() {
            SelectionSource.SelectionHelper helper = source.getSelectionHelper();
            if (helper == null) {
                return 0;
            }
            // While the thumb is dragged it stays where the finger put it.
            return state == FastScroller.STATE_DRAGGING ? dragFraction * getScrollRange() : helper.getScrollOffset();
        }

        @Override
        public float getScrollRange() {
            SelectionSource.SelectionHelper helper = source.getSelectionHelper();
            if (helper == null || recyclerView == null) {
                return 0;
            }
            int viewport = recyclerView.getHeight() - recyclerView.getPaddingTop() - recyclerView.getPaddingBottom();
            return Math.max(0, helper.getContentHeight() - viewport);
        }

        @Override
        public void setFastScrollState(int state) {
            this.state = state;
        }

        @Override
        public void setDragFraction(float fraction) {
            this.dragFraction = fraction;
        }

        @Override
        public String scrollToPosition(float fraction) {
            SelectionSource.SelectionHelper helper = source.getSelectionHelper();
            if (helper == null) {
                return "";
            }
            fraction = Math.max(0f, Math.min(1f, fraction));
            int position = helper.scrollToOffset(Math.round(fraction * getScrollRange()));
            String label = source.isLabelVisible() ? source.getSectionLabel(position) : null;
            return label == null ? "" : label;
        }
    }
}
