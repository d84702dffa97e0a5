/*
 * An ImageView that paints a filled circle behind its image, in a color read from the
 * CircleBgImageView styleable attribute, with a built-in default when none is set.
 */
package com.ralsalia.gallery3d.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralsalia.gallery3d.R;

public class CircleBgImageView extends ImageView {
    private Paint paint = new Paint();
    private int bgColor = Color.parseColor("#66FF00FF");

    public CircleBgImageView(Context context) {
        this(context, null);
    }

    public CircleBgImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleBgImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, 0);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CircleBgImageView);
        bgColor = ta.getColor(0, bgColor);
        ta.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int color = bgColor;
        paint.setColor(color);
        int width = getWidth();
        int height = getHeight();
        // The circle's diameter is the shorter side and it sits in the top-left square: a 200x100
        // view gets radius 50 centred at (50,50), and integer division drops the odd pixel.
        final int length = width > height ? height : width;
        canvas.drawCircle(length /2, length /2, length /2 , paint);
        // Called after the circle is drawn, so the image lies on top of it.
        super.onDraw(canvas);
    }
}
