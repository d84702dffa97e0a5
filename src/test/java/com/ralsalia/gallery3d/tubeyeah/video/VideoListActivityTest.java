/*
 * Robolectric tests that drive VideoListActivity against a local server started over each test's
 * temporary folder. Each test writes feed data into that folder with the FeedData helpers, sets
 * the network type, builds the activity and then polls with await until the list reaches the state
 * it checks. The tests cover four things: playback of the first card and its prompt on mobile
 * data, pull-to-refresh and paging, the no-network image and its retry, and the error control on a
 * card whose video fails.
 */
package com.ralsalia.gallery3d.tubeyeah.video;

import static com.ralsalia.gallery3d.tubeyeah.video.FeedData.await;
import static com.ralsalia.gallery3d.tubeyeah.video.FeedData.feed;
import static com.ralsalia.gallery3d.tubeyeah.video.FeedData.network;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.tubeyeah.video.bean.News;
import com.ralsalia.gallery3d.tubeyeah.video.list.VideoCardHolder;
import com.ralsalia.gallery3d.tubeyeah.video.toro.widget.Container;
import com.zalvilor.android.app.HiApplication;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = HiApplication.class)
public class VideoListActivityTest {

    /**
     * A new folder for every test, deleted afterwards, so feed files written by one test never
     * reach another.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // The server serves the same folder the tests later write feed files into, so what they
        // write is what the activity loads.
        LocalServer.start(data.getRoot());
    }

    @Test
    public void showsCardsPlaysTheMostVisibleAndAsksOnMobileData() throws Exception {
        feed(data.getRoot(), 1, 2, 3);
        network(ConnectivityManager.TYPE_WIFI);
        VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        Container list = (Container) activity.findViewById(R.id.content_panel);
        // Playback starts asynchronously after setup, so the test polls for it instead of
        // asserting at once.
        await("the first card playing", () -> list.getCurrentPlayer() != null && list.getCurrentPlayer().isPlaying());
        VideoCardHolder first = (VideoCardHolder) list.findViewHolderForAdapterPosition(0);
        // The container's current player must be the holder at adapter position 0, so the first
        // card is the one that plays.
        assertSame(first, list.getCurrentPlayer());
        // These texts come from what FeedData writes for id 1, so changing that data changes these
        // expectations.
        assertEquals("Video 1", first.titleView.getText().toString());
        assertEquals("1.5K", first.viewsView.getText().toString());
        assertEquals("00:10", first.durationView.getText().toString());
        await("the thumbnail", () -> first.thumbView.getDrawable() != null);

        // Switching to mobile data while the card plays must pause it and show the prompt; tapping
        // continue must resume it.
        network(ConnectivityManager.TYPE_MOBILE);
        await("the mobile data prompt", () -> !first.isPlaying());
        assertEquals(View.VISIBLE, first.itemView.findViewById(R.id.mobile_data_view).getVisibility());
        first.itemView.findViewById(R.id.mobile_data_continue_btn).performClick();
        await("playing on mobile data", first::isPlaying);

        // The framework sends ACTION_AUDIO_BECOMING_NOISY when audio output changes, such as when
        // headphones are unplugged; the card must pause on it.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        await("the pause on noisy audio", () -> !first.isPlaying());
    }

    @Test
    public void refreshPutsNewItemsOnTopAndScrollingAppends() throws Exception {
        feed(data.getRoot(), 1, 2, 3);
        VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        Container list = (Container) activity.findViewById(R.id.content_panel);
        // The adapter count is one above the number of news items here: three ids give 4, and each
        // later one-id feed adds one, giving 5 and then 6.
        await("the feed", () -> list.getAdapter().getItemCount() == 4);

        feed(data.getRoot(), 4);
        // The private mListener field is read by reflection so onRefresh runs the way a pull
        // gesture would trigger it.
        Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(activity.findViewById(R.id.swipe_refresh_widget))).onRefresh();
        await("the refreshed feed", () -> list.getAdapter().getItemCount() == 5);
        // A refresh puts the new id 4 at position 0, ahead of 1, 2 and 3.
        assertEquals(4, newsAt(list, 0));

        feed(data.getRoot(), 5);
        // Scrolling toward the end loads the next page; scrollToPosition then gives position 4 a
        // bound holder before newsAt reads it.
        list.smoothScrollToPosition(4);
        await("the next page", () -> list.getAdapter().getItemCount() == 6);
        list.scrollToPosition(4);
        await("the last card", () -> list.findViewHolderForAdapterPosition(4) != null);
        // Ids are now 4, 1, 2, 3, 5 from position 0, so id 5 is appended at position 4 and
        // position 3 still holds id 3.
        assertEquals(5, newsAt(list, 4));
        assertEquals(3, newsAt(list, 3));
    }

    @Test
    public void noNetworkShowsItsImageAndATapRetries() throws Exception {
        // Passing null makes the activity see no connection at all, which must show the no-network
        // image.
        network(null);
        VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        View noNetwork = activity.findViewById(R.id.no_network_iv);
        await("the no-network image", () -> noNetwork.getVisibility() == View.VISIBLE);

        // The feed and wifi are ready before the tap, so the retry finds one item (count 2) and
        // hides the image.
        feed(data.getRoot(), 1);
        network(ConnectivityManager.TYPE_WIFI);
        noNetwork.performClick();
        Container list = (Container) activity.findViewById(R.id.content_panel);
        await("the feed", () -> list.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, noNetwork.getVisibility());
    }

    @Test
    public void aCardWhoseVideoFailsToLoadOffersARetry() throws Exception {
        // An id of its own, so no stream resolved by another test is cached for its page.
        feed(data.getRoot(), 9);
        // The page for id 9 lists one stream under the server's media path; the test expects that
        // stream to fail and the card's error icon to appear.
        FeedData.page(data.getRoot(), 9,
                "{\"url\":\"${server}/media/missing.mp4\",\"format\":\"video/mp4\",\"resolution\":\"360p\"}", 10, 11);
        network(ConnectivityManager.TYPE_WIFI);
        VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        Container list = (Container) activity.findViewById(R.id.content_panel);
        await("the card", () -> list.findViewHolderForAdapterPosition(0) != null);
        VideoCardHolder card = (VideoCardHolder) list.findViewHolderForAdapterPosition(0);
        await("the retry control", () -> card.errorIcon.getVisibility() == View.VISIBLE);
    }

    /**
     * Reads the News bound to a holder through its itemView tag; it throws if the position has no
     * holder, so callers first wait for it or scroll it into view.
     */
    private static long newsAt(Container list, int position) {
        return ((News) list.findViewHolderForAdapterPosition(position).itemView.getTag()).contentId;
    }
}
