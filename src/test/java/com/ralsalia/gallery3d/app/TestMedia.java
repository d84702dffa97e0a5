package com.ralsalia.gallery3d.app;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import com.ralsalia.standin.media.MediaProvider;
import com.ralsalia.standin.media.MediaStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Photos on the device's storage, the media stand-in over them, and waiting for the screens.
 */
public final class TestMedia {
    private TestMedia() {
    }

    public static File root() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Writes each name as a small JPEG into dir (names of the form "folder/a.jpg" under root).
     */
    public static MediaProvider install(String... names) throws IOException {
        for (String name : names) {
            File file = new File(root(), name);
            file.getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(40 * name.length() % 255, 90, 160));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        return MediaStandIn.install(root());
    }

    public static String albumPath(String folder) {
        return "/local/all/" + new File(root(), folder).getAbsolutePath().toLowerCase().hashCode();
    }

    /**
     * Runs the main looper, with time passing, until done holds (background loads included).
     */
    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
