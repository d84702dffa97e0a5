/*
 * Builds small JPEG files in a temporary folder, exposes them through MediaStandIn and runs the
 * moments media query, then checks how the two section adapters put header rows between photo
 * rows. Each test writes photos with chosen modification times and wraps the query cursor in an
 * adapter. It then reads back header positions, group items and the mapping between photo index
 * and layout row.
 */
package com.ralsalia.gallery3d.app.moments;

import android.app.Application;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.ralsalia.gallery3d.util.ComponentInitializer;
import com.ralsalia.standin.media.MediaStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MomentsCursorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes a 40×30 JPEG at quality 80 and sets its modification time to taken. The grouping
     * below depends on that time, so the assertion stops the test if the file system refuses it.
     */
    private void photo(String name, long taken) throws Exception {
        File file = new File(folder.getRoot(), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        assertTrue(file.setLastModified(taken));
    }

    /** The moments query of CursorLoaderCallbacks. */
    private Cursor query() {
        // Installed on each query, after the photos are written, so every file of the folder is
        // present when the query runs. The sort puts the newest first and breaks ties by _id.
        MediaStandIn.install(folder.getRoot());
        return app.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                ComponentInitializer.getGalleryProjection(), "( media_type=1 OR media_type=3 )", null,
                "datetaken DESC, _id DESC");
    }

    @Test
    public void dayGroupsHaveAHeaderBeforeEachDay() throws Exception {
        long now = System.currentTimeMillis();
        photo("a.jpg", now);
        photo("b.jpg", now);
        // 40 days in milliseconds puts c in a different day group from the two photos taken now.
        photo("c.jpg", now - 40L * 24 * 3600 * 1000);
        LocationSectionAdapter cursor = new LocationSectionAdapter(app, query());

        // header, a, b, header, c
        assertEquals(5, cursor.getCount());
        assertEquals(Arrays.asList(0, 3), cursor.getHeaderPositions());
        assertTrue(cursor.isHeader(3));
        assertFalse(cursor.isHeader(4));
        assertEquals("Today", cursor.getItem(2).getLabel());
        assertEquals(cursor.getItem(3), cursor.getItem(4));
        // Two headers sit at or before row 4, so photo index 2 (c) lands on layout row 2 + 2 = 4.
        // getIds holds only the three photos, not the headers.
        assertEquals(2, cursor.countHeaders(4));
        assertEquals(4, cursor.toLayoutPosition(2));
        assertEquals(3, cursor.getIds().size());
        // A header row reads as the first photo of its group.
        assertTrue(cursor.moveToPosition(3));
        assertEquals(3, cursor.getPosition());
        // Row 3 is the header of c's group, so its _id column matches ids[2]. Row 5 is one past
        // the last row, so the move fails.
        assertEquals(cursor.getIds().get(2).longValue(), cursor.getLong(cursor.getColumnIndex("_id")));
        assertFalse(cursor.moveToPosition(5));
    }

    @Test
    public void monthGroupsJoinTheDaysOfAMonth() throws Exception {
        Calendar calendar = Calendar.getInstance();
        // Calendar.set keeps the current seconds, which has no effect on the groups since only day
        // and month count here. The two March days share the header at row 0, and January gets the
        // header at row 3.
        calendar.set(2020, Calendar.MARCH, 20, 12, 0);
        photo("a.jpg", calendar.getTimeInMillis());
        calendar.set(2020, Calendar.MARCH, 5, 12, 0);
        photo("b.jpg", calendar.getTimeInMillis());
        calendar.set(2020, Calendar.JANUARY, 10, 12, 0);
        photo("c.jpg", calendar.getTimeInMillis());
        DateSectionAdapter cursor = new DateSectionAdapter(app, query());

        assertEquals(Arrays.asList(0, 3), cursor.getHeaderPositions());
        assertEquals(cursor.getItem(1), cursor.getItem(2));
        assertNotEquals(cursor.getItem(2), cursor.getItem(4));
    }
}
