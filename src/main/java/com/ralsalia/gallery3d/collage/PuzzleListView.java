/*
 * Shows an adapter's views in a horizontal row inside a scroll view and rebuilds that row whenever
 * the adapter reports a change. populate walks the adapter positions and passes the existing child
 * at each index back as the view to reuse. It then spaces the items with left margins, reattaches
 * click handlers and trims any extra children. The child index in the container is always the
 * adapter position, and both setSelection and click handling rely on that.
 */
package com.ralsalia.gallery3d.collage;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A horizontal list of an adapter's views (the collage template strip), a divider apart. A tap on
 * an item goes to the item click listener with its position; the view is rebuilt whenever the
 * adapter's data changes.
 */
public class PuzzleListView extends HorizontalScrollView {
    /**
     * Holds one child per adapter position, in order.
     */
    private final LinearLayout container;
    private ListAdapter adapter;
    private AdapterView.OnItemClickListener itemClickListener;
    private int dividerWidth;

    /**
     * A data change and an invalidation are handled the same way, with a full rebuild.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public PuzzleListView(Context context) {
        this(context, null);
    }

    public PuzzleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The old adapter is unregistered first so it no longer triggers a rebuild. A null adapter
     * leaves the row empty.
     */
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        populate();
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Rebuilds so the new margin is applied to every item except the first.
     */
    public void setDividerWidth(int width) {
        dividerWidth = width;
        populate();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Scrolls the item at the position into view.
     */
    public void setSelection(final int position) {
        // Posted so it runs after any pending layout, when child positions are known. For example,
        // a child at 600 with width 200 in a view 1000 wide scrolls to 600 - 400 = 200, which
        // centres it.
        post(new Runnable() {
            @Override
            public void run() {
                View child = container.getChildAt(position);
                if (child != null) {
                    smoothScrollTo(child.getLeft() - (getWidth() - child.getWidth()) / 2, 0);
                }
            }
        });
    }

    private void populate() {
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            View old = container.getChildAt(i);
            // If the adapter returns the same view, it stays where it is; otherwise the new view
            // replaces the old one at index i.
            View child = adapter.getView(i, old, container);
            if (child != old) {
                if (old != null) {
                    container.removeViewAt(i);
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                container.addView(child, i, params);
            }
            ((LinearLayout.LayoutParams) child.getLayoutParams()).leftMargin = i == 0 ? 0 : dividerWidth;
            // The loop index is copied into a final for the listener. The margin set above keeps
            // the first item flush and puts dividerWidth before each of the others.
            final int position = i;
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // The listener receives a null parent and the adapter's id for that
                        // position.
                        itemClickListener.onItemClick(null, v, position, adapter.getItemId(position));
                    }
                }
            });
        }
        // Removes children left over from a larger data set. For example, with 5 children and
        // count 3, index 3 is removed twice.
        while (container.getChildCount() > count) {
            container.removeViewAt(count);
        }
        // The margins were changed in place on the existing params, so a new layout pass is needed
        // to apply them.
        container.requestLayout();
    }
}
