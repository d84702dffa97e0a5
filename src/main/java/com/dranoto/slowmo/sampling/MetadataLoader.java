/*
 * getInstance lazily creates one shared loader under the class lock. requestMetadata posts its
 * work to the named worker thread through LooperThread. There it fills a fresh VideoInfo that
 * copies the request's path and interval, stores it in request.output, and then posts the listener
 * call to the reply handler.
 */
package com.dranoto.slowmo.sampling;

import android.os.Handler;
import android.os.Looper;

import com.dranoto.slowmo.media.MediaUtil;
import com.dranoto.slowmo.media.VideoInfo;
import com.dranoto.slowmo.worker.LooperThread;

/**
 * Reads video metadata off the caller's thread and answers on the caller's looper, so the answer
 * always comes after the requesting call has returned.
 */
public class MetadataLoader {
    private static final String THREAD_NAME = "metadata.loader.thread";
    private static MetadataLoader instance;

    public static synchronized MetadataLoader getInstance() {
        if (instance == null) {
            instance = new MetadataLoader();
        }
        return instance;
    }

    public void requestMetadata(final MetadataRequest request) {
        Looper looper = Looper.myLooper();
        // A thread without a looper gets its reply on the main looper instead.
        final Handler replyHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
        LooperThread.post(THREAD_NAME, new Runnable() {
            @Override
            public void run() {
                VideoInfo output = new VideoInfo();
                output.mediaPath = request.input.mediaPath;
                output.interval = request.input.interval;
                // retrieveMetadata returns the object it was given, so output keeps the request's
                // path and interval even when reading fails.
                request.output = MediaUtil.retrieveMetadata(output);
                replyHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (request.listener != null) {
                            request.listener.onMetadataReady(request);
                        }
                    }
                });
            }
        });
    }
}
