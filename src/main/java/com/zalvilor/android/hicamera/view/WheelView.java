/*
 * Draws a ruler of ticks that slides under a fixed centre marker, with the value times 100 shown
 * as text above it. Horizontal drags change the value by two units per view width, clamped to
 * -1..1, and every change, including reset, calls the listener.
 */
package com.zalvilor.android.hicamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal dial from -1 to 1 (0 at rest), turned by dragging: a drag across the whole width
 * runs the full range. Each change, and reset, reports the value to the listener.
 */
public class WheelView extends View {

    public interface OnValueChangeListener {
        void onValueChanged(WheelView wheelView, float value);
    }

    private OnValueChangeListener listener;
    private float value = 0f;
    private float lastX;
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        tickPaint.setColor(Color.LTGRAY);
        tickPaint.setStrokeWidth(density);
        markerPaint.setColor(0xFF2196F3);
        markerPaint.setStrokeWidth(2 * density);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    public void reset() {
        setValue(0f);
    }

    private void setValue(float newValue) {
        // Clamps before reporting. The listener is still called when clamping leaves the value
        // unchanged, for example while dragging further past 1.
        value = Math.max(-1f, Math.min(1f, newValue));
        invalidate();
        if (listener != null) {
            listener.onValueChanged(this, value);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses 48 density-independent pixels unless the parent's spec forces another height.
        int height = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        float spacing = w / 40f;
        // The ticks slide with the value, half a width per unit.
        float offset = (value * w / 2f) % spacing;
        // The modulo keeps the first tick within one spacing of the left edge. For example, width
        // 400 gives spacing 10, and value 0.33 gives offset 66 % 10 = 6.
        for (float x = -offset; x <= w; x += spacing) {
            canvas.drawLine(x, h * 0.55f, x, h * 0.85f, tickPaint);
        }
        canvas.drawLine(w / 2f, h * 0.45f, w / 2f, h, markerPaint);
        // For example, a value of -0.374 is shown as -37.
        canvas.drawText(String.valueOf(Math.round(value * 100)), w / 2f, h * 0.35f, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                // Keeps a scrolling parent from taking the drag away.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (getWidth() > 0 && event.getX() != lastX) {
                    // For example, with width 1000, a 250 pixel drag to the right adds 0.5.
                    setValue(value + 2f * (event.getX() - lastX) / getWidth());
                }
                lastX = event.getX();
                return true;
        }
        return true;
    }
}
