package com.ralsalia.gallery3d.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.GalleryApp;
import com.ralsalia.gallery3d.app.GalleryAppImpl;
import com.ralsalia.gallery3d.data.BurstMediaObject;
import com.ralsalia.gallery3d.data.LocalVideo;
import com.ralsalia.gallery3d.data.MediaItem;
import com.ralsalia.gallery3d.data.Path;
import com.ralsalia.gallery3d.drm.AlbumPolicy;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Shared helpers of the gallery screens: formatting, screen sizes, the media query of the photo
 * timeline, the camera, Uri and path look-ups, and the partner camera app.
 */
public class ComponentInitializer {
    private static final String TAG = "ComponentInitializer";

    /** The partner camera app that the create page and the editor divert to. */
    private static final String FUN_APP_PACKAGE = "com.selfiecamera.sweet.selfie.camera";
    private static final String PREFS_NAME = "Gallery";

    /** Columns of the similar-photos grid. */
    public static int spanCount = 4;
    /** Columns of the photo grids that size their cells from the screen width. */
    public static int columnCount = 4;

    /**
     * The timeline's columns. The positions are read directly: 3 media_type, 7 latitude,
     * 8 longitude, 9 datetaken, 10 width, 11 height.
     */
    private static String[] galleryProjection;

    /**
     * Prepares the shared state: the special folders' bucket ids on the current storage and the
     * timeline's query columns. Safe to call any number of times.
     */
    public static synchronized void init() {
        PathConstants.init();
        if (galleryProjection == null) {
            galleryProjection = new String[] {
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.MEDIA_TYPE,
                    MediaStore.Files.FileColumns.MIME_TYPE,
                    MediaStore.Files.FileColumns.SIZE,
                    MediaStore.Files.FileColumns.DATE_MODIFIED,
                    MediaStore.Images.ImageColumns.LATITUDE,
                    MediaStore.Images.ImageColumns.LONGITUDE,
                    MediaStore.Images.ImageColumns.DATE_TAKEN,
                    MediaStore.MediaColumns.WIDTH,
                    MediaStore.MediaColumns.HEIGHT,
                    MediaStore.Images.ImageColumns.ORIENTATION,
                    MediaStore.Video.VideoColumns.DURATION,
                    MediaStore.Images.ImageColumns.BUCKET_ID
            };
        }
    }

    public static String[] getGalleryProjection() {
        init();
        return galleryProjection.clone();
    }

    /** After selection mode starts, the options menu is rebuilt for it. */
    public static void invalidateOptionsMenu(Activity activity) {
        activity.invalidateOptionsMenu();
    }

    public static String format(String format, Object... args) {
        return String.format(Locale.ENGLISH, format, args);
    }

    /**
     * A duration in seconds as "mm:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatDuration(Context context, long seconds) {
        Locale locale = context.getResources().getConfiguration().locale;
        long h = seconds / 3600;
        long m = seconds / 60 % 60;
        long s = seconds % 60;
        return h == 0 ? String.format(locale, "%02d:%02d", m, s)
                : String.format(locale, "%d:%02d:%02d", h, m, s);
    }

    public static String formatDate(Context context, long timeMillis) {
        return DateUtils.formatDateTime(context, timeMillis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    /** A folder path made safe for one path segment or preference key ("/" and others escaped). */
    public static String encode(String path) {
        return Uri.encode(path);
    }

