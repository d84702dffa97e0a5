/*
 * Puts an even gap around every RecyclerView cell by splitting the spacing between opposite sides.
 * The spacing starts at R.dimen.thumbnail_margin, and setSpacing can replace it.
 */
package com.ralsalia.gallery3d.app;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ralsalia.gallery3d.R;

/**
 * Even gap around every grid cell. The default gap is R.dimen.thumbnail_margin.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private int spacing;

    public GridSpacingDecoration(Context context) {
        spacing = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_margin);
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Odd spacing gives the extra pixel to right and bottom. For spacing 5 the insets are 2
        // left/top and 3 right/bottom, so neighbouring cells are 5 apart.
        int half = spacing / 2;
        outRect.set(half, half, spacing - half, spacing - half);
    }
}
