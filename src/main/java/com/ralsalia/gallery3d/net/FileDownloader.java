/*
 * One shared OkHttp client runs each download asynchronously. The body streams into "<name>.part"
 * in the target folder and is renamed to the final name only once it is complete, so the final
 * name only ever appears for a whole file. Every failure (bad URL, network error, a status other
 * than success, a write or rename error) ends in onError with a message; success ends in onSuccess
 * with the file.
 */
package com.ralsalia.gallery3d.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a file into a folder, in the background. The file is named after the last segment of
 * the URL; the callback runs on the download thread.
 */
public class FileDownloader {

    private static final FileDownloader instance = new FileDownloader();

    private final OkHttpClient client = new OkHttpClient();

    public static FileDownloader getInstance() {
        return instance;
    }

    public void download(final File dir, String url, final DownloadCallback callback) {
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            // A malformed URL is reported at once on the caller's thread, before any request is
            // queued.
            callback.onError(e.getMessage());
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The name is the last URL path segment; for example, ".../videos/clip.mp4?x=1"
                // gives "clip.mp4". Wrapping it in File and calling getName keeps only the part
                // after any slash a decoded segment holds, so the file stays inside dir.
                File file = new File(dir, new File(call.request().url().pathSegments()
                        .get(call.request().url().pathSize() - 1)).getName());
                File part = new File(dir, file.getName() + ".part");
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("responseCode = " + response.code());
                    }
                    dir.mkdirs();
                    try (InputStream in = response.body().byteStream();
                         OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                    }
                    // The part file becomes the real file only here; if the rename fails, the part
                    // is deleted in the catch below.
                    if (!part.renameTo(file)) {
                        throw new IOException("cannot write " + file);
                    }
                } catch (IOException e) {
                    part.delete();
                    callback.onError(e.getMessage());
                    return;
                } finally {
                    // Closing frees the connection on every path, and onSuccess runs only after
                    // it.
                    response.close();
                }
                callback.onSuccess(file);
            }
        });
    }

    public interface DownloadCallback {
        void onSuccess(File file);

        void onError(String error);
    }
}
