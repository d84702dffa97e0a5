/*
 * Exercises the create page, the first page of the main gallery screen, under Robolectric. Each
 * test installs media through TestMedia, builds GalleryActivity, moves the pager to page 0 and
 * polls until the page's views and recycler adapters are ready before tapping. Tool tiles are read
 * from feature_recycler_view and recent camera photos from recent_recycler_view. Each tap is
 * checked through the next intent the activity started. Shared preferences, a local HTTP server on
 * a temporary folder and the news cache are all set up before the activity is built, so the page
 * reads them while it loads.
 */
package com.ralsalia.gallery3d.app.fragment;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.eldevan.ad.FamilyAdListActivity;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.EditPickPicActivity;
import com.ralsalia.gallery3d.app.FilterSelectionModeActivity;
import com.ralsalia.gallery3d.app.GalleryActivity;
import com.ralsalia.gallery3d.app.TestMedia;
import com.ralsalia.gallery3d.similar.SimilarPicActivity;
import com.ralsalia.gallery3d.tubeyeah.video.VideoListActivity;
import com.ralsalia.gallery3d.tubeyeah.video.cache.NewsCache;
import com.ralsalia.gallery3d.ui.GPRateView;
import com.ralsalia.standin.video.TestVideos;
import com.zalvilor.android.hicamera.edit.EditImageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.LocalServer;
import localserver.TestData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateFragmentTest {

    /**
     * Temporary folder that the local server serves its files from in the video feed test.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    /**
     * Returns the clickable button inside a tile, not the tile's root view; the holder must
     * already be laid out, or the lookup throws.
     */
    private static View tile(RecyclerView tiles, int position) {
        return tiles.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_btn);
    }

    @Test
    public void theCreatePageOffersItsToolsAndTheCameraPhotos() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Two camera photos and one in another folder, so the recent list can show that it keeps
        // only the camera folder.
        TestMedia.install("DCIM/Camera/a.jpg", "DCIM/Camera/b.jpg", "Pictures/Trip/c.jpg");
        // The server has switched the video feed off.
        RuntimeEnvironment.getApplication().getSharedPreferences("video_flow_manager", 0).edit()
                .putBoolean("feature_enable", false).commit();
        // The preference is written before the activity is built, so the create page starts with
        // the video feed turned off.
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(0);
        TestMedia.waitFor(() -> activity.getFragmentAt(0) != null && activity.getFragmentAt(0).getView() != null);
        View page = activity.getFragmentAt(0).getView();
        RecyclerView tiles = (RecyclerView) page.findViewById(R.id.feature_recycler_view);
        RecyclerView recent = (RecyclerView) page.findViewById(R.id.recent_recycler_view);
        // Waits for three recent items and for position 2 to be laid out, since position 2 is
        // tapped below.
        TestMedia.waitFor(() -> recent.getAdapter().getItemCount() == 3 && recent.findViewHolderForAdapterPosition(2) != null);
        // Collage, slideshow, similar photos, edit and discover; the video feed is off.
        assertEquals(5, tiles.getAdapter().getItemCount());
        // The promo cell, then the camera folder's two photos.
        assertEquals(3, recent.getAdapter().getItemCount());

        // Position 2 is the second camera photo after the promo cell; tapping it should open the
        // editor with that photo's path.
        recent.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item).performClick();
        // getNextStartedActivity removes the intent it returns, so each later call sees only
        // intents started after this one.
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditImageActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(new File(edit.getStringExtra("photoPath")).getPath().contains("DCIM/Camera/"));

        tile(tiles, 0).performClick();
        Intent collage = shadowOf(activity).getNextStartedActivity();
        // The collage intent is checked by resolving it through the package manager rather than by
        // reading a component, and it must carry selection tag 4.
        assertEquals(4, collage.getIntExtra("SELECTION_TAG", 0));
        assertEquals(FilterSelectionModeActivity.class.getName(),
                activity.getPackageManager().resolveActivity(collage, 0).activityInfo.name);
        // A real 310 ms pause separates this tap from the next tile tap; the same pause comes
        // before each later tile tap in this file.
        Thread.sleep(310);
        tile(tiles, 2).performClick();
        assertEquals(SimilarPicActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Thread.sleep(310);
        tile(tiles, 3).performClick();
        assertEquals(EditPickPicActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The store's page opens in a browser.
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        // Registers a browser activity for https VIEW intents, so the store-page links below
        // resolve to an activity and are recorded as started.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
        // The promo cell opens its app's store page when the app is not installed.
        recent.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ad_item).performClick();
        // The promo cell's intent must carry a store link with an id= query.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("id="));

        // Rate us asks with the panel first; its thumb opens the app's store page.
        shadowOf(activity).clickMenuItem(R.id.action_more);
        // Robolectric keeps the most recently shown popup, which here is the overflow menu opened
        // by the action_more item.
        PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        more.getContentView().findViewById(R.id.rate_us).performClick();
        GPRateView panel = (GPRateView) page.findViewById(R.id.gp_rate_view);
        assertEquals(View.VISIBLE, panel.getVisibility());

        panel.findViewById(R.id.thumb_up_lay).performClick();
        // The thumb-up link must end with the app's own package name as the id, and the panel
        // hides afterwards.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("id=" + activity.getPackageName()));
        assertEquals(View.GONE, panel.getVisibility());
        // The panel is shown again so the close button's path can be checked separately from
        // thumb-up.
        panel.show();
        panel.findViewById(R.id.close).performClick();
        // Hiding after close is polled for because it may not happen within the click itself; the
        // click also logs RateUs_Close under the Analytics tag.
        TestMedia.waitFor(() -> panel.getVisibility() == View.GONE);
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.equals("RateUs_Close")));
    }

    @Test
    public void theSlideshowTileShowsThePhotosInTurnAndEndsOnTheCreatePage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A video is written into the camera folder beside the photos, so the slideshow has to
        // skip it.
        TestVideos.write(new File(TestMedia.root(), "DCIM/Camera/v.mp4"), 30, 1);
        String[] photos = {"DCIM/Camera/a.jpg", "DCIM/Camera/bb.jpg", "Pictures/Trip/ccc.jpg"};
        TestMedia.install(photos);
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        ViewPager pages = (ViewPager) activity.findViewById(R.id.view_pager);
        pages.setCurrentItem(0);
        // The photos page, fragment index 1, reaching four items marks the installed media as
        // loaded before the slideshow starts.
        TestMedia.waitFor(() -> activity.getFragmentAt(0).getView() != null
                && ((PhotosFragment) activity.getFragmentAt(1)).getAdapter().getItemCount() == 4);
        RecyclerView tiles = (RecyclerView) activity.getFragmentAt(0).getView().findViewById(R.id.feature_recycler_view);
        TestMedia.waitFor(() -> tiles.findViewHolderForAdapterPosition(1) != null);
        tile(tiles, 1).performClick();
        // Runs the queued main-looper work so the slideshow view exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView shown = (ImageView) activity.findViewById(R.id.id_slideShowAdapter);
        // Each photo in turn, a few seconds each and without a touch; the video is left out.
        List<String> left = new ArrayList<>(Arrays.asList(photos));
        // One round per photo. Each round waits until the shown image matches, within 12 in red, a
        // photo not yet matched, removes that photo from left, and then advances the looper clock
        // three seconds toward the next photo. removeIf returns true only when it removes
        // something, so a photo already seen never ends a round.
        for (int i = 0; i < photos.length; i++) {
            TestVideos.idleUntil("a photo not shown yet",
                    () -> left.removeIf(p -> Math.abs(TestMedia.shownRed(shown) - TestMedia.red(p)) < 12));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        // After the last photo the slideshow view is gone, and the screen is back on the create
        // page with its toolbar shown.
        assertNull(activity.findViewById(R.id.id_slideShowAdapter));
        assertEquals(0, pages.getCurrentItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void withCachedNewsTheVideoTileOpensTheFeedAndDiscoverItsApps() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestMedia.install();
        // Starts the local HTTP server on the temporary folder; the next line writes a reply with
        // two news entries under tubeyeah/videos.
        LocalServer.start(data.getRoot());
        TestData.write(data.getRoot(), "tubeyeah/videos", "{\"code\":\"200\",\"data\":{\"newsList\":["
                + "{\"contentId\":1,\"title\":\"A\"},{\"contentId\":2,\"title\":\"B\"}]}}");
        // The cache is filled before the activity is built, and the test waits for at least two
        // entries, so the create page finds news and shows a sixth tile.
        NewsCache.getInstance().prefetch();
        TestData.await(() -> NewsCache.getInstance().getSize() >= 2);
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(0);
        TestMedia.waitFor(() -> activity.getFragmentAt(0) != null && activity.getFragmentAt(0).getView() != null);
        RecyclerView tiles = (RecyclerView) activity.getFragmentAt(0).getView().findViewById(R.id.feature_recycler_view);
        TestMedia.waitFor(() -> tiles.getAdapter().getItemCount() == 6 && tiles.findViewHolderForAdapterPosition(5) != null);
        // The sixth tile, at position 5, is the video tile and carries the tag 1006.
        assertEquals("1006", tile(tiles, 5).getTag());
        // The video tile answers once its picture is shown.
        TestMedia.waitFor(() -> tile(tiles, 5).hasOnClickListeners());
        tile(tiles, 5).performClick();
        assertEquals(VideoListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Thread.sleep(310);
        // Tile 4 is the discover tile and opens FamilyAdListActivity.
        tile(tiles, 4).performClick();
        assertEquals(FamilyAdListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
