/*
 * Checks that BurstShotActivity, opened on the middle shot of a three-shot burst, lists just those
 * shots in index order and marks the chosen one. The test tags three of four installed images in
 * the media store with a shared burst id and indices 1 to 3, leaves the fourth untagged, and opens
 * the activity on the second shot's item path. It then drives the two Gallery widgets in turn: a
 * thumbnail click moves the large picture gallery and the marker, a picture click sets the item's
 * selected flag, and the last thumbnail must end up with a loaded bitmap.
 */
package com.ralsalia.gallery3d.app;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Gallery;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.model.BurstItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BurstShotActivityTest {

    /**
     * Binds the view for position over the view first made for position 2, so a marker left
     * visible by the earlier bind shows through unless the adapter resets it; returns whether the
     * selection overlay is visible.
     */
    private static boolean marked(Gallery strip, int position) {
        // Bound over a recycled view, as the strip does when it scrolls.
        View view = strip.getAdapter().getView(position, strip.getAdapter().getView(2, null, strip), strip);
        return view.findViewById(R.id.thumbnail_selected).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aBurstShowsItsShotsWithTheChosenOneMarked() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestMedia.install("DCIM/Camera/s1.jpg", "DCIM/Camera/s2.jpg", "DCIM/Camera/s3.jpg", "DCIM/Camera/x.jpg");
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String second = null;
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(images,
                new String[]{"_id", "_data"}, null, null, null)) {
            while (c.moveToNext()) {
                String name = c.getString(1);
                // s1, s2 and s3 map to indices 1, 2 and 3; x.jpg maps to 0 and gets no burst
                // columns, so it stays outside the burst.
                int shot = name.endsWith("s1.jpg") ? 1 : name.endsWith("s2.jpg") ? 2 : name.endsWith("s3.jpg") ? 3 : 0;
                if (shot > 0) {
                    ContentValues values = new ContentValues();
                    // All three shots share burst id 7, and gapp_burst_index orders them, which is
                    // why s1.jpg is expected at strip position 0.
                    values.put("gapp_burst_id", 7);
                    values.put("gapp_burst_index", shot);
                    RuntimeEnvironment.getApplication().getContentResolver().update(
                            Uri.withAppendedPath(images, c.getString(0)), values, null, null);
                }
                if (shot == 2) {
                    // The media store _id of s2.jpg becomes the item the activity opens on.
                    second = c.getString(0);
                }
            }
        }
        Intent intent = new Intent().putExtra("media-item-path", "/local/image/item/" + second);
        BurstShotActivity activity = Robolectric.buildActivity(BurstShotActivity.class, intent).setup().get();
        Gallery pictures = (Gallery) activity.findViewById(R.id.burst_picture_gallery);
        Gallery strip = (Gallery) activity.findViewById(R.id.burst_thumbnail_gallery);
        // Three, not four: x.jpg was never given the burst id.
        assertEquals(3, strip.getAdapter().getCount());
        assertTrue(((BurstItem) strip.getAdapter().getItem(0)).item.getFilePath().endsWith("s1.jpg"));
        // The opened shot has index 2, and indices start at 1, so it sits at position 1 in the
        // picture gallery.
        assertEquals(1, pictures.getSelectedItemPosition());
        assertTrue(marked(strip, 1) && !marked(strip, 0));

        // A click on strip position 0 must move the picture gallery to 0 and move the marker from
        // 1 to 0.
        strip.performItemClick(null, 0, 0);
        assertEquals(0, pictures.getSelectedItemPosition());
        assertTrue(marked(strip, 0) && !marked(strip, 1));
        // Clicking the picture itself sets the selected flag on the BurstItem at the same
        // position.
        pictures.performItemClick(null, 0, 0);
        assertTrue(((BurstItem) strip.getAdapter().getItem(0)).selected);
        // Thumbnails load after setup, so the test waits for item 2's bitmap before asserting it.
        TestMedia.waitFor(() -> ((BurstItem) strip.getAdapter().getItem(2)).thumbnail != null);
        assertTrue(((BurstItem) strip.getAdapter().getItem(2)).thumbnail != null);
    }
}
