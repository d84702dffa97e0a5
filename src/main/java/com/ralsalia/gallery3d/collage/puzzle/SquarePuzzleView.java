/*
 * Measures like PuzzleView, then reshapes to the current layout's aspect ratio type: a square at
 * the shorter side for type 0, otherwise a 3:4 box at the longer side.
 */
package com.ralsalia.gallery3d.collage.puzzle;

import android.content.Context;
import android.util.AttributeSet;

public class SquarePuzzleView extends PuzzleView {
    public SquarePuzzleView(Context context) {
        super(context);
    }

    public SquarePuzzleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquarePuzzleView(Context context, AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        int longSide = Math.max(w, h);
        int shortSide = Math.min(w, h);
        // E.g. a measured 800x1000 gives 800x800 for type 0, else 750x1000; multiplying before
        // dividing keeps integer rounding small. A layout must be set before measuring.
        if(getPuzzleLayout().getAspectRatioType()==0) {
            setMeasuredDimension(shortSide, shortSide);
        } else {
            setMeasuredDimension(3*longSide/4, longSide);
        }
    }

}
