package com.ralsalia.gallery3d.app.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralsalia.gallery3d.app.adapter.MomentsAdapter;
import com.ralsalia.gallery3d.app.adapter.TaggedRecyclerAdapter;

/**
 * RecyclerView that, once a long press has started a drag selection, turns the finger's moves
 * into ranges: the position pressed first, the position under the finger, and the lowest and
 * highest positions the drag has reached. The adapter selects and clears along those ranges.
 */
public class DragSelectRecyclerView extends RecyclerView {
    private boolean dragSelectActive;
    private int initialPosition = NO_POSITION;
    private int lastPosition = NO_POSITION;
    private int minReached = NO_POSITION;
    private int maxReached = NO_POSITION;

    public DragSelectRecyclerView(Context context) {
        super(context);
    }

    public DragSelectRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragSelectRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Starts a drag selection at position, or, with reset, a negative position or active false,
     * ends the one in progress. A start while a drag runs is ignored.
     */
    public void setDragSelectActive(boolean active, int position, boolean reset) {
        if (reset || !active || position < 0) {
            dragSelectActive = false;
            initialPosition = lastPosition = minReached = maxReached = NO_POSITION;
            return;
        }
        if (dragSelectActive) {
            return;
        }
        dragSelectActive = true;
        initialPosition = lastPosition = minReached = maxReached = position;
        // Keeps the pager and other parents from taking the drag as a swipe.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Ends the drag selection in progress, as the layout is about to change.
     */
    public void resetDragSelection() {
        setDragSelectActive(false, NO_POSITION, true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!dragSelectActive || getAdapter() == null) {
            return super.dispatchTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                View child = findChildViewUnder(event.getX(), event.getY());
                int position = child == null ? NO_POSITION : getChildAdapterPosition(child);
                if (position != NO_POSITION && position != lastPosition) {
                    lastPosition = position;
                    minReached = Math.min(minReached, position);
                    maxReached = Math.max(maxReached, position);
                    updateRange();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setDragSelectActive(false, NO_POSITION, true);
                return super.dispatchTouchEvent(event);
            default:
                return true;
        }
    }

    private void updateRange() {
        Adapter adapter = getAdapter();
        if (adapter instanceof TaggedRecyclerAdapter) {
            ((TaggedRecyclerAdapter) adapter).updateRange(initialPosition, lastPosition, minReached, maxReached);
        } else if (adapter instanceof MomentsAdapter) {
            ((MomentsAdapter) adapter).updateRangeSelection(initialPosition, lastPosition, minReached, maxReached);
        }
    }
}
