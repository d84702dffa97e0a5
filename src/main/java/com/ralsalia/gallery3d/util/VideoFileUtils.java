package com.ralsalia.gallery3d.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Saving edited videos beside their source and registering them with the media store.
 */
public class VideoFileUtils {
    private static final String TAG = "VideoFileUtils";
    private static final String EXTENSION = ".mp4";

    /**
     * A new file named by the date pattern (SimpleDateFormat) in the source video's folder, or in
     * the camera folder (shown as defaultFolderName) when the source folder is unknown or not
     * writable. A name already taken gets a numbered suffix. slowMo marks the export of a
     * slow-motion clip; it is saved like any other video.
     */
    public static VideoSaveInfo createSaveInfo(String namePattern, ContentResolver resolver,
            Uri source, String defaultFolderName, boolean slowMo) {
        VideoSaveInfo info = new VideoSaveInfo();
        String sourcePath = getFilePath(resolver, source);
        File parent = sourcePath == null ? null : new File(sourcePath).getParentFile();
        if (parent != null && parent.isDirectory() && parent.canWrite()) {
            info.directory = parent;
            info.folderName = parent.getName();
        } else {
            info.directory = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM), "Camera");
            info.directory.mkdirs();
            info.folderName = defaultFolderName;
        }
        String name = new SimpleDateFormat(namePattern).format(new Date());
        File file = new File(info.directory, name + EXTENSION);
        for (int i = 1; file.exists(); i++) {
            file = new File(info.directory, name + "_" + i + EXTENSION);
        }
        info.file = file;
        return info;
    }

    /**
     * Adds the saved file to the media store, with the source video's location. Returns the new
     * item's Uri, or null when the file is missing or the insert fails.
     */
    public static Uri insertVideo(VideoSaveInfo info, ContentResolver resolver, Uri source) {
        File file = info.file;
        if (file == null || !file.exists()) {
            return null;
        }
        long now = System.currentTimeMillis();
        String fileName = file.getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, fileName.substring(0, fileName.lastIndexOf('.')));
        values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATE_TAKEN, now);
        values.put(MediaStore.Video.Media.DATE_MODIFIED, now / 1000);
        values.put(MediaStore.Video.Media.DATE_ADDED, now / 1000);
        values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Video.Media.SIZE, file.length());
        copyLocation(resolver, source, values);
        try {
            return resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            Log.e(TAG, "cannot insert " + file, e);
            return null;
        }
    }

    /** Removes the video from the media store, which deletes its file. */
    public static void deleteVideo(Uri uri, ContentResolver resolver) {
        try {
            resolver.delete(uri, null, null);
        } catch (RuntimeException e) {
            Log.e(TAG, "cannot delete " + uri, e);
        }
    }

    private static String getFilePath(ContentResolver resolver, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = resolver.query(uri, new String[] {MediaStore.Video.Media.DATA},
                null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private static void copyLocation(ContentResolver resolver, Uri source, ContentValues values) {
        if (source == null || !"content".equals(source.getScheme())) {
            return;
        }
        String[] projection = {MediaStore.Video.Media.LATITUDE, MediaStore.Video.Media.LONGITUDE};
        try (Cursor cursor = resolver.query(source, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0) && !cursor.isNull(1)) {
                values.put(MediaStore.Video.Media.LATITUDE, cursor.getDouble(0));
                values.put(MediaStore.Video.Media.LONGITUDE, cursor.getDouble(1));
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "no location for " + source);
        }
    }
}
