/*
 * Drives a Surface-input AVC encoder from the GL thread and writes its output to one MP4 through
 * MediaMuxer, together with AAC samples handed in from outside. The order of calls is setRenderer
 * and setConfig, then start, then beforeDrawFrame, drawing and afterDrawFrame for each frame, then
 * stopRecording. muxerLock guards the muxer and its track and start state, which the GL thread
 * shares with whichever thread calls onAudioSample. Samples that arrive before the muxer starts
 * are copied into pending and written once it does. After stop, the file may be rebuilt so that it
 * carries a title.
 */
package com.dranoto.slowmo.gl2;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.TitleBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.UserDataBox;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Records what is drawn on the GL thread into an AVC track of an MP4 file, with the AAC samples
 * handed in through onAudioSample as its audio track. Samples that come before the muxer can
 * start are held back; with waitForTracks the muxer starts only once the audio format is known.
 */
public class VideoRecorder {
    private static final String TAG = VideoRecorder.class.getSimpleName();
    private static final String MIME_TYPE = "video/avc";
    /**
     * The frame rate is only a hint to the encoder; real timing comes from each frame's
     * presentation time.
     */
    private static final int FRAME_RATE = 24;
    /**
     * One second between key frames.
     */
    private static final int I_FRAME_INTERVAL = 1;
    /**
     * Ten milliseconds per poll while draining at end of stream; with MAX_EOS_TRIES idle polls,
     * that wait tops out near one second.
     */
    private static final long DRAIN_TIMEOUT_US = 10000;
    private static final int MAX_EOS_TRIES = 100;
    /**
     * How long stopRecording waits for the audio end-of-stream before it closes the file.
     */
    private static final long AUDIO_EOS_WAIT_MS = 3000;

    private EglCore eglCore;
    private String glThreadName;
    private boolean waitForTracks;
    private RecorderConfig config;
    private RecorderListener listener;

    private MediaCodec encoder;
    private Surface inputSurface;
    private EGLSurface windowSurface;
    /**
     * Set in beforeDrawFrame and used by the afterDrawFrame that follows.
     */
    private long framePtsNs;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    private final Object muxerLock = new Object();
    private MediaMuxer muxer;
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean muxerStarted;
    private boolean audioDone;
    private boolean finished;
    /**
     * Counts only bytes handed to the muxer; held-back and dropped samples are not included.
     */
    private long bytesWritten;
    /**
     * Copies of samples produced before the muxer started, in arrival order, with video and audio
     * mixed.
     */
    private final List<PendingSample> pending = new ArrayList<PendingSample>();

    private static class PendingSample {
        boolean video;
        ByteBuffer data;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    }

    public void setRenderer(EglCore eglCore, String glThreadName) {
        this.eglCore = eglCore;
        this.glThreadName = glThreadName;
    }

    public void setWaitForTracks(boolean waitForTracks) {
        this.waitForTracks = waitForTracks;
    }

    public void setConfig(RecorderConfig config, RecorderListener listener) {
        this.config = config;
        this.listener = listener;
    }

    /**
     * Creates the encoder, its EGL window surface and the muxer. Runs on the GL thread.
     */
    public void start() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, config.width, config.height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface is created after configure and before start, as MediaCodec requires.
        inputSurface = encoder.createInputSurface();
        encoder.start();
        // Frames drawn to this EGL surface go straight into the encoder.
        windowSurface = eglCore.createWindowSurface(inputSurface);

        // The muxer is created here but starts only once its tracks have been added.
        muxer = new MediaMuxer(config.outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // This is only stored as a display hint; the pixels are not rotated.
        muxer.setOrientationHint(config.rotation);
        Log.i(TAG, "start: " + config.outputPath + " " + config.width + "x" + config.height
                + " thread " + glThreadName);
    }

    /**
     * Makes the encoder's surface the drawing target for a frame shown at ptsNs.
     */
    public void beforeDrawFrame(long ptsNs) {
        eglCore.makeCurrent(windowSurface);
        // The viewport matches the encoder size, not the pbuffer's, while drawing into the encoder
        // surface.
        GLES20.glViewport(0, 0, config.width, config.height);
        framePtsNs = ptsNs;
    }

    public void afterDrawFrame() {
        eglCore.setPresentationTime(windowSurface, framePtsNs);
        eglCore.swapBuffers(windowSurface);
        // A drain that does not wait runs after each frame, so encoder output does not pile up.
        drainEncoder(false);
    }

