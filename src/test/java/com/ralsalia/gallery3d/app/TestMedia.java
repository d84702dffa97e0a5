package com.ralsalia.gallery3d.app;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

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
            bitmap.eraseColor(Color.rgb(red(name), 90, 160));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        return MediaStandIn.install(root());
    }

    /**
     * The red level of the photo install writes under name.
     */
    public static int red(String name) {
        return 40 * name.length() % 255;
    }

    /**
     * The red level of the middle of the picture a view shows, or -1 while it shows none.
     */
    public static int shownRed(ImageView view) {
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return -1;
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return Color.red(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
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
