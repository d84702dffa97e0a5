package com.ralsalia.gallery3d.tubeyeah.video;

import static localserver.TestData.await;
import static localserver.TestData.write;
import static org.junit.Assert.assertEquals;

import com.ralsalia.gallery3d.tubeyeah.video.bean.News;
import com.ralsalia.gallery3d.tubeyeah.video.callback.NewsCallback;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import localserver.LocalServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoListLoaderTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void requestReturnsNewsList() throws Exception {
        LocalServer.start(data.getRoot());
        write(data.getRoot(), "tubeyeah/videos", "{\"code\":\"200\",\"data\":{\"newsList\":["
                + "{\"contentId\":7,\"title\":\"A\",\"videoUrl\":\"${server}/watch/7\"},{\"contentId\":8,\"title\":\"B\"}]}}");
        final AtomicReference<List<News>> news = new AtomicReference<>();
        VideoListLoader.getInstance().requestVideoList(new NewsCallback() {
            @Override
            public void onFailure() {
            }

            @Override
            public void onSuccess(List<News> newsList) {
                news.set(newsList);
            }
        }, 10);
        await(() -> news.get() != null);
        assertEquals(2, news.get().size());
        assertEquals(7, news.get().get(0).contentId);
        assertEquals("B", news.get().get(1).title);
    }
}
