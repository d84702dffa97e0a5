/*
 * setImageBitmap stores the bitmap and, once the view has a size, updateImageRect works out where
 * FIT_CENTER draws it and hands that rectangle to the overlay, which resets its window inside it.
 * onLayout repeats this when the size changes or the rectangle is still empty.
 * getCroppedImageAsync maps the overlay's window from view pixels back to bitmap pixels with the
 * same uniform scale and cuts that region on the thread pool. The aspect-ratio setters go straight
 * to the overlay.
 */
package com.zalvilor.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Shows a bitmap fitted and centred with a crop window over it, free or of a fixed aspect ratio,
 * and crops the bitmap to the window off the main thread.
 */
public class CropImageView extends FrameLayout {

    public enum CropShape {RECTANGLE, OVAL}

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {
        private final Bitmap bitmap;

        public CropResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        /** The cropped bitmap, null when cropping failed. */
        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    private final ImageView imageView;
    private final CropOverlayView overlayView;
    private Bitmap bitmap;
    private OnCropImageCompleteListener listener;
    private final RectF imageRect = new RectF();

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        overlayView = new CropOverlayView(context, null);
        addView(overlayView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        this.listener = listener;
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        imageView.setImageBitmap(bitmap);
        // Cleared so that a crop before the next layout finds an empty rectangle and reports null,
        // rather than cropping with the old image's bounds.
        imageRect.setEmpty();
        if (bitmap == null) {
            return;
        }
        if (getWidth() > 0 && getHeight() > 0) {
            updateImageRect();
        } else {
            // Before the first layout the size is zero, so the rectangle is worked out in onLayout
            // instead.
            requestLayout();
        }
    }

    public void setFixedAspectRatio(boolean fixed) {
        overlayView.setFixedAspectRatio(fixed);
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        overlayView.setAspectRatio(aspectRatioX, aspectRatioY);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (bitmap != null && (changed || imageRect.isEmpty())) {
            updateImageRect();
        }
    }

    private void updateImageRect() {
        // The smaller ratio fits the whole bitmap in the view, as FIT_CENTER does; e.g. a
        // 2000x1000 bitmap in a 1000x800 view gives scale 0.5, a 1000x500 image and the rectangle
        // (0, 150, 1000, 650).
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        imageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        overlayView.setImageRect(imageRect);
    }

    /**
     * Crops the bitmap to the window; the result goes to the listener on the main thread.
     */
    public void getCroppedImageAsync() {
        // Held in a final local so the task crops this bitmap even if setImageBitmap replaces the
        // field meanwhile.
        final Bitmap source = bitmap;
        if (source == null || source.isRecycled() || imageRect.isEmpty()) {
            if (listener != null) {
                listener.onCropImageComplete(this, new CropResult(null));
            }
            return;
        }
        RectF window = overlayView.getCropWindowRect();
        // One factor serves both axes because the fit keeps the aspect; in the example above the
        // scale is 2, and a window at (100, 200) maps to x 200, y 100.
        float scale = source.getWidth() / imageRect.width();
        final int x = clamp(Math.round((window.left - imageRect.left) * scale), 0, source.getWidth() - 1);
        final int y = clamp(Math.round((window.top - imageRect.top) * scale), 0, source.getHeight() - 1);
        // The clamps keep the region inside the bitmap with at least one pixel each way, since
        // createBitmap throws for a region outside the source.
        final int w = clamp(Math.round(window.width() * scale), 1, source.getWidth() - x);
        final int h = clamp(Math.round(window.height() * scale), 1, source.getHeight() - y);
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    return Bitmap.createBitmap(source, x, y, w, h);
                } catch (Throwable e) {
                    // Any failure, an out-of-memory error included, becomes a null bitmap in the
                    // result.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                if (listener != null) {
                    listener.onCropImageComplete(CropImageView.this, new CropResult(result));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
