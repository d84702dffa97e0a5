/*
 * Draws a fast-scroll thumb and a text bubble over a RecyclerView, and turns thumb drags into
 * scroll positions through SelectionController's ScrollModel. The state goes from 0 (hidden) to 1
 * (visible) when a scroll slides the thumb in, to 3 while a touch on the thumb drags it, and back
 * to 1 on release. A posted hideRunnable then sets 2, and the end of the slide-out returns it to
 * 0. Thumb position in pixels maps to a fraction of the track, reversed if the model is reversed.
 * The model turns that fraction into content position and bubble text. Every setter that moves
 * something unions its old and new bounds into dirtyRect, so only that region is invalidated. Each
 * state change is reported to the model and to the host.
 */
package com.ralsalia.gallery3d.fastscroll;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.ralsalia.gallery3d.R;

/**
 * As an ItemDecoration, onDrawOver runs after the items are drawn, so the thumb and bubble sit
 * above them.
 */
class FastScroller extends RecyclerView.ItemDecoration {
    /**
     * Duration to keep the thumb visible when drag is released.
     */
    private static final int HIDE_DELAY_AFTER_DRAG_MS = 3000;

    /**
     * Duration to keep the thumb visible after a scroll idle.
     */
    private static final int HIDE_DELAY_AFTER_VIEW_SCROLL_MS = 2500;

    /**
     * Duration of thumb animation to show. Specified in ms.
     */
    private static final int SHOW_DURATION_MS = 100;

    /**
     * Duration of thumb animation to hide. Specified in ms.
     */
    private static final int HIDE_DURATION_MS = 150;

    /**
     * Converts dp to pixels.
     */
    public static int dpToPx(int v) {
        // Truncates, e.g. 8 dp at density 2.625 gives 21.
        return (int) (v * Resources.getSystem().getDisplayMetrics().density);
    }

    private static final String TAG = FastScroller.class.getSimpleName();

    /**
     * Horizontal offsets of the drag bubble from the thumb.
     */
    private static final int BUBBLE_OFFSET_HIDDEN = dpToPx(12);
    /**
     * The bubble sits this far plus 8dp from the thumb's edge, and setBubbleText also subtracts it
     * from the width available for text.
     */
    private static final int BUBBLE_OFFSET_VISIBLE = dpToPx(12);

    private static final Interpolator SCROLL_INTERPOLATOR = new FastOutSlowInInterpolator();

    private static final int[] PRESSED_STATE_SET = {
            android.R.attr.state_pressed
    };

    private static final int[] EMPTY_STATE_SET = new int[0];

    /**
     * With an immediate move, jumps larger than this are animated through the Scroller; smaller
     * ones are applied at once.
     */
    private static final int SCROLL_THRESHOLD = dpToPx(8);

    private SelectionController host;

    /**
     * Scrolling model.
     */
    private SelectionController.ScrollModel scrollModel;

    /**
     * Recycler view this fastscroller is attached to.
     */
    private RecyclerView recyclerView;

    private Drawable thumbDrawable;

    private int thumbWidth;

    private int thumbHeight;

    /**
     * Recomputed in every onDrawOver; hit testing in isTouchInThumb uses the bounds from the last
     * draw.
     */
    private Rect thumbBounds = new Rect();

    /**
     * 0 = thumb shown
     * 1 = thumb moved offscreen
     */
    private float horizontalOffset = 1;

    /**
     * Animates horizontalOffset between 0 and the hidden value (1, or -2 in RTL); its end listener
     * is the only place the state returns to 0.
     */
    private ValueAnimator horizontalOffsetAnimator;

    private float bubbleOffset = BUBBLE_OFFSET_VISIBLE;

    private Rect trackBounds = new Rect();

    /**
     * Collects old and new bounds from the setters between frames; onDrawOver empties it each
     * frame.
     */
    private Rect dirtyRect = new Rect();
    /**
     * Scratch rect reused by the setters to hold bounds.
     */
    private Rect tempRect = new Rect();

    private BubbleDrawable bubble;

    private Rect bubbleBounds = new Rect();

    /**
     * Moves smaller than this many pixels are consumed without updating touchStartY, so they add
     * up until they pass it.
     */
    private int touchSlop;

