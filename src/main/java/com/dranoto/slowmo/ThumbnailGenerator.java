/*
 * Produces 192 by 192 thumbnails for a video interval and reports them to a ThumbnailListener in
 * index order. generate records the request and asks MetadataLoader for metadata; onMetadataReady
 * then posts a task on the named looper thread that samples frame times, looks each one up in the
 * bitmap cache and renders the rest through Renderer. Cache and render callbacks both fill a
 * shared time-sorted ThumbFrame list under its lock and then release every leading frame that has
 * a bitmap, so a missing frame holds back those after it.
 */
package com.dranoto.slowmo;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.dranoto.slowmo.gl.RenderCallback;
import com.dranoto.slowmo.gl.RenderRequest;
import com.dranoto.slowmo.gl.RenderSource;
import com.dranoto.slowmo.gl.RenderStep;
import com.dranoto.slowmo.gl.Renderer;
import com.dranoto.slowmo.gl.SizeScaler;
import com.dranoto.slowmo.imagecache.BitmapCache;
import com.dranoto.slowmo.media.IntervalUs;
import com.dranoto.slowmo.media.MediaUtil;
import com.dranoto.slowmo.media.Size;
import com.dranoto.slowmo.media.VideoInfo;
import com.dranoto.slowmo.sampling.EncodeOptions;
import com.dranoto.slowmo.sampling.KeyframeSource;
import com.dranoto.slowmo.sampling.MetadataLoader;
import com.dranoto.slowmo.sampling.MetadataRequest;
import com.dranoto.slowmo.worker.LooperThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * <p> Generates thumbnails for a video interval: cached bitmaps are used where available,
 * the remaining frames are rendered and the thumbnails are reported in index order.
 */

public class ThumbnailGenerator implements MetadataRequest.MetadataListener
{
    private static final String TAG = ThumbnailGenerator.class.getName();

    /**
     * Last task posted; posting again removes it from the handler if it has not started yet.
     */
    private Runnable thumbTask;

    private ThumbnailListener listener;

    /**
     * Every instance posts to the same thread name.
     */
    private String threadName = "decoder.thread";

    /**
     * Built by generate and read by the posted task.
     */
    private EncodeOptions request;

    private VideoInfo source;

    private BitmapCache cache;

    protected ThumbnailGenerator(Context context)
    {
        File mCacheDir = getCacheDirectory(context);
        cache = new BitmapCache(mCacheDir.getAbsolutePath());
    }


