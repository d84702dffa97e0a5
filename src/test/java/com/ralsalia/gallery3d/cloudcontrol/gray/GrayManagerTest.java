/*
 * Checks GrayManager's stored feature switches after a served config. It also checks that a 404
 * from every endpoint leaves the switches of GrayManager, DiscoverManager and VideoFlowManager at
 * their defaults. LocalServer starts on an empty folder before each test, so a response exists
 * only if the test writes it.
 */
package com.ralsalia.gallery3d.cloudcontrol.gray;

import static localserver.TestData.await;
import static localserver.TestData.logs;
import static localserver.TestData.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.ralsalia.gallery3d.cloudcontrol.discover.DiscoverManager;
import com.ralsalia.gallery3d.cloudcontrol.flow.VideoFlowManager;
import com.ralsalia.gallery3d.util.DebugConfig;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GrayManagerTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        LocalServer.start(data.getRoot());
    }

    @Test
    public void fetchStoresFeatureSwitches() throws Exception {
        write(data.getRoot(), "gallery/gray", "{\"code\":\"0\",\"data\":{\"collageEnable\":false,"
                + "\"slideshowEnable\":true,\"similarPicsEnable\":false,\"editPicsEnable\":true}}");
        final GrayManager manager = GrayManager.getInstance();
        manager.requestGrayConfig();
        // Collage starts on, so its turning off shows that the served config has been stored.
        await(() -> !manager.isCollageOn());
        assertFalse(manager.isCollageOn());
        assertFalse(manager.isSimilarOn());
        assertTrue(manager.isSlideshowOn());
        assertTrue(manager.isEditOn());
    }

    @Test
    public void errorCodeKeepsStoredDefaults() throws Exception {
        GrayManager gray = GrayManager.getInstance();
        DiscoverManager discover = DiscoverManager.getInstance();
        VideoFlowManager flow = VideoFlowManager.getInstance();
        // Debug builds log the outcome of each fetch, which tells when the callbacks have run.
        Application app = RuntimeEnvironment.getApplication();
        // The flag is set before DebugConfig.init reads it; otherwise no log lines appear for the
        // await below to find.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        DebugConfig.init(app);
        // The data folder is empty: every path answers 404.
        gray.requestGrayConfig();
        discover.fetchDiscover();
        flow.requestVideoFlow();
        final String[] tags = {"GrayManager", "DiscoverManager", "VideoFlowManager"};
        // True only once all three tags have logged the 404; the first tag still lacking it ends
        // the check with false.
        await(() -> {
            for (String tag : tags) {
                if (!logs(tag).contains("responseCode = 404")) {
                    return false;
                }
            }
            return true;
        });
        for (String tag : tags) {
            assertTrue(tag, logs(tag).contains("responseCode = 404"));
        }
        // The defaults are every gray switch on, show state 1 and both video-flow switches on.
        assertTrue(gray.isCollageOn() && gray.isSlideshowOn() && gray.isSimilarOn() && gray.isEditOn());
        assertEquals(1, discover.getShowState());
        assertTrue(flow.isFeatureEnabled() && flow.isLocalVideoRecommendEnabled());
    }
}
