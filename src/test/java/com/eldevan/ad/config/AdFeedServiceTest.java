/*
 * Runs the ad feed against LocalServer, which is rooted at a temporary folder, so each test sets
 * the reply by writing the file at the feed path. One test follows FamilyAD.init to the
 * StartScheduledService it starts and runs that service to fill DiskCache. It then deletes the
 * file to show that a later getData answers from the cache. The other test checks that a reply
 * without data goes to onError and leaves the cache empty.
 */
package com.eldevan.ad.config;

import static localserver.TestData.await;
import static localserver.TestData.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.eldevan.ad.FamilyAD;
import com.eldevan.ad.bean.GuidesBean;
import com.eldevan.ad.okhttp.callback.JsonDataCryptorCallback;
import com.eldevan.ad.service.StartScheduledService;
import com.eldevan.ad.utils.DiskCache;
import com.zalvilor.android.app.FamilyAdTracker;

import java.io.File;
import java.util.List;

import localserver.LocalServer;
import okhttp3.Call;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdFeedServiceTest {

    static final String FEED = "promo/api/v1/guideAmountXc";

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private List<GuidesBean> guides;
    private Exception error;

    /**
     * The callback only records its outcome. The error test polls for it with await, but the
     * cached read is asserted right after getData, so a cache hit must reach onResponse before
     * getData returns.
     */
    private final JsonDataCryptorCallback<List<GuidesBean>> callback = new JsonDataCryptorCallback<List<GuidesBean>>() {
        @Override
        public void onError(Call call, Exception e, int id) {
            error = e;
        }

        @Override
        public void onResponse(List<GuidesBean> response, int id) {
            guides = response;
        }
    };

    @Before
    public void setUp() throws Exception {
        LocalServer.start(data.getRoot());
        FamilyAD.init(app, new FamilyAdTracker());
    }

    @Test
    public void startFetchesFeedIntoCacheAndLaterReadsCacheFirst() throws Exception {
        write(data.getRoot(), FEED, "{\"code\":\"0\",\"data\":{\"guides\":["
                + "{\"type\":1,\"name\":\"One\",\"packageName\":\"p.one\"},"
                + "{\"type\":2,\"name\":\"Two\",\"packageName\":\"p.two\"}]}}");
        Intent started;
        // init may start other services as well, so the loop skips them until it reaches the
        // scheduled one. If that service was never started, getNextStartedService returns null and
        // the loop ends with a NullPointerException instead of an assertion failure.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!StartScheduledService.class.getName().equals(started.getComponent().getClassName()));
        assertEquals(StartScheduledService.ACTION_INIT_COMMON_ALL, started.getAction());
        // The service is driven by hand because Robolectric records started services without
        // running them.
        Robolectric.buildService(StartScheduledService.class, started).create().startCommand(0, 1);
        final DiskCache cache = DiskCache.get(app);
        await(() -> cache.getAsString("app_names") != null);
        // app_names holds the package names of the guides as a JSON array, in feed order.
        assertEquals("[\"p.one\",\"p.two\"]", cache.getAsString("app_names"));

        // With the file gone the server has nothing at the feed path, so the guide names can only
        // come from the cache.
        new File(data.getRoot(), FEED).delete();
        new AdFeedService().getData(callback);
        assertEquals("Two", guides.get(1).getName());
    }

    @Test
    public void responseWithoutDataIsReportedAsError() throws Exception {
        write(data.getRoot(), FEED, "{\"code\":\"1\",\"message\":\"no guides\"}");
        new AdFeedService().getData(callback);
        await(() -> error != null);
        assertNotNull(error);
        assertNull(guides);
        // A failed reply must not write the guide_datas cache entry.
        assertNull(DiskCache.get(app).getAsString("guide_datas"));
    }
}