    /** An SQL id list "(1,2,3)" for an "_id in " selection; "()" when empty. */
    public static StringBuffer buildFilter(List<String> ids) {
        StringBuffer filter = new StringBuffer("(");
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) {
                filter.append(',');
            }
            filter.append(Long.parseLong(ids.get(i)));
        }
        return filter.append(')');
    }

    /** A file the gallery does not show: gone from storage, or inside a hidden folder. */
    public static boolean isExcluded(String path) {
        if (path == null || path.isEmpty() || !new File(path).exists()) {
            return true;
        }
        return path.contains("/.");
    }

    private static Context getAppContext() {
        return GalleryAppImpl.getInstance().getContext();
    }

    public static int getScreenWidth() {
        return getAppContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return getAppContext().getResources().getDisplayMetrics().heightPixels;
    }

    public static float dipToPx(float dip) {
        return dip * getAppContext().getResources().getDisplayMetrics().density;
    }

    /** The view's top-left corner in its window. */
    public static void getViewLocation(View view, int[] location) {
        view.getLocationInWindow(location);
    }

    public static int getInt(Context context, String key) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        EditorCompat.apply(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putInt(key, value));
    }

    public static boolean isCameraSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /** Whether an app can take the picture. */
    public static boolean isCameraEnabled(Activity activity) {
        return new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)
                .resolveActivity(activity.getPackageManager()) != null;
    }

    public static void startCamera(Activity activity) {
        Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.camera_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isFunAppInstalled(Activity activity) {
        return activity.getPackageManager().getLaunchIntentForPackage(FUN_APP_PACKAGE) != null;
    }

    /**
     * The media store Uri (with its id) of a file or content Uri, or null when the media store
     * does not hold it.
     */
    public static Uri resolveUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                && MediaStore.AUTHORITY.equals(uri.getAuthority())) {
            return uri;
        }
        String path = getFilePath(context, uri);
        if (path == null) {
            return null;
        }
        Uri files = MediaStore.Files.getContentUri("external");
        try (Cursor cursor = context.getContentResolver().query(files,
                new String[] {MediaStore.Files.FileColumns._ID},
                MediaStore.Files.FileColumns.DATA + "=?", new String[] {path}, null)) {
            return cursor != null && cursor.moveToFirst()
                    ? ContentUris.withAppendedId(files, cursor.getLong(0)) : null;
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot resolve " + uri, e);
            return null;
        }
    }

    public static String getFilePath(Context context, Uri uri) {
        return getFilePath(context.getContentResolver(), uri);
    }

    /** The file behind a file or media store Uri, or null. */
    public static String getFilePath(ContentResolver resolver, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        try (Cursor cursor = resolver.query(uri, new String[] {MediaStore.MediaColumns.DATA},
                null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (RuntimeException e) {
            Log.w(TAG, "no file for " + uri, e);
            return null;
        }
    }

    /** The gallery path of the image or video behind a Uri, or null. */
    public static Path findPath(Context context, Uri uri) {
        Uri resolved = resolveUri(context, uri);
        if (resolved == null) {
            return null;
        }
        long id = ContentUris.parseId(resolved);
        int mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        try (Cursor cursor = context.getContentResolver().query(
                MediaStore.Files.getContentUri("external", id),
                new String[] {MediaStore.Files.FileColumns.MEDIA_TYPE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                mediaType = cursor.getInt(0);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "no media type for " + uri, e);
        }
        if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            return LocalVideo.ROOT.getChild(id);
        }
        return mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                ? BurstMediaObject.ROOT.getChild(id) : null;
    }

    /**
     * Photos and mp4/3gpp videos on storage can be edited; GIFs and DRM-protected files cannot.
     */
    public static boolean isEditable(MediaItem item) {
        if (item == null || item.getFilePath() == null || item.getMimeType() == null) {
            return false;
        }
        String mime = item.getMimeType().toLowerCase(Locale.ROOT);
        boolean supported = (mime.startsWith("image/") && !mime.equals("image/gif"))
                || mime.equals("video/mp4") || mime.equals("video/3gpp");
        return supported && new File(item.getFilePath()).exists()
                && !AlbumPolicy.getInstance().isSupportedPath(item.getFilePath());
    }

    /** A file exported from source (a slow-motion clip) is added to the media store. */
    public static void notifyExported(Activity activity, String path, MediaItem source) {
        GalleryApp app = (GalleryApp) activity.getApplication();
        app.getDataManager().addNewItem(path);
        Log.i(TAG, "exported " + path + (source == null ? "" : " from " + source.getFilePath()));
    }
}
