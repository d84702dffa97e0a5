/*
 * Drives the photos tab of GalleryActivity over three JPEGs written to storage: two dated now and
 * one 40 days earlier, which the grid shows as header, a, b, header, c. setUp grants storage,
 * writes the files, installs the media provider, opens the activity and waits for all five rows to
 * be bound. The test then selects by long press, drag and header taps, and finally switches to the
 * month layout.
 */
package com.ralsalia.gallery3d.app.adapter;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.GalleryActivity;
import com.ralsalia.gallery3d.app.fragment.PhotosFragment;
import com.ralsalia.gallery3d.app.moments.DateSectionAdapter;
import com.ralsalia.gallery3d.app.view.MomentsHeaderItem;
import com.ralsalia.gallery3d.app.view.PhotoItem;
import com.ralsalia.standin.media.MediaStandIn;

import org.junit.Before;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The photos tab: photos under date headers, selection by long press, drag and header, and the
 * month layout.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MomentsPhotoAdapterTest {
    private PhotosFragment page;
    private RecyclerView grid;

    /**
     * The file's modification time is set to taken, which decides the header each photo falls
     * under in this test.
     */
    private static void photo(String name, long taken) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        file.setLastModified(taken);
    }

    /**
     * Runs up to 150 rounds of 50 ms of looper time plus 10 ms of real sleep, about 7.5 s of
     * looper time in all, then one more idle. It does not fail on timeout.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private View cell(int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Whether the cell is shown selected; null while the grid binds it again. */
    private Boolean selected(int position) {
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView.isSelected();
    }

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        long now = System.currentTimeMillis();
        photo("DCIM/Camera/a.jpg", now);
        photo("DCIM/Camera/b.jpg", now);
        // The long literal keeps 40 days in milliseconds, 3,456,000,000, from overflowing int,
        // whose limit is about 2,147,000,000.
        photo("DCIM/Camera/c.jpg", now - 40L * 24 * 3600 * 1000);
        MediaStandIn.install(Environment.getExternalStorageDirectory());
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // Fragment index 1 is the photos tab.
        page = (PhotosFragment) activity.getFragmentAt(1);
        grid = (RecyclerView) page.getView().findViewById(R.id.recycler_view);
        // Five rows with the last one bound means both groups are on screen.
        waitFor(() -> grid.getAdapter().getItemCount() == 5 && grid.findViewHolderForAdapterPosition(4) != null);
    }

    @Test
    public void photosAreSelectedByLongPressDragAndHeader() throws Exception {
        // header, a, b, header, c
        assertTrue(cell(0) instanceof MomentsHeaderItem);
        assertTrue(cell(3) instanceof MomentsHeaderItem);
        assertTrue(cell(4) instanceof PhotoItem);

        // A long press on a enters selection mode and selects a.
        cell(1).performLongClick();
        waitFor(() -> Boolean.TRUE.equals(selected(1)));
        assertTrue(page.getAdapter().isSelectionMode());
        assertEquals(Boolean.TRUE, selected(1));

        // Dragging from a to b selects b.
        View target = cell(2);
        long time = SystemClock.uptimeMillis();
        // Only a move to the centre of b and an up are sent after the long press. c is never
        // passed over, so it must stay unselected.
        grid.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE,
                target.getLeft() + target.getWidth() / 2f, target.getTop() + target.getHeight() / 2f, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(Boolean.TRUE, selected(2));
        assertEquals(Boolean.FALSE, selected(4));

        // A header selects its whole group, and clears it again.
        cell(3).performClick();
        // Tapping c's header selects c, its only photo. Tapping the first header then clears a and
        // b together, while c keeps its selection.
        waitFor(() -> Boolean.TRUE.equals(selected(4)));
        assertEquals(Boolean.TRUE, selected(4));
        cell(0).performClick();
        waitFor(() -> Boolean.FALSE.equals(selected(1)));
        assertEquals(Boolean.FALSE, selected(1));
        assertEquals(Boolean.FALSE, selected(2));
        assertEquals(Boolean.TRUE, selected(4));

        // Out of selection, the month layout reloads the photos grouped by month.
        page.getActivity().onBackPressed();
        waitFor(() -> page.getActivity().findViewById(R.id.lay_switch_menu) != null);
        page.getActivity().findViewById(R.id.lay_switch_menu).performClick();
        // The month layout replaces the cursor with a DateSectionAdapter.
        waitFor(() -> page.getAdapter().getCursor() instanceof DateSectionAdapter);
        assertTrue(page.getAdapter().getCursor() instanceof DateSectionAdapter);
    }
}
