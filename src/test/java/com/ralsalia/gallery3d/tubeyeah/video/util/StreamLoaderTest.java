/*
 * Checks which stream StreamLoader picks from a watch page served by the local server, under the
 * default shared preferences for resolution, format and higher resolutions. stream() names each
 * URL RESOLUTION.TYPE, and choose() runs one load and returns the chosen URI's last path segment,
 * so each assertion names both resolution and container. Each setting is added on top of the ones
 * before it.
 */
package com.ralsalia.gallery3d.tubeyeah.video.util;

import static localserver.TestData.await;
import static localserver.TestData.write;
import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.zalvilor.android.app.HiApplication;

import localserver.LocalServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = HiApplication.class)
public class StreamLoaderTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private String page;

    @Test
    public void choosesTheStreamByTheResolutionAndFormatSettings() throws Exception {
        // start returns the server's base URL; the page path matches the file written next.
        page = LocalServer.start(data.getRoot()) + "tubeyeah/watch/1";
        write(data.getRoot(), "tubeyeah/watch/1", "{\"videoStreams\":[" + stream("720p", "mp4") + ","
                + stream("360p", "webm") + "," + stream("360p", "mp4") + "],\"videoOnlyStreams\":["
                + stream("1080p", "mp4") + "," + stream("2160p", "mp4") + "]}");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

        // With no settings, 360p mp4 wins over 720p mp4 and 360p webm.
        assertEquals("360p.mp4", choose());
        prefs.edit().putString("default_video_format", "video_webm").commit();
        assertEquals("360p.webm", choose());
        prefs.edit().putString("default_resolution", "best_resolution_key").commit();
        // The webm format setting still holds, but the chosen stream is 1080p mp4 from the
        // video-only list, not 2160p.
        assertEquals("1080p.mp4", choose());
        prefs.edit().putBoolean("show_higher_resolutions", true).commit();
        // Only with show_higher_resolutions on does 2160p win.
        assertEquals("2160p.mp4", choose());
    }

    private static String stream(String resolution, String type) {
        return "{\"url\":\"${server}/media/" + resolution + "." + type + "\",\"format\":\"video/" + type
                + "\",\"resolution\":\"" + resolution + "\"}";
    }

    private String choose() throws Exception {
        // The listener may run on another thread, so the URI goes into an AtomicReference that
        // await polls.
        final AtomicReference<Uri> chosen = new AtomicReference<>();
        StreamLoader loader = new StreamLoader();
        loader.setListener((info, uri) -> chosen.set(uri));
        loader.loadStream(page);
        await(() -> chosen.get() != null);
        return chosen.get().getLastPathSegment();
    }
}
