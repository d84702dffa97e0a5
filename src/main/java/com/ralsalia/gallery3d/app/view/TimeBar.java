/*
 * Draws a playback track between two time labels and lets the user drag along it to seek. The
 * player pushes times in through updateTime, and onDraw turns currentTime into an x position
 * between trackLeft and trackRight. A touch turns an x position back into a time through timeAt
 * and reports it to the listener in the order started, scrubbing, stopped. The scrubbing flag
 * links the two paths: from ACTION_DOWN until ACTION_UP or ACTION_CANCEL, updates from the player
 * are dropped so the thumb stays under the finger.
 */
package com.ralsalia.gallery3d.app.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.ralsalia.gallery3d.R;

import java.util.Locale;

/**
 * Playback progress bar with the elapsed and total time at its ends. While scrubbing is enabled,
 * dragging the bar reports the time under the finger. Times are in milliseconds.
 */
public class TimeBar extends View {

    public interface TimeBarListener {
        void onScrubStarted();

        void onScrubbing(int time);

        void onScrubStopped(int time, int trimStartTime, int trimEndTime);
    }

    /**
     * Called from onTouchEvent without a null check, so it must be non-null whenever scrubbing is
     * enabled.
     */
    private final TimeBarListener listener;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint playedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint scrubberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    private final int barHeight;
    private final int scrubberRadius;
    private final int textPadding;
    private final int slowMoColor;
    private final int playedColor;

    private int currentTime;
    private int totalTime;
    private int trimStartTime;
    private int trimEndTime;
    private boolean scrubbingEnabled;
    private boolean scrubbing;

    public TimeBar(Context context, TimeBarListener listener) {
        super(context);
        this.listener = listener;
        Resources res = context.getResources();
        float density = res.getDisplayMetrics().density;
        // The bar is at least 1 pixel thick; at density 2 it is 6 pixels.
        barHeight = Math.max(1, Math.round(3 * density));
        scrubberRadius = Math.round(7 * density);
        textPadding = Math.round(8 * density);
        playedColor = res.getColor(R.color.timebar_played_color);
        slowMoColor = res.getColor(R.color.trimbar_handle_color);
        trackPaint.setColor(res.getColor(R.color.timebar_track_color));
        playedPaint.setColor(playedColor);
        scrubberPaint.setColor(0xFFFFFFFF);
        textPaint.setColor(0xFFFFFFFF);
        // scaledDensity follows the user's font size setting as well as screen density.
        textPaint.setTextSize(12 * res.getDisplayMetrics().scaledDensity);
    }

    public void setScrubbing(boolean enabled) {
        scrubbingEnabled = enabled;
    }

    /**
     * A slow-motion video's bar is drawn in the slow-motion colour.
     */
    public void setShowSloMoView(boolean show) {
        // Only the played part changes colour; the track and thumb keep theirs.
        playedPaint.setColor(show ? slowMoColor : playedColor);
        invalidate();
    }

    public void updateTime(int currentTime, int totalTime, int trimStartTime, int trimEndTime) {
        // While a drag is in progress the whole update is ignored, trim times included, so the
        // thumb does not jump back to the player's position.
        if (scrubbing) {
            return;
        }
        this.currentTime = currentTime;
        this.totalTime = totalTime;
        this.trimStartTime = trimStartTime;
        this.trimEndTime = trimEndTime;
        invalidate();
    }

    public int getCurrentTime() {
        return currentTime;
    }

    private static String formatTime(int ms) {
        // Negative times show as 0:00, and seconds are truncated. For example, 125999 ms gives 125
        // s, which is "2:05". Minutes are not wrapped into hours, so 3725000 ms gives "62:05".
        int seconds = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    private float textWidth() {
        // Each gutter is as wide as a sample label plus padding on both sides, so the track has
        // equal margins on the left and right.
        return textPaint.measureText("00:00") + 2 * textPadding;
    }

    private float trackLeft() {
        return textWidth();
    }

    private float trackRight() {
        return getWidth() - textWidth();
    }

    private int timeAt(float x) {
        // For example, with a track from 100 to 900 (width 800) and totalTime 60000, x = 500 gives
        // a fraction of 0.5 and a time of 30000. An x outside the track is clamped to 0 or
        // totalTime.
        float width = trackRight() - trackLeft();
        // Covers a view narrower than its two gutters and an unknown duration, and avoids dividing
        // by zero.
        if (width <= 0 || totalTime <= 0) {
            return 0;
        }
        float fraction = Math.max(0f, Math.min(1f, (x - trackLeft()) / width));
        return Math.round(fraction * totalTime);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view is tall enough for the thumb's diameter plus padding. resolveSize keeps the
        // height within the parent's limits, and the width is taken straight from the spec.
        int height = 2 * scrubberRadius + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        float left = trackLeft();
        float right = trackRight();
        canvas.drawRect(left, centerY - barHeight / 2f, right, centerY + barHeight / 2f, trackPaint);
        // A time past the end is capped at the right edge. With no duration, the thumb sits at the
        // left edge.
        float played = totalTime > 0 ? left + (right - left) * Math.min(1f, currentTime / (float) totalTime) : left;
        canvas.drawRect(left, centerY - barHeight / 2f, played, centerY + barHeight / 2f, playedPaint);
        canvas.drawCircle(played, centerY, scrubberRadius, scrubberPaint);

        String elapsed = formatTime(currentTime);
        textPaint.getTextBounds(elapsed, 0, elapsed.length(), textBounds);
        // Puts the baseline half the text height below the centre, so the digits look vertically
        // centred.
        float textY = centerY + textBounds.height() / 2f;
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Centres the elapsed time in the left gutter and the total time in the right gutter.
        canvas.drawText(elapsed, left / 2f, textY, textPaint);
        canvas.drawText(formatTime(totalTime), right + (getWidth() - right) / 2f, textY, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false does not consume the DOWN event, so this view receives no more events
        // from that gesture.
        if (!scrubbingEnabled || totalTime <= 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                scrubbing = true;
                // The thumb jumps to the finger at once; onScrubStarted itself carries no time.
                currentTime = timeAt(event.getX());
                listener.onScrubStarted();
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (scrubbing) {
                    currentTime = timeAt(event.getX());
                    listener.onScrubbing(currentTime);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The guard means a stop is reported at most once per gesture. A cancel also
                // reports the last finger position as the chosen time.
                if (scrubbing) {
                    currentTime = timeAt(event.getX());
                    scrubbing = false;
                    // The trim bounds passed back are the ones stored by the last updateTime call.
                    listener.onScrubStopped(currentTime, trimStartTime, trimEndTime);
                    invalidate();
                }
                return true;
            default:
                return true;
        }
    }
}
