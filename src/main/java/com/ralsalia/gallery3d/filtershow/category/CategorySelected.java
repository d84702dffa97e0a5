/*
 * Draws a half-transparent gray ring used as a selection marker, with the stroke width taken from
 * the touch_circle_size dimension.
 */
package com.ralsalia.gallery3d.filtershow.category;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ralsalia.gallery3d.R;

public class CategorySelected  extends View {
    private Paint paint = new Paint();
    private int strokeWidth = 20;

    public CategorySelected(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = getResources().getDimensionPixelSize(R.dimen.touch_circle_size);
    }

    @Override
    public void onDraw(Canvas canvas) {
        paint.reset();
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(128, 128, 128, 128));

        // The radius is half the width minus the stroke; a 100px-wide view with a 20px stroke gets
        // radius 30, so the ring spans 20 to 40px from the centre.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2 - strokeWidth, paint);
    }
}
