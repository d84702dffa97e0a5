/*
 * Writes 30 JPEGs dated one day apart, opens the gallery activity with native graphics and drags
 * the photos grid's fast-scroller thumb from the top to the bottom edge. The grid must then show
 * its last item, position 59 of 60 (30 date headers and 30 photos). waitFor advances the main
 * looper while background work runs, and touch sends synthetic events through the grid's normal
 * dispatch. The scroll-then-draw sequence comes before the touch so the thumb can be found at its
 * expected spot.
 */
package com.ralsalia.gallery3d.fastscroll;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.GalleryActivity;
import com.ralsalia.standin.media.MediaStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The photos tab's fast scroller: dragging its thumb to the bottom scrolls to the oldest photos.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectionControllerTest {

    /**
     * Polls at most 150 times, each round running 50 ms of main-looper time and sleeping 10 ms so
     * background threads can progress: up to 7.5 s of looper time. It never fails by itself; the
     * caller's assertion reports a timeout. The final idle runs work posted by the last state
     * change.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Down time and event time are both the current uptime, and meta state is 0;
     * dispatchTouchEvent routes the event to the grid's touch listeners as a real touch would.
     */
    private static void touch(RecyclerView view, int action, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    @Test
    public void draggingTheThumbToTheBottomShowsTheOldestPhotos() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // One photo a day for 30 days: 30 headers and 30 photos.
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        long now = System.currentTimeMillis();
        for (int i = 0; i < 30; i++) {
            File file = new File(dir, i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
            // Photo i is i days old: i * 86,400,000 ms. The 24L keeps this in long arithmetic,
            // since for i = 29 it reaches 2,505,600,000, beyond the int maximum of about
            // 2,147,483,647.
            file.setLastModified(now - i * 24L * 3600 * 1000);
        }
        // Called only after all 30 files exist on disk.
        MediaStandIn.install(Environment.getExternalStorageDirectory());
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // Fragment index 1 is the photos tab that the class comment names.
        final RecyclerView grid = (RecyclerView) activity.getFragmentAt(1).getView().findViewById(R.id.recycler_view);
        final GridLayoutManager layout = (GridLayoutManager) grid.getLayoutManager();
        // Waits for both the full 60 items and the list resting at the top, so the drag starts
        // from position 0.
        waitFor(() -> grid.getAdapter().getItemCount() == 60 && layout.findFirstVisibleItemPosition() == 0);

        // A scroll shows the thumb at the top right of the list.
        grid.scrollBy(0, 1);
        // 500 ms of looper time lets the scroll and any delayed scroller work settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A draw pass into an off-screen bitmap of the grid's size runs before the touch, as
        // rendering would on a device.
        grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)));
        // 11 dp left of the right padding edge and 30 dp below the top padding: a point inside the
        // thumb at the top right.
        float x = grid.getWidth() - grid.getPaddingRight() - FastScroller.dpToPx(11);
        float y = grid.getPaddingTop() + FastScroller.dpToPx(30);
        touch(grid, MotionEvent.ACTION_DOWN, x, y);
        // Moving to the grid's full height and releasing there pulls the thumb to the bottom end
        // of its track.
        touch(grid, MotionEvent.ACTION_MOVE, x, grid.getHeight());
        touch(grid, MotionEvent.ACTION_UP, x, grid.getHeight());
        waitFor(() -> layout.findLastVisibleItemPosition() == 59);

        assertEquals(59, layout.findLastVisibleItemPosition());
    }
}
