/*
 * Drives AlbumActivity over a small library that TestMedia writes: three photos in a Trip album
 * and one camera photo. The camera photo is a control that destructive actions must leave in place
 * and that receives the copy. open starts the page on the Trip album and waits until the grid has
 * bound its items. Tests then act through long clicks, menu items, dialogs and result intents, and
 * check files, MediaStore rows and whether the page finishes. Native graphics mode gives real
 * bitmaps, so the slideshow test can compare pixel colours.
 */
package com.ralsalia.gallery3d.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.view.PhotoItem;
import com.ralsalia.standin.video.TestVideos;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumActivityTest {

    @Before
    public void setUp() throws Exception {
        // Granted before any page opens, since each test reads or changes files on external
        // storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestMedia.install("Pictures/Trip/a.jpg", "Pictures/Trip/b.jpg", "Pictures/Trip/c.jpg",
                "DCIM/Camera/d.jpg");
    }

    /**
     * Adds the album path and name extras to whatever extras the test passes. It then waits until
     * the adapter reports three items, the last cell is laid out, and the first and last cells
     * both have a media item bound.
     */
    private AlbumActivity open(Intent extras) {
        Intent intent = extras.setClass(RuntimeEnvironment.getApplication(), AlbumActivity.class)
                .putExtra("media-path", TestMedia.albumPath("Pictures/Trip"))
                .putExtra("media-name", "Trip");
        final AlbumActivity activity = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
        final RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler_view);
        TestMedia.waitFor(() -> grid.getAdapter().getItemCount() == 3
                && grid.findViewHolderForAdapterPosition(2) != null
                && ((PhotoItem) cell(activity, 0)).getMediaItem() != null
                && ((PhotoItem) cell(activity, 2)).getMediaItem() != null);
        return activity;
    }

    private static RecyclerView grid(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler_view);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that is not laid out, so
     * callers must make sure the cell is bound first or this throws.
     */
    private static View cell(Activity activity, int position) {
        return grid(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Searches only the rows that are currently attached, not the whole adapter, so a caller may
     * need to scroll until the album appears. Rows without an item view are skipped.
     */
    private static View albumNamed(RecyclerView albums, String name) {
        for (int i = 0; i < albums.getChildCount(); i++) {
            View item = albums.getChildAt(i).findViewById(R.id.item);
            TextView title = item == null ? null : (TextView) item.findViewById(R.id.album_name);
            if (title != null && name.equals(title.getText().toString())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Builds a failure message: the adapter's total count, then the title of each attached row,
     * with a dash for a row that has no title.
     */
    private static String names(RecyclerView albums) {
        StringBuilder names = new StringBuilder(albums.getAdapter().getItemCount() + " albums:");
        for (int i = 0; i < albums.getChildCount(); i++) {
            TextView title = (TextView) albums.getChildAt(i).findViewById(R.id.album_name);
            names.append(' ').append(title == null ? "-" : title.getText());
        }
        return names.toString();
    }

    @Test
    public void theAlbumsPhotosAreShownAndTheSelectionIsDeleted() {
        AlbumActivity activity = open(new Intent());
        // A long click starts selection mode with that photo chosen, and select all then widens
        // the selection to all three photos.
        cell(activity, 0).performLongClick();
        assertTrue(activity.isActionModeActive());
        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait covers both a.jpg being gone and selection mode having ended. b.jpg is checked
        // afterwards as part of the same selection.
        TestMedia.waitFor(() -> !new File(TestMedia.root(), "Pictures/Trip/a.jpg").exists()
                && !activity.isActionModeActive());

        assertFalse(new File(TestMedia.root(), "Pictures/Trip/b.jpg").exists());
        assertFalse(activity.isActionModeActive());
        assertTrue(new File(TestMedia.root(), "DCIM/Camera/d.jpg").exists());
    }

    @Test
    public void theSelectionIsCopiedIntoTheAlbumTheDestinationPickerReturns() {
        AlbumActivity activity = open(new Intent());
        cell(activity, 1).performLongClick();
        shadowOf(activity).clickMenuItem(R.id.action_copy);
        // Copy asks for a destination through a picker started for a result with request code 102.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(102, picker.requestCode);

        // The picker intent is used to build a second AlbumActivity that lists albums, and the
        // test plays the picker's part by tapping a row.
        AlbumActivity destinations = Robolectric.buildActivity(AlbumActivity.class, picker.intent).setup().get();
        RecyclerView albums = (RecyclerView) destinations.findViewById(R.id.recycler_view);
        File camera = new File(TestMedia.root(), "DCIM/Camera");
        // The camera album may not be among the attached rows, so each failed poll scrolls 100
        // pixels down before the next check.
        TestMedia.waitFor(() -> {
            boolean found = albumNamed(albums, camera.getName()) != null;
            albums.scrollBy(0, found ? 0 : 100);
            return found;
        });
        View cameraAlbum = albumNamed(albums, camera.getName());
        assertNotNull(names(albums), cameraAlbum);
        cameraAlbum.performClick();
        Intent chosen = shadowOf(destinations).getResultIntent();
        // The returned path is the album's absolute folder path with a trailing slash.
        assertEquals(camera.getAbsolutePath() + "/", chosen.getStringExtra("path-return"));

        // Passing the picker's result back to the first page triggers the copy into the camera
        // folder, and the source file must stay.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, chosen);
        File copy = new File(camera, "b.jpg");
        TestMedia.waitFor(copy::exists);
        assertTrue(copy.exists());
        assertTrue(new File(TestMedia.root(), "Pictures/Trip/b.jpg").exists());
    }

    @Test
    public void aSinglePickReturnsTheTappedPhotoWithReadPermission() {
        // With get-content set, a single tap ends the page with RESULT_OK, a content URI and read
        // permission on that URI.
        AlbumActivity activity = open(new Intent().putExtra("get-content", true));
        cell(activity, 0).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNotNull(result.getData());
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMultiplePickReturnsEveryChosenPhoto() {
        // With multiple picks allowed, taps build a selection and confirm returns a ClipData with
        // one item per chosen photo, here positions 0 and 2.
        AlbumActivity activity = open(new Intent().putExtra("get-content", true)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        cell(activity, 0).performClick();
        // The last cell is awaited again after the first tap so the second tap lands on a bound
        // item.
        TestMedia.waitFor(() -> grid(activity).findViewHolderForAdapterPosition(2) != null
                && ((PhotoItem) cell(activity, 2)).getMediaItem() != null);
        cell(activity, 2).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_confirm);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(2, result.getClipData().getItemCount());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theAlbumMenuOffersRenameAndDeletesTheWholeAlbum() {
        AlbumActivity activity = open(new Intent());
        // The menu is rebuilt and the looper idled so item visibility reflects the loaded album
        // before it is read.
        activity.invalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_rename_album).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_rename_album);
        // Rename opens NewAlbumDialogActivity for a result with the rename flag set; that result
        // is not passed back in this test.
        Intent rename = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(NewAlbumDialogActivity.class.getName(), rename.getComponent().getClassName());
        assertTrue(rename.getBooleanExtra(NewAlbumDialogActivity.RENAME_TITLE, false));

        // Deleting the album must remove its files and finish the page, while the camera album
        // stays.
        shadowOf(activity).clickMenuItem(R.id.action_delete_album);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestMedia.waitFor(activity::isFinishing);
        assertFalse(new File(TestMedia.root(), "Pictures/Trip/c.jpg").exists());
        assertTrue(new File(TestMedia.root(), "DCIM/Camera/d.jpg").exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void renamingTheAlbumMovesItsFolderAndItsMediaRows() {
        AlbumActivity activity = open(new Intent());
        shadowOf(activity).clickMenuItem(R.id.action_rename_album);
        ShadowActivity.IntentForResult rename = shadowOf(activity).getNextStartedActivityForResult();
        // The dialog is built from the real rename intent, so it starts with the current name. Its
        // result code and intent are passed back to the album page by hand.
        NewAlbumDialogActivity dialog = Robolectric.buildActivity(NewAlbumDialogActivity.class,
                rename.intent).setup().get();
        EditText name = (EditText) dialog.findViewById(R.id.album_name);
        assertEquals("Trip", name.getText().toString());
        name.setText("Beach");
        dialog.findViewById(R.id.ok).performClick();
        shadowOf(activity).receiveResult(rename.intent, shadowOf(dialog).getResultCode(),
                shadowOf(dialog).getResultIntent());

        File moved = new File(TestMedia.root(), "Pictures/Beach/c.jpg");
        assertTrue(moved.exists());
        assertFalse(new File(TestMedia.root(), "Pictures/Trip").exists());
        // The MediaStore row for the moved file must carry the new bucket name, not just the file
        // on disk.
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[] {"bucket_display_name"}, "_data=?", new String[] {moved.getAbsolutePath()}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Beach", cursor.getString(0));
        }
        // The album page closes, back to the albums.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theSlideshowRunsOverTheAlbumsPhotosAndEndsOnTheAlbum() {
        AlbumActivity activity = open(new Intent());
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_slideshow, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The slideshow image view is looked up once and its colour is sampled on every step.
        ImageView shown = (ImageView) activity.findViewById(R.id.id_slideShowAdapter);
        // Three photos of the album (not the camera's), a few seconds each, then the album again.
        for (int i = 0; i < 3; i++) {
            assertNotNull("photo " + i, activity.findViewById(R.id.id_slideShowAdapter));
            // At each step the shown red level must come within 12 of a.jpg's before the clock
            // moves on.
            TestVideos.idleUntil("a photo of the album",
                    () -> Math.abs(TestMedia.shownRed(shown) - TestMedia.red("Pictures/Trip/a.jpg")) < 12);
            // idleFor advances the clock by one photo's time on screen. After the third step the
            // slideshow view must be removed while the page stays open.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        assertNull(activity.findViewById(R.id.id_slideShowAdapter));
        assertFalse(activity.isFinishing());
    }
}
