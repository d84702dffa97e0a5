/*
 * Static helpers for a camera screen. Some read settings through PreferenceHelper and cache them
 * in static fields: the storage folder, the photo ratio and the screen size. Others size preview
 * views inside LinearLayout or FrameLayout containers, or load images from assets or files. File
 * decoding runs in stages that call each other: the bounds are read first, an integer sample size
 * is derived, the file is decoded through a content-resolver stream, and the EXIF rotation is
 * passed with the bitmap to BitmapUtils. The lower-level decoding helpers catch their own errors
 * and hand back null, 0 or the options as the decoder left them, so callers must check results.
 */
package com.zalvilor.android.cameralib.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalvilor.android.cameralib.BitmapUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

public class CameraUtils {

    /**
     * Filled on the first getScreenSize call and never refreshed, so it keeps the display size
     * seen at that moment.
     */
    private static Point screenSize = null;
    public static Bitmap cachedBitmap = null;

    public static String ratioLabel = "4/3";
    public static float ratioValue = 1.33f;


    /**
     * Evaluated once when the class loads, so a later locale change is not reflected.
     */
    public static String language = Locale.getDefault().getLanguage().toLowerCase();
    /**
     * Null until getStoragePath first reads the preference. After that the cached value is
     * returned and is only replaced by the sd-card fallback.
     */
    public  static String storagePath = null;
    /**
     * Public DCIM folder plus a subfolder, ending with a slash.
     */
    public  static final String defaultStoragePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Selfie Camera Lite/";
    private static String zeroText = "0";
    private static String zeroTextAlt = "0";
    /**
     * 0 means not loaded yet; getPhotoRatio fills it from preferences.
     */
    private static float cachedRatio = 0;

    /**
     * Resolves the save folder from the cached or stored path. The default path replaces it, and
     * is written back, when the path lies under the recorded sd-card root but that card is no
     * longer found among the mounted storage.
     */
    public static String getStoragePath(Context context){
        if(storagePath == null){
            storagePath =PreferenceHelper.getString(context.getApplicationContext(),"storage_path",defaultStoragePath);
        }

        // An empty value means no sd-card root was recorded, which skips the mount check below.
        String sdcardRroot = PreferenceHelper.getString(context,"extra_sdcard_root","");

        // fall back to the default path when the saved path is on an sd card that is no longer mounted
        if(!TextUtils.isEmpty(sdcardRroot) && storagePath.contains(sdcardRroot)) {
            // Null when StorageUtils finds no removable storage, which counts as unmounted.
            String root = StorageUtils.getExternalSdCardPath();
            if (TextUtils.isEmpty(root) || !storagePath.contains(root)) {
                PreferenceHelper.putString(context.getApplicationContext(),"storage_path",defaultStoragePath);
                storagePath = defaultStoragePath;
            }
        }

        return storagePath;
    }

    /**
     * Reads "photo_ratio" once, defaulting to 1. A stored 0 is treated as not loaded, so it is
     * read again on every call.
     */
    public static float getPhotoRatio(Context context){
        if(cachedRatio == 0){
            cachedRatio = PreferenceHelper.getFloat2(context,"photo_ratio",1);
        }

        return  cachedRatio;
    }

    /**
     * Measures the default display with DisplayMetrics on first use; the context is only used
     * then.
     */
    public static Point getScreenSize(Context context) {
        if (screenSize == null) {
            screenSize = new Point();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displaymetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displaymetrics);
            screenSize.x = displaymetrics.widthPixels;
            screenSize.y = displaymetrics.heightPixels;
        }
        return screenSize;
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel, e.g. 10 dp at density 2.75 gives
     * (int)(27.5 + 0.5) = 28. A null context is treated as density 1.
     */
    public static int dpToPx(Context context, float dpValue) {
        if(context == null){
            return (int)(dpValue + 0.5f);
        }else{
            float scale = context.getResources().getDisplayMetrics().density;
            return (int)(dpValue * scale + 0.5f);
        }

    }

