/*
 * Runs the similar-photo cleaner on three generated photos. Two show the same scene shifted by 2
 * pixels, and the third shows another scene. The activity must group only the pair under one date
 * header, lock one and preselect the other. The menu, the pager checkbox and the delete button
 * then change the selection. Confirming the deletion must remove only the selected file, show the
 * no-content view and leave two images in the media store. photo draws, adds noise to and saves
 * each image, and TestMedia supplies the storage root and the polling helper.
 */
package com.ralsalia.gallery3d.similar;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.bramerel.cleaner.util.ImageItem;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.TestMedia;
import com.ralsalia.gallery3d.app.adapter.SimilarGroupAdapter;
import com.ralsalia.standin.media.MediaStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SimilarPicActivityTest {

    /** One of two scenes, moved by shift, under fine grain (so the file is large enough to count). */
    private static File photo(String name, int scene, int shift, long modified) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Scene 0 gets a blue background and scene 1 an orange one; the circle and rectangle drawn
        // next are light grey in both.
        canvas.drawColor(scene == 0 ? Color.rgb(32, 96, 160) : Color.rgb(224, 160, 32));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(240, 240, 240));
        canvas.drawCircle(200 + shift, 240, 150, paint);
        // Scene 0's rectangle spans x 400 to 600 plus shift (402 to 602 for shift 2); scene 1's
        // runs from 0, covering most of the width.
        canvas.drawRect(scene == 0 ? 400 + shift : 0, 80, 600 + shift, 400, paint);
        // Seeding with the modified time makes each photo's grain repeatable, yet different
        // between photos with different times.
        Random random = new Random(modified);
        int[] pixels = new int[640 * 480];
        bitmap.getPixels(pixels, 0, 640, 0, 0, 640, 480);
        for (int i = 0; i < pixels.length; i++) {
            // d lies in -10..10 and is added to all three channels alike; clamp caps the result,
            // so 250 + 10 gives 255 and 5 - 10 gives 0.
            int d = random.nextInt(21) - 10;
            pixels[i] = Color.rgb(clamp(Color.red(pixels[i]) + d), clamp(Color.green(pixels[i]) + d),
                    clamp(Color.blue(pixels[i]) + d));
        }
        bitmap.setPixels(pixels, 0, 640, 0, 0, 640, 480);
        File file = new File(TestMedia.root(), "DCIM/Camera/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps the grain, which keeps the file large.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // modified is in seconds, so 1700000060 becomes 1700000060000 ms.
        file.setLastModified(modified * 1000);
        return file;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    @Test
    public void similarPhotosAreGroupedSelectedAndDeleted() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // b.jpg is 60 s older than a.jpg, and c.jpg is 100 s older than b.jpg; the shift of 2
        // makes the first two near copies.
        File first = photo("a.jpg", 0, 0, 1700000060L);
        File second = photo("b.jpg", 0, 2, 1700000000L);
        File other = photo("c.jpg", 1, 0, 1699999900L);
        MediaStandIn.install(TestMedia.root());
        SimilarPicActivity activity = Robolectric.buildActivity(SimilarPicActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // Position 2 is the second photo after the header, so once it is bound all three rows
        // exist.
        TestMedia.waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.findViewHolderForAdapterPosition(2) != null);
        SimilarGroupAdapter adapter = (SimilarGroupAdapter) grid.getAdapter();
        // One date header and the two similar photos: one kept (locked), the other selected.
        assertEquals(3, adapter.getItemCount());
        // Whichever of positions 1 and 2 is selected counts as dropped and the other as kept, so
        // the test does not rely on their order.
        ImageItem kept = adapter.getPhoto(1).selected ? adapter.getPhoto(2) : adapter.getPhoto(1);
        ImageItem dropped = adapter.getPhoto(1).selected ? adapter.getPhoto(1) : adapter.getPhoto(2);
        assertTrue(kept.locked && dropped.selected);
        Button delete = (Button) activity.findViewById(R.id.btn_delete);
        // The button label carries the number of selected photos, 1 here.
        assertTrue(delete.getText().toString().contains("1"));

        // Unselect all empties getAllPhotos, which therefore lists the selection; select all
        // brings back only the unlocked photo, so the count becomes 1 and the locked one stays
        // unselected.
        shadowOf(activity).clickMenuItem(R.id.action_unselect_all);
        assertEquals(0, adapter.getAllPhotos().size());
        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        assertEquals(1, adapter.getAllPhotos().size());
        assertFalse(kept.selected);

        // A tap opens the pager; its checkbox selects the kept photo too.
        int keptPosition = adapter.findItemPosition(kept);
        // Scrolling or rebinding may have dropped the holder, so the test waits until the kept
        // photo's row is bound again.
        TestMedia.waitFor(() -> grid.findViewHolderForAdapterPosition(keptPosition) != null);
        grid.findViewHolderForAdapterPosition(keptPosition).itemView.performClick();
        TestMedia.waitFor(() -> activity.findViewById(R.id.view_pager) != null);
        ((CheckBox) activity.findViewById(R.id.view_pager).findViewById(R.id.cb)).setChecked(true);
        // Through the pager checkbox the locked photo can be selected, which brings the count to
        // 2; it is unchecked again before the pager closes.
        assertEquals(2, adapter.getAllPhotos().size());
        ((CheckBox) activity.findViewById(R.id.view_pager).findViewById(R.id.cb)).setChecked(false);
        // Pops the pager fragment synchronously, returning to the grid.
        activity.getSupportFragmentManager().popBackStackImmediate();

        delete.performClick();
        // The positive button confirms the deletion dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestMedia.waitFor(() -> !new File(dropped.path).exists());
        assertFalse(new File(dropped.path).exists());
        assertTrue(new File(kept.path).exists() && other.exists());
        // With one of the pair deleted, no similar group is left to show.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_content_moments).getVisibility());
        // Three images went in and one was deleted, leaving 2.
        assertEquals(2, activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null).getCount());
    }
}