    /*
     * 0 = hidden
     * 1 = visible
     * 2 = release/drag => hiding
     * 3 = dragging
     */
    private int state;

    /**
     * Drives thumbAlpha, which affects only the bubble: its alpha and its drawn width.
     */
    private ValueAnimator thumbAlphaAnimator;

    private float thumbAlpha;

    /**
     * Controls the position of the bubble.
     */
    private ValueAnimator bubbleOffsetAnimator;

    /**
     * Y of the last applied move; reset after each one, so every delta is incremental.
     */
    private float touchStartY;

    /**
     * Pixels from the top of the track, kept within [0, trackHeight - thumbHeight] by moveThumbTo.
     */
    private float thumbPosition;

    private float scrollProgress;

    /**
     * Animates thumbPosition as its y coordinate; the x coordinate stays 0.
     */
    private Scroller scroller;

    /**
     * Milliseconds per pixel, used by computeScrollDuration.
     */
    private float scrollDistanceScale;

    private boolean thumbVisible;

    /**
     * Together with thumbVisible, lets fadeOutThumb start only once per visible cycle.
     */
    private boolean thumbFading;

    private boolean dragging;

    public FastScroller(SelectionController host) {
        this.host = host;
        this.scrollModel = this.host.getScrollModel();
        this.recyclerView = this.host.getRecyclerView();
        // The host must already supply its RecyclerView, since the context, drawables and scroller
        // all come from it.
        final Context context = this.recyclerView.getContext();

        // A fixed 2 pixels, not scaled by density.
        touchSlop = 2;
        thumbDrawable = ContextCompat.getDrawable(context, R.drawable.ic_drag_token);
        thumbHeight = dpToPx(44);
        thumbWidth = dpToPx(22);
        bubble = new BubbleDrawable();
        initAnimators();
        initScrollers();
    }

    private void initScrollers() {
        scroller = new Scroller(recyclerView.getContext(), SCROLL_INTERPOLATOR);
        // The time per pixel depends on the display metrics and turns distances into animation
        // durations.
        scrollDistanceScale = ScrollUtils.getMillisPerPixel(
                recyclerView.getContext().getResources().getDisplayMetrics());
    }

