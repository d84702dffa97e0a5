/*
 * Covers creating, leaving and renaming albums with NewAlbumDialogActivity and
 * NewAlbumSelectActivity. name() builds the dialog for an intent and types a name; OK creates
 * Pictures/<name> under TestMedia.root() and starts the select activity with that folder in
 * "targetpath". Picking photos and confirming moves them into the new folder, while leaving the
 * picker and confirming deletes the folder. Renaming with RENAME_TITLE and RENAME_ALBUM_PATH moves
 * the album's files and must leave the media store entry of a folder whose name differs at the "_"
 * position unchanged. Each test begins with a.jpg in Pictures/Trip and b.jpg in DCIM/Camera.
 */
package com.ralsalia.gallery3d.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.EditText;

import com.ralsalia.gallery3d.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewAlbumDialogActivityTest {
    /**
     * Pictures/Trip under the test media root, checked after the move to see that a.jpg left it.
     */
    private final File trip = new File(TestMedia.root(), "Pictures/Trip");

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestMedia.install("Pictures/Trip/a.jpg", "DCIM/Camera/b.jpg");
    }

    private NewAlbumDialogActivity name(Intent intent, String name) {
        // setClass points whatever intent a test passes at the dialog activity.
        NewAlbumDialogActivity dialog = Robolectric.buildActivity(NewAlbumDialogActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), NewAlbumDialogActivity.class)).setup().get();
        ((EditText) dialog.findViewById(R.id.album_name)).setText(name);
        return dialog;
    }

    @Test
    public void aNewAlbumIsFilledWithTheItemsMovedIntoIt() {
        // "Trip" already exists under Pictures, so OK stays disabled for that name.
        assertFalse(name(new Intent(), "Trip").findViewById(R.id.ok).isEnabled());
        NewAlbumDialogActivity dialog = name(new Intent(), "Party");
        dialog.findViewById(R.id.ok).performClick();
        File party = new File(TestMedia.root(), "Pictures/Party");
        assertTrue(party.isDirectory());
        // The folder already exists before any photo is picked; the select activity receives its
        // absolute path.
        Intent select = shadowOf(dialog).getNextStartedActivity();
        assertEquals(party.getAbsolutePath(), select.getStringExtra("targetpath"));

        NewAlbumSelectActivity picker = Robolectric.buildActivity(NewAlbumSelectActivity.class, select).setup().get();
        RecyclerView grid = (RecyclerView) picker.findViewById(R.id.recycler_view);
        // A header, then the two photos, newest first.
        TestMedia.waitFor(() -> grid.findViewHolderForAdapterPosition(2) != null);
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // View type 1 marks photo rows; the header row is skipped.
            if (grid.getAdapter().getItemViewType(i) == 1) {
                grid.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        shadowOf(picker).clickMenuItem(R.id.action_confirm);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The move finishes after the click, so the test waits for both files to land in Party.
        TestMedia.waitFor(() -> new File(party, "a.jpg").exists() && new File(party, "b.jpg").exists());

        assertTrue(new File(party, "b.jpg").exists());
        // a.jpg is gone from Trip, so the photos were moved rather than copied.
        assertFalse(new File(trip, "a.jpg").exists());
    }

    @Test
    public void leavingThePickerDiscardsTheNewAlbum() {
        NewAlbumDialogActivity dialog = name(new Intent(), "Party");
        dialog.findViewById(R.id.ok).performClick();
        File party = new File(TestMedia.root(), "Pictures/Party");
        NewAlbumSelectActivity picker = Robolectric.buildActivity(NewAlbumSelectActivity.class,
                shadowOf(dialog).getNextStartedActivity()).setup().get();
        // Back, or the selection bar's close button.
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        picker.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestMedia.waitFor(picker::isFinishing);

        // Confirming leave deletes the new, still empty, folder.
        assertFalse(party.exists());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void renamingAnAlbumLeavesTheFilesOfALookAlikeFolderWhereTheyAre() throws Exception {
        // A_B and AxB differ at one character, and in an SQL LIKE pattern "_" matches any single
        // character, so a match on "A_B" would also take in AxB.
        TestMedia.install("Pictures/A_B/a.jpg", "Pictures/AxB/c.jpg");
        NewAlbumDialogActivity dialog = name(new Intent().putExtra(NewAlbumDialogActivity.RENAME_TITLE, true)
                .putExtra(NewAlbumDialogActivity.RENAME_ALBUM_PATH, TestMedia.albumPath("Pictures/A_B")), "Beach");
        dialog.findViewById(R.id.ok).performClick();
        assertTrue(new File(TestMedia.root(), "Pictures/Beach/a.jpg").exists());

        // "_" in the old name must not stand for AxB's "x".
        String other = new File(TestMedia.root(), "Pictures/AxB/c.jpg").getAbsolutePath();
        try (Cursor cursor = dialog.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[] {"bucket_display_name"}, "_data=?", new String[] {other}, null)) {
            assertTrue(cursor.moveToFirst());
            // AxB's bucket name must be unchanged after A_B is renamed to Beach.
            assertEquals("AxB", cursor.getString(0));
        }
    }
}
