package com.ralsalia.gallery3d.tubeyeah.video;

import static localserver.TestData.write;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ralsalia.standin.video.TestVideos;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * The video server's data for the feed tests: the feed, a page per video and its 10 s video.
 */
final class FeedData {

    private FeedData() {
    }

    /**
     * The feed lists these ids ("Video N", 1500 views, 10 s, a thumbnail); each page has a 360p
     * mp4 stream and the next two ids as related videos.
     */
    static void feed(File root, int... ids) throws Exception {
        StringBuilder news = new StringBuilder();
        for (int id : ids) {
            news.append(news.length() > 0 ? "," : "").append("{\"contentId\":").append(id)
                    .append(",\"title\":\"Video ").append(id).append("\",\"viewCount\":1500,\"duration\":10,")
                    .append("\"videoUrl\":\"").append(pageUrl(id))
                    .append("\",\"contentImages\":[{\"thumbnail\":\"${server}/media/thumb.png\"}]}");
            page(root, id, "{\"url\":\"${server}/media/" + id + ".mp4\",\"format\":\"video/mp4\",\"resolution\":\"360p\"}",
                    id + 1, id + 2);
        }
        try (OutputStream out = new FileOutputStream(new File(root, "media/thumb.png"))) {
            Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        write(root, "tubeyeah/videos", "{\"code\":\"200\",\"data\":{\"newsList\":[" + news + "]}}");
    }

    static void page(File root, int id, String streams, int... related) throws Exception {
        StringBuilder items = new StringBuilder();
        for (int r : related) {
            items.append(items.length() > 0 ? "," : "").append("{\"url\":\"").append(pageUrl(r))
                    .append("\",\"name\":\"Video ").append(r).append("\",\"viewCount\":20,\"duration\":10}");
        }
        write(root, "tubeyeah/watch/" + id, "{\"videoStreams\":[" + streams + "],\"relatedStreams\":[" + items + "]}");
        File video = new File(root, "media/" + id + ".mp4");
        if (!video.exists()) {
            TestVideos.write(video, 10, 10);
        }
    }

    static String pageUrl(int id) {
        return "${server}/tubeyeah/watch/" + id;
    }

    /** Switches to a connected network of this ConnectivityManager type, or to none for null. */
    static void network(Integer type) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run with real time until done, for at most ten seconds. */
    static void await(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
