/*
 * Loads thumbnails of single-colour camera photos through an empty anonymous ImageWorker subclass
 * and checks what reaches plain ImageViews. The first test waits for the load callback, checks a
 * 200 by 200 red bitmap, then loads the same item into a new view and expects the same bitmap with
 * no looper run in between. The second test binds through displayWithGlide to a view that has
 * never been measured and waits for a blue bitmap. cameraPhoto writes an 800 by 600 JPEG and
 * fetches its media item through the app's data manager.
 */
package com.ralsalia.gallery3d.image;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.ralsalia.gallery3d.app.GalleryApp;
import com.ralsalia.gallery3d.data.MediaItem;
import com.ralsalia.standin.media.MediaStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageWorkerTest {
    @Test
    public void thumbnailReachesImageViewThenComesFromCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaItem item = cameraPhoto("red", Color.RED);
        ImageWorker worker = new ImageWorker(app) {
        };
        ImageView view = new ImageView(app);
        // A one-element array lets the anonymous callback set a value that the test then reads.
        final boolean[] loaded = {false};
        worker.loadThumbnail(item, view, new ImageWorker.LoadCallback() {
            @Override
            public void onLoaded(boolean success, boolean isLandscape) {
                loaded[0] = success;
            }
        });
        // Up to 500 rounds of a 10 ms sleep plus a main-looper idle, about 5 s in all. A load
        // reported as unsuccessful leaves the flag false, so the assertion below fails.
        for (int i = 0; i < 500 && !loaded[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(loaded[0]);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The 800 by 600 source arrives as a 200 by 200 square, so the 4:3 shape is not kept.
        assertEquals(200, shown.getWidth());
        assertEquals(200, shown.getHeight());
        // Above 200 rather than 255 leaves room for JPEG compression to shift the centre pixel's
        // colour.
        assertTrue(Color.red(shown.getPixel(100, 100)) > 200);

        ImageView again = new ImageView(app);
        // A null callback is passed, and nothing pumps the looper before the check, so the bitmap
        // must already be set on this thread.
        worker.loadThumbnail(item, again, null);
        assertEquals(shown, ((BitmapDrawable) again.getDrawable()).getBitmap());
    }

    @Test
    public void thumbnailForAViewNotYetLaidOutIsShownWithoutACrash() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaItem item = cameraPhoto("blue", Color.BLUE);
        ImageWorker worker = new ImageWorker(app) {
        };
        // Not measured yet, as a grid cell bound before its first layout.
        ImageView view = new ImageView(app);
        // The view's width and height are still 0 here.
        worker.displayWithGlide(item, view);
        // Waits until the drawable is a BitmapDrawable that holds a bitmap, for at most 500
        // rounds.
        for (int i = 0; i < 500 && !(view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap() != null); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Reading pixel (100, 100) also requires the loaded bitmap to be at least 101 pixels in
        // each dimension.
        assertTrue(Color.blue(((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(100, 100)) > 200);
    }

    /** An 800x600 photo of one colour in DCIM/Camera, as the media store lists it. */
    private static MediaItem cameraPhoto(String name, int color) throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File file = new File(root, "DCIM/Camera/" + name + ".jpg");
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Called only after the JPEG is on disk.
        MediaStandIn.install(root);
        // get(0) throws if the set returns no items.
        return ((GalleryApp) RuntimeEnvironment.getApplication()).getDataManager()
                .getMediaSet("/local/moments/image").getMediaItems(0, 1).get(0);
    }
}
