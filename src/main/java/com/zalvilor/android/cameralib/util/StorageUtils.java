/*
 * Finds a removable sd-card mount point by running the mount command and filtering its output
 * lines by keywords and known paths. listStoragePaths collects candidates and always appends the
 * internal storage path. getExternalSdCardPath picks the first candidate that neither equals nor
 * nests with that internal path. Read errors are swallowed and leave only the internal path, which
 * makes the sd-card lookup return null.
 */
package com.zalvilor.android.cameralib.util;

import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils {
    public static String getExternalSdCardPath() {
        List<String> paths = listStoragePaths();
        // The internal path is always in the list, so fewer than two entries means no other
        // candidate was found.
        if (paths.size() < 2)
            return null;
        String intStoragePath = getInternalStoragePath();
        for (String path : paths) {
            // Containment is checked both ways, so a mount inside internal storage, or one that
            // contains it, is skipped.
            if (path != null && !path.equals(intStoragePath) && !intStoragePath.contains(path) && !path.contains(intStoragePath)) {
                return path;
            }
        }
        return null;
    }

    public static String getInternalStoragePath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    // parses the output of "mount" and collects the mount points that look like removable storage
    public static List<String> listStoragePaths() {
        List<String> paths = new ArrayList<>();
        String internalStoragePath = getInternalStoragePath();
        BufferedReader reader = null;
        try {
            Process mountsProcess = Runtime.getRuntime().exec("mount");
            InputStream stream = mountsProcess.getInputStream();
            InputStreamReader isr = new InputStreamReader(stream);
            reader = new BufferedReader(isr);
            String line;
            while ((line = reader.readLine())!= null) {
                // Lines mentioning "media" are kept only when they mention "media_rw"; every line
                // without "media" goes on to the filters below.
                if (line.contains("media_rw") || !line.contains("media")) {
                    // Any of these words anywhere in the line, device name and options included,
                    // skips it.
                    if (line.contains("asec") ||
                            line.contains("secure") ||
                            line.contains("system") ||
                            line.contains("cache") ||
                            line.contains("sys") ||
                            line.contains("data") ||
                            line.contains("tmpfs") ||
                            line.contains("shell") ||
                            line.contains("root") ||
                            line.contains("acct") ||
                            line.contains("proc") ||
                            line.contains("misc") ||
                            line.contains("obb")) {
                        continue;
                    }
                    // Only FAT, FUSE, NTFS or media_rw mounts are candidates.
                    if (line.contains("fat") || line.contains("fuse") || line.contains("ntfs") || line.contains("media_rw")) {
                        String[] splits = line.split(" ");
                        if (splits != null && splits.length > 1) {
                            // The second space-separated field is the mount point, e.g.
                            // "/dev/block/x /storage/card1 vfat rw" gives "/storage/card1".
                            String split = splits[1];
                            if (split != null) {
                                // Duplicates are dropped, and the mount point must contain
                                // "storage".
                                if (!paths.contains(split) && split.contains("storage")) {
                                    //exclude the storage path not for sdcard
                                    if (TextUtils.equals("/storage/emulated/legacy", split)) {
                                        continue;
                                    }
                                    if (TextUtils.equals("/storage/sdcard0", split)) {
                                        continue;
                                    }
                                    if (TextUtils.equals("/sdcard", split)) {
                                        continue;
                                    }
                                    if (TextUtils.equals("/mnt/sdcard", split)) {
                                        continue;
                                    }

                                    if (TextUtils.equals("/storage/uicc0", split)) {
                                        continue;
                                    }

                                    if (TextUtils.equals("/storage/usbotg", split)) {
                                        continue;
                                    }
                                    paths.add(splits[1]);
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
        } finally {
            if (reader!= null) {
                try {
                    reader.close();
                } catch (IOException e) {

                }
            }
        }
        // Added after the loop, so the list is never empty, even when mount failed.
        if (!paths.contains(internalStoragePath)) {
            paths.add(internalStoragePath);
        }
        return paths;
    }
}
