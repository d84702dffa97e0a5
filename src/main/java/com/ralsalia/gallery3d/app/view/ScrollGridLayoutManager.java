/*
 * Grid layout manager that disables vertical scrolling and sizes the RecyclerView from its items.
 * onMeasure measures every item through measureChild, which borrows a view from the recycler,
 * measures it with its margins and hands it back, writing the result into the shared childSize
 * array. The sizes are summed into a content-based width or height, unless the parent imposes an
 * exact size.
 */
package com.ralsalia.gallery3d.app.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class ScrollGridLayoutManager extends GridLayoutManager {
    /**
     * Reused output buffer for measureChild: index 0 is the width and index 1 is the height, both
     * including margins.
     */
    private int[] childSize = new int[2];


    public ScrollGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public ScrollGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    /**
     * Returning false disables vertical scrolling, so the grid shows at the size onMeasure gives
     * it.
     */
    @Override public boolean canScrollVertically() {
        return false;
    }

    @Override public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);
        int width = 0;
        int height = 0;
        int count = getItemCount();
        int spanCnt = getSpanCount();
        for (int i = 0; i < count; i++) {
            measureChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), childSize);
            // orientation 0: spans stack along the width
            if (getOrientation() == 0) {

                // Width gains one child width at the first item of each span group, which is once
                // per column, while height is taken from item 0 alone.
                width = i % spanCnt == 0 ? width + childSize[0] : width;
                height = i == 0 ? childSize[1] : height;

            } else {
                // Vertical case: height gains one child height per row; e.g. span 3 with seven
                // 100x80 items adds at items 0, 3 and 6, giving height 240 and width 100.
                height = i % spanCnt == 0 ? height + childSize[1] : height;
                width = i == 0 ? childSize[0] : width;

            }
        }

        // An EXACTLY spec replaces the summed size, while AT_MOST and UNSPECIFIED keep the summed
        // value as it is.
        switch (widthMode) {
            case View.MeasureSpec.EXACTLY:
                width = widthSize;
                break;
            case View.MeasureSpec.AT_MOST:
                break;
            case View.MeasureSpec.UNSPECIFIED:
                //do nothing
                break;
        }

        switch (heightMode) {
            case View.MeasureSpec.EXACTLY:
                height = heightSize;
                break;
            case View.MeasureSpec.AT_MOST:
                break;
            case View.MeasureSpec.UNSPECIFIED:
                //do nothing
                break;
        }

        setMeasuredDimension(width, height);
    }

    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec,
                              int heightSpec, int[] measuredDimension) {
        // Positions at or past getItemCount() leave measuredDimension unchanged.
        if(position< getItemCount()){
            try{
                // The view is taken from the recycler only for measuring and is handed back with
                // recycleView once its size is read.
                View view = recycler.getViewForPosition(position);
                if (view != null) {
                    RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
                    // Child specs subtract the manager's padding and follow the item's layout
                    // params width and height.
                    int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, getPaddingLeft() + getPaddingRight(), p.width);
                    int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom(), p.height);

                    view.measure(childWidthSpec, childHeightSpec);

                    // Margins on both sides are added, so the stored size is the space the item
                    // takes in the grid.
                    measuredDimension[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
                    int height = view.getMeasuredHeight() + p.bottomMargin;
                    measuredDimension[1] = height + p.topMargin;

                    recycler.recycleView(view);
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }

    }


}
