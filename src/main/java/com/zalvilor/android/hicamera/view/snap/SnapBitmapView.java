/*
 * Keeps stickers in a list that sets both draw order and hit order: later entries are drawn on top
 * and tested first. A selected sticker gets a border and a delete handle. Tapping the handle only
 * marks the sticker and calls onStickerDelete; the sticker stays until removeCurrentSticker is
 * called. Whether a gesture's later events are handled follows touchResult, which is set on
 * ACTION_DOWN or by setTouchResult.
 */
package com.zalvilor.android.hicamera.view.snap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The sticker layer over the photo. A tap selects the sticker under the finger (the latest added
 * wins), a drag moves it, and the round handle at the selected sticker's top right corner asks to
 * delete it. A touch that hits no sticker is left to the views below.
 */
public class SnapBitmapView extends View {

    private final List<StickerItem> stickers = new ArrayList<>();
    private StickerItem selected;
    /**
     * Set when the delete handle is tapped, and cleared only by removeCurrentSticker.
     */
    private StickerItem pendingRemove;
    private StickerCallback callback;
    /**
     * Decides what ACTION_MOVE, ACTION_UP and ACTION_CANCEL return. It is true after a down on a
     * sticker or on its handle.
     */
    private boolean touchResult = false;
    private float lastX, lastY;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint crossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SnapBitmapView(Context context) {
        super(context);
    }

    public SnapBitmapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run before a selection is drawn, since the border, handle and cross paints get their
     * style and colors only here. It also drops all stickers and both selections.
     */
    public void init() {
        stickers.clear();
        selected = null;
        pendingRemove = null;
        float density = getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(density);
        handlePaint.setColor(0xFFE53935);
        crossPaint.setColor(Color.WHITE);
        crossPaint.setStrokeWidth(2 * density);
    }

    public void setStickerCallBack(StickerCallback callback) {
        this.callback = callback;
    }

    /**
     * Places the sticker: scaled, then rotated, then moved by the given matrices.
     */
    public void addSticker(StickerItem item, Matrix rotate, Matrix move, Matrix scale) {
        // postConcat applies each matrix after the ones before it, so the bitmap is scaled first,
        // then rotated, then moved.
        item.matrix.set(scale);
        item.matrix.postConcat(rotate);
        item.matrix.postConcat(move);
        // Neither redraws nor selects; call notifyStickerAdded afterwards for that.
        stickers.add(item);
    }

    /** Selects the sticker added last. */
    public void notifyStickerAdded() {
        if (!stickers.isEmpty()) {
            selected = stickers.get(stickers.size() - 1);
            if (callback != null) {
                callback.onStickerSelected(selected);
            }
        }
        invalidate();
    }

    public void clearSelection() {
        selected = null;
        invalidate();
    }

    /** The sticker whose delete handle was tapped last, or null. */
    public StickerItem getCurRemoveSticker() {
        return pendingRemove;
    }

    public void removeCurrentSticker() {
        // With nothing pending this removes nothing, because addSticker never stores null.
        stickers.remove(pendingRemove);
        if (selected == pendingRemove) {
            selected = null;
        }
        pendingRemove = null;
        invalidate();
    }

    public void setTouchResult(boolean touchResult) {
        this.touchResult = touchResult;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (StickerItem item : stickers) {
            if (item.bitmap != null && !item.bitmap.isRecycled()) {
                canvas.drawBitmap(item.bitmap, item.matrix, bitmapPaint);
            }
        }
        if (selected != null && selected.bitmap != null) {
            RectF rect = selected.bounds();
            canvas.drawRect(rect, borderPaint);
            // The handle is a circle on the top right corner of the bounds, and each cross arm
            // reaches 0.45 of its radius each way.
            float r = selected.handleRadius;
            canvas.drawCircle(rect.right, rect.top, r, handlePaint);
            float d = r * 0.45f;
            canvas.drawLine(rect.right - d, rect.top - d, rect.right + d, rect.top + d, crossPaint);
            canvas.drawLine(rect.right - d, rect.top + d, rect.right + d, rect.top - d, crossPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                // The handle is checked before any sticker body, so it wins even where another
                // sticker covers that spot.
                if (selected != null && selected.onDeleteHandle(x, y)) {
                    pendingRemove = selected;
                    touchResult = true;
                    if (callback != null) {
                        callback.onStickerDelete();
                    }
                    return true;
                }
                StickerItem hit = null;
                // The loop condition ends the walk at the first hit from the end of the list.
                for (int i = stickers.size() - 1; i >= 0 && hit == null; i--) {
                    if (stickers.get(i).contains(x, y)) {
                        hit = stickers.get(i);
                    }
                }
                // A miss clears the selection and returns false, so this view gets no more events
                // of that gesture and they go to the views below.
                selected = hit;
                touchResult = hit != null;
                if (hit != null && callback != null) {
                    callback.onStickerSelected(hit);
                }
                invalidate();
                return touchResult;
            case MotionEvent.ACTION_MOVE:
                if (selected != null && touchResult) {
                    // postTranslate moves the sticker in view space, after any scale and rotation,
                    // by the finger's movement since the last event.
                    selected.matrix.postTranslate(x - lastX, y - lastY);
                    lastX = x;
                    lastY = y;
                    if (callback != null) {
                        callback.onStickerMove();
                    }
                    invalidate();
                }
                return touchResult;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // touchResult is not reset here, so it holds until the next ACTION_DOWN or
                // setTouchResult.
                boolean handled = touchResult;
                if (callback != null) {
                    callback.onStickerTouchUp();
                }
                return handled;
        }
        return touchResult;
    }
}
