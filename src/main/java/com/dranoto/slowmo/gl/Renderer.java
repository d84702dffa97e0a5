/*
 * Decodes frames of a media file at the times a request lists, then sends each one through the
 * request's step chain and size scaler. Each result goes to a callback. All of this runs inside a
 * task posted under one thread name, so the callback is invoked from that task.
 */
package com.dranoto.slowmo.gl;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.dranoto.slowmo.worker.LooperThread;

/**
 * Renders the frames of a request on its own thread: each sync frame is decoded, sent through the
 * request's steps, scaled, and handed to the callback in time order.
 */
public class Renderer {
    private static final String TAG = Renderer.class.getSimpleName();
    private static final String THREAD_NAME = "renderer.thread";

    public static void render(final RenderSource source, final RenderRequest request, final RenderCallback callback) {
        LooperThread.post(THREAD_NAME, new Runnable() {
            @Override
            public void run() {
                try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                    retriever.setDataSource(source.mediaPath);
                    for (Long timeUs : request.frameSource.getTimesUs()) {
                        // OPTION_CLOSEST_SYNC takes the sync frame nearest timeUs, so the result
                        // carries the requested time even when the image comes from a nearby key
                        // frame.
                        Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        if (frame == null) {
                            // A time with no decodable frame is logged and skipped, and the
                            // remaining times still render.
                            Log.w(TAG, "render: no frame at " + timeUs + " in " + source.mediaPath);
                            continue;
                        }
                        // Steps run before scaling, so the scaler sees the frame's dimensions
                        // after any rotation.
                        frame = request.renderStep.process(frame);
                        frame = request.sizeScaler.scale(frame);
                        callback.onRenderResult(new RenderCallback.RenderResult(timeUs, frame));
                    }
                } catch (Exception e) {
                    // Any exception ends the whole request, including one thrown by a step or by
                    // the callback; frames already delivered stay delivered.
                    Log.w(TAG, "render: " + source.mediaPath, e);
                }
            }
        });
    }
}
