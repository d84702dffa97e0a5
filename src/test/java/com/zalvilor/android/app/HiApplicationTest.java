package com.zalvilor.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralsalia.gallery3d.app.GalleryAppImpl;
import com.ralsalia.gallery3d.util.ThreadPool;
import com.zalvilor.android.cameralib.util.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HiApplicationTest {

    @Test
    public void startsWithItsServices() {
        HiApplication app = (HiApplication) RuntimeEnvironment.getApplication();
        assertSame(app, GalleryAppImpl.getInstance());
        assertTrue(GalleryAppImpl.isAppStarted);
        assertTrue(PreferenceHelper.getBoolean2(app, "isFirstStart", false));
        assertTrue(new File(HiApplication.filesPath).isDirectory());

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
}
