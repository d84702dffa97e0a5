package com.zalvilor.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.eldevan.ad.FamilyAD;
import com.eldevan.ad.service.StartScheduledService;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.GalleryAppImpl;
import com.ralsalia.gallery3d.util.ThreadPool;
import com.zalvilor.android.cameralib.util.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HiApplicationTest {

    @Test
    public void startsWithItsServices() {
        HiApplication app = (HiApplication) RuntimeEnvironment.getApplication();
        assertSame(app, GalleryAppImpl.getInstance());
        assertTrue(GalleryAppImpl.isAppStarted);
        assertTrue(PreferenceHelper.getBoolean2(app, "isFirstStart", false));
        assertTrue(new File(HiApplication.filesPath).isDirectory());
        assertEquals(R.string.discover, FamilyAD.getDiscoverResId());
        assertEquals(StartScheduledService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Each service is created on first use and then kept.
        assertSame(app.getSettings(), app.getDataManager());
        assertSame(app.getThreadPool(), app.getThreadPool());
        assertSame(app.getLimitedThreadPool(), app.getLimitedThreadPool());
        assertNotNull(app.getImageCache());
        assertSame(app.getDownloadCache(), app.getDownloadCache());
        assertSame(app.getCacheService(), app.getCacheService());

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
        app.onCreate();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("boom");
            }
        });
        thread.start();
        thread.join();

        File[] dumps = new File(app.getExternalFilesDir(null), "crash").listFiles();
        assertEquals(1, dumps.length);
        String dump = new String(Files.readAllBytes(dumps[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(dump.contains("IllegalStateException: boom"));
    }
}
