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
 * boxes; it then plays, pauses, seeks and completes on that timeline.
 */
@Implements(MediaPlayer.class)
public class ShadowMp4Player extends ShadowMediaPlayer {

    private static MediaInfo infoOf(File file) throws IOException {
        Mp4File mp4 = Mp4File.open(file);
        try {
            return new MediaInfo((int) (mp4.durationUs / 1000), 0);
        } finally {
            mp4.close();
        }
    }

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        addMediaInfo(DataSource.toDataSource(path),
                infoOf(new File(path.startsWith("file://") ? Uri.parse(path).getPath() : path)));
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers, List<HttpCookie> cookies)
            throws IOException {
        addMediaInfo(DataSource.toDataSource(context, uri, headers, cookies), infoOf(MediaFiles.file(context, uri)));
        super.setDataSource(context, uri, headers, cookies);
    }
}