    private void initAnimators() {
        // Animators for the thumb offset, the bubble offset and the thumb alpha.
        horizontalOffsetAnimator = ValueAnimator.ofFloat();
        horizontalOffsetAnimator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float v = (float) valueAnimator.getAnimatedValue();
                        setHorizontalOffset(v);
                    }
                });
        // The state drops to HIDDEN only when the slide-out ends at its hidden offset.
        horizontalOffsetAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The exact comparison holds because a finished animation delivers its end value;
                // a slide-out cancelled midway leaves the state unchanged.
                if (horizontalOffset == 1 || horizontalOffset == -2) {
                    setState(0);
                }
            }
        });

        bubbleOffsetAnimator = ValueAnimator.ofFloat();
        bubbleOffsetAnimator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float bubbleOffset = (float) valueAnimator.getAnimatedValue();
                        setBubbleOffset(bubbleOffset);
                    }
                });
        bubbleOffsetAnimator.addListener(new AnimatorListenerAdapter() {
        });

        thumbAlphaAnimator = ValueAnimator.ofFloat();
        thumbAlphaAnimator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float alpha = (float) valueAnimator.getAnimatedValue();
                        setThumbAlpha(alpha);
                    }
                });
        thumbAlphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A fade that stops above 0 keeps the thumb counted as visible.
                if (thumbAlpha == 0) {
                    thumbVisible = false;
                }
                thumbFading = false;
            }
        });
    }

    /**
     * Cancels all posted callbacks.
     */
    void cancelCallbacks() {
        recyclerView.removeCallbacks(flingRunnable);
        recyclerView.removeCallbacks(hideRunnable);
    }

    /**
     * One frame of the thumb's scroll animation; it reposts itself with postOnAnimation until the
     * Scroller finishes, then starts the idle hide if the state is visible.
     */
    private Runnable flingRunnable = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                setThumbPosition(scroller.getCurrY());
            }

            if (!scroller.isFinished()) {
                scheduleFling();
            } else if (state == 1) {
                scheduleIdleHide();
            }
        }
    };

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // Fades the bubble first, then slides the thumb out; hideThumb does nothing unless the
            // state is visible.
            fadeOutThumb();
            if (!dragging) {
                hideThumb();
            }
        }
    };

    private void scheduleFling() {
        ViewCompat.postOnAnimation(recyclerView, flingRunnable);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView rv, RecyclerView.State state) {
        super.onDrawOver(c, rv, state);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        final int radius = dpToPx(2);

        // The shadow is drawn before the clip, at the thumb's top-left with its size and 2dp
        // corners.
        paint.setColor(ContextCompat.getColor(recyclerView.getContext(), R.color.thumb_bounds_shadow));
        dirtyRect.setEmpty();
        // dirtyRect is emptied before this check, so it resets every frame even while hidden.
        if (this.state != HIDDEN) {
            c.save();
            // Bounds are derived here from the current position, offsets and alpha; the setters
            // only invalidate.
            updateBounds(c);
            c.drawRoundRect(thumbBounds.left,
                    0 + thumbBounds.top - 0,
                    thumbBounds.left + thumbWidth,
                    0 + thumbBounds.top + thumbHeight,
                    radius,
                    radius,
                    paint);

            // The thumb and bubble are clipped to the padded content area, but the shadow is not.
            c.clipRect(trackBounds);

            thumbDrawable.setBounds(thumbBounds);
            thumbDrawable.draw(c);
            bubble.setBounds(bubbleBounds);
            bubble.draw(c);
            c.restore();
        }
    }

    private float getThumbFraction() {
        // Example: track 1000 and thumb 132 give a range of 868; position 217 gives 0.25, or 0.75
        // when reversed.
        float fraction = thumbPosition / (getTrackHeight() - thumbHeight);
        return isReversed() ? 1 - fraction : fraction;
    }

    private float fractionToPosition(float fraction) {
        // ScrollModel.scrollToPosition takes the fraction itself and scales it by the range.
        return fraction;
    }

    public boolean interceptTouchEvent(RecyclerView host, MotionEvent event) {
        // Shares handleTouchEvent, so a DOWN on the thumb returns true here and the RecyclerView
        // then routes the gesture to onTouchEvent.
        return handleTouchEvent(host, event);
    }

    public boolean handleTouchEvent(RecyclerView host, MotionEvent event) {
        // If visible allow scrollbar dragging.
        if (state == 0) {
            // Touches are not consumed while hidden, when the model cannot scroll, while the thumb
            // is animating through the Scroller, or while the RecyclerView runs item animations.
            return false;
        } else if (!canScroll()) {
            return false;
        } else if (isFlinging()) {
            return false;
        } else if (recyclerView.isAnimating()) {
            return false;
        }

        int edgeSlop = dpToPx(4);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (isTouchInThumb(event.getX(), event.getY())) {
                    // On a hit, any pending hide is cancelled, the thumb is shown and dragging
                    // starts. The content jumps to the thumb's current fraction, so the bubble
                    // text is set before the first move.
                    cancelHide();
                    showThumb();
                    setState(STATE_DRAGGING);

                    touchStartY = event.getY();
                    final float fraction = getThumbFraction();

                    if (isDraggable()) {
                        scrollToFraction(fraction);
                        fadeInThumb();
                    }

                    // Keeps parent views from taking over the drag.
                    host.requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_UP:
                // fall through.
            case MotionEvent.ACTION_CANCEL: {
                // UP or CANCEL outside a drag is left alone.
                if (state != STATE_DRAGGING) {
                    return false;
                }

                // On release, interception is allowed again, the state returns to visible, the
                // hide is scheduled after 3000ms and the bubble's offset animation starts.
                host.requestDisallowInterceptTouchEvent(false);
                setState(STATE_VISIBLE);
                scheduleReleaseHide();
                hideBubble();

                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (state != STATE_DRAGGING) {
                    return false;
                }

                float delta = event.getY() - touchStartY;
                if (Math.abs(delta) < touchSlop) {
                    return true;
                }

                // In LTR this is the right edge inside the padding; in RTL it is a point just past
                // the thumb, which moves with horizontalOffset.
                int contentRight = 0;
                if (isRtl()) {
                    contentRight = ((int) (horizontalOffset * (float) thumbWidth))
                            + recyclerView.getPaddingStart() + thumbWidth;
                } else {
                    contentRight = recyclerView.getWidth() - recyclerView.getPaddingRight();
                }
                float expectedLeft = event.getX();

                float direction = 1.0f;
                // Distance of the touch from the content's right edge, as a fraction.
                float startDistance = (contentRight - expectedLeft) / contentRight;
                // Slow the drag down once the touch moves away from the edge.
                float goal = 0.1f;
                // Damping example: contentRight 1000 and x 500 give 0.5, minus 0.1 is 0.4, so the
                // factor is 0.6² = 0.36 and a 20px move becomes 7.2. Touches within 10% of the
                // edge, or beyond it, move at full speed.
                if (startDistance > goal) {
                    startDistance = startDistance - goal;
                    direction = (float) Math.pow(1 - startDistance, 2);
                }

                delta *= direction;

                // Not immediate and no fling running (both are gated above), so the position is
                // clamped and applied at once.
                moveThumbTo(thumbPosition + delta, false);
                // Read after clamping, so the content follows the clamped thumb rather than the
                // raw touch.
                float fraction = getThumbFraction();
                if (isDraggable()) {
                    scrollToFraction(fraction);
                }

                // The drag fraction and progress are reported even when the model is not
                // draggable.
                scrollModel.setDragFraction(fraction);
                setScrollProgress(fraction);
                touchStartY = event.getY();
                return true;
            }
            default:
                // Any other action returns true, including multi-touch actions whose getAction
                // value carries a pointer index.
                return true;
        }
    }

    private void scrollToFraction(float fraction) {
        float position = fractionToPosition(fraction);
        // The model scrolls and returns the label for that position, which is ellipsized to fit
        // before being shown.
        setBubbleText(scrollModel.scrollToPosition(position));
    }

    /**
     * Recomputes thumb, bubble and track bounds.
     */
    private void updateBounds(Canvas canvas) {
        computeThumbBounds(thumbBounds);
        computeBubbleBounds(bubbleBounds);

        updateTrackBounds();
    }

    private void updateTrackBounds() {
        // getTrackHeight subtracts 24dp and this adds it back, so the clip covers the full padded
        // height.
        trackBounds.set(recyclerView.getPaddingLeft()
                , recyclerView.getPaddingTop(),
                recyclerView.getPaddingLeft() + getTrackWidth(),
                recyclerView.getPaddingTop() + getTrackHeight() + dpToPx(24));
    }

    private void computeThumbBounds(Rect bounds) {
        // Shifts the thumb 1dp toward the edge: left in LTR, right in RTL.
        final int correction = dpToPx(1);
        final int y = computeThumbY();
        bounds.top = y;
        bounds.bottom = bounds.top + thumbHeight;
        if (isRtl()) {
            bounds.left = correction + computeThumbX();
        } else {
            bounds.left = computeThumbX() - correction;
        }
        bounds.right = bounds.left + thumbWidth;
    }

    private void moveThumbTo(float position, boolean immediate) {
        // Example: track 1000 and thumb 132 clamp the position to [0, 868].
        position = Math.max(0, Math.min(position, getTrackHeight() - thumbHeight));
        // There are three paths. An immediate move outside a fling animates large jumps and
        // applies small ones. During a fling, the fling is retargeted. Otherwise the position is
        // applied directly.
        if (!isFlinging() && immediate) {
            if (Math.abs(position - thumbPosition) > SCROLL_THRESHOLD) {
                cancelHide();
                cancelTouchIfDragging();
                setState(STATE_VISIBLE);

                fadeOutThumb();

                final int startY = (int) thumbPosition;
                int deltaY = (int) (position - thumbPosition);
                int duration = computeScrollDuration(deltaY);
                // Cancels any drag and pending hide, fades the bubble, and animates for at least
                // 250ms.
                duration = Math.max(250, duration);
                scroller.startScroll(0, startY, 0, deltaY, duration);
                scheduleFling();
            } else {
                setThumbPosition(position);
            }
        } else if (isFlinging()) {
            int deltaY = (int) (position - scroller.getCurrY());
            int duration = computeScrollDuration(deltaY);
            final int remaining =
                    scroller.getDuration() - scroller.timePassed();
            // Example: 100ms remaining but 400ms needed gives an extension of 300ms; a shortfall
            // of 250ms or less keeps the current timing, and setFinalY still retargets the end.
            if (duration - remaining > 250) {
                scroller.extendDuration(duration - remaining);
            }
            scroller.setFinalY((int) (position));
        } else {
            setThumbPosition(position);
        }
    }

    private void cancelTouchIfDragging() {
        if (state == STATE_DRAGGING) {
            sendCancelTouchEvent();
        }
    }

    private void sendCancelTouchEvent() {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        recyclerView.onTouchEvent(event);
        // The synthetic event is returned to the pool and must not be used afterwards.
        event.recycle();
        recyclerView.requestDisallowInterceptTouchEvent(false);
    }

    private boolean isFlinging() {
        return !scroller.isFinished();
    }

    private int computeScrollDuration(int distance) {
        // Example: 0.5 ms/px and a distance of -300 give 150ms, which moveThumbTo then raises to
        // 250.
        return (int) Math.ceil(Math.abs(distance) * scrollDistanceScale);
    }

    public void onInterceptChanged(boolean isTouching) {
        if (state != HIDDEN && state != STATE_FADING) {
            // isTouching is passed as immediate, so large jumps animate while touching and are
            // applied directly otherwise.
            syncToScrollProgress(isTouching);
        }
    }

    /**
     * Invalidates the union of the old and new thumb bounds, so the area the thumb leaves is
     * repainted too.
     */
    private void setThumbPosition(float y) {
        // Compute old
        computeThumbBounds(tempRect);
        dirtyRect.union(tempRect);

        this.thumbPosition = y;

        // Compute new
        computeThumbBounds(tempRect);
        dirtyRect.union(tempRect);

        invalidateDirtyRect();
    }

    private void setHorizontalOffset(float offset) {
        // Compute old
        computeThumbBounds(tempRect);
        dirtyRect.union(tempRect);

        this.horizontalOffset = offset;

        // Compute new
        computeThumbBounds(tempRect);
        dirtyRect.union(tempRect);

        invalidateDirtyRect();
    }

    private void invalidateDirtyRect() {
        // Not cleared here; clearing happens in onDrawOver, so several setters in one frame add to
        // one region.
        recyclerView.invalidate(dirtyRect);
    }

    private boolean isTouchInThumb(float x, float y) {
        // The target extends 28dp (4dp + 24dp) beyond each side of the last drawn thumb, e.g. a
        // 22x44dp thumb becomes a 78x100dp target.
        int edgeSlop = dpToPx(4);
        int yExtension = dpToPx(24);
        if (x < (thumbBounds.left - edgeSlop - yExtension)) {
            return false;
        }
        if (x > (thumbBounds.left + thumbWidth + edgeSlop + yExtension)) {
            return false;
        }
        if (y < (thumbBounds.top - edgeSlop - yExtension)) {
            return false;
        }
        if (y > (thumbBounds.top + thumbHeight + edgeSlop + yExtension)) {
            return false;
        }
        return true;
    }

    private int computeThumbX() {
        // Layed out in viewport

        int thumbX;
        if (isRtl()) {
            // horizontalOffset moves the thumb only in RTL: -2 places it two widths before the
            // start padding and 0 at the padding. In LTR it stays against the right padding.
            thumbX = (int) (horizontalOffset * (float) thumbWidth) + recyclerView.getPaddingStart();
        } else {
            thumbX = recyclerView.getWidth() - thumbWidth - recyclerView.getPaddingRight();
        }
        return thumbX;
    }

    private int computeThumbY() {
        // The top of the track sits 8dp below the top padding.
        return (int) (this.thumbPosition + recyclerView.getPaddingTop() + dpToPx(8));
    }

    private int getTrackHeight() {
        // Example: height 2000, padding 0 and 24dp = 63 give 1937.
        int trackHeight = recyclerView.getHeight()
                - recyclerView.getPaddingTop()
                - recyclerView.getPaddingBottom()
                - dpToPx(24);
        return trackHeight;
    }

    private int getTrackWidth() {
        int trackWidth = recyclerView.getWidth()
                - recyclerView.getPaddingLeft()
                - recyclerView.getPaddingRight();
        return trackWidth;
    }

    /**
     * Scroll progress of the content displayed in the RecyclerView.
     */
    public float getScrollProgress() {
        return scrollProgress;
    }

    private static final int STATE_VISIBLE = 1;

    /**
     * State while the thumb is being dragged.
     */
    static final int STATE_DRAGGING = 3;

    public static final int HIDDEN = 0x00;

    /**
     * Entered by hideThumb for the slide-out; onInterceptChanged skips resyncing in this state.
     */
    private static final int STATE_FADING = 0x02;

    public int getState() {
        return state;
    }

    private void setState(int state) {
        // Repeated values are ignored, so listeners hear only real transitions.
        if (this.state != state) {

            this.state = state;
            notifyStateChanged();

            updateDrawableState();
        }
    }

    private void updateDrawableState() {
        // The thumb drawable shows the pressed state only while dragging.
        int[] stateSet = state == STATE_DRAGGING
                ? PRESSED_STATE_SET : EMPTY_STATE_SET;

        if (thumbDrawable != null && thumbDrawable.isStateful()) {
            thumbDrawable.setState(stateSet);
        }
    }

    private void scheduleIdleHide() {
        scheduleHide(HIDE_DELAY_AFTER_VIEW_SCROLL_MS);
    }

    private void scheduleReleaseHide() {
        scheduleHide(HIDE_DELAY_AFTER_DRAG_MS);
    }

    private void scheduleHide(int delay) {
        // Rescheduling drops any earlier hide, so only the latest delay counts.
        cancelHide();
        recyclerView.postDelayed(hideRunnable, delay);
    }

    private void cancelHide() {
        recyclerView.removeCallbacks(hideRunnable);
    }

    private boolean canScroll() {
        return scrollModel.canScroll();
    }

    private boolean isReversed() {
        return scrollModel.isReversed();
    }

    private boolean isDraggable() {
        return scrollModel.isDraggable();
    }

    private void syncToScrollProgress(boolean immediate) {
        // Example: position 250 of range 1000 gives 0.25, and 0.25 × 868 = 217, or 651 when
        // reversed. The progress is reported unreversed.
        float progress = scrollModel.getScrollPosition();
        progress /= scrollModel.getScrollRange();
        float position = (isReversed() ? 1 - progress : progress) * (getTrackHeight() - thumbHeight);
        moveThumbTo(position, immediate);
        setScrollProgress(progress);
    }

    private void computeBubbleBounds(Rect bounds) {
        // The bubble starts 4dp below the thumb's top and is 36dp tall. Its width is the intrinsic
        // width scaled by thumbAlpha, so it grows away from the thumb. LTR example: thumb left
        // 900, offset 36, 8dp = 24, width 300 at alpha 0.5 give left 690 and right 840.
        int offset = dpToPx(4);
        final int left, right;
        final int top = computeThumbY() + offset;
        final int bottom = top + dpToPx(36);
        if (isRtl()) {
            left = (int) (thumbBounds.right + bubbleOffset) + dpToPx(8);
            right = left + (int) (bubble.getIntrinsicWidth() * thumbAlpha);
        } else {
            left = (int) (thumbBounds.left - bubbleOffset - bubble.getIntrinsicWidth() * thumbAlpha) - dpToPx(8);
            right = (int) (thumbBounds.left - bubbleOffset) - dpToPx(8);
        }

        bounds.set(left, top, right, bottom);
    }

    private void setBubbleText(String text) {
        float trackWidth = getTrackWidth();
        // Available width is the padded track minus the thumb and the bubble offset; ellipsizeText
        // also removes the bubble's own padding.
        float availableWidth = trackWidth - thumbWidth
                - BUBBLE_OFFSET_VISIBLE;
        text = bubble.ellipsizeText(availableWidth, text);
        bubble.setText(text);
    }

    private void fadeOutThumb() {
        if (thumbVisible && !thumbFading) {
            thumbFading = true;
            // Fades from the current alpha, so reversing a fade-in midway does not jump.
            thumbAlphaAnimator.setFloatValues(thumbAlpha, 0);
            thumbAlphaAnimator.setDuration(HIDE_DURATION_MS);
            thumbAlphaAnimator.start();
        }
    }

    private void fadeInThumb() {
        thumbVisible = true;
        thumbFading = false;
        // Resets the fading flag, so a later fadeOutThumb can run again.
        thumbAlphaAnimator.setFloatValues(thumbAlpha, 1);
        thumbAlphaAnimator.setDuration(SHOW_DURATION_MS);
        thumbAlphaAnimator.start();
    }

    private void hideBubble() {
        if (thumbVisible) {
            bubbleOffsetAnimator.setDuration(200);
            // Runs only while thumbVisible is set.
            bubbleOffsetAnimator.setFloatValues(bubbleOffset, (float) BUBBLE_OFFSET_HIDDEN);
            bubbleOffsetAnimator.start();
        }
    }

    private void setBubbleOffset(float offset) {
        // Compute old bounds
        computeBubbleBounds(tempRect);
        dirtyRect.union(tempRect);

        this.bubbleOffset = offset;

        // Compute new bounds
        computeBubbleBounds(tempRect);
        dirtyRect.union(tempRect);

        invalidateDirtyRect();
    }

    private void setThumbAlpha(float alpha) {
        this.thumbAlpha = alpha;
        // The 0–1 alpha becomes 0–255 for the bubble's paints.
        this.bubble.setAlpha((int) (alpha * 255));

        // Compute invalidated bounds
        dirtyRect.union(bubbleBounds);
        invalidateDirtyRect();
    }

    public void onScrolled(int dx, int dy) {
        // Horizontal-only scrolls, scrolls during a drag (where the thumb is already placed) and
        // unscrollable models are ignored. The thumb follows the content directly, is shown, the
        // bubble fades, and the hide is set for after 2500ms idle.
        if (dy != 0 && state != STATE_DRAGGING && canScroll()) {
            syncToScrollProgress(false);

            showThumb();
            fadeOutThumb();
            scheduleIdleHide();
        }
    }

    private void notifyStateChanged() {
        // The model is told first, then the host.
        scrollModel.setFastScrollState(state);
        host.onFastScrollStateChanged(state);
    }

    private void setScrollProgress(float fraction) {
        this.scrollProgress = fraction;
        host.onFastScrollProgressChanged(fraction);
    }

    private void showThumb() {
        if ((state == HIDDEN || state == STATE_FADING)
                && scrollModel.getScrollRange() != 0) {
            setState(STATE_VISIBLE);
            // Animate scroller from current offset to zero.
            if (isRtl()) {
                horizontalOffset = -2;
            } else {
                horizontalOffset = 1;
            }
            horizontalOffsetAnimator.setFloatValues(horizontalOffset, 0);
            horizontalOffsetAnimator.setDuration(SHOW_DURATION_MS);
            horizontalOffsetAnimator.start();
        }
    }

    private void hideThumb() {
        // Only acts when visible, so a hideRunnable that fires mid-drag leaves the thumb in place.
        if (state == STATE_VISIBLE) {
            setState(STATE_FADING);
            // Animate scroller from zero to offsscreen.
            if (isRtl()) {
                horizontalOffsetAnimator.setFloatValues(horizontalOffset, -2);
            } else {
                horizontalOffsetAnimator.setFloatValues(horizontalOffset, 1);
            }
            horizontalOffsetAnimator.setDuration(HIDE_DURATION_MS);
            horizontalOffsetAnimator.start();
        }
    }

    public void hideAfterTouch() {
        // Returns early when hidden or fading; an active drag is first ended with a synthetic
        // cancel.
        if (state != STATE_VISIBLE
                && state != STATE_DRAGGING) {
            return;
        }

        if (state == STATE_DRAGGING) {
            cancelTouchIfDragging();
        }

        hideThumb();
    }

    private boolean isRtl() {
        return recyclerView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

}
