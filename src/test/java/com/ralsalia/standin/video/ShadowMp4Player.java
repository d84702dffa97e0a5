package com.ralsalia.standin.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.HttpCookie;
import java.util.List;
import java.util.Map;

/**
 * Robolectric's MediaPlayer, told the length of each MP4 file it is given from the file's own
 * boxes; it then plays, pauses, seeks and completes on that timeline. Other sources (streams)
 * keep Robolectric's behaviour: what a test registered for them with addMediaInfo.
 */
@Implements(MediaPlayer.class)
public class ShadowMp4Player extends ShadowMediaPlayer {

    private static void addFileInfo(DataSource source, File file) {
        if (file == null || !file.isFile()) {
            return;
        }
        try {
            Mp4File mp4 = Mp4File.open(file);
            try {
                addMediaInfo(source, new MediaInfo((int) (mp4.durationUs / 1000), 0));
            } finally {
                mp4.close();
            }
        } catch (IOException notMp4) {
            // left to what the test registered
        }
    }

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        addFileInfo(DataSource.toDataSource(path),
                new File(path.startsWith("file://") ? Uri.parse(path).getPath() : path));
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers, List<HttpCookie> cookies)
            throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme) || "content".equals(scheme)) {
            File file = null;
            try {
                file = MediaFiles.file(context, uri);
            } catch (IOException | RuntimeException unreadable) {
                // left to what the test registered
            }
            addFileInfo(DataSource.toDataSource(context, uri, headers, cookies), file);
        }
        super.setDataSource(context, uri, headers, cookies);
    }
}
