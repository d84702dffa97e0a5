package com.ralsalia.gallery3d.tubeyeah.video.toro.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;

/**
 * The media of one resolved stream Uri, for PlaybackHandle.prepare.
 */
public class LocalMediaSource implements MediaSource {

    private final Uri uri;

    public LocalMediaSource(Context context, Uri uri) {
        this.uri = uri;
    }

    @Override
    public Uri getUri() {
        return uri;
    }
}
