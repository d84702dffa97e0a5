/*
 * Checks AlbumSetDataLoader against photos written into a temporary folder. Three small JPEGs in
 * two folders are made visible with MediaStandIn.install, and the loader is built over the
 * /local/all media set with 64 as its size argument. A listener sets flags when data loads and
 * when the cover-change count reaches the album count, and waitFor spins the main looper until a
 * flag is set. Counts are read after resume and covers only after setActiveWindow; the loader is
 * paused before the covers are checked.
 */
package com.ralsalia.gallery3d.app.loader;

import android.graphics.Bitmap;
import android.os.Looper;

import com.ralsalia.gallery3d.app.GalleryAppImpl;
import com.ralsalia.gallery3d.data.MediaSet;
import com.ralsalia.standin.media.MediaStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumSetDataLoaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Counts onItemChanged calls over the whole test; the covered flag compares this count with
     * the album count.
     */
    private int coversChanged;

    private void photo(String dir, String name) throws Exception {
        File file = new File(folder.getRoot(), dir + "/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 40 by 30 bitmap compressed to JPEG at quality 80 makes each file a decodable
            // photo.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
    }

    /**
     * Runs up to 200 rounds of idle plus a 50 ms sleep, about 10 seconds, and stops as soon as
     * done[0] is true. It ends with one more idle and does not fail when time runs out, leaving
     * that to the assertions.
     */
    private void waitFor(boolean[] done) throws InterruptedException {
        for (int i = 0; i < 200 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadsEachAlbumWithItsCountAndCover() throws Exception {
        photo("Beach", "a.jpg");
        photo("Beach", "b.jpg");
        photo("Party", "c.jpg");
        MediaStandIn.install(folder.getRoot());
        MediaSet albumSet = GalleryAppImpl.getInstance().getDataManager().getMediaSet("/local/all");
        final AlbumSetDataLoader loader = new AlbumSetDataLoader(null, albumSet, 64);
        final boolean[] loaded = {false};
        final boolean[] covered = {false};
        loader.setDataListener(new AlbumSetDataLoader.DataListener() {
            @Override
            public void onItemChanged(int index) {
                coversChanged++;
                // With two albums, the flag becomes true on the second call.
                covered[0] = coversChanged == loader.size();
            }

            @Override
            public void setItemCount(int count) {
            }

            @Override
            public void onDataLoaded(int count, boolean hasCollapseView) {
                // Any non-zero count is taken as loaded.
                loaded[0] = count > 0;
            }
        });

        loader.resume();
        waitFor(loaded);
        Map<String, Integer> counts = new HashMap<String, Integer>();
        for (int i = 0; i < loader.size(); i++) {
            // Keyed by album name, so the assertions do not depend on the order of the albums.
            counts.put(loader.getMediaSet(i).getName(), loader.getItemCount(i));
        }
        assertEquals(Integer.valueOf(2), counts.get("Beach"));
        assertEquals(Integer.valueOf(1), counts.get("Party"));

        // Covers come only for the albums in the active window.
        loader.setActiveWindow(0, loader.size());
        waitFor(covered);
        loader.pause();
        for (int i = 0; i < loader.size(); i++) {
            assertNotNull(loader.getCoverItem(i));
        }
    }
}
