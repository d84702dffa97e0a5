/*
 * Plays a written MP4 through SlowMoActivity from start to finish. The video is written under
 * DCIM/Camera and scanned into the media provider to get a content URI, and the activity is opened
 * on that URI. The tests then check the slow-motion defaults, playback, scrubbing, sharing,
 * details, the hand-off to the editor, favourites and deletion. Playback needs a surface, which
 * the test hands to the activity itself, and progress is awaited with TestVideos.idleUntil.
 */
package com.ralsalia.gallery3d.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.view.TimeBar;
import com.ralsalia.gallery3d.app.view.TrimBar;
import com.ralsalia.standin.media.MediaStandIn;
import com.ralsalia.standin.video.TestVideos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SlowMoActivityTest {

    @Test
    public void playsScrubsSharesAndOpensTheEditor() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        File video = TestVideos.write(new File(sd, "DCIM/Camera/slow.mp4"), 120, 3);
        Uri uri = MediaStandIn.install(sd).scanFile(video, null);

        final SlowMoActivity activity = Robolectric.buildActivity(SlowMoActivity.class,
                new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        final TrimBar trimBar = (TrimBar) activity.findViewById(R.id.trimbar);
        // With no markers in the file, the slow-motion span defaults to the middle eight tenths.
        // For a 3000 ms video the start is 3000 / 10 = 300 and the end 3000 * 9 / 10 = 2700, using
        // integer division.
        int duration = trimBar.getDuration();
        assertTrue(duration >= 3000 && duration < 3100);
        assertEquals(duration / 10, trimBar.getSlowMoStart());
        assertEquals(duration * 9 / 10, trimBar.getSlowMoEnd());

        // The compositor hands the video view its surface; the first frame is shown and play starts.
        TextureView surface = (TextureView) activity.findViewById(R.id.surface_view);
        // The surface callback is invoked directly with a 320 by 240 size, since nothing else
        // delivers it here.
        SurfaceTexture texture = new SurfaceTexture(0);
        surface.setSurfaceTexture(texture);
        activity.onSurfaceTextureAvailable(texture, 320, 240);
        final ImageButton play = (ImageButton) activity.findViewById(R.id.btn_play_pause);
        // The play button is shown selected while playing, and progress past 5 shows that frames
        // are advancing.
        TestVideos.idleUntil("playback", () -> play.getVisibility() == View.VISIBLE && trimBar.getProgress() > 5);
        assertTrue(play.isSelected());

        // Scrubbing the time bar while playing seeks there and plays on from there.
        ViewGroup bottom = (ViewGroup) activity.findViewById(R.id.bottom_bar_layout);
        // The time bar is the last child of the bottom bar.
        final TimeBar timeBar = (TimeBar) bottom.getChildAt(bottom.getChildCount() - 1);
        long t = SystemClock.uptimeMillis();
        // A tap at 70 % of the bar's width, which after margins must still map beyond 1500 ms of
        // the roughly 3000 ms clip.
        float x = timeBar.getWidth() * 0.7f;
        timeBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        timeBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
        final int scrubbedTo = timeBar.getCurrentTime();
        assertTrue(scrubbedTo > 1500);
        // Play resumes a second later, when the seek is long done.
        Thread.sleep(1000);
        // The real sleep lets wall time pass, and idleFor runs main-looper tasks due within the
        // next second, which covers the resume a second after the seek.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        TestVideos.idleUntil("playing on", () -> play.isSelected() && timeBar.getCurrentTime() > scrubbedTo);

        play.performClick();
        assertTrue(!play.isSelected());
        activity.findViewById(R.id.video_share).performClick();
        // Sharing goes through a chooser, so the share intent itself is the chooser's EXTRA_INTENT
        // and carries the content URI as its stream.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_details));
        assertEquals("com.ralsalia.gallery.DetailsAction", shadowOf(activity).getNextStartedActivity().getAction());

        // The editor is opened with the slow-motion flag, and the player finishes, handing the
        // video over.
        activity.findViewById(R.id.video_edit).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoEditActivity.class.getName(), editor.getComponent().getClassName());
        assertTrue(editor.getBooleanExtra("is-slo-mo", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void favouriteMarksTheVideoAndDeleteRemovesItFromTheMedia() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        File video = TestVideos.write(new File(sd, "DCIM/Camera/slow.mp4"), 120, 2);
        Uri uri = MediaStandIn.install(sd).scanFile(video, null);
        SlowMoActivity activity = Robolectric.buildActivity(SlowMoActivity.class,
                new Intent(Intent.ACTION_VIEW, uri)).setup().get();

        ImageButton favourite = (ImageButton) activity.findViewById(R.id.video_favourite);
        // Favourites are kept in the "Favourites" preferences keyed by the file path, and the
        // button's drawable switches to the on icon.
        favourite.performClick();
        assertTrue(activity.getSharedPreferences("Favourites", 0).getBoolean(video.getPath(), false));
        assertEquals(R.drawable.ic_fav_on, shadowOf(favourite.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.video_delete).performClick();
        // Confirms the delete dialog. After the looper runs, the file is gone, the media provider
        // holds no videos and the activity finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(video.exists());
        assertEquals(0, activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null).getCount());
        assertTrue(activity.isFinishing());
    }
}
