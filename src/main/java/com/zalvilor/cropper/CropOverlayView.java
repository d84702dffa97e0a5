/*
 * CropImageView hands over the image rectangle through setImageRect, which fills CropImageOptions,
 * sets the helper's limits and resets the window. From then on the helper holds the current
 * window: onDraw and getCropWindowRect read it, and the move handler obtained on a touch-down
 * replaces it. The aspect settings are kept here and passed to that handler on each move, so a
 * drag follows the ratio in force at that moment.
 */
package com.zalvilor.cropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the crop window over the image (the rest dimmed, the window framed with third lines) and
 * lets the finger move its corners, edges or the whole window.
 */
class CropOverlayView extends View {

    private final CropWindowHelper helper = new CropWindowHelper();
    private final CropImageOptions options = new CropImageOptions();
    private final RectF imageRect = new RectF();
    private CropWindowMoveHandler moveHandler;
    private boolean fixedAspectRatio = false;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;

    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidelinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixels per dp, so the strokes and the touch slop keep their physical size on any screen.
     */
    private final float density;

    CropOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        dimPaint.setColor(0xAA000000);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0xFFFFFFFF);
        borderPaint.setStrokeWidth(2 * density);
        guidelinePaint.setColor(0x88FFFFFF);
        guidelinePaint.setStrokeWidth(density);
    }

    /**
     * The image's bounds in this view; the window starts over again inside them.
     */
    void setImageRect(RectF rect) {
        imageRect.set(rect);
        options.minLeft = 0;
        options.minTop = 0;
        options.imageLeft = rect.left;
        options.imageTop = rect.top;
        options.imageRight = rect.right;
        options.imageBottom = rect.bottom;
        helper.setOptions(options);
        // Before this view is laid out its size is zero, so the image's right and bottom edges
        // serve as the limits.
        helper.setLimits(getWidth() > 0 ? getWidth() : rect.right, getHeight() > 0 ? getHeight() : rect.bottom, 1, 1);
        resetCropWindow();
    }

    void setFixedAspectRatio(boolean fixed) {
        fixedAspectRatio = fixed;
        // Turning the ratio off keeps the current window; only turning it on reshapes it.
        if (fixed) {
            resetCropWindow();
        }
    }

    void setAspectRatio(int x, int y) {
        aspectRatioX = x;
        aspectRatioY = y;
        // The ratio is stored either way but reshapes the window only while it is fixed.
        if (fixedAspectRatio) {
            resetCropWindow();
        }
    }

    RectF getCropWindowRect() {
        return helper.getCropRect();
    }

    /**
     * Four fifths of the image, centred; with a fixed ratio the largest window of that ratio in
     * those four fifths.
     */
    private void resetCropWindow() {
        float width = imageRect.width() * 0.8f;
        float height = imageRect.height() * 0.8f;
        if (fixedAspectRatio) {
            float ratio = (float) aspectRatioX / aspectRatioY;
            // E.g. a 1000x500 image gives 800x400; at 1:1 the ratio 2 exceeds 1, so the width
            // shrinks to 400 and the window is 400x400.
            if (width / height > ratio) {
                width = height * ratio;
            } else {
                height = width / ratio;
            }
        }
        float cx = imageRect.centerX();
        float cy = imageRect.centerY();
        helper.setCropRect(new RectF(cx - width / 2, cy - height / 2, cx + width / 2, cy + height / 2));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (imageRect.isEmpty()) {
            return;
        }
        RectF rect = helper.getCropRect();
        // Four bands cover the image outside the window without overlapping: full-width strips
        // above and below it, then left and right strips only between its top and bottom, so no
        // area is dimmed twice.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, rect.top, dimPaint);
        canvas.drawRect(imageRect.left, rect.bottom, imageRect.right, imageRect.bottom, dimPaint);
        canvas.drawRect(imageRect.left, rect.top, rect.left, rect.bottom, dimPaint);
        canvas.drawRect(rect.right, rect.top, imageRect.right, rect.bottom, dimPaint);
        // i = 1 and 2 draw the lines at one and two thirds of the window, across and down.
        for (int i = 1; i < 3; i++) {
            float x = rect.left + rect.width() * i / 3;
            float y = rect.top + rect.height() * i / 3;
            canvas.drawLine(x, rect.top, x, rect.bottom, guidelinePaint);
            canvas.drawLine(rect.left, y, rect.right, y, guidelinePaint);
        }
        // The border goes last so it lies over the dimming and the guidelines.
        canvas.drawRect(rect, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || imageRect.isEmpty()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The 24 dp slop is converted to pixels; a null handler means the press is not
                // taken, and returning false keeps the rest of the gesture from reaching this
                // view.
                moveHandler = helper.getMoveHandler(event.getX(), event.getY(), 24 * density,
                        CropImageView.CropShape.RECTANGLE);
                if (moveHandler == null) {
                    return false;
                }
                // Stops a scrolling parent from taking over the drag once it has started.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (moveHandler != null) {
                    moveHandler.move(event.getX(), event.getY(), fixedAspectRatio, (float) aspectRatioX / aspectRatioY);
                    invalidate();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing the handler makes stray moves do nothing until the next press.
                moveHandler = null;
                return true;
        }
        return false;
    }
}
