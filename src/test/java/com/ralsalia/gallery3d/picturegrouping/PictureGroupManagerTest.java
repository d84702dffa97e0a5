/*
 * Writes three photos: a 30 by 40 portrait in DCIM/Selfies, and a 90 by 30 and a 40 by 30
 * landscape in DCIM/Camera. The test then opens the /local/faceshow set and expects it to list
 * only the selfie. A listener on the PictureGroupManager singleton counts grouping notifications
 * and must have heard exactly one by the time the item count is read. The final checks read the
 * selfie's cover type and the number of group ids for type 4.
 */
package com.ralsalia.gallery3d.picturegrouping;

import android.graphics.Bitmap;
import android.os.Environment;

import com.ralsalia.gallery3d.app.GalleryApp;
import com.ralsalia.gallery3d.data.MediaItem;
import com.ralsalia.gallery3d.data.MediaSet;
import com.ralsalia.standin.media.MediaStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The selfie album groups its photos through the manager: a photo in DCIM/Selfies is a selfie,
 * a photo twice as wide as high a panorama.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureGroupManagerTest {
    /**
     * Only the dimensions matter here; the pixels keep the bitmap's default value.
     */
    private static void photo(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void selfieAlbumGroupsAndListsSelfies() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        photo(new File(root, "DCIM/Selfies/me.jpg"), 30, 40);
        // 90 by 30 is three times as wide as high, above the two-to-one panorama ratio; 40 by 30
        // is only 1.33 to 1.
        photo(new File(root, "DCIM/Camera/pano.jpg"), 90, 30);
        photo(new File(root, "DCIM/Camera/plain.jpg"), 40, 30);
        MediaStandIn.install(root);
        // A one-element array lets the anonymous listener count calls the test can read.
        final int[] heard = {0};
        // The listener is registered before the set is requested, so a notification raised while
        // the set is built is still counted.
        PictureGroupManager.getInstance().addListener(
                new PictureGroupManager.GroupingListener() {
                    @Override
                    public void onGroupingChanged() {
                        heard[0]++;
                    }
                });
        MediaSet selfies = ((GalleryApp) RuntimeEnvironment.getApplication()).getDataManager()
                .getMediaSet("/local/faceshow");

        assertEquals(1, selfies.getItemCount());
        assertEquals(1, heard[0]);
        List<MediaItem> items = selfies.getMediaItems(0, 10);
        assertEquals(1, items.size());
        assertTrue(items.get(0).getFilePath().endsWith("/DCIM/Selfies/me.jpg"));
        PictureGroupManager manager = PictureGroupManager.getInstance();
        // The value is looked up by the suffix of the item's path, not by its file path.
        assertEquals(3, manager.getCoverType(items.get(0).getPath().getSuffix()));
        assertEquals(1, manager.getGroupIds(null, 4).size());
    }
}
