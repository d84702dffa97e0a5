/*
 * Drives the video detail screen against a local HTTP server over a temporary folder, with Wi-Fi
 * connected before each test. FeedData writes video 1 with related videos 2 and 3, or a page with
 * no stream for the last test. The tests check playback from a resume position, the related list
 * and a click into it, the automatic move to the first related video at the end, and the retry tip
 * for a page without a stream. open builds the activity from its createIntent, and player reads
 * the player from the activity's view.
 */
package com.ralsalia.gallery3d.tubeyeah.video;

import static com.ralsalia.gallery3d.tubeyeah.video.FeedData.await;
import static com.ralsalia.gallery3d.tubeyeah.video.FeedData.feed;
import static com.ralsalia.gallery3d.tubeyeah.video.FeedData.network;
import static com.ralsalia.gallery3d.tubeyeah.video.FeedData.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.tubeyeah.video.toro.media.PlaybackInfo;
import com.zalvilor.android.app.HiApplication;

import localserver.LocalServer;

import org.junit.Before;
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
public class VideoDetailActivityTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    /**
     * The server's base URL, reset by setUp before each test and used to build and compare page
     * URLs.
     */
    private String server;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start(data.getRoot());
        // Marks a connected Wi-Fi network as active and broadcasts the change before any activity
        // starts.
        network(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * The order 5 comes back in the result under "toro:demo:player:result:order"; "1.5K" matches
     * the feed's 1500 views, and "feed" is the starting source.
     */
    private VideoDetailActivity open(int id, PlaybackInfo playbackInfo) {
        return Robolectric.buildActivity(VideoDetailActivity.class, VideoDetailActivity.createIntent(
                RuntimeEnvironment.getApplication(), 5, server + "tubeyeah/watch/" + id, playbackInfo,
                "Video " + id, "1.5K", false, "feed")).setup().get();
    }

    /**
     * Can return null before the activity has set a player on the view, so the waits check for
     * null first.
     */
    private static SimpleExoPlayer player(Activity activity) {
        return ((SimpleExoPlayerView) activity.findViewById(R.id.player_view)).getPlayer();
    }

    @Test
    public void playsFromThePositionListsRelatedVideosAndOpensOne() throws Exception {
        feed(data.getRoot(), 1);
        VideoDetailActivity activity = open(1, new PlaybackInfo(0, 4000));
        await("playback", () -> player(activity) != null && player(activity).getPlayWhenReady()
                && player(activity).getPlaybackState() == ExoPlayer.STATE_READY);
        // Playback starts at 4000 ms, so the position cannot be below it.
        assertTrue(player(activity).getCurrentPosition() >= 4000);

        // title, header, video 2, divider, video 3
        RecyclerView related = (RecyclerView) activity.findViewById(R.id.vd_rv);
        // The count is read right after playback is ready, so the related list must already be
        // filled by then.
        assertEquals(5, related.getAdapter().getItemCount());
        // Layout may not have bound row 2 yet, so the test waits for its holder.
        await("the related rows", () -> related.findViewHolderForAdapterPosition(2) != null);
        View second = related.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Video 2", ((TextView) second.findViewById(R.id.title_view)).getText().toString());

        // The click must start the next page under "custom:news:name", finish this activity, and
        // return the order, a resume position of at least 4000 ms and a false continue flag.
        second.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(server + "tubeyeah/watch/2", next.getStringExtra("custom:news:name"));
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(5, result.getIntExtra("toro:demo:player:result:order", -1));
        PlaybackInfo info = result.getParcelableExtra("toro:demo:player:result:playback");
        assertTrue(info.getResumePosition() >= 4000);
        // The default of true means the extra must be present and false.
        assertFalse(result.getBooleanExtra("custom:need:continue", true));
    }

    @Test
    public void theEndMovesToTheFirstRelatedVideo() throws Exception {
        feed(data.getRoot(), 1);
        // 9000 ms into the 10 s video leaves about one second.
        VideoDetailActivity activity = open(1, new PlaybackInfo(0, 9000));
        await("playback", () -> player(activity) != null && player(activity).getPlaybackState() == ExoPlayer.STATE_READY);
        // Two seconds of looper time carry playback past its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(server + "tubeyeah/watch/2", next.getStringExtra("custom:news:name"));
        // The source changes from "feed", given when the activity was opened, to "recommend" for a
        // video reached from the related list.
        assertEquals("recommend", next.getStringExtra("custom:source"));
    }

    @Test
    public void aPageWithoutVideoStreamShowsTheRetryTip() throws Exception {
        // An empty streams string gives an empty videoStreams array; video 2 is still listed as
        // related, and no feed is written.
        page(data.getRoot(), 1, "", 2);
        // No playback info is passed, so there is no resume position.
        VideoDetailActivity activity = open(1, null);
        View retry = activity.findViewById(R.id.empty_refresh_tip);
        await("the retry tip", () -> retry.getVisibility() == View.VISIBLE);
        // Once the tip shows, the loading view must be gone, not just hidden behind it.
        assertEquals(View.GONE, activity.findViewById(R.id.load_data_view).getVisibility());
    }
}
