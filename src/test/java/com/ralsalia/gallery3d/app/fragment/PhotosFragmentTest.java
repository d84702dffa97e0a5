/*
 * Checks the photos page, index 1 of GalleryActivity, under Robolectric. Two photos from different
 * folders are installed, and the test waits until the grid holds three items before long-clicking,
 * backing out, opening a photo and switching the view mode. The grid's adapter, the activity's
 * action mode state and the fragment manager are read directly, and the switch is checked through
 * the value stored under view_mode.
 */
package com.ralsalia.gallery3d.app.fragment;

import android.Manifest;
import android.support.v7.widget.RecyclerView;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.GalleryActivity;
import com.ralsalia.gallery3d.app.TestMedia;
import com.ralsalia.gallery3d.util.ComponentInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosFragmentTest {

    @Test
    public void photosUnderADateHeaderSwitchModeSelectAndOpen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestMedia.install("Pictures/Trip/a.jpg", "DCIM/Camera/b.jpg");
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        TestMedia.waitFor(() -> activity.getFragmentAt(1) != null && activity.getFragmentAt(1).getView() != null);
        PhotosFragment photos = (PhotosFragment) activity.getFragmentAt(1);
        RecyclerView grid = (RecyclerView) photos.getView().findViewById(R.id.recycler_view);
        // Also waits for position 2 to be laid out, since it is tapped below.
        TestMedia.waitFor(() -> grid.getAdapter().getItemCount() == 3 && grid.findViewHolderForAdapterPosition(2) != null);
        // Both photos share a day: one header, then the photos.
        assertEquals(0, grid.getAdapter().getItemViewType(0));
        // View type 0 marks the header at position 0, and type 1 marks a photo at position 2.
        assertEquals(1, grid.getAdapter().getItemViewType(2));

        // A long click on a photo starts action mode, and back ends it without leaving the
        // activity.
        grid.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        assertTrue(activity.isActionModeActive());
        activity.onBackPressed();
        assertTrue(!activity.isActionModeActive());

        // Position 2 is awaited again because leaving action mode may rebind the grid.
        TestMedia.waitFor(() -> grid.findViewHolderForAdapterPosition(2) != null);
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        TestMedia.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(PhotoDetailFragment.TAG) != null);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(PhotoDetailFragment.TAG));

        activity.findViewById(R.id.lay_switch_menu).performClick();
        // The menu switch stores 1 under view_mode, which is read back through
        // ComponentInitializer.getInt.
        assertEquals(1, ComponentInitializer.getInt(activity, "view_mode"));
    }
}
