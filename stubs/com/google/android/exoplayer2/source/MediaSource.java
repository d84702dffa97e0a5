/*
 * Stand-in for ExoPlayer 2's MediaSource (not served). Here a source names the media that the
 * player loads: a file, content or http(s) Uri.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

public interface MediaSource {

    Uri getUri();
}
