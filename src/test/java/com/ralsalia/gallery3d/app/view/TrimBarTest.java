/*
 * Drives a TrimBar laid out 1032 px wide over a 10 s clip with synthetic touch events, then checks
 * the trim and slow-motion ranges, the listener callbacks and the slow-motion markers written into
 * a video file. setUp records the name of every listener callback through a dynamic proxy and lays
 * the bar out. It also derives the scale used to turn milliseconds into x coordinates from the
 * bar's left margin. Each drag ends with a redraw, so the bar is drawn with its new state before
 * the next gesture.
 */
package com.ralsalia.gallery3d.app.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.ralsalia.gallery3d.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrimBarTest {
    /**
     * Top margin given to the trim strip. In these tests, touches at half of it (12 px) reach the
     * slow-motion handles and touches 10 px past it reach the trim handles.
     */
    private static final int STRIP_TOP = 24;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TrimBar bar;
    /**
     * Names of the listener methods called, in call order; the proxy answers null to each call.
     */
    private final List<String> calls = new ArrayList<>();
    private float left;
    private float msPerPixel;

    @Before
    public void setUp() {
        bar = new TrimBar(RuntimeEnvironment.getApplication());
        bar.setTrimBarListener((TrimBar.TrimBarListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TrimBar.TrimBarListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                }));
        bar.setTrimTopMargin(STRIP_TOP);
        bar.setDuration(10000);
        bar.measure(View.MeasureSpec.makeMeasureSpec(1032, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        bar.layout(0, 0, 1032, bar.getMeasuredHeight());
        left = bar.getResources().getDimension(R.dimen.trimbar_leftmargin);
        // The track spans the width less both margins; a 16 px margin, for example, would leave
        // 1000 px, or 10 ms per pixel.
        msPerPixel = 10000f / (1032 - 2 * left);
        draw();
    }

    private void draw() {
        bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private float x(int ms) {
        // Inverse of msPerPixel: with a 16 px margin and 10 ms per pixel, x(9000) = 16 + 900 =
        // 916.
        return left + ms / msPerPixel;
    }

    /**
     * Sends down, a move to the midpoint, a move to the target and up, 20 ms apart, so the handle
     * travels in two steps before release.
     */
    private void drag(float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        bar.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        bar.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, toX, y, 0));
        bar.onTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, y, 0));
        draw();
    }

    @Test
    public void rangesKeepTheirMinimumLengthsAndTheSlowPartStaysInsideTheTrim() {
        float stripY = STRIP_TOP + 10;
        // The trim end dragged over the start stops 1000 ms after it.
        drag(x(10000), x(0), stripY);
        assertEquals(0, bar.getTrimStart());
        assertEquals(1000, bar.getTrimEnd());
        assertTrue(bar.getSlowMoStart() >= 0 && bar.getSlowMoEnd() <= 1000);
        assertTrue(bar.getSlowMoEnd() - bar.getSlowMoStart() >= 800);

        // After this call the trim end is back at 10000, as the assertion on the slow-motion end
        // below relies on.
        bar.setDuration(10000);
        draw();
        // The slow-motion start dragged past its end pushes the end to the trim end and stays 800 ms
        // before it.
        drag(x(1000), x(9800), STRIP_TOP / 2f);
        assertEquals(10000, bar.getSlowMoEnd());
        // 9800 would leave 200 ms to the end, under the 800 ms minimum, so the start stops at
        // 10000 - 800 = 9200.
        assertEquals(9200, bar.getSlowMoStart());
        assertTrue(calls.contains("onSlowMoStartTouched"));
        assertTrue(calls.contains("onSlowMoPositionChanged"));
    }

    @Test
    public void aLongPressOnAHandleReachesTheListener() {
        long t = SystemClock.uptimeMillis();
        bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x(9000), STRIP_TOP / 2f, 0));
        // Advancing the main looper past the long-press timeout runs the pending long-press before
        // the up event arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        bar.onTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x(9000), STRIP_TOP / 2f, 0));
        assertTrue(calls.toString(), calls.contains("onSlowMoEndLongPressed"));
    }

    @Test
    public void slowMotionMarkersRoundTripThroughTheVideoFile() throws Exception {
        File video = folder.newFile("clip.mp4");
        // 100 zero bytes serve as the clip body; the markers are appended after them.
        Files.write(video.toPath(), new byte[100]);
        bar.setVideoPath(video.getPath());
        bar.setDuration(20000);
        bar.setSlowMoStart(1000);
        bar.setSlowMoEnd(15000);
        bar.saveSlowMoMarkers(video.getPath(), 1);
        byte[] trailer = new byte[12];
        try (RandomAccessFile in = new RandomAccessFile(video, "r")) {
            // The trailer starts right after the 100 body bytes and is read as 12 bytes.
            in.seek(100);
            in.readFully(trailer);
        }
        assertEquals("\0\0\0\fsmse0575", new String(trailer, "ISO-8859-1"));

        // A fresh bar given only the path and the duration reads the markers back from the file.
        TrimBar reader = new TrimBar(RuntimeEnvironment.getApplication());
        reader.setVideoPath(video.getPath());
        reader.setDuration(20000);
        assertEquals(1000, reader.getSlowMoStart());
        assertEquals(15000, reader.getSlowMoEnd());

        // Saving again replaces the trailer instead of adding one.
        reader.saveSlowMoMarkers(video.getPath(), 1);
        // 100 body bytes plus a single 12-byte trailer.
        assertEquals(112, video.length());
    }
}
