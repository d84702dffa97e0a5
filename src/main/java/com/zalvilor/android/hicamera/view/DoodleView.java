/*
 * Records finger strokes into a transparent layer the size of the photo and draws only that layer,
 * scaled into the largest centred rectangle that fits the view, so the photo itself must be shown
 * by a view beneath. Touch points are mapped from view pixels to photo pixels before drawing, and
 * neither touch nor drawing has any effect until setOriginBitmap has run. getDoodleBitmap merges
 * the layer onto a copy of the photo.
 */
package com.zalvilor.android.hicamera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A drawing layer over the photo, fitted and centred like the photo under it. Strokes are kept at
 * the photo's own resolution; the eraser clears strokes back to the photo.
 */
public class DoodleView extends View {

    private Bitmap originBitmap;
    /**
     * Same size as the photo. Its transparent pixels let the photo below show through, which is
     * how erasing works.
     */
    private Bitmap strokeLayer;
    private Canvas strokeCanvas;
    private final Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint layerPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF imageRect = new RectF();
    private int color = 0xFF000000;
    /**
     * Applied after the color in stroke, so it replaces the alpha byte of whatever color was set.
     */
    private int colorAlpha = 255;
    private int brushSize = 9;
    private boolean eraserMode = false;
    private float lastX, lastY;

    public DoodleView(Context context) {
        super(context);
        init();
    }

    public DoodleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        brush.setStyle(Paint.Style.STROKE);
        brush.setStrokeCap(Paint.Cap.ROUND);
        brush.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOriginBitmap(Bitmap bitmap) {
        originBitmap = bitmap;
        // A new empty layer is created on each call, so strokes made on an earlier photo are
        // dropped.
        strokeLayer = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        strokeCanvas = new Canvas(strokeLayer);
        invalidate();
    }

    public void setColorAlpha(int alpha) {
        colorAlpha = alpha;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** Brush width in view pixels. */
    public void setBrushSize(int size) {
        brushSize = size;
    }

    public void setEraserMode(boolean eraser) {
        eraserMode = eraser;
    }

    public boolean isEraserMode() {
        return eraserMode;
    }

    public void clear() {
        if (strokeLayer != null) {
            strokeLayer.eraseColor(0);
            invalidate();
        }
    }

    /** The photo with the strokes drawn on it, at the photo's size. */
    public Bitmap getDoodleBitmap() {
        // Needs setOriginBitmap to have run first, since both bitmaps are used here without a null
        // check.
        Bitmap result = originBitmap.copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(result).drawBitmap(strokeLayer, 0, 0, null);
        return result;
    }

    private boolean computeImageRect() {
        if (strokeLayer == null || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        // Fits the layer to the view while keeping its aspect ratio. For example, a 2000x1000
        // photo in a 1000x1000 view gives scale 0.5 and the rect (0, 250, 1000, 750).
        float scale = Math.min((float) getWidth() / strokeLayer.getWidth(), (float) getHeight() / strokeLayer.getHeight());
        float w = strokeLayer.getWidth() * scale;
        float h = strokeLayer.getHeight() * scale;
        imageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (computeImageRect()) {
            canvas.drawBitmap(strokeLayer, null, imageRect, layerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!computeImageRect()) {
            return false;
        }
        // Inverse of the fit scale. Continuing the example, this scale is 2, and a touch at (500,
        // 500) maps to photo pixel (1000, 500).
        float scale = strokeLayer.getWidth() / imageRect.width();
        float x = (event.getX() - imageRect.left) * scale;
        float y = (event.getY() - imageRect.top) * scale;
        switch (event.getActionMasked()) {
            // Resetting the last point makes a new gesture start with a single dot instead of a
            // line from where the previous gesture ended.
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                stroke(x, y, scale);
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                stroke(x, y, scale);
                return true;
        }
        return true;
    }

    private void stroke(float x, float y, float scale) {
        // Multiplying by the view-to-photo scale keeps the line brushSize view pixels wide on
        // screen; a size of 9 becomes 18 photo pixels at scale 2.
        brush.setStrokeWidth(brushSize * scale);
        if (eraserMode) {
            // CLEAR writes transparent pixels, which removes strokes so the photo beneath shows
            // again.
            brush.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            brush.setXfermode(null);
            brush.setColor(color);
            brush.setAlpha(colorAlpha);
        }
        if (x == lastX && y == lastY) {
            strokeCanvas.drawPoint(x, y, brush);
        } else {
            strokeCanvas.drawLine(lastX, lastY, x, y, brush);
        }
        lastX = x;
        lastY = y;
        invalidate();
    }
}
