/*
 * Checks NewsCache against the local server: feed writes the given contentIds as a newsList to
 * tubeyeah/videos, prefetch loads them asynchronously, and takeNews hands them out in feed order,
 * wrapping round and refilling once a take has run past the end.
 */
package com.ralsalia.gallery3d.tubeyeah.video.cache;

import static localserver.TestData.await;
import static localserver.TestData.write;
import static org.junit.Assert.assertEquals;

import com.ralsalia.gallery3d.tubeyeah.video.bean.News;

import localserver.LocalServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewsCacheTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void prefetchFillsTheRingAndTakingPastItsEndRefillsIt() throws Exception {
        LocalServer.start(data.getRoot());
        feed(901, 902, 903);
        NewsCache cache = new NewsCache();
        cache.prefetch();
        await(() -> cache.getSize() == 3);
        // Asking for 5 when 3 are held returns only those 3.
        assertEquals(Arrays.asList(901L, 902L, 903L), ids(cache.takeNews(5)));

        feed(904, 905, 906, 907);
        // The earlier take of five ran past the end, so these two wrap to 901 and 902 while a
        // refill from the new four-item feed brings the size to 4; the next take then starts at
        // 904.
        assertEquals(Arrays.asList(901L, 902L), ids(cache.takeNews(2)));
        await(() -> cache.getSize() == 4);
        assertEquals(Arrays.asList(904L), ids(cache.takeNews(1)));
    }

    private void feed(int... ids) throws Exception {
        StringBuilder news = new StringBuilder();
        for (int id : ids) {
            // A comma goes only between elements, so ids 901 and 902 give
            // {"contentId":901},{"contentId":902}.
            news.append(news.length() > 0 ? "," : "").append("{\"contentId\":").append(id).append('}');
        }
        write(data.getRoot(), "tubeyeah/videos", "{\"code\":\"200\",\"data\":{\"newsList\":[" + news + "]}}");
    }

    private static List<Long> ids(List<News> list) {
        List<Long> ids = new ArrayList<>();
        for (News news : list) {
            ids.add(news.contentId);
        }
        return ids;
    }
}
