/*
 * Resolves a video page URL to a playable stream URI off the main thread and reports the result on
 * the main thread. loadStream submits a ThreadPool job that fetches stream info through
 * StreamUtils and builds the filtered stream list. The job then picks the index chosen by the
 * saved resolution preference and posts the result to the LoadListener.
 */
package com.ralsalia.gallery3d.tubeyeah.video.util;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.ralsalia.gallery3d.app.GalleryAppImpl;
import com.ralsalia.gallery3d.util.ThreadPool;

import java.util.ArrayList;
import java.util.List;

import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.VideoStream;

public class StreamLoader {

    private static final String TAG = StreamLoader.class.getSimpleName();

    public interface LoadListener {
        void onStreamReady(StreamInfo streamInfo, Uri uri);
    }

    /**
     * This handler is bound to the main looper, so onStreamReady always runs on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private LoadListener listener;

    public void setListener(LoadListener listener) {
        this.listener = listener;
    }

    /**
     * If the lookup fails or finds no video stream, the listener gets null info and a null URI. The listener is read when
     * the posted task runs, so a later setListener call takes effect.
     */
    public void loadStream(final String videoUrl) {
        ThreadPool.getInstance().submit(new ThreadPool.Job<Object>() {
            @Override
            public Object run(ThreadPool.JobContext jobContext) {
                Context context = GalleryAppImpl.getInstance().getContext();
                StreamInfo streamInfo = StreamUtils.fetchStreamInfo(videoUrl);
                Uri uri = null;
                if (streamInfo != null) {
                    // getDefaultResolutionIndex sorts the list it receives in place, so the index
                    // it returns matches the order of this list.
                    List<VideoStream> streams = new ArrayList<>(StreamUtils.getVideoStreams(context, streamInfo.getVideoStreams(), streamInfo.getVideoOnlyStreams(), false));
                    int index = StreamUtils.getDefaultResolutionIndex(context, streams);
                    // A negative index comes back only for an empty stream list.
                    if (index >= 0) {
                        uri = Uri.parse(streams.get(index).url);
                    }
                }

                // uri is assigned more than once, so the Runnable captures this effectively final
                // copy instead.
                Uri finalUri = uri;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onStreamReady(finalUri == null ? null : streamInfo, finalUri);
                        }
                    }
                });

                return null;
            }
        });
    }
}