    /**
     * Joins year, month (1-based after the +1), day, hour, minute, second and millisecond with no
     * zero padding. The only separator is one underscore, so the length varies with the values.
     */
    public static String getTimeStamp() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int millis = calendar.get(Calendar.MILLISECOND);
        return Integer.toString(year) + Integer.toString(month) + Integer.toString(day) + "_" + Integer.toString(hour)
                + Integer.toString(minute) + Integer.toString(second) + Integer.toString(millis);
    }

    /**
     * Picks a base edge of 1280 for "3", 960 for "2" and 800 for anything else, including null.
     * The edge is then scaled by the photo ratio and truncated, e.g. "2" with ratio 1.5 gives
     * 1440.
     */
    public static int getMaxImageSize(Context context,String photoSize) {
        if ("3".equals(photoSize)) {
            return  (int)(1280 * getPhotoRatio(context));
        } else if ("2".equals(photoSize)) {
            return  (int)(960 * getPhotoRatio(context));
        } else {
            return  (int)(800 * getPhotoRatio(context));
        }
    }

    /**
     * Opens the asset named class_name + resource_name + ".png", joining the two names with no
     * separator. Any Throwable, such as a missing asset or a decode failure, yields null.
     */
    public static Bitmap loadAssetBitmap(Context context, String class_name, String resource_name) {
        Bitmap bitmap = null;
        AssetManager assetManager = context.getResources().getAssets();
        InputStream istr = null;
        try {
            istr = assetManager.open(class_name + resource_name + ".png");
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
            // Clearing the reference after a successful close tells the check below that nothing
            // is left open. That check only closes the stream when an error hit after it was
            // opened.
            istr = null;
        } catch (Throwable throwable) {
        }
        if (istr != null) {
            try {
                istr.close();
            } catch (IOException e) {
            }
        }
        return bitmap;
    }

    public static void loadAssetImage(Context context, String class_name, String resource_name, ImageView imageView,String cropType) {
        String imageUrl = "file:///android_asset/" + class_name + resource_name + ".png";

        // "crop" fills the view and cuts off the overflow; any other value, null included, fits
        // the whole image inside the view.
        if("crop".equals(cropType)){
            com.bumptech.glide.Glide.with(context).load(imageUrl).asBitmap().centerCrop().dontAnimate().into(imageView);
        }else{
            com.bumptech.glide.Glide.with(context).load(imageUrl).asBitmap().fitCenter().dontAnimate().into(imageView);
        }

    }

    /**
     * Sizes the target as a centered square whose side is the container's shorter measured edge,
     * and returns that side. The container must already be measured, or the side is 0. For
     * containers other than LinearLayout or FrameLayout no params are set, but the side is still
     * returned.
     */
    public static int fitSquareLayout(View containerView, View targetView) {
        int shortSize = Math.min(containerView.getMeasuredWidth(), containerView.getMeasuredHeight());

        if (containerView instanceof LinearLayout) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(shortSize, shortSize);
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
            targetView.setLayoutParams(params);
        } else if (containerView instanceof FrameLayout) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(shortSize, shortSize);
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
            targetView.setLayoutParams(params);
        }

        return shortSize;
    }

    /**
     * Gives the target MATCH_PARENT FrameLayout params with a margin of one tenth of the
     * container's measured width on every side; e.g. 1080 px wide leaves 108 px all round. The
     * params are FrameLayout ones whatever the container type.
     */
    public static void applyInsetMargins(View containerView, View targetView) {
        int inset = containerView.getMeasuredWidth() / 10;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
        params.setMargins(inset, inset, inset, inset);
        targetView.setLayoutParams(params);
    }

    /**
     * Computes a ratioX:ratioY box inside the container without touching any view and returns its
     * shorter edge. Landscape ratios take the full width. Other ratios take the full width or the
     * full height, whichever runs out first. Example: 3:4 in 1080x1920 has 0.5625 < 0.75, so the
     * box is 1080 x 1440 and 1080 is returned.
     */
    public static int calculateFitSize(int containerWidth, int containerHeight, View containerView, View targetView, int ratioX, int ratioY) {
        int targetWidth, targetHeight;
        if (ratioX > ratioY) {
            targetWidth = containerWidth;
            // Height comes from the width alone with integer division, e.g. 4:3 at width 1080
            // gives 810.
            targetHeight = ratioY * targetWidth / ratioX;
        } else {
            float ratio = (float) containerWidth / (float) containerHeight;

            if (ratio < (float) ratioX / (float) ratioY) {
                targetWidth = containerWidth;
                targetHeight = ratioY * targetWidth / ratioX;
            } else {
                targetHeight = containerHeight;
                targetWidth = ratioX * targetHeight / ratioY;
            }
        }

        return Math.min(targetWidth,targetHeight);
    }

    /**
     * Same fit arithmetic as calculateFitSize. It then applies the size as centered layout params
     * for a LinearLayout or FrameLayout container and returns the shorter edge.
     */
    public static int applyFitLayout(int containerWidth, int containerHeight, View containerView, View targetView, int ratioX, int ratioY) {
        int targetWidth, targetHeight;
        if (ratioX > ratioY) {
            targetWidth = containerWidth;
            targetHeight = ratioY * targetWidth / ratioX;
        } else {
            float ratio = (float) containerWidth / (float) containerHeight;

            if (ratio < (float) ratioX / (float) ratioY) {
                targetWidth = containerWidth;
                targetHeight = ratioY * targetWidth / ratioX;
            } else {
                targetHeight = containerHeight;
                targetWidth = ratioX * targetHeight / ratioY;
            }
        }

        if (containerView instanceof LinearLayout) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(targetWidth, targetHeight);
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
            targetView.setLayoutParams(params);
        } else if (containerView instanceof FrameLayout) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(targetWidth, targetHeight);
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
            targetView.setLayoutParams(params);
        }

        return Math.min(targetWidth,targetHeight);
    }


    /**
     * Hides the view at once and plays a 200 ms slide down by its own height. The animation is
     * kept in the view's tag while it runs, so a second call during that time does nothing.
     */
    public static void hideWithSlideAnimation(final View containerView) {
        TranslateAnimation animation = (TranslateAnimation)containerView.getTag();
        if(animation == null) {
            containerView.setVisibility(View.INVISIBLE);
            animation = new TranslateAnimation(0, 0, 0, containerView.getHeight());
            containerView.setTag(animation);
            animation.setDuration(200);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clearing the tag lets the next call start a new slide.
                    containerView.setTag(null);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            containerView.startAnimation(animation);
        }
    }

    /**
     * Reads only the image header via inJustDecodeBounds, so no pixels are allocated, and callers
     * take outWidth and outHeight from the returned options. If decoding throws, the options are
     * still returned as the decoder left them.
     */
    public static BitmapFactory.Options readImageBounds(Context context, String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath,options);
        } catch (Exception e) {
        }
        return options;
    }

    /**
     * Same as readImageBounds but for a stream. It closes the stream in every case, so the caller
     * cannot reuse it.
     */
    public static BitmapFactory.Options readStreamBounds(Context context, InputStream is) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
        } catch (Exception e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return options;
    }

    /**
     * Opens the path as a file Uri through the content resolver; any failure, such as a missing
     * file, returns null.
     */
    public static InputStream openFileStream(Context context, String filePath) {
        try {
            File file = new File(filePath);
            Uri uri = Uri.fromFile(file);
            return context.getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes the file at full size. Catching Throwable also covers OutOfMemoryError, after which
     * a garbage collection is requested and null is returned.
     */
    public static Bitmap decodeSafely(Context context, String filePath) {
        try {
            return decodeStreamWithOptions(context, filePath, null);
        } catch (Throwable e) {
            System.gc();
        }

        return null;
    }

    /**
     * Loads a file scaled toward targetSize in this order: read the bounds, derive the sample
     * size, decode with it, then read the EXIF rotation. The bitmap, targetSize and the rotation
     * in degrees then go to BitmapUtils.scaleAndRotate. The decoded bitmap may be null when the
     * file can't be read.
     */
    public static Bitmap loadSampledBitmap(Context context, String filePath, int targetSize) {
        BitmapFactory.Options options = readImageBounds(context, filePath);
        int sample_size = calculateSampleSize(options.outWidth, options.outHeight, targetSize);
        Bitmap bitmap = decodeWithSampleSize(context, filePath, sample_size);
        int orientation = readExifRotation(filePath);
        bitmap = BitmapUtils.scaleAndRotate(bitmap, targetSize, orientation);
        return bitmap;
    }

    /**
     * Returns the larger of the rounded width/targetSize and height/targetSize ratios, or 1 when
     * both edges fit. Example: 4000x3000 with target 1000 gives 4 and 3, so 4, and BitmapFactory
     * then decodes at a quarter of each edge.
     */
    public static int calculateSampleSize(int width, int height, int targetSize) {
        int sample_size = 1;
        if (height > targetSize || width > targetSize) {
            float height_ratio = (float) width / (float) targetSize;
            float width_ratio = (float) height / (float) targetSize;
            sample_size = Math.round(width_ratio);
            if (sample_size <= Math.round(height_ratio)) {
                sample_size = Math.round(height_ratio);
            }
        }
        return sample_size;
    }

    /**
     * Decodes with the given inSampleSize. An Exception yields null, but an Error such as
     * OutOfMemoryError is not caught here.
     */
    public static Bitmap decodeWithSampleSize(Context context, String filePath, int sampleSize) {
        Bitmap bitmap = null;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            bitmap = decodeStreamWithOptions(context, filePath, options);
            return bitmap;
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Maps the EXIF orientation tag to 90, 180 or 270 degrees. Normal, mirrored or missing tags
     * and any read failure give 0.
     */
    public static int readExifRotation(String filePath) {
        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(filePath);
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                orientation = 90;
            } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                orientation = 180;
            } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                orientation = 270;
            }
        } catch (Throwable ex) {
        }
        return orientation;
    }

    /**
     * Opens the file with openFileStream and decodes it with the given options, where null means
     * the defaults. The stream is closed in finally, and decode exceptions give null.
     */
    public static Bitmap decodeStreamWithOptions(Context context, String filePath, BitmapFactory.Options options) {
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            is = openFileStream(context, filePath);
            bitmap = BitmapFactory.decodeStream(is, null, options);
        } catch (Exception e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }
}
