/*
 * Puts one guide of each type into the cached feed, opens the list activity and checks that each
 * entry gets the holder for its type, in feed order. It also checks that the video entry plays and
 * that the card shows its rating. A click on the video must open the detail page with the video
 * path and log the discover events. The feed is read from DiskCache, so building the list needs no
 * server reply.
 */
package com.eldevan.ad;

import static localserver.TestData.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.eldevan.ad.holder.CardHolder;
import com.eldevan.ad.holder.DetailsHolder;
import com.eldevan.ad.holder.PictureHolder;
import com.eldevan.ad.holder.VideosHolder;
import com.eldevan.ad.utils.DiskCache;
import com.ralsalia.standin.video.TestVideos;
import com.zalvilor.android.app.FamilyAdTracker;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class FamilyAdListActivityTest {

    @Test
    public void showsEachGuideByItsTypePlaysTheVideoAndOpensPages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A real local video file is used as videoUrl so the player has something to open. The
        // same path must come back as an extra of the detail page.
        String video = TestVideos.write(new File(app.getCacheDir(), "promo.mp4"), 10, 2).getPath();
        FamilyAD.init(app, new FamilyAdTracker());
        DiskCache.get(app).put("guide_datas", "["
                + "{\"type\":4,\"name\":\"Vid\",\"videoUrl\":\"" + video + "\",\"gpUrl\":\"https://s/v\","
                + "\"images\":[{\"url\":\"http://127.0.0.1:9/cover.png\"}]},"
                + "{\"type\":1,\"name\":\"Card\",\"gpUrl\":\"https://s/c\",\"rating\":4.5},"
                + "{\"type\":2,\"name\":\"Details\"},{\"type\":3,\"name\":\"Picture\"}]");

        FamilyAdListActivity activity = Robolectric.buildActivity(FamilyAdListActivity.class).setup().get();
        // Idling runs the pending main-looper work, so layout and playback start are done before
        // the holders are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.ad_list);
        Class<?>[] holders = {VideosHolder.class, CardHolder.class, DetailsHolder.class, PictureHolder.class};
        for (int i = 0; i < holders.length; i++) {
            assertEquals(holders[i], list.findViewHolderForAdapterPosition(i).getClass());
        }
        VideosHolder videoItem = (VideosHolder) list.findViewHolderForAdapterPosition(0);
        assertTrue("active video item plays", videoItem.videoView.isPlaying());

        CardHolder card = (CardHolder) list.findViewHolderForAdapterPosition(1);
        assertEquals(4.5f, card.mGpBar.getRating(), 0.01f);
        videoItem.mRlVideo.performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(video, page.getStringExtra("videoUrl"));
        // logs collects the Analytics log output. The module show count of 1 and the jump value of
        // 4 must both appear, and the 4 matches the type of the clicked video entry.
        String events = logs("Analytics");
        assertTrue(events, events.contains("st_discover_pv") && events.contains("st_discover_video_play")
                && events.contains("st_discover_module_show=1") && events.contains("st_discover_module_jump=4"));
    }
}
