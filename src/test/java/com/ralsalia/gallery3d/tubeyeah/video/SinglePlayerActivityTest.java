/*
 * Starts a local HTTP server over a temporary folder, writes one feed entry with its 10 s video
 * through FeedData, and opens the full-screen player on that video at a given position. Played
 * from 3000 ms and left with back, the player must return a resume position of at least 3000 ms, a
 * false state flag and the continue flag set. Opened at 9000 ms, it plays out the last second and
 * must finish by itself with the state flag true.
 */
package com.ralsalia.gallery3d.tubeyeah.video;

import static com.ralsalia.gallery3d.tubeyeah.video.FeedData.await;
import static com.ralsalia.gallery3d.tubeyeah.video.FeedData.feed;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.tubeyeah.video.toro.media.PlaybackInfo;
import com.zalvilor.android.app.HiApplication;

import localserver.LocalServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = HiApplication.class)
public class SinglePlayerActivityTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    /**
     * setup() takes the activity to its resumed state; the video URI is the server base plus
     * "media/1.mp4", so server is expected to end in a slash.
     */
    private SinglePlayerActivity open(String server, long position) {
        return Robolectric.buildActivity(SinglePlayerActivity.class, SinglePlayerActivity.createIntent(
                RuntimeEnvironment.getApplication(), 7, Uri.parse(server + "media/1.mp4"), "",
                new PlaybackInfo(0, position), new Point(320, 180), new Point(320, 240), true, "Video 1", false))
                .setup().get();
    }

    @Test
    public void playsFromThePositionAndReturnsPositionAndState() throws Exception {
        // The server serves from the folder, so files written by feed afterwards are still found.
        String server = LocalServer.start(data.getRoot());
        feed(data.getRoot(), 1);
        SinglePlayerActivity activity = open(server, 3000);
        SimpleExoPlayer player = ((SimpleExoPlayerView) activity.findViewById(R.id.player_view)).getPlayer();
        // Polls for up to 10 s of real time until the player is ready and set to play.
        await("playback", () -> player.getPlaybackState() == ExoPlayer.STATE_READY && player.getPlayWhenReady());
        // Playback starts at the requested 3000 ms, so the position can only be at or past it.
        assertTrue(player.getCurrentPosition() >= 3000);
        activity.onBackPressed();
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(((PlaybackInfo) result.getParcelableExtra("toro:demo:player:result:playback")).getResumePosition() >= 3000);
        // The default of true means the extra must be present and false.
        assertFalse(result.getBooleanExtra("player:result:state", true));
        assertTrue(result.getBooleanExtra("custom:need:continue", false));

        // 9000 ms into a 10 s video leaves about one second to play.
        SinglePlayerActivity ending = open(server, 9000);
        SimpleExoPlayer endingPlayer = ((SimpleExoPlayerView) ending.findViewById(R.id.player_view)).getPlayer();
        await("playback", () -> endingPlayer.getPlaybackState() == ExoPlayer.STATE_READY);
        // Two seconds of looper time exceed that remaining second, so playback reaches its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ending.isFinishing());
        // The default of false means the extra must be present and true.
        assertTrue(shadowOf(ending).getResultIntent().getBooleanExtra("player:result:state", false));
    }
}
