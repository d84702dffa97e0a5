/*
 * Writes four JPEGs under DCIM/Camera with set modification times, calls MediaStandIn.install on
 * external storage, then runs a Scanner built with a listener and polls until onEnd arrives. Three
 * files show the same scene: two grainy shots two pixels apart and a blurred copy of one of them.
 * The fourth shows another scene. The test expects one group of the three, every item selected but
 * one, and the kept item with the top score and not the blurred copy.
 */
package com.bramerel.cleaner.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;

import com.bramerel.cleaner.util.ImageGroup;
import com.bramerel.cleaner.util.ImageItem;
import com.ralsalia.standin.media.MediaStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannerTest {

    /**
     * Large shapes (striped light ones on a dark ground, colours mid-bin for ColorHash) under fine
     * grain; shift moves the shapes, seed picks the grain.
     */
    private static Bitmap shot(int scene, int shift, long seed) {
        Bitmap bmp = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        canvas.drawColor(scene == 0 ? Color.rgb(32, 96, 160) : Color.rgb(224, 160, 32));
        paint.setColor(scene == 0 ? Color.rgb(250, 250, 250) : Color.rgb(32, 160, 96));
        if (scene == 0) {
            canvas.drawCircle(500 + shift, 600, 350, paint);
            canvas.drawRect(1000 + shift, 200, 1500 + shift, 1000, paint);
            paint.setColor(Color.rgb(210, 210, 210));
            canvas.clipRect(1000 + shift, 200, 1500 + shift, 1000);
            // 32-pixel grey stripes every 64 pixels from 200 give 13 stripes, the last ending at
            // 1000, clipped to the rectangle so only it is striped.
            for (int y = 200; y < 1000; y += 64) {
                canvas.drawRect(0, y, 1600, y + 32, paint);
            }
        } else {
            canvas.drawRect(0, 0, 800, 600, paint);
            canvas.drawRect(800, 600, 1600, 1200, paint);
        }
        // Seeded grain draws the same pixels on every run, while the seeds differ between shots so
        // the shots are not byte-identical.
        Random random = new Random(seed);
        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            // d runs from -10 to 10 and is added to all three channels, clamped to 0..255, e.g.
            // 250 + 8 gives 255; alpha is forced to opaque.
            int d = random.nextInt(21) - 10;
            int p = pixels[i];
            pixels[i] = 0xff000000 | clamp((p >> 16 & 255) + d) << 16 | clamp((p >> 8 & 255) + d) << 8 | clamp((p & 255) + d);
        }
        bmp.setPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return bmp;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    private static String save(Bitmap bmp, String name, long modifiedSeconds) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // setLastModified takes milliseconds, hence the factor of 1000 on the seconds passed in.
        file.setLastModified(modifiedSeconds * 1000);
        return file.getPath();
    }

    @Test
    public void scanGroupsNearIdenticalShotsAndKeepsTheSharpest() throws Exception {
        // Base time in seconds: first is the newest at +5, then second at +1, blurred at +0 and
        // other at -100.
        long t0 = 1700000000L;
        Bitmap second = shot(0, 2, 2);
        String first = save(shot(0, 0, 1), "first.jpg", t0 + 5);
        String sharp = save(second, "second.jpg", t0 + 1);
        Bitmap small = second;
        // Halving six times takes 1600x1200 down to 25x18; scaling that back up gives a soft,
        // full-size copy of the second shot.
        while (small.getWidth() > 25) {
            small = Bitmap.createScaledBitmap(small, small.getWidth() / 2, small.getHeight() / 2, true);
        }
        String blurred = save(Bitmap.createScaledBitmap(small, 1600, 1200, true), "blurred.jpg", t0);
        String other = save(shot(1, 0, 3), "other.jpg", t0 - 100);
        MediaStandIn.install(Environment.getExternalStorageDirectory());

        final List<List<ImageGroup>> ends = new ArrayList<>();
        new Scanner.Builder().setContext(RuntimeEnvironment.getApplication()).setListener(new Scanner.Listener() {
            @Override
            public void onEnd(List<ImageGroup> groups) {
                ends.add(groups);
            }

            @Override
            public void onResult(ScanResult result) {
            }

            @Override
            public void onProgress(int max) {
            }
        }).build().startScan();
        // Polls for up to 30 seconds, idling the main looper each round so anything posted to it
        // runs under Robolectric.
        for (long end = System.currentTimeMillis() + 30000; ends.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, ends.size());
        List<ImageGroup> groups = ends.get(0);
        assertEquals(1, groups.size());
        List<String> paths = new ArrayList<>();
        ImageItem kept = null;
        for (ImageItem item : groups.get(0).getItems()) {
            paths.add(item.path);
            if (!item.selected) {
                kept = item;
            }
        }
        assertTrue(paths.contains(first) && paths.contains(sharp) && paths.contains(blurred));
        assertFalse(paths.contains(other));
        // Only the kept item is unselected, so every other item must be in the selected list.
        assertEquals(paths.size() - 1, groups.get(0).getSelectedItems().size());
        for (ImageItem item : groups.get(0).getItems()) {
            assertTrue(kept.score >= item.score);
        }
        // The blurred copy must never win, though either sharp shot may.
        assertTrue(kept.path.equals(first) || kept.path.equals(sharp));
    }
}