    private void drainEncoder(boolean endOfStream) {
        if (endOfStream) {
            encoder.signalEndOfInputStream();
        }
        int idleTries = 0;
        while (true) {
            // Normal drains poll without waiting; the end-of-stream drain waits up to
            // DRAIN_TIMEOUT_US per poll.
            int index = encoder.dequeueOutputBuffer(bufferInfo, endOfStream ? DRAIN_TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Outside end of stream, the first empty poll ends the drain. At end of stream the
                // loop breaks on the 101st empty poll, after about a second of 10 ms waits.
                if (!endOfStream || ++idleTries > MAX_EOS_TRIES) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                synchronized (muxerLock) {
                    // MediaMuxer accepts tracks only before start, so the video track is added
                    // once and only while the muxer is not started.
                    if (videoTrack < 0 && !muxerStarted) {
                        videoTrack = muxer.addTrack(encoder.getOutputFormat());
                        startMuxerIfReady();
                    }
                }
            } else if (index >= 0) {
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec config data travels in the output format given to addTrack, so this
                    // buffer is not written as a sample.
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size > 0) {
                    writeSample(true, encoder.getOutputBuffer(index), bufferInfo);
                    // Percent of the size cap used so far: 2,000,000 of 8,000,000 bytes gives 25,
                    // and without a cap it stays 0.
                    listener.onProgress(config.maxBytes > 0 ? (int) (bytesWritten * 100 / config.maxBytes) : 0,
                            bufferInfo.presentationTimeUs);
                }
                // The buffer goes back to the codec only after the muxer has written it or
                // writeSample has copied it.
                encoder.releaseOutputBuffer(index, false);
                // bufferInfo still holds this buffer's flags after release, so the end of stream
                // ends the loop.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    private void startMuxerIfReady() {
        // Needs the video track, and with waitForTracks the audio track too; callers hold
        // muxerLock.
        if (!muxerStarted && videoTrack >= 0 && (!waitForTracks || audioTrack >= 0)) {
            muxer.start();
            muxerStarted = true;
            // Held-back samples are written in arrival order now that writeSample sees the muxer
            // started, and the size cap still applies to them.
            for (PendingSample sample : pending) {
                writeSample(sample.video, sample.data, sample.info);
            }
            pending.clear();
        }
    }

    private void writeSample(boolean video, ByteBuffer data, MediaCodec.BufferInfo info) {
        synchronized (muxerLock) {
            // Samples that come after stopRecording closed the muxer are ignored.
            if (finished) {
                return;
            }
            if (!muxerStarted) {
                PendingSample sample = new PendingSample();
                sample.video = video;
                // The codec reuses its buffer once it is released, so the sample bytes are copied
                // now. The copy starts at 0, hence the offset of 0 in the stored info.
                sample.data = ByteBuffer.allocate(info.size);
                // The source buffer's position and limit are changed to select the sample's bytes.
                data.position(info.offset);
                data.limit(info.offset + info.size);
                sample.data.put(data);
                sample.data.flip();
                sample.info.set(0, info.size, info.presentationTimeUs, info.flags);
                pending.add(sample);
                return;
            }
            // Samples past the size cap are dropped; the file ends with what fits.
            if (config.maxBytes > 0 && bytesWritten + info.size > config.maxBytes) {
                return;
            }
            // Audio samples reach here only once audioTrack is set, because onAudioSample checks
            // it before calling.
            muxer.writeSampleData(video ? videoTrack : audioTrack, data, info);
            bytesWritten += info.size;
        }
    }

    /**
     * Takes the audio format (buffer null) or one encoded audio sample. An end-of-stream flag marks
     * the audio as complete.
     */
    public void onAudioSample(MediaFormat format, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        synchronized (muxerLock) {
            if (finished) {
                return;
            }
            // The audio track can be added only before the muxer starts; a format that arrives
            // later is ignored and the file has no audio.
            if (audioTrack < 0 && !muxerStarted && format != null) {
                audioTrack = muxer.addTrack(format);
                startMuxerIfReady();
            }
            if (buffer != null && info != null) {
                // Samples that come before any audio format, or after the muxer started without
                // audio, are dropped.
                if (info.size > 0 && audioTrack >= 0) {
                    writeSample(false, buffer, info);
                }
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    audioDone = true;
                    // Wakes stopRecording if it is waiting for the audio to end.
                    muxerLock.notifyAll();
                }
            }
        }
    }