    /**
     * Uses the app's external cache directory, or, when that is null, a cache folder named after
     * the package under external storage; the directory is not created here.
     */
    private File getCacheDirectory(Context context)
    {
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null)
        {
            File externalStorageDir = Environment.getExternalStorageDirectory();
            cacheDir = new File(externalStorageDir,
                    context.getApplicationContext().getPackageName() + "/cache");
        }
        return cacheDir;
    }


    private void postThumbnailTask()
    {
        Handler handler = LooperThread.handlerFor(threadName);
        // Drops a task still waiting from an earlier metadata callback so only the newest request
        // is sampled; a task already running is not stopped.
        handler.removeCallbacks(thumbTask);
        thumbTask = new Runnable()
        {
            @Override
            public void run()
            {
                Map<Long, Integer> frameTimestampsUs;
                // With an interval, times are sampled inside it; otherwise the metadata's
                // duration, converted from milliseconds to microseconds, sets the range.
                if (request.input.interval != null)
                {
                    frameTimestampsUs = MediaUtil.sampleFrameTimes(
                            request.input.mediaPath,
                            request.input.interval,
                            request.frameRate);

                }
                else
                {
                    VideoInfo meta = MediaUtil.retrieveMetadata(request.input);
                    frameTimestampsUs = MediaUtil.sampleFrameTimes(
                            request.input.mediaPath,
                            new IntervalUs(0, meta.durationMs * 1000L),
                            request.frameRate
                    );
                }

                // The map's keys are unique times; sorting the list by time fixes the order in
                // which indices are given.
                final List<ThumbFrame> frames = new ArrayList<>();
                for (Long time : frameTimestampsUs.keySet())
                {
                    frames.add(new ThumbFrame(time));
                }

                Collections.sort(frames);

                Log.i(TAG, "::generateThumbs frameTimestampsUs size = " + frameTimestampsUs.size());
                // If sampling yields fewer times than requested, the last time is repeated up to
                // frameRate entries. With no sampled times, frames stays empty and nothing is
                // padded.
                if (!frames.isEmpty() && frames.size() < request.frameRate)
                {
                    long timeUs = frames.get(frames.size() - 1).timeUs;
                    do
                    {
                        frames.add(new ThumbFrame(timeUs));
                    }
                    while (frames.size() < request.frameRate);
                }
                Log.i(TAG, "::generateThumbs frameTimeUs size = " + frames.size());
                for (int i = 0; i < frames.size(); i++)
                {
                    ThumbFrame frame = frames.get(i);
                    // This position in the sorted list is the index passed to onThumbReady.
                    frame.index = i;
                    Log.i(TAG, "::generateThumbs::setIndex index " + frame.index + " time = " + frame.timeUs);
                }
                if (request.effect != null)
                {
                    // The lock is reentrant, so a callback run on this thread inside get still
                    // proceeds, while one on another thread waits until every lookup has been
                    // issued.
                    synchronized (frames)
                    {
                        for (ThumbFrame frame : frames)
                        {
                            final long timeUs = frame.timeUs;
                            // When get returns true the time is removed from the map, so only
                            // times the cache did not supply are rendered below.
                            boolean ready = request.effect
                                    .get(MediaUtil.buildCacheKey(request.input.mediaPath, timeUs),
                                            request.size.width, request.size.height, new BitmapCache.BitmapCallback()
                                            {
                                                @Override
                                                public void onBitmap(Bitmap bitmap)
                                                {
                                                    synchronized (frames)
                                                    {
                                                        for (ThumbFrame frame : frames)
                                                        {
                                                            // Sets the bitmap on every frame with this time,
                                                            // padded duplicates included.
                                                            if (frame.timeUs == timeUs)
                                                            {
                                                                frame.bitmap = bitmap;
                                                            }
                                                        }

                                                        // Walks the sorted list from the start, skips frames
                                                        // already reported and reports each one that has a
                                                        // bitmap, stopping at the first without; for
                                                        // example, with bitmaps for 0 and 2 but not 1, only
                                                        // 0 is reported, and 2 follows when 1 arrives.
                                                        for (ThumbFrame frame : frames)
                                                        {
                                                            if (frame.done)
                                                            {
                                                                continue;
                                                            }
                                                            if (frame.bitmap != null)
                                                            {
                                                                Log.i(TAG, "::generateThumbs::onResultReady index = " + frame.index + " time = " + frame.timeUs);
                                                                if (listener != null)
                                                                {
                                                                    listener.onThumbReady(frame.index, frame.bitmap);
                                                                }
                                                                frame.done = true;
                                                            }
                                                            else break;
                                                        }
                                                    }
                                                }
                                            });
                            if (ready)
                                frameTimestampsUs.remove(frame.timeUs);
                        }
                    }
                }


                /*
                    START RENDER REQUESTS
                 */
                if (!frameTimestampsUs.isEmpty())
                {
                    // Reached only when some times are left to render; if the cache supplied all
                    // of them, nothing is rendered.
                    RenderSource renderSource = new RenderSource();
                    renderSource.mediaPath = request.input.mediaPath;
                    final RenderRequest renderRequest = new RenderRequest();
                    // The pass-through step heads the chain; a rotation step is appended for 90,
                    // 180 or 270 degrees, and any other value leaves frames unrotated.
                    renderRequest.renderStep = new RenderStep.PassThroughStep();
                    switch (request.input.rotation)
                    {
                        case 90:
                            renderRequest.renderStep.setNext(new RenderStep.RotationStep(RenderStep.RotationStep.Rotation.ROTATE_90));
                            break;
                        case 180:
                            renderRequest.renderStep.setNext(new RenderStep.RotationStep(RenderStep.RotationStep.Rotation.ROTATE_180));
                            break;
                        case 270:
                            renderRequest.renderStep.setNext(new RenderStep.RotationStep(RenderStep.RotationStep.Rotation.ROTATE_270));
                            break;
                        default:
                            break;
                    }

                    // The render source gets only the remaining times; each result is matched back
                    // to frames by result.timeUs.
                    renderRequest.frameSource = new KeyframeSource(frameTimestampsUs);
                    renderRequest.sizeScaler = new SizeScaler.FixedSize(request.size.width, request.size.height);
                    Renderer.render(renderSource, renderRequest, new RenderCallback()
                    {
                        @Override
                        public void onRenderResult(RenderCallback.RenderResult result)
                        {
                            Bitmap bitmap = result.getBitmap();
                            if (request.effect != null)
                            {
                                // Stores the rendered bitmap under the same key and size the
                                // lookup above uses, so a later request for that time can take it
                                // from the cache.
                                request.effect.put(MediaUtil.buildCacheKey(request.input.mediaPath, result.timeUs),
                                        request.size.width,
                                        request.size.height, bitmap);
                            }

                            synchronized (frames)
                            {
                                for (ThumbFrame frame : frames)
                                {
                                    if (frame.timeUs == result.timeUs)
                                    {
                                        frame.bitmap = bitmap;
                                    }
                                }

                                // Same in-order release as in the cache callback.
                                for (ThumbFrame frame : frames)
                                {
                                    if (frame.done)
                                    {
                                        continue;
                                    }
                                    if (frame.bitmap != null)
                                    {
                                        Log.i(TAG, "::generateThumbs::onFrameAvailable index = " + frame.index + " time = " + frame.timeUs);
                                        if (listener != null)
                                        {
                                            listener.onThumbReady(frame.index, frame.bitmap);
                                        }
                                        frame.done = true;
                                    }
                                    else break;
                                }
                            }
                        }
                    });
                }

            }
        };
        LooperThread.post(threadName, thumbTask);
    }

    public void setListener(ThumbnailListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onMetadataReady(MetadataRequest metadataRequest)
    {
        metadataRequest.output.load(metadataRequest.input);
        source = metadataRequest.input;
        // Posting only here makes sampling wait until the metadata request has answered.
        postThumbnailTask();
    }

    /**
     * startTime and endTime are microseconds; frameCount becomes frameRate, the count the frame
     * list is padded up to. request is filled after requestMetadata because only the task posted
     * from onMetadataReady reads it.
     */
    public void generate(String mediaPath, long startTime, long endTime, int frameCount)
    {
        Log.i(TAG, "::generate: path = " + mediaPath);
        Log.i(TAG, "::generate: startTime = " + startTime + " endTime = " + endTime);
        source = new VideoInfo();
        source.mediaPath = mediaPath;
        source.interval = new IntervalUs(startTime, endTime);
        MetadataRequest metadataRequest = new MetadataRequest();
        metadataRequest.input = source;
        metadataRequest.listener = this;
        MetadataLoader.getInstance().requestMetadata(metadataRequest);

        Log.i(TAG, "::generate: frameCount = " + frameCount);
        request = new EncodeOptions();
        request.frameRate = frameCount;
        request.size = new Size(192, 192);
        request.effect = cache;
        request.input = source;
    }

    public interface ThumbnailListener
    {
        /**
         * Called from whichever thread delivers the cache or render callback, while the frames
         * lock is held.
         */
        void onThumbReady(int index, Bitmap bitmap);
    }

    /**
     * Orders frames by time; compareTo casts its argument, so comparing with anything else throws
     * ClassCastException. done marks a frame already reported.
     */
    private static class ThumbFrame implements Comparable
    {
        private int index;
        private long timeUs;
        private Bitmap bitmap;
        private boolean done = false;

        public ThumbFrame(long timeUs)
        {
            this.timeUs = timeUs;
        }

        public int compareTimeTo(ThumbFrame thumbFrame)
        {
            // Returns the sign of the difference instead of casting the long to int, which could
            // lose it: a difference of 4294967296 would cast to 0.
            return this.timeUs - thumbFrame.timeUs == 0 ? 0 : (this.timeUs - thumbFrame.timeUs < 0 ? -1 : 1);
        }

        @Override
        public int compareTo(Object another)
        {
            return compareTimeTo((ThumbFrame) another);
        }
    }
}
