package com.zalvilor.android.cameralib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zalvilor.android.blur.GaussBlur;
import com.zalvilor.android.cameralib.util.CameraUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Bitmap loading, saving and the editor's pixel operations (filters, perspective, mosaic, square
 * backgrounds).
 */
public class BitmapUtils {

    public interface OnBitmapReadyListener {
        void onBitmapReady(Bitmap bitmap);
    }

    /**
     * Decodes the uri sampled down to the size the size code allows, turned upright by its EXIF
     * orientation when the uri is a file. Returns null when it cannot be read.
     */
    public static Bitmap loadBitmapFromUri(Context context, Uri uri, String sizeCode) {
        try {
            int target = CameraUtils.getMaxImageSize(context, sizeCode);
            BitmapFactory.Options bounds = CameraUtils.readStreamBounds(context,
                    context.getContentResolver().openInputStream(uri));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = CameraUtils.calculateSampleSize(bounds.outWidth, bounds.outHeight, target);
            Bitmap bitmap;
            InputStream in = context.getContentResolver().openInputStream(uri);
            try {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            int degrees = "file".equals(uri.getScheme()) ? CameraUtils.readExifRotation(uri.getPath()) : 0;
            return scaleAndRotate(bitmap, target, degrees);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Writes the bitmap as a JPEG named name into dir, creating dir, and has the media scanner pick
     * it up. Returns the file, or null when nothing could be written.
     */
    public static File saveBitmapToFile(Context context, String dir, String name, Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        File file = new File(dir, name);
        OutputStream out = null;
        try {
            out = openOutputStream(context, file.getAbsolutePath());
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                return null;
            }
            out.flush();
        } catch (IOException e) {
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        new FileScanner(context, file.getAbsolutePath());
        return file;
    }

    /**
     * Applies the filter off the main thread and hands the new bitmap (null on failure) to the
     * listener on the main thread. With a dir and a name the result is also saved there.
     */
    public static void saveFilteredAsync(final Bitmap bitmap, final Context context, final String dir,
                                         final String name, final GPUImageFilter filter,
                                         final OnBitmapReadyListener listener) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    GPUImage gpuImage = new GPUImage(context);
                    gpuImage.setFilter(filter);
                    Bitmap result = gpuImage.getBitmapWithFilterApplied(bitmap);
                    if (result != null && !TextUtils.isEmpty(dir) && !TextUtils.isEmpty(name)) {
                        saveBitmapToFile(context, dir, name, result);
                    }
                    return result;
                } catch (Throwable e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                if (listener != null) {
                    listener.onBitmapReady(result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Perspective: incX and incY run from -1 to 1 and pull in the left or right edge (X) or the
     * top or bottom edge (Y) by up to a quarter of the image, keeping the image size. The uncovered
     * corners are black. With drawGrid a 3x3 guide grid is drawn over the preview.
     */
    public static Bitmap tiltWithGrid(Context context, Bitmap bitmap, float incX, float incY, boolean drawGrid) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float dx = Math.max(-1f, Math.min(1f, incX)) * h / 4f;
        float dy = Math.max(-1f, Math.min(1f, incY)) * w / 4f;
        // Positive X pulls in the left edge, negative X the right edge; Y does the same for the top
        // and the bottom.
        float leftInset = Math.max(dx, 0), rightInset = Math.max(-dx, 0);
        float topInset = Math.max(dy, 0), bottomInset = Math.max(-dy, 0);
        float[] src = {0, 0, w, 0, w, h, 0, h};
        float[] dst = {topInset, leftInset, w - topInset, rightInset,
                w - bottomInset, h - rightInset, bottomInset, h - leftInset};
        try {
            Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            canvas.drawColor(Color.BLACK);
            Matrix matrix = new Matrix();
            matrix.setPolyToPoly(src, 0, dst, 0, 4);
            canvas.drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
            if (drawGrid) {
                Paint grid = new Paint();
                grid.setColor(0x99FFFFFF);
                grid.setStrokeWidth(Math.max(1f, Math.min(w, h) / 300f));
                for (int i = 1; i < 3; i++) {
                    canvas.drawLine(w * i / 3f, 0, w * i / 3f, h, grid);
                    canvas.drawLine(0, h * i / 3f, w, h * i / 3f, grid);
                }
            }
            return result;
        } catch (OutOfMemoryError e) {
            System.gc();
            return null;
        }
    }

    /**
     * Scales the bitmap to the largest size that fits width x height, keeping its aspect.
     */
    public static Bitmap scaleToFit(Bitmap bitmap, int width, int height, boolean filter) {
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, w, h, filter);
    }

    /**
     * A small blurred copy for a background: the bitmap shrunk to at most 300 px and blurred with
     * the radius (0 leaves it sharp).
     */
    public static Bitmap createThumbnail(Context context, Bitmap bitmap, int blurRadius) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        try {
            Bitmap small = scaleToFit(bitmap, 300, 300, true);
            if (blurRadius <= 0) {
                return small.copy(Bitmap.Config.ARGB_8888, true);
            }
            Bitmap blurred = GaussBlur.blur(small, blurRadius);
            if (small != bitmap && small != blurred) {
                small.recycle();
            }
            return blurred;
        } catch (OutOfMemoryError e) {
            System.gc();
            return null;
        }
    }

    /**
     * Pixelates the bitmap into square cells of the given size in view pixels, converted to bitmap
     * pixels by the view width (taken as the bitmap width when 0).
     */
    public static Bitmap mosaic(Bitmap bitmap, int cell, int viewWidth) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float scale = viewWidth > 0 ? (float) w / viewWidth : 1f;
        int cellPx = Math.max(1, Math.round(Math.max(1, cell) * scale));
        try {
            Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, w / cellPx), Math.max(1, h / cellPx), true);
            Bitmap result = Bitmap.createScaledBitmap(small, w, h, false);
            if (small != bitmap && small != result) {
                small.recycle();
            }
            return result;
        } catch (OutOfMemoryError e) {
            System.gc();
            return null;
        }
    }

    /**
     * Opens the file for writing, creating its folder first.
     */
    public static OutputStream openOutputStream(Context context, String path) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        return new FileOutputStream(file);
    }

    /**
     * Scales the bitmap down so its longer side is at most target (never up) and rotates it
     * clockwise by degrees. Returns the input when nothing changes.
     */
    public static Bitmap scaleAndRotate(Bitmap bitmap, int target, int degrees) {
        if (bitmap == null) {
            return null;
        }
        int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        float scale = target > 0 && longSide > target ? (float) target / longSide : 1f;
        if (scale == 1f && degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(degrees);
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }
}
