/*
 * Image view that animates a picture between a thumbnail rectangle and a fitted full-view
 * position, over a black backdrop that fades. Callers set the thumbnail rectangle with
 * setThumbBounds and optionally setOffset, then call transformIn or transformOut, which only flag
 * the transform and invalidate. The next onDraw builds a TransformState from the bitmap, thumbnail
 * and view sizes and draws the first frame at the start or end state. It then starts a
 * ValueAnimator whose updates rewrite that state and redraw. OnTransformListener hears the start
 * and end of each animation.
 */
package com.ralsalia.gallery3d.app.view;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;

// 放大缩小动画实现类
public class SmoothImageView extends RecyclingImageView {

    /**
     * In normal mode drawing is left to ImageView, while the two transform modes draw through
     * TransformState; these values are also passed to OnTransformListener.
     */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_TRANSFORM_IN = 1;
    private static final int STATE_TRANSFORM_OUT = 2;

    // 图片当初始状态的位置和尺寸
    private int thumbWidth;
    private int thumbHeight;
    private int thumbLeft;
    private int thumbTop;
    /**
     * Added to the end rectangle's position in computeTransform, so an offset only affects
     * transforms computed after it is set.
     */
    private float offsetX;
    private float offsetY;

    private Matrix drawMatrix;
    private TransformState state;


    private OnTransformListener transformListener;

    private int animationMode = STATE_NORMAL;
    private final int backgroundColor;

    /**
     * Backdrop alpha from 0 to 255, written by the animator each frame and applied to the black
     * paint in onDraw.
     */
    private int alpha = 0;

    private Paint paint;

    /**
     * Set by transformIn and transformOut, and cleared by onDraw once the first frame is drawn and
     * the animation has started.
     */
    private boolean needsTransform = false;

    /**
     * Kept so that a new transform can cancel the running one.
     */
    private ValueAnimator transformAnimator;

