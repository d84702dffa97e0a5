/*
 * Checks that MyScrollView reports a stopped scroll to its listener exactly once after a touch
 * that goes down and up at the same point. The main looper is advanced 500 ms so that delayed
 * checks posted by the view can run before the count is read.
 */
package com.ralsalia.gallery3d.ui;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyScrollViewTest {

    /**
     * Once the finger lifts and the view stands still, the listener hears of it once.
     */
    @Test
    public void liftingTheFingerReportsTheStopOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MyScrollView view = new MyScrollView(activity, null);
        activity.setContentView(view);
        final AtomicInteger stops = new AtomicInteger();
        view.setOnScrollStoppedListener(stops::incrementAndGet);

        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        // Robolectric's main looper runs posted work only when advanced; moving it 500 ms lets
        // messages due within that span run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(1, stops.get());
    }
}
