/*
 * Computes the grid's rows from the item count, spans and sizes, not from laid-out views, to give
 * the fast scroller a content height, the scroll offset and the adapter position for a wanted
 * offset. Each query rebuilds the rows; subclasses change the layout by overriding the index
 * mapping, span and size methods.
 */
package com.ralsalia.gallery3d.fastscroll;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid geometry for the fast scroller. Items fill rows of getSpanCount() spans, each row as tall
 * as its tallest item. By default every adapter position is an item, spans are 1 and cells are
 * square; pages override what differs.
 */
public abstract class GridSelectionHelper implements SelectionSource.SelectionHelper {
    protected final RecyclerView recyclerView;

    public GridSelectionHelper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public int toItemIndex(int position) {
        return position;
    }

    public int toAdapterPosition(int index) {
        return index;
    }

    public int getMediaCount() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /**
     * Height of the item at the adapter position.
     */
    public int getItemWidth(int position) {
        // layoutRows uses this as the row height: 1080 px over 3 spans gives 360 px cells.
        return recyclerView.getWidth() / getSpanCount();
    }

    public int getItemSpan(int position) {
        return 1;
    }

    public int getSpanCount() {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        return layoutManager instanceof GridLayoutManager ? ((GridLayoutManager) layoutManager).getSpanCount() : 1;
    }

    @Override
    public int getContentHeight() {
        List<int[]> rows = layoutRows();
        // The closing entry holds the total height, and is {0, 0} with no items.
        return rows.get(rows.size() - 1)[0];
    }

    @Override
    public int getScrollOffset() {
        View child = recyclerView.getChildAt(0);
        int position = child == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(child);
        if (position == RecyclerView.NO_POSITION) {
            return 0;
        }
        int index = toItemIndex(position);
        List<int[]> rows = layoutRows();
        int top = 0;
        // Top of the row holding the first visible item, plus how far that item sits above the
        // padding: a row at 360 with the child 40 px above gives 400.
        for (int i = 0; i < rows.size() - 1 && rows.get(i)[1] <= index; i++) {
            top = rows.get(i)[0];
        }
        return top - (child.getTop() - recyclerView.getPaddingTop());
    }

    @Override
    public int scrollToOffset(int offset) {
        List<int[]> rows = layoutRows();
        int[] row = rows.get(0);
        // Last real row starting at or above offset: with 360 px rows, offset 500 picks the row at
        // 360, placed 140 px above the top.
        for (int i = 1; i < rows.size() - 1 && rows.get(i)[0] <= offset; i++) {
            row = rows.get(i);
        }
        int position = toAdapterPosition(row[1]);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, row[0] - offset);
        }
        return position;
    }

    /**
     * The top and first item index of each row, then the content height and item count.
     */
    private List<int[]> layoutRows() {
        List<int[]> rows = new ArrayList<int[]>();
        int spanCount = Math.max(1, getSpanCount());
        int count = getMediaCount();
        int top = 0;
        int rowHeight = 0;
        int used = 0;
        for (int i = 0; i < count; i++) {
            int position = toAdapterPosition(i);
            // Clamping to 1..spanCount keeps every item on one row.
            int span = Math.max(1, Math.min(getItemSpan(position), spanCount));
            // A new row starts at the first item or when the span overflows: spans 1, 1, 2 in 3
            // columns give rows of items 0-1 and 2.
            if (used == 0 || used + span > spanCount) {
                top += rowHeight;
                rowHeight = 0;
                used = 0;
                rows.add(new int[]{top, i});
            }
            used += span;
            rowHeight = Math.max(rowHeight, getItemWidth(position));
        }
        // The closing entry carries the total height and the item count.
        rows.add(new int[]{top + rowHeight, count});
        return rows;
    }
}