    public SmoothImageView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        backgroundColor = Color.BLACK;
        alpha = 0;
        offsetX = 0f;
        offsetY = 0f;
        init();
    }

    public SmoothImageView(Context context) {
        this(context, null);
    }

    public SmoothImageView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    private void init() {
        drawMatrix = new Matrix();
        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Thumbnail rectangle in this view's coordinates, since onDraw translates the canvas by these
     * values directly; it must be set before transformIn or transformOut to take effect.
     */
    public void setThumbBounds(int width, int height, int left, int top) {
        thumbWidth = width;
        thumbHeight = height;
        thumbLeft = left;
        thumbTop = top;
    }

    public void transformIn() {
        animationMode = STATE_TRANSFORM_IN;
        needsTransform = true;
        invalidate();
    }

    public void transformOut() {
        animationMode = STATE_TRANSFORM_OUT;
        needsTransform = true;
        invalidate();
    }

    public void setOffset(float x, float y) {
        offsetX = x;
        offsetY = y;
    }

    /**
     * The start scale is the larger thumbnail-to-bitmap ratio, so the bitmap covers the thumbnail
     * and the clip crops it; the end scale is the smaller view-to-bitmap ratio, so the bitmap fits
     * inside the view. E.g. a 1000x500 bitmap, a 100x100 thumbnail and a 1080x1920 view give
     * minScale max(0.1, 0.2) = 0.2 and maxScale min(1.08, 3.84) = 1.08, with end bounds of
     * 1080x540 at left 0 and top (1920-540)/2 = 690 before the offset.
     */
    private void computeTransform() {
        if (getDrawable() == null) {
            return;
        }
        Bitmap mBitmap = null;

        mBitmap = getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) getDrawable()).getBitmap() : null;
        int bitmapWidth = 0;
        int bitmapHeight = 0;

        // Returns before building a new state; if no earlier state exists, onDraw draws normally
        // and keeps needsTransform set, so the transform is tried again on the next draw.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        state = new TransformState();

        if (mBitmap != null) {
            bitmapWidth = mBitmap.getWidth();
            bitmapHeight = mBitmap.getHeight();
        }

        float s1 = thumbWidth / (float) bitmapWidth;
        float s2 = thumbHeight / (float) bitmapHeight;
        if (!(s1 > s2)) {
            s1 = s2;
        }
        state.minScale = s1;

        // 计算最终状态时图片的缩放比例
        s1 = getWidth() / (float) bitmapWidth;
        s2 = getHeight() / (float) bitmapHeight;
        if (!(s1 < s2)) {
            s1 = s2;
        }
        state.maxScale = s1;

        state.startBounds = new Bounds();
        state.startBounds.left = thumbLeft;
        state.startBounds.top = thumbTop;
        state.startBounds.width = thumbWidth;
        state.startBounds.height = thumbHeight;

        state.endBounds = new Bounds();
        s1 = bitmapWidth * state.maxScale;
        s2 = bitmapHeight * state.maxScale;
        state.endBounds.left = (getWidth() - s1) / 2;
        state.endBounds.top = (getHeight() - s2) / 2;
        state.endBounds.width = s1;
        state.endBounds.height = s2;

        state.endBounds.left += offsetX;
        state.endBounds.top += offsetY;

        state.currentBounds = new Bounds();
    }

    /**
     * Scales the bitmap by the current scale and shifts it so its center lands on the center of
     * currentBounds; e.g. a 1000x500 bitmap at scale 0.2 becomes 200x100, and in 100x100 bounds it
     * moves by -50 horizontally and 0 vertically.
     */
    private void getBmpMatrix() {
        if (getDrawable() == null || state == null) {
            return;
        }

        Bitmap mBitmap = null;
        mBitmap = getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) getDrawable()).getBitmap() : null;

        // Defaults of 1 keep the translation defined when the drawable has no bitmap.
        int bitmapWidth = 1;
        int bitmapHeight = 1;
        if (mBitmap != null) {
            bitmapWidth = mBitmap.getWidth();
            bitmapHeight = mBitmap.getHeight();
        }

        drawMatrix.setScale(state.scale, state.scale);
        drawMatrix.postTranslate(
                -((bitmapWidth * state.scale) / 2 - state.currentBounds.width / 2),
                -((bitmapHeight * state.scale) / 2 - state.currentBounds.height / 2));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getDrawable() == null) {
            return;
        }

        // Outside a transform, the view draws like a plain ImageView.
        if (animationMode != STATE_TRANSFORM_IN && animationMode != STATE_TRANSFORM_OUT) {
            super.onDraw(canvas);
            return;
        }
        // State is rebuilt only at the start of a transform, and the animator's later frames reuse
        // it.
        if (needsTransform) {
            computeTransform();
        }
        if (state == null) {
            super.onDraw(canvas);
            return;
        }
        // The first frame is placed at the thumbnail for transformIn and at the full-view fit for
        // transformOut, before the animator moves it.
        if (needsTransform) {
            if (animationMode == STATE_TRANSFORM_IN) {
                state.setStartState();
            } else {
                state.setEndState();
            }
        }

        // The whole canvas is filled with black at the animated alpha, so the backdrop fades in
        // with the zoom in and out with the zoom out.
        paint.setAlpha(alpha);
        canvas.drawPaint(paint);

        int saveCount = canvas.getSaveCount();
        canvas.save();

        getBmpMatrix();
        // Translate, then clip, then concat: drawMatrix positions the bitmap inside the clipped
        // currentBounds rectangle, so anything beyond it, such as the cropped sides at the start
        // scale, is cut off.
        canvas.translate(state.currentBounds.left, state.currentBounds.top);
        canvas.clipRect(0, 0, state.currentBounds.width, state.currentBounds.height);
        canvas.concat(drawMatrix);
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            // Drawing a recycled bitmap throws, so a recycled bitmap is skipped and only the
            // backdrop is shown.
            if (bitmap != null && !bitmap.isRecycled()) {
                drawable.draw(canvas);
            }
        } else if (drawable != null) {
            drawable.draw(canvas);
        }

        canvas.restoreToCount(saveCount);

        // The animator starts only after the start frame has been drawn, and clearing the flag
        // first keeps later redraws from restarting it.
        if (needsTransform) {
            needsTransform = false;
            startTransformAnimation(animationMode);
        }
    }

    private class TransformState {
        float scale;
        float maxScale;
        float minScale;

        Bounds startBounds;
        Bounds endBounds;

        // 图片在初始状态和最终状态之间的当前大小，用此变量绘制图片
        Bounds currentBounds;

        /**
         * Copies startBounds so the animator's writes to currentBounds leave the start rectangle
         * intact.
         */
        void setStartState() {
            scale = minScale;
            try {
                currentBounds = (Bounds) startBounds.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Same as setStartState, but uses the end scale and end rectangle.
         */
        void setEndState() {
            scale = maxScale;
            try {
                currentBounds = (Bounds) endBounds.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
    }

    private void startTransformAnimation(final int zoomType) {
        if (state == null) {
            return;
        }
        // Cancelling a running animator also runs its onAnimationEnd, and the mode check in that
        // callback accounts for this.
        if (transformAnimator != null) {
            transformAnimator.cancel();
        }
        ValueAnimator valueAnimator = new ValueAnimator();
        transformAnimator = valueAnimator;
        valueAnimator.setDuration(250);
        valueAnimator.setInterpolator(new AccelerateInterpolator());
        if (zoomType == STATE_TRANSFORM_IN) {
            // The property names are plain keys read back through getAnimatedValue, since the
            // animator has no target object; transform in runs from the thumbnail to the full view
            // with alpha 0 to 255.
            valueAnimator.setValues(
                    PropertyValuesHolder
                            .ofFloat("scale", state.minScale, state.maxScale),
                    PropertyValuesHolder.ofFloat("left",
                            state.startBounds.left, state.endBounds.left),
                    PropertyValuesHolder.ofFloat("top", state.startBounds.top,
                            state.endBounds.top), PropertyValuesHolder.ofFloat(
                            "width", state.startBounds.width,
                            state.endBounds.width),
                    PropertyValuesHolder.ofFloat("height",
                            state.startBounds.height, state.endBounds.height),
                    PropertyValuesHolder.ofInt("alpha", 0, 255));
        } else {
            // Transform out runs the same values in reverse, ending at the thumbnail with a
            // transparent backdrop.
            valueAnimator.setValues(
                    PropertyValuesHolder
                            .ofFloat("scale", state.maxScale, state.minScale),
                    PropertyValuesHolder.ofFloat("left",
                            state.endBounds.left, state.startBounds.left),
                    PropertyValuesHolder.ofFloat("top", state.endBounds.top,
                            state.startBounds.top), PropertyValuesHolder.ofFloat(
                            "width", state.endBounds.width,
                            state.startBounds.width),
                    PropertyValuesHolder.ofFloat("height",
                            state.endBounds.height, state.startBounds.height),
                    PropertyValuesHolder.ofInt("alpha", 255, 0));
        }
        valueAnimator
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public synchronized void onAnimationUpdate(
                            ValueAnimator animation) {
                        // Each frame writes scale, bounds and alpha into the shared state and
                        // posts a redraw, so that onDraw paints the frame.
                        state.scale = (Float) animation.getAnimatedValue("scale");

                        state.currentBounds.left = (Float) animation.getAnimatedValue("left");

                        state.currentBounds.top = (Float) animation.getAnimatedValue("top");

                        state.currentBounds.width = (Float) animation.getAnimatedValue("width");

                        state.currentBounds.height = (Float) animation.getAnimatedValue("height");

                        alpha = (Integer) animation.getAnimatedValue("alpha");

                        postInvalidate();
                    }
                });
        valueAnimator
                .addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (transformListener != null) {
                            transformListener.onTransformStart(zoomType);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Only a transform in that is still current returns the view to normal
                        // drawing. A transform out leaves the view in transform mode at the
                        // thumbnail, and an in-animation cancelled by transformOut does not reset
                        // the mode.
                        if (zoomType == STATE_TRANSFORM_IN && animationMode == STATE_TRANSFORM_IN) {
                            animationMode = STATE_NORMAL;
                        }
                        if (transformListener != null) {
                            transformListener.onTransformEnd(zoomType);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
        valueAnimator.start();
    }

    private class Bounds implements Cloneable {
        float left;
        float top;
        float width;
        float height;

        @Override
        public String toString() {
            return "[left:" + left + " top:" + top + " width:" + width
                    + " height:" + height + "]";
        }

        /**
         * A shallow copy is enough because Bounds holds only float fields.
         */
        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    public void setOnTransformListener(OnTransformListener transformListener) {
        this.transformListener = transformListener;
    }

    /**
     * Receives the mode value 1 for a transform in or 2 for a transform out, at the start and end
     * of each animation.
     */
    public interface OnTransformListener {
        void onTransformStart(int mode);

        void onTransformEnd(int mode);
    }
}
