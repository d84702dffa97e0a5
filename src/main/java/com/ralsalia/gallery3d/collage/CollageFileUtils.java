/*
 * Works out where a collage image should be written, and finds a removable storage volume. When
 * external storage is mounted, createImageFile names the file from the current time and places it
 * in a named folder under the public Pictures directory. Otherwise it falls back to the app's
 * internal files directory. getPicturesPath creates that Pictures folder on demand.
 * getRemovableStoragePath reads the storage volume list through reflection and does not depend on
 * the other methods.
 */
package com.ralsalia.gallery3d.collage;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CollageFileUtils {
    public static String getPicturesPath(String collageFileName) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment
                .DIRECTORY_PICTURES), collageFileName);
        // Returns an empty string only when the folder is absent and mkdirs fails; an existing
        // folder is used as it is, so repeated calls do not fail.
        return !file.exists() && !file.mkdirs() ? "" : file.getAbsolutePath();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    //create a picture file
    public static File createImageFile(Context context, String collageFileName) {
        // The result is null only on the mounted branch, when the Pictures subfolder cannot be
        // created, so callers must check it. Names follow yyyyMMdd_HHmmss.jpg, so two calls within
        // the same second give the same path.
        File file;
        String fileBath, path, filename, timeStamp;
        // get a picture filename
        timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
        filename = timeStamp + ".jpg";
        //get the path of saving picture
        if (isExternalStorageMounted()) {
            fileBath = getPicturesPath(collageFileName);
            //create picture file; no file when the folder can't be made
            path = TextUtils.isEmpty(fileBath) ? null : fileBath + File.separator + filename;
        } else {
            // Internal storage is used whenever the external state is anything other than mounted,
            // read-only included.
            fileBath = context.getFilesDir().getPath();
            path = fileBath + File.separator + filename;
        }
        file= TextUtils.isEmpty(path) ? null : new File(path);
        return file;
    }

    public static String getRemovableStoragePath(Context context) {
        String removablePath = null;
        // Reflection reaches getVolumeList and the StorageVolume methods. Any failure, such as a
        // missing method or a null service, is caught and printed, which leaves the result null.
        try {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
            Method getVolumes = sm.getClass().getMethod("getVolumeList");
            Method getPath = volumeClass.getMethod("getPath");
            Method isRemovable = volumeClass.getMethod("isRemovable");
            Object volumes = getVolumes.invoke(sm);
            int len = Array.getLength(volumes);
            for (int i = 0; i < len; i++) {
                Object volume = Array.get(volumes, i);
                String path = (String) getPath.invoke(volume);
                boolean removable = (Boolean) isRemovable.invoke(volume);
                // Stops at the first removable volume in list order; if none is removable the
                // result stays null.
                if (removable) {
                    removablePath = path;
                    break;
                }
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
        return removablePath;
    }
}
