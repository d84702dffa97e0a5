/*
 * Fetches a URL's body as text with a blocking HTTP GET, using one shared OkHttpClient reached
 * through getInstance. The request runs on the calling thread, so it must not run on Android's
 * main thread. A read that stalls for more than ten seconds fails with an IOException.
 */
package com.ralsalia.gallery3d.tubeyeah.video.util;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.schabi.newpipe.extractor.Downloader;

/**
 * Fetches the extractor's pages with a plain HTTP GET.
 */
public class StreamDownloader implements Downloader {

    private final OkHttpClient client = new OkHttpClient.Builder()
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class loading makes
     * that creation thread-safe.
     */
    private static class InstanceHolder {
        private static final StreamDownloader INSTANCE = new StreamDownloader();
    }

    public static StreamDownloader getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Any answer but a success is an IOException.
     */
    @Override
    public String download(String siteUrl) throws IOException {
        Request request = new Request.Builder().url(siteUrl).build();
        // try-with-resources closes the response and its body on every path, including the throw.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code() + " for " + siteUrl);
            }
            // string() reads the whole body into memory at once.
            return response.body().string();
        }
    }
}