    /**
     * Ends the video stream, waits a while for the audio to end, closes the file and reports
     * onFinished. Runs on the GL thread.
     */
    public void stopRecording() {
        // The video stream is ended and drained first, so all of its samples are written before
        // the file closes.
        drainEncoder(true);
        synchronized (muxerLock) {
            long deadline = System.currentTimeMillis() + AUDIO_EOS_WAIT_MS;
            // Waits only when an audio track exists, and checks again after each wake, so an early
            // wake does not end the wait before the deadline.
            while (audioTrack >= 0 && !audioDone && System.currentTimeMillis() < deadline) {
                try {
                    // At least 1 ms, because wait(0) would block with no timeout.
                    muxerLock.wait(Math.max(1, deadline - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    // An interrupt stops the wait, and the file is closed with whatever audio has
                    // arrived.
                    break;
                }
            }
            // Without the awaited audio format the file is written with video only.
            waitForTracks = false;
            startMuxerIfReady();
            // From here on, writeSample and onAudioSample do nothing.
            finished = true;
            try {
                if (muxerStarted) {
                    // stop can throw IllegalStateException, for example when no sample was
                    // written; the error is logged and release still runs.
                    muxer.stop();
                }
            } catch (IllegalStateException e) {
                Log.w(TAG, "stopRecording: muxer stop failed", e);
            }
            muxer.release();
        }
        encoder.stop();
        encoder.release();
        // The EGL surface is freed before the Surface it wraps.
        eglCore.releaseSurface(windowSurface);
        inputSurface.release();
        // Metadata is written only after the muxer has closed the file.
        writeMetadata();
        Log.i(TAG, "stopRecording: " + bytesWritten + " bytes in " + config.outputPath);
        // onFinished comes once the file is final, whether it was tagged or not.
        listener.onFinished();
    }

    /**
     * Tags the file with a user-data title box (metadataKey "titl") holding metadataValue. The
     * file is rebuilt, so the sample offsets follow the larger movie box; the display rotation is
     * set again on the rebuilt video track.
     */
    private void writeMetadata() {
        // TitleBox.TYPE is the title box type; any other key, a missing value or a muxer that
        // never started leaves the file as written.
        if (!TitleBox.TYPE.equals(config.metadataKey) || config.metadataValue == null || !muxerStarted) {
            return;
        }
        File file = new File(config.outputPath);
        // The rebuilt movie goes to a temporary file beside the output and replaces the output
        // only once it is complete.
        File tagged = new File(file.getPath() + ".tmp");
        try {
            RandomAccessFile in = new RandomAccessFile(file, "r");
            FileOutputStream out = new FileOutputStream(tagged);
            try {
                IsoFile iso = new DefaultMp4Builder() {
                    @Override
                    protected Box createUdta(Movie movie) {
                        UserDataBox udta = new UserDataBox();
                        TitleBox title = new TitleBox();
                        title.setLanguage("eng");
                        title.setTitle(config.metadataValue);
                        udta.addBox(title);
                        return udta;
                    }
                }.build(MovieCreator.build(in.getChannel()));
                double radians = Math.toRadians(config.rotation);
                // Track matrices use 16.16 fixed point for the rotation terms and 2.30 for the
                // last one, so 1L << 30 is 1.0. A rotation of 90 gives cos 0 and sin 65536, so the
                // matrix is {0, 65536, 0, -65536, 0, 0, 0, 0, 1<<30}.
                long cos = Math.round(Math.cos(radians) * 65536);
                long sin = Math.round(Math.sin(radians) * 65536);
                for (TrackBox track : iso.getMovieBox().getBoxes(TrackBox.class)) {
                    // Only video tracks get the matrix; audio tracks are left unchanged.
                    if ("vide".equals(track.getMediaBox().getHandlerBox().getHandlerType())) {
                        track.getTrackHeaderBox().setMatrix(new long[]{cos, sin, 0, -sin, cos, 0, 0, 0, 1L << 30});
                    }
                }
                iso.getBox(out.getChannel());
            } finally {
                out.close();
                in.close();
            }
            // If renaming fails, the temporary file is deleted and the untagged file stays.
            if (!tagged.renameTo(file)) {
                tagged.delete();
            }
        } catch (IOException | RuntimeException e) {
            // Any failure leaves the original file in place and removes the partial temporary one.
            Log.w(TAG, "writeMetadata: " + config.outputPath, e);
            tagged.delete();
        }
    }
}
