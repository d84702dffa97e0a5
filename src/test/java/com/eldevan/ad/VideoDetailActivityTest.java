/*
 * Opens the video detail page with a local video and a store link. Playback must start on its own,
 * a tap on the player must pause it and show the pause marker, and a second tap must resume it.
 * The download button must then start an activity for the store link. A browser activity is
 * registered first so that the link has a handler to resolve to.
 */
package com.eldevan.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;

import com.ralsalia.standin.video.TestVideos;
import com.waynell.videolist.widget.TextureVideoView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoDetailActivityTest {

    @Test
    public void playsPausesResumesAndOpensStorePage() throws Exception {
        String video = TestVideos.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "promo.mp4"), 10, 2)
                .getPath();
        String store = "https://play.google.com/store/apps/details?id=p.one";
        // The browser gets a default-category https view filter, so an ACTION_VIEW intent for the
        // store link finds a match in the shadow package manager.
        ComponentName browser = new ComponentName("b.rowser", "b.rowser.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, view);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoDetailActivity.class)
                .putExtra("name", "One").putExtra("videoUrl", video).putExtra("gpUrl", store)
                .putExtra("button_text", "Install");
        VideoDetailActivity activity = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
        // Idling runs the pending main-looper work so the player has started before isPlaying is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        TextureVideoView player = activity.findViewById(R.id.videoView);
        assertTrue(player.isPlaying());

        player.performClick();
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_pause).getVisibility());
        player.performClick();
        assertTrue(player.isPlaying());

        activity.findViewById(R.id.app_download).performClick();
        // Only the data string is compared, so any activity that takes the link satisfies the
        // check.
        assertEquals(store, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
