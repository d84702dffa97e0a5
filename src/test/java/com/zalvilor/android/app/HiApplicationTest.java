/*
 * Starts the application under Robolectric and checks what its start leaves behind: the shared app
 * instance and started flag, the first-start preference, the files directory, the discover string
 * and the first service it starts. A class-level temporary folder backs a local server that serves
 * a two-item video feed before any test runs, so the fetch made at start-up finds news. The other
 * tests check that an uncaught exception on another thread is written as a dump under the external
 * "crash" folder, and that a first start with the feed served shows six tiles on the gallery's
 * first page.
 */
package com.zalvilor.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.eldevan.ad.FamilyAD;
import com.eldevan.ad.service.StartScheduledService;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.GalleryActivity;
import com.ralsalia.gallery3d.app.GalleryAppImpl;
import com.ralsalia.gallery3d.app.TestMedia;
import com.ralsalia.gallery3d.tubeyeah.video.cache.NewsCache;
import com.ralsalia.gallery3d.util.ThreadPool;
import com.zalvilor.android.cameralib.util.PreferenceHelper;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import localserver.LocalServer;
import localserver.TestData;

@RunWith(RobolectricTestRunner.class)
public class HiApplicationTest {

    @ClassRule
    public static TemporaryFolder data = new TemporaryFolder();

    /** The video feed is served before the application starts. */
    @BeforeClass
    public static void serveTheFeed() throws Exception {
        // The server is started on the folder first and the feed file is written into it
        // afterwards. The body carries code "200" and two news entries with contentId 1 and 2.
        LocalServer.start(data.getRoot());
        TestData.write(data.getRoot(), "tubeyeah/videos", "{\"code\":\"200\",\"data\":{\"newsList\":["
                + "{\"contentId\":1,\"title\":\"A\"},{\"contentId\":2,\"title\":\"B\"}]}}");
    }

    @Test
    public void startsWithItsServices() {
        // The cast holds only while the manifest names HiApplication as the application class.
        HiApplication app = (HiApplication) RuntimeEnvironment.getApplication();
        assertSame(app, GalleryAppImpl.getInstance());
        assertTrue(GalleryAppImpl.isAppStarted);
        assertTrue(PreferenceHelper.getBoolean(app, "isFirstStart", false));
        assertTrue(new File(HiApplication.filesPath).isDirectory());
        assertEquals(R.string.discover, FamilyAD.getDiscoverResId());
        // The first service the application asked to start must be StartScheduledService.
        assertEquals(StartScheduledService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Each service is created on first use and then kept.
        assertSame(app.getDataManager(), app.getDataManager());
        // Each getter must return the same object on every call, so a getter that built a new pool
        // each time would fail here.
        assertSame(app.getThreadPool(), app.getThreadPool());
        assertSame(app.getLimitedThreadPool(), app.getLimitedThreadPool());
        assertNotNull(app.getImageCache());
        assertSame(app.getDownloadCache(), app.getDownloadCache());
        assertSame(app.getCacheService(), app.getCacheService());

        // get() blocks until the job has run on the pool. 42 comes back only if the job's context
        // reported no cancellation, and -1 otherwise.
        Integer result = app.getThreadPool().submit(new ThreadPool.Job<Integer>() {
            @Override
            public Integer run(ThreadPool.JobContext jc) {
                return jc.isCancelled() ? -1 : 42;
            }
        }).get();
        assertEquals(Integer.valueOf(42), result);
    }

    @Test
    public void anUncaughtExceptionIsDumpedUnderCrash() throws Exception {
        HiApplication app = (HiApplication) RuntimeEnvironment.getApplication();
        // Robolectric's storage starts "removed", where no dumps are kept: start again mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // onCreate is run again after mounting, and the dump check below depends on this second
        // start.
        app.onCreate();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("boom");
            }
        });
        thread.start();
        // join returns only after the thread has died of its exception, so the dump already exists
        // when the folder is listed.
        thread.join();

        File[] dumps = new File(app.getExternalFilesDir(null), "crash").listFiles();
        // Exactly one dump is expected. listFiles returns null if the folder was never made, and
        // the test then fails on length.
        assertEquals(1, dumps.length);
        String dump = new String(Files.readAllBytes(dumps[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(dump.contains("IllegalStateException: boom"));
    }

    @Test
    public void aFirstStartWithTheFeedServedShowsTheVideoTile() throws Exception {
        // The write permission is granted before the media is installed and the activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestMedia.install();
        // The news fetched at start are handed out (unlike getSize, takeNews starts no fetch).
        TestData.await(() -> !NewsCache.getInstance().takeNews(1).isEmpty());
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(0);
        // Setting the pager's item does not create the page's fragment and view at once, so the
        // test polls for both.
        TestMedia.waitFor(() -> activity.getFragmentAt(0) != null && activity.getFragmentAt(0).getView() != null);
        RecyclerView tiles = (RecyclerView) activity.getFragmentAt(0).getView().findViewById(R.id.feature_recycler_view);
        // The test waits until the adapter reports six items and position 5 has been laid out,
        // because findViewHolderForAdapterPosition returns null for rows that have no view.
        TestMedia.waitFor(() -> tiles.getAdapter().getItemCount() == 6 && tiles.findViewHolderForAdapterPosition(5) != null);
        assertEquals(6, tiles.getAdapter().getItemCount());
        // The last tile's button is tagged "1006".
        assertEquals("1006", tiles.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.item_btn).getTag());
    }
}
