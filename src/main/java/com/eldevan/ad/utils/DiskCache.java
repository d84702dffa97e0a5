/*
 * Keeps strings on disk, one file per key, in a "DiskCache" folder under the app's cache
 * directory.
 */
package com.eldevan.ad.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Strings kept on disk under a key, one file each in the app's cache folder.
 */
public class DiskCache {

    private final File dir;

    private DiskCache(File dir) {
        this.dir = dir;
    }

    public static DiskCache get(Context context) {
        return new DiskCache(new File(context.getCacheDir(), "DiskCache"));
    }

    public void put(String key, String value) {
        dir.mkdirs();
        // The value goes to key.part first and is then renamed to key, so getAsString does not see
        // a file that is still being written.
        File part = new File(dir, key + ".part");
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // After a failed write, the partial file is removed and any earlier value for the key
            // stays.
            part.delete();
            return;
        }
        part.renameTo(new File(dir, key));
    }

    /**
     * Null when nothing is kept under the key.
     */
    public String getAsString(String key) {
        File file = new File(dir, key);
        try {
            // Returns null when the key has no file or the file can't be read.
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
