/*
 * Checks that DetailsActivity lists an image's path, width, title and orientation. The test looks
 * up the installed image's media store _id by its absolute path, builds the item path as a child
 * of BurstMediaObject.ROOT, and starts the activity with the details action. It then reads each
 * laid-out row of the "details" fragment's RecyclerView as "title: content". Only rows laid out as
 * children are read, so the tall 360 by 900 dp screen qualifier gives the list room for them.
 */
package com.ralsalia.gallery3d.app;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.data.BurstMediaObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h900dp")
public class DetailsActivityTest {

    @Test
    public void theDetailsOfAnItemListItsPathSizeAndResolution() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestMedia.install("Pictures/Trip/a.jpg");
        String file = new File(TestMedia.root(), "Pictures/Trip/a.jpg").getAbsolutePath();
        long id;
        // Matches the _data column exactly against the absolute file path, so the path must be
        // built from the same root TestMedia installs into.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_id"}, "_data=?",
                new String[] {file}, null)) {
            cursor.moveToFirst();
            id = cursor.getLong(0);
        }
        Intent intent = new Intent("com.ralsalia.gallery.DetailsAction")
                .setClass(RuntimeEnvironment.getApplication(), DetailsActivity.class)
                .putExtra("media-item-path", BurstMediaObject.ROOT.getChild(id).toString());
        DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        // The fragment's root view is the RecyclerView itself.
        RecyclerView list = (RecyclerView) activity.getSupportFragmentManager().findFragmentByTag("details").getView();
        // Rows are bound after setup, so the test waits until at least one child exists.
        TestMedia.waitFor(() -> list.getChildCount() > 0);

        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText() + ": "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.content)).getText());
        }
        // Passing the whole row list as the message shows every row when an expected one is
        // absent.
        assertTrue(rows.toString(), rows.contains("Path: " + file));
        // Expects the installed image's width to be reported as 40.
        assertTrue(rows.toString(), rows.contains("Width: 40"));
        assertTrue(rows.toString(), rows.contains("Title: a.jpg"));
        assertTrue(rows.toString(), rows.contains("Orientation: 0"));
    }
}
