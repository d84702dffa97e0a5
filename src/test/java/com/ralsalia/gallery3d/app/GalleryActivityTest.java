/*
 * Checks GalleryActivity's pages and tabs, the albums sort choice, and the content picker flow.
 * setUp grants storage and installs one image in each of two folders before every test. Pages are
 * indexed with photos at 1 and albums at 2; a plain launch opens on 1, while an ACTION_GET_CONTENT
 * launch opens on 2 with the bottom bar gone and "get-content" in the albums fragment's arguments.
 * albumGrid waits until the albums grid has at least two items and the second one is bound, so
 * callers can click it.
 */
package com.ralsalia.gallery3d.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.fragment.AlbumSetFragment;
import com.ralsalia.gallery3d.app.fragment.PhotosFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryActivityTest {

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestMedia.install("Pictures/Trip/a.jpg", "DCIM/Camera/b.jpg");
    }

    private static RecyclerView albumGrid(GalleryActivity activity) {
        // Page 2's view must already exist; each caller first opens the Albums tab or launches in
        // picker mode.
        final RecyclerView grid = (RecyclerView) activity.getFragmentAt(2).getView().findViewById(R.id.recycler_view);
        TestMedia.waitFor(() -> grid.getAdapter().getItemCount() >= 2 && grid.findViewHolderForAdapterPosition(1) != null);
        return grid;
    }

    @Test
    public void theMainScreenOpensOnPhotosAndItsTabsChangeThePage() {
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // Waits for the albums page's fragment to be created before asserting on the pages.
        TestMedia.waitFor(() -> activity.getFragmentAt(2) != null);
        assertEquals(1, activity.getCurrentPageIndex());
        assertTrue(activity.getFragmentAt(1) instanceof PhotosFragment);

        activity.findViewById(R.id.tab_albums).performClick();
        assertEquals(2, activity.getCurrentPageIndex());
        assertTrue(activity.getFragmentAt(2) instanceof AlbumSetFragment);
        assertTrue(activity.findViewById(R.id.tab_albums).isSelected());
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(0);
        assertEquals(0, activity.getCurrentPageIndex());

        // The ACTION_FINISH broadcast makes the activity finish; delivery goes through the looper,
        // so the test waits for isFinishing.
        activity.sendBroadcast(new Intent(GalleryActivity.ACTION_FINISH));
        TestMedia.waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theAlbumsTabSortsByTheChosenKey() {
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        activity.findViewById(R.id.tab_albums).performClick();
        albumGrid(activity);
        shadowOf(activity).clickMenuItem(R.id.action_sort);
        // The sort dialog's list is clicked at index 1, and that index is what ends up stored
        // under "album_sort_key".
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        assertEquals(1, activity.getSharedPreferences("album_sort_key", Context.MODE_PRIVATE)
                .getInt("album_sort_key", 0));
    }

    @Test
    public void aPickerOffersTheAlbumsAndReturnsWhatTheAlbumPageChose() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class, pick).setup().get();
        assertEquals(2, activity.getCurrentPageIndex());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_bar).getVisibility());
        assertTrue(activity.getFragmentAt(2).getArguments().getBoolean("get-content"));

        RecyclerView grid = albumGrid(activity);
        // Clicking the second album starts the album page for a result, with "get-content" passed
        // along.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowActivity.IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(album.intent.getBooleanExtra("get-content", false));
        Intent chosen = new Intent().setData(android.net.Uri.parse("content://media/external/images/media/1"));
        // Feeding RESULT_OK and a chosen image back must make the gallery report RESULT_OK itself
        // and finish.
        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, chosen);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
