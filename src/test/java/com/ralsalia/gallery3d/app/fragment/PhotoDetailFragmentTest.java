/*
 * Covers the full-screen photo viewer fragment, reached by tapping a cell in an album grid or on
 * the photos page of the main screen. Tests install media through TestMedia and open AlbumActivity
 * through openTrip, or open GalleryActivity directly, then find a cell with the cell helper. After
 * the tap they poll until the fragment tagged PhotoDetailFragment.TAG appears and its ViewPager
 * adapter has pages. The viewer's currentPosition field and the adapter's getPhotoViewAt and
 * getItemAt are read to act on the shown page. Protected-photo tests add a DRM file beside a.jpg
 * with addProtectedPhoto, and the burst test sets two static GalleryAppImpl flags and resets them
 * in a finally block.
 */
package com.ralsalia.gallery3d.app.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.AlbumActivity;
import com.ralsalia.gallery3d.app.BurstShotActivity;
import com.ralsalia.gallery3d.app.GalleryActivity;
import com.ralsalia.gallery3d.app.GalleryAppImpl;
import com.ralsalia.gallery3d.app.TestMedia;
import com.ralsalia.gallery3d.app.adapter.PhotoDetailAdapter;
import com.ralsalia.gallery3d.app.view.PhotoItem;
import com.ralsalia.gallery3d.data.MediaItem;
import com.ralsalia.standin.media.MediaProvider;
import com.ralsalia.standin.video.TestVideos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoDetailFragmentTest {

    @Test
    public void aTappedPhotoOpensTheViewerWhichSwipesDeletesAndCloses() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestMedia.install("Pictures/Trip/a.jpg", "Pictures/Trip/b.jpg");
        AlbumActivity activity = openTrip();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // Waits until the second cell is laid out and the first has its media item bound, since a
        // click before binding has no item to open.
        TestMedia.waitFor(() -> grid.findViewHolderForAdapterPosition(1) != null
                && ((PhotoItem) grid.findViewHolderForAdapterPosition(0).itemView).getMediaItem() != null);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();

        TestMedia.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(PhotoDetailFragment.TAG) != null);
        PhotoDetailFragment viewer = (PhotoDetailFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PhotoDetailFragment.TAG);
        ViewPager pager = (ViewPager) viewer.getView().findViewById(R.id.view_pager);
        // Two pages, one for each Trip photo; the swipe to page 1 is confirmed through the
        // viewer's currentPosition rather than through the pager alone.
        TestMedia.waitFor(() -> pager.getAdapter().getCount() == 2);
        pager.setCurrentItem(1);
        TestMedia.waitFor(() -> viewer.currentPosition == 1);
        // The title shows the file name without its extension, so the shown file is rebuilt as the
        // title plus .jpg in Pictures/Trip.
        String title = ((TextView) viewer.getView().findViewById(R.id.title)).getText().toString();
        File shown = new File(TestMedia.root(), "Pictures/Trip/" + title + ".jpg");

        viewer.getView().findViewById(R.id.action_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestMedia.waitFor(() -> !shown.exists());
        assertFalse(shown.exists());

        // Back first closes the viewer, and the album activity itself must stay open.
        activity.onBackPressed();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(PhotoDetailFragment.TAG));
        assertEquals(false, activity.isFinishing());
    }

    @Test
    public void aVideoInTheViewerOpensThePlayerAndTheMainScreenStaysBehindIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestVideos.write(new File(TestMedia.root(), "DCIM/Camera/v.mp4"), 30, 1);
        TestMedia.install("DCIM/Camera/a.jpg");
        // The controller is kept so the activity can be paused and resumed later in the test.
        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class).setup();
        GalleryActivity activity = controller.get();
        // Index 1 of the main screen is the photos page, which holds the media grid.
        TestMedia.waitFor(() -> activity.getFragmentAt(1) != null && activity.getFragmentAt(1).getView() != null);
        RecyclerView grid = (RecyclerView) activity.getFragmentAt(1).getView().findViewById(R.id.recycler_view);
        Predicate<MediaItem> isVideo = item -> item.getMediaType() == 4;
        // Polls until a laid-out cell has a bound item that passes isVideo.
        TestMedia.waitFor(() -> cell(grid, isVideo) != null);
        // The cell is marked as a video, with its length.
        assertEquals(View.VISIBLE, cell(grid, isVideo).findViewById(R.id.video_time).getVisibility());
        cell(grid, isVideo).performClick();
        TestMedia.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(PhotoDetailFragment.TAG) != null);
        PhotoDetailFragment viewer = (PhotoDetailFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PhotoDetailFragment.TAG);
        PhotoDetailAdapter pages = (PhotoDetailAdapter) ((ViewPager) viewer.getView()
                .findViewById(R.id.view_pager)).getAdapter();
        TestMedia.waitFor(() -> viewer.currentPosition >= 0 && pages.getPhotoViewAt(viewer.currentPosition) != null);
        // Tapping the photo view of a video page starts a VIEW intent of type video/mp4 instead of
        // showing the video inline.
        pages.getPhotoViewAt(viewer.currentPosition).performClick();

        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        // The player's gate tells the main screen to close when it closes itself.
        controller.pause();
        activity.sendBroadcast(new Intent(GalleryActivity.ACTION_FINISH));
        shadowOf(Looper.getMainLooper()).idle();
        controller.resume();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aProtectedPhotoWithoutRightsIsNotOpened() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // install returns the MediaProvider that addProtectedPhoto registers b.dcf with.
        addProtectedPhoto(TestMedia.install("Pictures/Trip/a.jpg"));
        AlbumActivity activity = openTrip();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler_view);
        TestMedia.waitFor(() -> cell(grid, item -> item.getFilePath().endsWith(".dcf")) != null);
        // Tapping the protected file's cell must not open the viewer; the looper is idled so that
        // any pending fragment transaction or toast has run before the checks.
        cell(grid, item -> item.getFilePath().endsWith(".dcf")).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(activity.getSupportFragmentManager().findFragmentByTag(PhotoDetailFragment.TAG));
        assertEquals(activity.getString(R.string.drm_no_valid_right), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBurstShotInTheViewerShowsItsButtonWhichOpensTheBurst() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestMedia.install("DCIM/Camera/s1.jpg", "DCIM/Camera/s2.jpg");
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Every image row gets burst id 7 and an index equal to its cursor position plus one, 1
        // and 2 here, written back through its _id.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(images,
                new String[]{"_id"}, null, null, null)) {
            while (c.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("gapp_burst_id", 7);
                values.put("gapp_burst_index", c.getPosition() + 1);
                RuntimeEnvironment.getApplication().getContentResolver().update(
                        Uri.withAppendedPath(images, c.getString(0)), values, null, null);
            }
        }
        // A device with the vendor's burst columns; the grouping reads them in debug mode only.
        GalleryAppImpl.sBurstSupported = true;
        GalleryAppImpl.isDebugMode = true;
        // The flags are static, so they are cleared in finally to keep them from carrying into
        // later tests even when an assertion fails.
        try {
            GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
            TestMedia.waitFor(() -> activity.getFragmentAt(1) != null && activity.getFragmentAt(1).getView() != null);
            RecyclerView grid = (RecyclerView) activity.getFragmentAt(1).getView().findViewById(R.id.recycler_view);
            // Once grouped, the cell is marked as a burst.
            TestMedia.waitFor(() -> cell(grid, item -> true) != null
                    && cell(grid, item -> true).findViewById(R.id.item_type).getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, cell(grid, item -> true).findViewById(R.id.item_type).getVisibility());
            // The predicate item -> true picks the first laid-out cell that has a bound item.
            cell(grid, item -> true).performClick();
            TestMedia.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(PhotoDetailFragment.TAG) != null);
            PhotoDetailFragment viewer = (PhotoDetailFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag(PhotoDetailFragment.TAG);
            PhotoDetailAdapter pages = (PhotoDetailAdapter) ((ViewPager) viewer.getView()
                    .findViewById(R.id.view_pager)).getAdapter();
            TestMedia.waitFor(() -> viewer.currentPosition >= 0 && pages.getPhotoViewAt(viewer.currentPosition) != null);
            // The burst row and its button sit in the page view that is the photo view's parent,
            // not in the photo view itself.
            View page = (View) pages.getPhotoViewAt(viewer.currentPosition).getParent();
            assertEquals(View.VISIBLE, page.findViewById(R.id.id_photoview_ry).getVisibility());
            page.findViewById(R.id.id_photoview_button).performClick();

            Intent burst = shadowOf(activity).getNextStartedActivity();
            assertEquals(BurstShotActivity.class.getName(), burst.getComponent().getClassName());
            // The burst screen receives the viewer's current item path as media-item-path.
            assertEquals(pages.getCurrentItem().getPath().toString(), burst.getStringExtra("media-item-path"));
        } finally {
            GalleryAppImpl.sBurstSupported = false;
            GalleryAppImpl.isDebugMode = false;
        }
    }

    @Test
    public void aProtectedPhotoSwipedToShowsTheRightsDialogAndNoEdit() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addProtectedPhoto(TestMedia.install("Pictures/Trip/a.jpg"));
        AlbumActivity activity = openTrip();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler_view);
        TestMedia.waitFor(() -> cell(grid, item -> item.getFilePath().endsWith(".jpg")) != null);
        cell(grid, item -> item.getFilePath().endsWith(".jpg")).performClick();
        TestMedia.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(PhotoDetailFragment.TAG) != null);
        PhotoDetailFragment viewer = (PhotoDetailFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PhotoDetailFragment.TAG);
        ViewPager pager = (ViewPager) viewer.getView().findViewById(R.id.view_pager);
        PhotoDetailAdapter pages = (PhotoDetailAdapter) pager.getAdapter();
        // Waits until both pages, a.jpg and b.dcf, exist along with the other page's item and
        // photo view. With two pages, 1 - currentPosition is always the other page: 0 becomes 1
        // and 1 becomes 0.
        TestMedia.waitFor(() -> pages.getCount() == 2 && viewer.currentPosition >= 0
                && pages.getItemAt(1 - viewer.currentPosition) != null
                && pages.getPhotoViewAt(1 - viewer.currentPosition) != null);
        // No dialog has been shown yet, so any dialog read after the swipe comes from the swipe.
        assertEquals(null, ShadowDialog.getLatestDialog());
        int other = 1 - viewer.currentPosition;
        pager.setCurrentItem(other);
        TestMedia.waitFor(() -> viewer.currentPosition == other);

        // The rights dialog appears once the b.dcf page becomes current, and its message names
        // that file.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("There are no valid rights for b.dcf. Get new rights?",
                shadowOf(dialog).getMessage().toString());
        // Edit is disabled on the protected page, and clicking it anyway starts nothing.
        assertFalse(viewer.getView().findViewById(R.id.action_edit).isEnabled());
        viewer.getView().findViewById(R.id.action_edit).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** An OMA DRM content file holding a JPEG, b.dcf beside a.jpg; the device holds no rights for it. */
    private static AlbumActivity openTrip() {
        // Opens the Trip album screen with the path from TestMedia.albumPath and the name Trip,
        // and runs the activity through its setup lifecycle.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumActivity.class)
                .putExtra("media-path", TestMedia.albumPath("Pictures/Trip")).putExtra("media-name", "Trip");
        return Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
    }

    private static void addProtectedPhoto(MediaProvider media) throws Exception {
        // Writes b.dcf in the Trip folder in this order: three leading bytes, of which the last
        // two are the lengths of type and uri (10 and 15 here), then the type, the uri and the
        // header lines as US-ASCII, then 512 zero bytes.
        File protectedFile = new File(TestMedia.root(), "Pictures/Trip/b.dcf");
        try (FileOutputStream out = new FileOutputStream(protectedFile)) {
            String type = "image/jpeg";
            String uri = "cid:b@localhost";
            out.write(new byte[] {1, (byte) type.length(), (byte) uri.length()});
            out.write((type + uri + "Encryption-Method: AES128CBC\r\nRights-Issuer: http://localhost/ri\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.write(new byte[512]);
        }
        // The file is then registered with the media provider as a JPEG image with is_drm set, so
        // the album lists it beside a.jpg.
        ContentValues values = new ContentValues();
        values.put("mime_type", "image/jpeg");
        values.put("media_type", 1);
        values.put("is_drm", 1);
        media.scanFile(protectedFile, values);
    }

    /** The shown cell whose item passes the test, or null. */
    private static View cell(RecyclerView grid, Predicate<MediaItem> test) {
        // Searches only the children currently attached to the RecyclerView, so a cell scrolled
        // out of view is not found; the first match wins.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i).findViewById(R.id.item);
            // The instanceof check also fails when a child has no R.id.item view and findViewById
            // returns null.
            if (cell instanceof PhotoItem && ((PhotoItem) cell).getMediaItem() != null
                    && test.test(((PhotoItem) cell).getMediaItem())) {
                return cell;
            }
        }
        return null;
    }
}
