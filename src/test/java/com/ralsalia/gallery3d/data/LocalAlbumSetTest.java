/*
 * Checks the local album sets that DataManager builds from files on external storage. The tests
 * cover item counts, covers and item fields, version changes and listeners on deletion,
 * collapsing, the private and moments albums, and reloads after quick changes. setUp writes two
 * camera photos, a camera video and one trip photo with fixed modification times, then installs
 * MediaStandIn over storage before taking the app's DataManager. load waits out a set's background
 * reload before reading its sub-sets, so each test reads sets through it or idles the main looper
 * itself.
 */
package com.ralsalia.gallery3d.data;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import com.ralsalia.gallery3d.app.GalleryApp;
import com.ralsalia.gallery3d.app.GalleryAppImpl;
import com.ralsalia.standin.media.MediaProvider;
import com.ralsalia.standin.media.MediaStandIn;
import com.ralsalia.gallery3d.util.AlbumSortConfig;
import com.ralsalia.standin.video.TestVideos;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The album sets over the media stand-in: two photos and a video in DCIM/Camera, one photo in
 * Pictures/Trip.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalAlbumSetTest {
    private GalleryApp app;
    private DataManager manager;
    /**
     * b.jpg is the camera photo with the latest time (3000 s), which makes it the cover and the
     * first item of its album.
     */
    private File newest;

    @Before
    public void setUp() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File camera = new File(root, "DCIM/Camera");
        File trip = new File(root, "Pictures/Trip");
        photo(new File(camera, "a.jpg"), 1000);
        newest = photo(new File(camera, "b.jpg"), 3000);
        photo(new File(trip, "c.jpg"), 2000);
        File video = new File(camera, "v.mp4");
        TestVideos.write(video, 30, 3);
        // 500 000 ms is 500 s, older than every photo, so the video sorts last in Camera.
        video.setLastModified(500_000L);
        // Installed after all files exist, so the provider sees the four items.
        MediaStandIn.install(root);
        app = (GalleryApp) RuntimeEnvironment.getApplication();
        manager = app.getDataManager();
    }

    /**
     * The time is given in seconds: 3000 becomes 3 000 000 ms, and getDateModified later reports
     * 3000 again.
     */
    private static File photo(File file, long seconds) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        file.setLastModified(seconds * 1000L);
        return file;
    }

    /** Lets the set finish its background load, then publishes the result. */
    private static List<MediaSet> load(MediaSet set) throws Exception {
        // Polling needsReload stops after 500 × 10 ms = 5 s at most. Idling the main looper runs
        // what the load posted, and the second getVersion reads the published result.
        set.getVersion();
        for (int i = 0; i < 500 && set.needsReload(); i++) {
            Thread.sleep(10);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        set.getVersion();
        List<MediaSet> albums = new ArrayList<MediaSet>();
        for (int i = 0; i < set.getSubSetCount(); i++) {
            albums.add(set.getSubMediaSet(i));
        }
        return albums;
    }

    /**
     * Returns null when no album has the title, which the tests use to assert that an album is
     * absent.
     */
    private static MediaSet find(List<MediaSet> albums, String title) {
        for (MediaSet album : albums) {
            if (title.equals(album.getTitle())) {
                return album;
            }
        }
        return null;
    }

    @Test
    public void allAlbumsListsFoldersWithCountsCoversAndItems() throws Exception {
        List<MediaSet> albums = load(manager.getMediaSet("/local/all"));

        MediaSet camera = find(albums, "Camera");
        MediaSet trip = find(albums, "Trip");
        // Camera holds a, b and the video; All photos counts all four items.
        assertEquals(3, camera.getItemCount());
        assertEquals(1, trip.getItemCount());
        assertEquals(4, find(albums, "All photos").getItemCount());

        // Items come newest first: b (3000 s), then a (1000 s), then the video (500 s). So index 0
        // is b and index 2 is the video.
        MediaItem cover = camera.getMediaItems(0, 1).get(0);
        assertEquals(newest.getPath(), cover.getFilePath());
        // Compared with == because looking the path up again returns the very same Path object.
        assertTrue(cover.getPath() == manager.getMediaObject(cover.getPath().toString())
                .getObjectPath());
        assertEquals("image/jpeg", cover.getMimeType());
        assertEquals(newest.length(), cover.getSize());
        assertEquals(3000, cover.getDateModified());
        // Photos report media type 2 and the video reports 4.
        assertEquals(2, cover.getMediaType());
        assertEquals(4, camera.getMediaItems(2, 1).get(0).getMediaType());
        assertEquals(3, ((LocalVideo) camera.getMediaItems(2, 1).get(0)).duration); // seconds, as the grid shows it
    }

    @Test
    public void deletingPhotoChangesVersionAndTellsListener() throws Exception {
        // The image set key is the hash of the lower-cased folder path; this set holds only
        // Camera's two photos, not the video.
        MediaSet camera = manager.getMediaSet(
                "/local/image/" + newest.getParent().toLowerCase().hashCode());
        final int[] heard = {0};
        ChangeListener listener = new ChangeListener() {
            @Override
            public void onContentChanged() {
                heard[0]++;
            }
        };
        camera.addListener(listener);
        long before = camera.getVersion();
        assertEquals(2, camera.getItemCount());

        app.getContentResolver().delete(camera.getMediaItems(0, 1).get(0).getUri(), null,
                null);
        // Idling delivers the change notice that the delete posted.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(1, heard[0]);
        assertTrue(camera.getVersion() > before);
        assertEquals(1, camera.getItemCount());
        // Deleting through the content resolver removes the file as well.
        assertFalse(newest.exists());
    }

    @Test
    public void collapsedAlbumLeavesListAndJoinsCollapsedList() throws Exception {
        MediaSet all = manager.getMediaSet("/local/all");
        MediaSet trip = find(load(all), "Trip");

        // Idling lets the collapsed state reach the sets before they are reloaded.
        trip.setCollapsed(RuntimeEnvironment.getApplication(), true);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(null, find(load(all), "Trip"));
        // Trip leaves the list while the set stays loaded.
        assertTrue(all.isLoaded());
        List<MediaSet> collapsed = load(manager.getMediaSet("/local/collapsed"));
        assertNotNull(find(collapsed, "Trip"));
        assertEquals(null, find(collapsed, "Camera"));
        // The select list, made after the collapsed list, sets fewer flags: it still lists the
        // albums that are not collapsed.
        assertNotNull(find(load(manager.getMediaSet("/local/select/all")), "Camera"));
    }

    @Test
    public void privateAndMomentsSetsFollowTheirSwitches() throws Exception {
        assertEquals(null, find(load(manager.getMediaSet("/local/all")), "Moments"));
        assertNotNull(find(load(manager.getMediaSet("/local/select/all")), "Moments"));

        ContentValues values = new ContentValues();
        values.put("is_private", 1);
        app.getContentResolver().update(MediaStore.Files.getContentUri("external"), values,
                "_data=?", new String[]{newest.getPath()});
        // The static flag is reset in finally so later tests run without it.
        GalleryAppImpl.isTestMode = true;
        try {
            MediaSet all = manager.getMediaSet("/local/all");
            // With private_mode off, no Private album appears even though b is marked private;
            // notifyChanges makes the set reload.
            Settings.System.putInt(app.getContentResolver(), "private_mode", 0);
            manager.notifyChanges();
            assertEquals(null, find(load(all), "Private"));

            Settings.System.putInt(app.getContentResolver(), "private_mode", 1);
            manager.notifyChanges();
            MediaSet privateSet = find(load(all), "Private");
            assertEquals(1, privateSet.getItemCount());
            assertEquals(1, privateSet.getMediaItems(0, 1).get(0).getPrivateState());
        } finally {
            GalleryAppImpl.isTestMode = false;
        }
    }

    @Test
    public void aChangeAfterTwoQuickOnesStillReloadsTheAlbums() throws Exception {
        MediaSet all = manager.getMediaSet("/local/all");
        load(all);
        final int[] heard = {0};
        ChangeListener listener = new ChangeListener() {
            @Override
            public void onContentChanged() {
                heard[0]++;
            }
        };
        all.addListener(listener);
        // The second change comes while the first one's reload worker still waits for the set.
        synchronized (all) {
            AlbumSortConfig.getInstance().setSortType(AlbumSortConfig.SORT_BY_DATE);
            AlbumSortConfig.getInstance().setSortType(AlbumSortConfig.SORT_BY_DATE);
        }
        // Waits up to 300 × 10 ms for the first notice. A further 200 ms and one more idle let any
        // late notice be counted before the baseline is taken.
        for (int i = 0; i < 300 && heard[0] == 0; i++) {
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        int before = heard[0];

        // A third change made after things settle must still reach the listener.
        AlbumSortConfig.getInstance().setSortType(AlbumSortConfig.SORT_BY_DATE);
        for (int i = 0; i < 300 && heard[0] == before; i++) {
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }

        assertTrue(heard[0] > before);
    }
}
