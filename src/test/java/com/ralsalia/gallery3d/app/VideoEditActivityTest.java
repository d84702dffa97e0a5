/*
 * Exercises VideoEditActivity on a slow-motion clip. It waits for the eight-frame thumbnail strip,
 * checks the slow-motion markers read from the file, drags the trim start with synthetic touches
 * and saves a muted, trimmed copy that replaces the original. The result is checked through the
 * media provider, MediaMetadataRetriever and the MP4 box list read with IsoFile. A second test
 * checks that a new surface size rebuilds the strip with fresh views.
 */
package com.ralsalia.gallery3d.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.view.TrimBar;
import com.ralsalia.standin.media.MediaProvider;
import com.ralsalia.standin.media.MediaStandIn;
import com.ralsalia.standin.video.TestVideos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoEditActivityTest {

    /**
     * Sends a full gesture at a fixed height, 50 ms apart: down at fromX, a move to the midpoint,
     * a move to toX and up there. The bar therefore sees a drag rather than a tap.
     */
    private static void drag(TrimBar bar, float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void trimmedSlowMotionVideoIsSavedAsNewSilentVideo() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        File source = TestVideos.write(new File(sd, "DCIM/Camera/slow.mp4"), 120, 3);
        // Edited before: the file ends with slow-motion markers at 20 % and 80 %.
        try (FileOutputStream out = new FileOutputStream(source, true)) {
            out.write(new byte[]{0, 0, 0, 12, 's', 'm', 's', 'e', '2', '0', '8', '0'});
        }
        MediaProvider media = MediaStandIn.install(sd);
        Uri uri = media.scanFile(source, null);

        Intent intent = new Intent().setData(uri).putExtra("is-slo-mo", true);
        final VideoEditActivity activity = Robolectric.buildActivity(VideoEditActivity.class, intent).setup().get();
        final LinearLayout thumbs = (LinearLayout) activity.findViewById(R.id.frame_thumbs);
        // Thumbnails arrive over time, and the strip is complete at eight children.
        TestVideos.idleUntil("the thumbnail strip", () -> thumbs.getChildCount() == 8);
        TrimBar bar = (TrimBar) activity.findViewById(R.id.trimbar);
        assertEquals(bar.getDuration() * 20 / 100, bar.getSlowMoStart());
        assertEquals(bar.getDuration() * 80 / 100, bar.getSlowMoEnd());

        // Drag the trim start from 0 to about a third of the 3 s video.
        bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
        // The track runs between equal margins, so a third of it ends at left + (width - 2 * left)
        // / 3. With a 3000 ms clip the trim start lands near 1000 ms, and anything from 900 to
        // 1100 is accepted.
        float left = activity.getResources().getDimension(R.dimen.trimbar_leftmargin);
        float y = thumbs.getTop() + thumbs.getHeight() / 2f;
        drag(bar, left, left + (bar.getWidth() - 2 * left) / 3f, y);
        assertTrue(bar.getTrimStart() > 900 && bar.getTrimStart() < 1100);

        // Unset "pref_video_key" asks how to save; the answer is to replace the original.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.save_mute));
        // Choosing mute before the slow-motion save is what makes the saved file silent, which is
        // checked further down.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.save_slomo));
        TestVideos.idleUntil("the save question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The activity finishes once the save has completed.
        TestVideos.idleUntil("the saved video", activity::isFinishing);

        // Rows are sorted by _ID, so the last row is the newest. Exactly one row means the
        // original's entry went away when the trimmed copy was added.
        Cursor cursor = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA}, null, null, MediaStore.Video.Media._ID);
        assertEquals(1, cursor.getCount());
        cursor.moveToLast();
        String saved = cursor.getString(0);
        cursor.close();
        assertTrue(saved, new File(saved).getName().startsWith("TRIM_"));
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(saved);
        // Trimming 1000 ms off the front of a 3000 ms clip leaves about 2000 ms, and the window
        // from 1900 to 2100 absorbs the drag's imprecision.
        long durationMs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        assertTrue("trimmed to " + durationMs, durationMs > 1900 && durationMs < 2100);
        // A null answer for METADATA_KEY_HAS_AUDIO means the file has no audio track.
        assertEquals(null, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
        // The new video gets its own markers after its boxes; the replaced original is gone.
        try (RandomAccessFile in = new RandomAccessFile(saved, "r")) {
            // IsoFile parses the top-level boxes, and the last one must be an smse box written
            // after the video's own boxes.
            List<Box> boxes = new IsoFile(in.getChannel()).getBoxes();
            assertEquals("smse", boxes.get(boxes.size() - 1).getType());
        }
        assertFalse(source.exists());
    }

    @Test
    public void aResizedViewRebuildsTheStripWithEightThumbnails() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        File source = TestVideos.write(new File(sd, "DCIM/Camera/slow.mp4"), 120, 3);
        Uri uri = MediaStandIn.install(sd).scanFile(source, null);
        Intent intent = new Intent().setData(uri).putExtra("is-slo-mo", true);
        VideoEditActivity activity = Robolectric.buildActivity(VideoEditActivity.class, intent).setup().get();
        final LinearLayout thumbs = (LinearLayout) activity.findViewById(R.id.frame_thumbs);
        TestVideos.idleUntil("the thumbnail strip", () -> thumbs.getChildCount() == 8);
        // Keeps the first eight views so the new strip can be recognised by identity rather than
        // by count.
        final List<View> first = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            first.add(thumbs.getChildAt(i));
        }

        // A new view size (the screen turned) generates the strip again.
        activity.onSurfaceTextureSizeChanged(new SurfaceTexture(0), 640, 480);
        // The wait ends only when all eight slots hold views that are not in the first strip, so a
        // reused or partly rebuilt strip keeps it going.
        TestVideos.idleUntil("the new strip", () -> {
            for (int i = 0; i < 8; i++) {
                if (thumbs.getChildAt(i) == null || first.contains(thumbs.getChildAt(i))) {
                    return false;
                }
            }
            return true;
        });
        assertEquals(8, thumbs.getChildCount());
    }
}
