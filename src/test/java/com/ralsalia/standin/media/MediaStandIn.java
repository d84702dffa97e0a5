package com.ralsalia.standin.media;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageDecoder;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

/**
 * Registers the media provider stand-in (stubs/.../MediaProvider) for authority "media" in the
 * running Robolectric environment, filled from the files under a folder, and lets the app's
 * ACTION_MEDIA_SCANNER_SCAN_FILE broadcasts reach it as the platform's media scanner would.
 * MediaScannerConnection's scans reach it through the platform's own code (ShadowMediaScanner,
 * listed in robolectric.properties).
 */
public final class MediaStandIn {
    private MediaStandIn() {
    }

    /** Registers a fresh provider over dir (null: empty) and returns it. */
    public static MediaProvider install(File dir) {
        warmUpDecoder();
        final MediaProvider provider = Robolectric.setupContentProvider(MediaProvider.class, MediaProvider.AUTHORITY);
        if (dir != null) {
            provider.scan(dir);
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        Application app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Uri data = intent.getData();
                provider.call("scan_file", data.getPath(), null);
            }
        }, filter);
        return provider;
    }

    /**
     * Robolectric's native graphics runtime fills its JNI class cache on the first decode from a
     * file descriptor, with the JNIEnv of the thread that loaded it; when that first decode runs on
     * a worker thread (the app's thumbnail loaders) the JVM aborts ("Using JNIEnv in the wrong
     * thread"). One decode attempt here, on the main thread, fills the cache first.
     */
    private static void warmUpDecoder() {
        try {
            File file = File.createTempFile("warmup", ".jpg");
            java.nio.file.Files.write(file.toPath(), new byte[] {1, 2, 3, 4});
            try {
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(file));
            } catch (IOException | RuntimeException notAnImage) {
                // expected: the file is no picture; the descriptor path has run
            } finally {
                file.delete();
            }
        } catch (IOException ignored) {
            // no temp folder: nothing to warm up
        }
    }
}
