/*
 * Checks four blur filters on 21 x 21 black bitmaps with white dots, reading only the red channel
 * because black and white have equal channels. GaussBlur and OilBlur return their bitmap directly.
 * MotionBlur and RadialBlur deliver theirs to a callback passed through a WeakReference, which
 * stores it in the shared result field that await polls while draining the main looper.
 */
package com.zalvilor.android.blur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlurEffectsTest {
    /**
     * Null until an asynchronous blur hands its bitmap to a callback.
     */
    private Bitmap result;

    /** 21 x 21 black, with white pixels at the given x,y pairs. */
    private static Bitmap dots(int... xy) {
        Bitmap bmp = Bitmap.createBitmap(21, 21, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLACK);
        // The arguments are read in x,y pairs. An odd count would make xy[i + 1] run past the end
        // of the array.
        for (int i = 0; i < xy.length; i += 2) {
            bmp.setPixel(xy[i], xy[i + 1], Color.WHITE);
        }
        return bmp;
    }

    private static int red(Bitmap bmp, int x, int y) {
        return Color.red(bmp.getPixel(x, y));
    }

    private Bitmap await() throws InterruptedException {
        // It polls up to 200 times at 10 ms, about two seconds, and idles the main looper each
        // round so that callbacks posted to it run.
        for (int i = 0; i < 200 && result == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(result);
        return result;
    }

    @Test
    public void gaussSpreadsAPixelWithinTheRadiusOnly() {
        Bitmap out = GaussBlur.blur(dots(10, 10), 3);
        // With radius 3 the dot dims below full white but stays brighter than its diagonal
        // neighbour two pixels away.
        assertTrue(red(out, 10, 10) < 255 && red(out, 10, 10) > red(out, 12, 12));
        assertTrue(red(out, 13, 10) > 0 && red(out, 10, 7) > 0);
        // Four pixels away lies outside radius 3 and stays black. Radius 0 leaves the dot at 255.
        assertEquals(0, red(out, 14, 10));
        assertEquals(255, red(GaussBlur.blur(dots(10, 10), 0), 10, 10));
    }

    @Test
    public void motionSmearsAlongTheRowOnly() throws InterruptedException {
        MotionBlur.BlurCallback callback = new MotionBlur.BlurCallback() {
            @Override
            public void onBlurred(Bitmap bitmap) {
                result = bitmap;
            }
        };
        MotionBlur.blurAsync(dots(10, 10), 2, new WeakReference<>(callback));
        Bitmap out = await();
        for (int x = 8; x <= 12; x++) {
            // Radius 2 averages a window of 5 pixels along the row, and only one of them is white,
            // so 255 / 5 = 51 for every x from 8 to 12.
            assertEquals(51, red(out, x, 10));
        }
        assertEquals(0, red(out, 13, 10));
        // The row directly above stays black, so the smear does not spread across rows.
        assertEquals(0, red(out, 10, 9));
    }

    @Test
    public void oilTakesTheCommonestToneOfTheNeighbourhood() {
        // The lone dot at 10,10 has eight black neighbours within radius 1 and turns black. The
        // window at corner 0,0 is clipped to four pixels, three of them white, so it stays white.
        Bitmap out = OilBlur.applyOilEffect(dots(10, 10, 0, 0, 1, 0, 0, 1), 1);
        assertEquals(0, red(out, 10, 10));
        assertEquals(255, red(out, 0, 0));
        // Radius 0 looks at the pixel alone and keeps the dot white.
        assertEquals(255, red(OilBlur.applyOilEffect(dots(10, 10), 0), 10, 10));
    }

    @Test
    public void radialDrawsPixelsTowardsTheCentre() throws InterruptedException {
        RadialBlur.BlurCallback callback = new RadialBlur.BlurCallback() {
            @Override
            public void onBlurred(Bitmap bitmap) {
                result = bitmap;
            }
        };
        // Dots sit at the centre 10,10 and at 10,2 on the same column. The centre keeps full
        // white.
        RadialBlur.blurAsync(dots(10, 10, 10, 2), 280, new WeakReference<>(callback));
        Bitmap out = await();
        assertEquals(255, red(out, 10, 10));
        // The dot at 10,2 loses brightness and reaches row 0, yet row 5, between it and the
        // centre, stays black.
        assertTrue(red(out, 10, 2) < 255 && red(out, 10, 0) > 0);
        assertEquals(0, red(out, 10, 5));
    }
}
