/*
 * Drives the photo picker activity under Robolectric and checks how many photos each selection tag
 * lets the user pick. The helper open starts the picker with a given intent and waits for its grid
 * to bind up to a given position, and tap clicks a cell and reports whether the cell ended up
 * selected. Ten camera photos are installed first. The same grid positions are then exercised for
 * a collage caller with a fixed cap of nine, and for a face show caller that passes its own preset
 * list and maximum.
 */
package com.ralsalia.gallery3d.app.adapter;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.FilterSelectionModeActivity;
import com.ralsalia.gallery3d.app.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPickAdapterTest {

    /**
     * Polls until the adapter is attached and the view holder at lastPosition exists, so every
     * position up to it can be tapped as soon as this returns.
     */
    private static RecyclerView open(Intent intent, int lastPosition) {
        FilterSelectionModeActivity picker = Robolectric.buildActivity(FilterSelectionModeActivity.class, intent)
                .setup().get();
        RecyclerView grid = (RecyclerView) picker.findViewById(R.id.recycler_view);
        TestMedia.waitFor(() -> grid.getAdapter() != null && grid.findViewHolderForAdapterPosition(lastPosition) != null);
        return grid;
    }

    private static boolean tap(RecyclerView grid, int position) {
        // The view holder is fetched again after the click because the click may rebind the cell;
        // the returned flag is the selection state after the tap.
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        return grid.findViewHolderForAdapterPosition(position).itemView.isSelected();
    }

    @Test
    public void eachSelectionTagHasItsLimit() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Ten names, p0 to p9, one more than the collage cap, so the last tap can be refused.
        String[] names = new String[10];
        for (int i = 0; i < names.length; i++) {
            names[i] = "DCIM/Camera/p" + i + ".jpg";
        }
        TestMedia.install(names);

        // The collage picker takes at most nine photos: the tenth is refused with a warning.
        RecyclerView collage = open(new Intent("com.ralsalia.gallery.GET_CONTENT").putExtra("SELECTION_TAG", 4), 10);
        // The test treats positions 1 to 10 as the ten photos; nine taps fill the cap without any
        // toast being shown.
        for (int position = 1; position <= 9; position++) {
            assertTrue(tap(collage, position));
        }
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(tap(collage, 10));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.collage_pricture_max_count_toast, 9),
                ShadowToast.getTextOfLatestToast());
        // A selected photo can still be let go, and then another taken.
        assertFalse(tap(collage, 9));
        assertTrue(tap(collage, 10));

        // A face show caller presets its photos and its own maximum.
        Intent face = new Intent("com.ralsalia.gallery.GET_CONTENT").putExtra("SELECTION_TAG", 3)
                .putExtra("com.ralsalia.gallery.imagelist", new String[]{new File(TestMedia.root(), names[0]).getPath()})
                .putExtra("com.ralsalia.gallery.maxcount", 2);
        RecyclerView faces = open(face, 10);
        // Collects the cells that are not already selected; with one preset path among ten photos,
        // nine remain free.
        List<Integer> free = new ArrayList<>();
        for (int position = 1; position <= 10; position++) {
            if (!faces.findViewHolderForAdapterPosition(position).itemView.isSelected()) {
                free.add(position);
            }
        }
        assertEquals(9, free.size());
        // One free tap brings the count to the maximum of two, so the second free tap is refused
        // with the face show toast carrying 2.
        assertTrue(tap(faces, free.get(0)));
        assertFalse(tap(faces, free.get(1)));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.face_show_requires_max_num, 2),
                ShadowToast.getTextOfLatestToast());
    }
}
