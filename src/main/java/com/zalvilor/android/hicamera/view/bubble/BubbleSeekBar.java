/*
 * Maps a horizontal touch to a float progress on a track inset by the padding and the thumb
 * radius, and stores that progress unrounded. Callbacks get it rounded to an int alongside the raw
 * float. The highlighted segment runs from the in-range point nearest zero to the thumb, so a
 * range that spans zero fills outward from that point. The bubble with the rounded value is drawn
 * only between ACTION_DOWN and ACTION_UP or ACTION_CANCEL.
 */
package com.zalvilor.android.hicamera.view.bubble;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar over the range android:min..android:max (0..100 by default) that shows its value in a
 * bubble over the thumb while it is dragged. Dragging reports onProgressChanged; releasing the
 * finger reports onProgressChanged, onProgressActionUp and onProgressChangeFinished. Every callback
 * gets the progress, the progress as a float and this bar's view id. setProgress reports nothing.
 */
public class BubbleSeekBar extends View {

    public interface BubbleProgressListener {
        void onProgressChanged(int progress, float progressFloat, int viewId);

        void onProgressActionUp(int progress, float progressFloat, int viewId);

        void onProgressChangeFinished(int progress, float progressFloat, int viewId);
    }

    /**
     * A listener that ignores every callback; override the ones needed.
     */
    public static class BubbleProgressAdapter implements BubbleProgressListener {
        @Override
        public void onProgressChanged(int progress, float progressFloat, int viewId) {
        }

        @Override
        public void onProgressActionUp(int progress, float progressFloat, int viewId) {
        }

        @Override
        public void onProgressChangeFinished(int progress, float progressFloat, int viewId) {
        }
    }

    /**
     * obtainStyledAttributes returns values in this array's order, so index 0 holds max and index
     * 1 holds min.
     */
    private static final int[] RANGE_ATTRS = {android.R.attr.max, android.R.attr.min};

    private float min = 0;
    private float max = 100;
    private float progress = 0;
    private boolean dragging = false;
    private BubbleProgressListener listener;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set in the constructor; every size below is a dp count multiplied by it.
     */
    private float density;

    public BubbleSeekBar(Context context) {
        this(context, null);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, RANGE_ATTRS);
            max = a.getInt(0, 100);
            min = a.getInt(1, 0);
            a.recycle();
        }
        density = getResources().getDisplayMetrics().density;
        trackPaint.setColor(Color.GRAY);
        trackPaint.setStrokeWidth(2 * density);
        activePaint.setColor(0xFF2196F3);
        activePaint.setStrokeWidth(3 * density);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(float value) {
        progress = Math.max(min, Math.min(max, value));
        invalidate();
    }

    public int getProgress() {
        return Math.round(progress);
    }

    public void setOnProgressChangedListener(BubbleProgressListener listener) {
        this.listener = listener;
    }

    private float thumbRadius() {
        return 8 * density;
    }

    /**
     * Insetting by the thumb radius keeps the whole thumb inside the view at both ends.
     */
    private float trackStart() {
        return getPaddingLeft() + thumbRadius();
    }

    private float trackEnd() {
        return getWidth() - getPaddingRight() - thumbRadius();
    }

    private float thumbX() {
        // Linear in progress. With min 0, max 100 and a track from 16 to 400, progress 50 puts the
        // thumb at 208.
        return trackStart() + (progress - min) / (max - min) * (trackEnd() - trackStart());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The 44 dp leaves room for the bubble drawn above the thumb; vertical padding is added on
        // top.
        int height = (int) (44 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() - getPaddingBottom() - thumbRadius() - 4 * density;
        float x = thumbX();
        canvas.drawLine(trackStart(), cy, trackEnd(), cy, trackPaint);
        // Clamps 0 into the range first. For 0..100 this gives the track start, for -50..50 the
        // middle, and for 20..80 the start again.
        float zero = trackStart() + (Math.max(min, Math.min(max, 0)) - min) / (max - min) * (trackEnd() - trackStart());
        canvas.drawLine(Math.min(zero, x), cy, Math.max(zero, x), cy, activePaint);
        canvas.drawCircle(x, cy, thumbRadius(), activePaint);
        if (dragging) {
            // The bubble's centre sits 12 dp above the thumb's top edge, with the text baseline 4
            // dp below that centre.
            float bubbleY = cy - thumbRadius() - 12 * density;
            canvas.drawCircle(x, bubbleY, 11 * density, activePaint);
            canvas.drawText(String.valueOf(getProgress()), x, bubbleY + 4 * density, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // Returning false while disabled passes the touch on to other views and shows no
            // bubble.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the drag, and the thumb jumps to the
                // finger at once.
                getParent().requestDisallowInterceptTouchEvent(true);
                dragging = true;
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                // The final position is reported through onProgressChanged before the two release
                // callbacks.
                moveTo(event.getX());
                dragging = false;
                invalidate();
                if (listener != null) {
                    listener.onProgressActionUp(getProgress(), progress, getId());
                    listener.onProgressChangeFinished(getProgress(), progress, getId());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag hides the bubble but keeps the last progress and sends no
                // release callbacks.
                dragging = false;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveTo(float x) {
        float span = trackEnd() - trackStart();
        // Positions left or right of the track clamp to its ends. A track with no width gives
        // fraction 0, which means progress min.
        float fraction = span <= 0 ? 0 : Math.max(0f, Math.min(1f, (x - trackStart()) / span));
        // For example, with min 0, max 100 and a track from 16 to 400, x 112 gives fraction 0.25
        // and progress 25.
        progress = min + fraction * (max - min);
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(getProgress(), progress, getId());
        }
    }
}
