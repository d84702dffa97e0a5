package com.ralsalia.standin.media;

import android.media.MediaScannerConnection;

import org.robolectric.annotation.Implements;

/**
 * The device's media scanner client: replaces Robolectric's MediaScannerConnection shadow, which
 * only records the paths, so that the platform's own code runs. Since Android 10 it hands each
 * path, on a background thread, to the media provider's "scan_file" call, which the media
 * provider stand-in (MediaStandIn) answers, and then tells the listener the path and its Uri.
 */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {
}
