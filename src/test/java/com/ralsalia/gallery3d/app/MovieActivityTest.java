/*
 * Plays a clip in MovieActivity, pauses it and sets the volume through its dialog. TestVideos
 * writes a clip under the camera folder, the installed media provider's scanFile returns its
 * content Uri, and the activity is started with ACTION_VIEW on that Uri. Looper time is advanced
 * by hand, so playback position depends only on the idled durations. After a pause the time bar
 * must stay still, and the volume dialog's seek bar must set the music stream.
 */
package com.ralsalia.gallery3d.app;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.android.gallery3d.app.VolumeDialog;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.view.TimeBar;
import com.ralsalia.standin.media.MediaStandIn;
import com.ralsalia.standin.video.TestVideos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MovieActivityTest {

    @Test
    public void playsPausesAndSetsTheVolume() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        File video = TestVideos.write(new File(sd, "DCIM/Camera/clip.mp4"), 30, 2);
        Uri uri = MediaStandIn.install(sd).scanFile(video, null);

        MovieActivity activity = Robolectric.buildActivity(MovieActivity.class,
                new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        // Advances the main looper 1000 ms so playback moves forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        TimeBar timeBar = (TimeBar) ((ViewGroup) activity.findViewById(R.id.movie_controls)).getChildAt(0);
        // At least 900 of the 1000 idled milliseconds must show on the time bar.
        assertTrue(timeBar.getCurrentTime() >= 900);
        ImageButton play = (ImageButton) activity.findViewById(R.id.btn_play_pause);
        // While playing, the button describes the pause action.
        assertEquals(activity.getString(R.string.accessibility_pause_video), play.getContentDescription());

        play.performClick();
        // Position is read just after the pause click; any change over the next 500 ms of looper
        // time fails the test.
        int pausedAt = timeBar.getCurrentTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(pausedAt, timeBar.getCurrentTime());
        assertEquals(activity.getString(R.string.accessibility_play_video), play.getContentDescription());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_volume));
        VolumeDialog dialog = (VolumeDialog) ShadowDialog.getLatestDialog();
        SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.seekbar);
        seekBar.setProgress(4);
        // setProgress does not call onStopTrackingTouch, so the test calls the seek bar's listener
        // itself.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        final AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The stream volume is polled until it reaches 4, the progress set above.
        TestVideos.idleUntil("the new volume", () -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 4);
    }
}
