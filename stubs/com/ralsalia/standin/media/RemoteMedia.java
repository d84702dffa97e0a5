/*
 * Part of the stand-ins for the video players (ExoPlayer's SimpleExoPlayer and VideoListPlayer's
 * TextureVideoView): android.media.MediaPlayer can't stream here, so both fetch remote media into
 * the cache folder first and play the copy.
 */
package com.ralsalia.standin.media;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class RemoteMedia {
    private RemoteMedia() {
    }

    /**
     * The cached copy of url in the cache folder's folder, fetched once (off the main thread).
     */
    public static File fetch(Context context, String folder, String url) throws IOException {
        File dir = new File(context.getCacheDir(), folder);
        File file = new File(dir, Integer.toHexString(url.hashCode()));
        if (file.isFile()) {
            return file;
        }
        dir.mkdirs();
        File part = new File(dir, file.getName() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Response code " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            connection.disconnect();
        }
        if (!part.renameTo(file)) {
            throw new IOException("Cannot store " + url);
        }
        return file;
    }
}
