package com.zalvilor.android.hicamera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Lays the blurred bitmap, fitted and centred like the photo under it, over that photo with a
 * clear circle where the photo stays sharp. The circle is dragged with one finger; the feather
 * (0 hard edge .. 1 soft) fades the blur in across the circle's rim.
 */
public class FocusView extends View {

    private Bitmap blurredBitmap;
    private float feather = 0.3f;
    /** Focus centre as a fraction of the image, and radius as a fraction of its shorter side. */
    private float centerX = 0.5f;
    private float centerY = 0.5f;
    private float radiusFraction = 0.3f;
    private float lastX, lastY;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF imageRect = new RectF();

    public FocusView(Context context) {
        super(context);
    }

    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlurredBitmap(Bitmap bitmap) {
        this.blurredBitmap = bitmap;
        invalidate();
    }

    public void setFeather(float feather) {
        this.feather = Math.max(0f, Math.min(1f, feather));
        invalidate();
    }

    private boolean computeImageRect() {
        if (blurredBitmap == null || blurredBitmap.isRecycled() || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        float scale = Math.min((float) getWidth() / blurredBitmap.getWidth(), (float) getHeight() / blurredBitmap.getHeight());
        float w = blurredBitmap.getWidth() * scale;
        float h = blurredBitmap.getHeight() * scale;
        imageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        return true;
    }

    /** Draws the blur into rect with the focus circle cut out of it. */
    private void drawBlurWithHole(Canvas canvas, RectF rect) {
        int save = canvas.saveLayer(rect.left, rect.top, rect.right, rect.bottom, null);
        canvas.drawBitmap(blurredBitmap, null, rect, bitmapPaint);
        float cx = rect.left + centerX * rect.width();
        float cy = rect.top + centerY * rect.height();
        float radius = Math.max(1f, radiusFraction * Math.min(rect.width(), rect.height()));
        float inner = Math.max(0f, Math.min(0.999f, 1f - feather));
        holePaint.setShader(new RadialGradient(cx, cy, radius, new int[]{Color.BLACK, Color.BLACK, Color.TRANSPARENT},
                new float[]{0f, inner, 1f}, Shader.TileMode.CLAMP));
        holePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        canvas.drawCircle(cx, cy, radius, holePaint);
        canvas.restoreToCount(save);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (computeImageRect()) {
            drawBlurWithHole(canvas, imageRect);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!computeImageRect()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                centerX = Math.max(0f, Math.min(1f, centerX + (event.getX() - lastX) / imageRect.width()));
                centerY = Math.max(0f, Math.min(1f, centerY + (event.getY() - lastY) / imageRect.height()));
                lastX = event.getX();
                lastY = event.getY();
                invalidate();
                return true;
        }
        return true;
    }

    /**
     * The source with the blur laid over it everywhere but the focus circle, at the source's size.
     */
    public Bitmap createFocusBitmap(Bitmap source) {
        if (source == null || source.isRecycled()) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, 0, 0, null);
        if (blurredBitmap != null && !blurredBitmap.isRecycled()) {
            drawBlurWithHole(canvas, new RectF(0, 0, source.getWidth(), source.getHeight()));
        }
        return result;
    }
}
