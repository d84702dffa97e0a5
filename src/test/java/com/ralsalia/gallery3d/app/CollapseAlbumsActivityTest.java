/*
 * Follows an album from the main screen's Albums tab into the collapsed set and back again. Once
 * both albums show, the collapse menu item starts CollapseAlbumsManageActivity, which the test
 * builds from the intent the main activity started; switching the "Trip" row on and tearing the
 * manage screen down leaves one album in CollapseAlbumManager's set. The main activity is paused
 * and stopped first so it can be restarted and resumed in lifecycle order, and its Albums grid
 * must then end with an item of view type 2. CollapseAlbumsActivity opened on "/local/collapsed"
 * must show that single album.
 */
package com.ralsalia.gallery3d.app;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.collapse.CollapseAlbumManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollapseAlbumsActivityTest {

    @Test
    public void anAlbumSwitchedIntoTheCollapsedSetShowsOnTheCollapsedPage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestMedia.install("Pictures/Trip/a.jpg", "DCIM/Camera/b.jpg");
        ActivityController<GalleryActivity> front = Robolectric.buildActivity(GalleryActivity.class).setup();
        GalleryActivity main = front.get();
        main.findViewById(R.id.tab_albums).performClick();
        // The Albums fragment's view and its grid of two albums (Trip and Camera) must exist
        // before the collapse menu item is clicked.
        TestMedia.waitFor(() -> main.getFragmentAt(2).getView() != null && ((RecyclerView) main.getFragmentAt(2)
                .getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount() == 2);
        shadowOf(main).clickMenuItem(R.id.action_collapse);

        // The main screen leaves the foreground, as it would when another activity covers it.
        front.pause().stop();
        ActivityController<CollapseAlbumsManageActivity> manage = Robolectric.buildActivity(
                CollapseAlbumsManageActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ListView list = (ListView) manage.get().findViewById(R.id.collapse_recycler_view);
        TestMedia.waitFor(() -> list.getChildCount() == 2);
        // Rows are matched by album name, since the test does not depend on the order of the two
        // albums in the list.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("Trip".equals(((TextView) row.findViewById(R.id.collapse_album_name)).getText().toString())) {
                ((Switch) row.findViewById(R.id.collapse_switch)).setChecked(true);
            }
        }
        manage.pause().stop().destroy();
        // One switch was turned on, so one album is expected in the manager's collapsed set.
        assertEquals(1, CollapseAlbumManager.getInstance().getCollapsedAlbums().size());
        // Back on the main screen, the Albums tab follows: the collapsed albums' card comes last.
        front.restart().resume();
        RecyclerView.Adapter albums = ((RecyclerView) main.getFragmentAt(2).getView()
                .findViewById(R.id.recycler_view)).getAdapter();
        // View type 2 marks the collapsed albums' card; the grid refreshes after resume, so the
        // test waits for it.
        TestMedia.waitFor(() -> albums.getItemViewType(albums.getItemCount() - 1) == 2);
        assertEquals(2, albums.getItemViewType(albums.getItemCount() - 1));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollapseAlbumsActivity.class)
                .putExtra("media-path", "/local/collapsed");
        CollapseAlbumsActivity collapsed = Robolectric.buildActivity(CollapseAlbumsActivity.class, intent).setup().get();
        RecyclerView grid = (RecyclerView) collapsed.findViewById(R.id.recycler_view);
        // Only Trip was collapsed, so the collapsed page shows one item.
        TestMedia.waitFor(() -> grid.getAdapter().getItemCount() == 1);
        assertEquals(1, grid.getAdapter().getItemCount());
    }
}
