/*
 * Serves video-flow JSON from a temporary folder through LocalServer and checks what
 * VideoFlowManager keeps from it. setUp starts the server before each test, and write places a
 * response at a request path. await then polls until the manager's asynchronous work shows in its
 * getters.
 */
package com.ralsalia.gallery3d.cloudcontrol.flow;

import static localserver.TestData.await;
import static localserver.TestData.write;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoFlowManagerTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private final VideoFlowManager manager = VideoFlowManager.getInstance();

    @Before
    public void setUp() throws Exception {
        LocalServer.start(data.getRoot());
    }

    @Test
    public void fetchStoresFeatureAndDefaultSwitches() throws Exception {
        write(data.getRoot(), "gallery/videoflow",
                "{\"code\":\"0\",\"data\":{\"videoFlow\":{\"function\":{\"featureEnable\":0,\"localVideoRecommend\":0}}}}");
        manager.requestVideoFlow();
        // Both switches start on, so waiting for the feature to turn off shows that the response
        // has been stored.
        await(() -> !manager.isFeatureEnabled());
        assertFalse(manager.isFeatureEnabled());
        assertFalse(manager.isLocalVideoRecommendEnabled());
        manager.setLocalVideoRecommendEnabled(true);
        assertTrue(manager.isLocalVideoRecommendEnabled());
    }

    @Test
    public void gateOpensOnceFeatureIsOnAndNewsAreCached() throws Exception {
        // While the feed has no news the gate stays shut.
        assertFalse(manager.isEnabled());
        // No request is issued here; the test only waits until isEnabled turns true once two news
        // items are served.
        write(data.getRoot(), "tubeyeah/videos", "{\"code\":\"200\",\"data\":{\"newsList\":["
                + "{\"contentId\":1,\"title\":\"A\"},{\"contentId\":2,\"title\":\"B\"}]}}");
        await(manager::isEnabled);
        assertTrue(manager.isEnabled());
    }
}
