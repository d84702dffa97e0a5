/*
 * Walks the collage flow through real activities. The picker selects photos and starts
 * CollageProcessActivity for a result; the collage shows them in a PuzzleView, lets the template
 * and border change, swaps a piece through a locked picker, hands its photo list back and saves a
 * JPEG. Robolectric's shadows carry the started intents and the results between activities by
 * hand. TestMedia.waitFor polls for the asynchronous bitmap and grid loads. The second test checks
 * that choosing one template twice keeps both photos in place.
 */
package com.ralsalia.gallery3d.collage;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.FilterSelectionModeActivity;
import com.ralsalia.gallery3d.app.TestMedia;
import com.ralsalia.gallery3d.collage.puzzle.PuzzleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageProcessActivityTest {

    /**
     * Waits until the adapter is set and row 3 is bound, since the tests click rows up to 3.
     */
    private static RecyclerView grid(Activity picker) {
        RecyclerView grid = (RecyclerView) picker.findViewById(R.id.recycler_view);
        TestMedia.waitFor(() -> grid.getAdapter() != null && grid.findViewHolderForAdapterPosition(3) != null);
        return grid;
    }

    /**
     * Down and up at the same point and time, dispatched so the view's own touch handling decides
     * what was tapped.
     */
    private static void tap(android.view.View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Draws the whole view into a fresh bitmap and reads one pixel, so colours are checked as
     * drawn.
     */
    private static int pixel(PuzzleView view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void pickedPhotosBecomeACollageThatIsEditedAndSaved() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestMedia.install("DCIM/Camera/a.jpg", "DCIM/Camera/b.jpg", "DCIM/Camera/cc.jpg");
        // The picker's confirm item then starts the collage with request code 108 and the number
        // of picked photos as piece_size.
        Intent pick = new Intent("com.ralsalia.gallery.GET_CONTENT").putExtra("SELECTION_TAG", 4);
        FilterSelectionModeActivity picker = Robolectric.buildActivity(FilterSelectionModeActivity.class, pick).setup().get();
        RecyclerView grid = grid(picker);
        // Rows 1 and 2 are picked, so piece_size is 2.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(picker).clickMenuItem(R.id.action_confirm);
        ShadowActivity.IntentForResult started = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(108, started.requestCode);
        assertEquals(2, started.intent.getIntExtra("piece_size", 0));
        List<String> photos = started.intent.getStringArrayListExtra("photo_path");

        CollageProcessActivity collage = Robolectric.buildActivity(CollageProcessActivity.class, started.intent).setup().get();
        PuzzleView puzzle = (PuzzleView) collage.findViewById(R.id.puzzle_view);
        // Both bitmaps load in the background; until they finish, the layout holds fewer.
        TestMedia.waitFor(() -> puzzle.getAllBitmapInPuzzleLayout().size() == 2);
        assertEquals(photos, puzzle.getPhotoList());
        // Eight templates of the two-photo family; the third cuts four areas, the first photo in
        // the first and last.
        PuzzleListView templates = (PuzzleListView) collage.findViewById(R.id.puzzle_list);
        assertEquals(8, templates.getAdapter().getCount());
        ((LinearLayout) templates.getChildAt(0)).getChildAt(2).performClick();
        List<Bitmap> pieces = puzzle.getAllBitmapInPuzzleLayout();
        assertEquals(4, pieces.size());
        // Compared with == because areas showing one photo share the same Bitmap object.
        assertTrue(pieces.get(0) == pieces.get(3) && pieces.get(1) == pieces.get(2) && pieces.get(0) != pieces.get(1));

        // At full progress the outer border covers pixel (10, 10), so that pixel turns from photo
        // colour to white.
        assertNotEquals(Color.WHITE, pixel(puzzle, 10, 10));
        ((SeekBar) collage.findViewById(R.id.change_outborder)).setProgress(100);
        assertEquals(Color.WHITE, pixel(puzzle, 10, 10));

        // A tap on a piece opens the picker locked to that piece; the photo it returns replaces it.
        tap(puzzle, 5 * puzzle.getWidth() / 6, puzzle.getHeight() / 6);
        // The tap at (5/6 width, 1/6 height), in the upper right of the layout, started the picker
        // with select_path set.
        ShadowActivity.IntentForResult replace = shadowOf(collage).getNextStartedActivityForResult();
        assertTrue(replace.intent.getBooleanExtra("select_path", false));
        FilterSelectionModeActivity locked = Robolectric.buildActivity(FilterSelectionModeActivity.class, new Intent(replace.intent)).setup().get();
        RecyclerView lockedGrid = grid(locked);
        // Rows 1 to 3 are clicked in turn; the picker finishes with a photo not yet in the
        // collage, as the checks below confirm.
        for (int i = 1; i <= 3; i++) {
            lockedGrid.findViewHolderForAdapterPosition(i).itemView.performClick();
        }
        assertTrue(locked.isFinishing());
        Intent chosen = shadowOf(locked).getResultIntent();
        String third = chosen.getStringExtra("piece_path");
        assertTrue(!photos.contains(third));
        // The result is delivered by hand under the collage's own request intent, as it would
        // arrive from the locked picker.
        shadowOf(collage).receiveResult(replace.intent, Activity.RESULT_OK, chosen);
        TestMedia.waitFor(() -> puzzle.getPhotoList().contains(third));
        // The two original photos plus the new one.
        assertEquals(3, puzzle.getPhotoList().size());

        collage.onBackPressed();
        // Back returns the collage's current photo list under path_list.
        assertEquals(puzzle.getPhotoList(), shadowOf(collage).getResultIntent().getStringArrayListExtra("path_list"));
        // The picker marks the photos the collage hands back, the new one included.
        assertTrue(!grid.findViewHolderForAdapterPosition(3).itemView.isSelected());
        // Feeding the collage's result to the first picker under its original request marks row 3,
        // the new photo, once the grid rebinds.
        shadowOf(picker).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(collage).getResultIntent());
        TestMedia.waitFor(() -> grid.findViewHolderForAdapterPosition(3) != null
                && grid.findViewHolderForAdapterPosition(3).itemView.isSelected());
        assertTrue(grid.findViewHolderForAdapterPosition(3).itemView.isSelected());

        // Saving writes one JPEG into Pictures/Mycreations and finishes the collage; the folder is
        // polled because the file appears asynchronously.
        shadowOf(collage).clickMenuItem(R.id.action_save);
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Mycreations");
        TestMedia.waitFor(() -> folder.list() != null && folder.list().length == 1);
        assertTrue(folder.list()[0].endsWith(".jpg"));
        assertTrue(collage.isFinishing());
    }

    @Test
    public void theFourAreaTwoColumnTemplateChosenTwiceKeepsBothPhotos() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestMedia.install("DCIM/Camera/a.jpg", "DCIM/Camera/b.jpg");
        ArrayList<String> photos = new ArrayList<>();
        photos.add(new File(TestMedia.root(), "DCIM/Camera/a.jpg").getPath());
        photos.add(new File(TestMedia.root(), "DCIM/Camera/b.jpg").getPath());
        // Starts the collage directly with the two photo paths, with no picker in between.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CollageProcessActivity.class)
                .putExtra("piece_size", 2).putStringArrayListExtra("photo_path", photos);
        CollageProcessActivity collage = Robolectric.buildActivity(CollageProcessActivity.class, start).setup().get();
        PuzzleView puzzle = (PuzzleView) collage.findViewById(R.id.puzzle_view);
        TestMedia.waitFor(() -> puzzle.getAllBitmapInPuzzleLayout().size() == 2);
        PuzzleListView templates = (PuzzleListView) collage.findViewById(R.id.puzzle_list);

        // The fifth template: two columns of two, the first photo in the left column.
        ((LinearLayout) templates.getChildAt(0)).getChildAt(4).performClick();
        ((LinearLayout) templates.getChildAt(0)).getChildAt(4).performClick();
        // The second click on the same template must not reassign the photos, so each column still
        // holds one photo.
        List<Bitmap> pieces = puzzle.getAllBitmapInPuzzleLayout();

        assertEquals(4, pieces.size());
        // Areas 0 and 1 form the left column and areas 2 and 3 the right.
        assertTrue(pieces.get(0) == pieces.get(1) && pieces.get(2) == pieces.get(3) && pieces.get(0) != pieces.get(2));
    }
}
