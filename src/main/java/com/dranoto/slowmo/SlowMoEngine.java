/*
 * Plays, seeks, trims and exports one slow-motion video file. setSourcePath reads the track
 * durations, frame rate, size and rotation, and sets a default slow segment from 10% to 90% of the
 * longer track. Preview, seek, save, trim and thumbnail access first require a frame rate above
 * 110. A preview posts a video task to one looper thread and an audio task to another. Each
 * decodes with asynchronous MediaCodec callbacks, maps source times onto the stretched timeline,
 * and shares the paused, progress and engine state fields. Trim copies compressed samples into an
 * MP4, and save hands an ExportParam to SlowMoExporter.
 */
package com.dranoto.slowmo;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.dranoto.dsg.mmap.api.resampler.ReSampler;
import com.dranoto.dsg.mmap.api.resampler.ResamplerConfig;
import com.dranoto.dsg.mmap.api.resampler.ResamplerFrame;
import com.dranoto.slowmo.gl2.RecorderStatus;
import com.dranoto.slowmo.worker.LooperThread;
import com.dranoto.util.JNIUtil;

import java.io.File;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * A unified interface for applying SlowMo effects on video.
 */
public class SlowMoEngine {

    // Values of progress update event id
    public static final int PROGRESS_STARTED = 0;
    /**
     * STARTED is sent repeatedly with the running percentage, not only once at the start. FINISHED
     * always carries 100 and CANCELLED always carries 0.
     */
    public static final int PROGRESS_FINISHED = 1;
    /**
     * In preview and trim, FAILURED carries the progress reached so far. In save it carries 0.
     */
    public static final int PROGRESS_FAILURED = 2;
    public static final int PROGRESS_CANCELLED = 3;
    /**
     * PAUSED is reported by whichever track is longer, once its decoder drains to end of stream
     * after pausePreview.
     */
    public static final int PROGRESS_PAUSED = 4;
    private static final String TAG = SlowMoEngine.class.getName();
    private final Object lock = new Object();
    private ThumbnailGenerator thumbnailEngine;
    private String sourcePath;
    private int width;
    private int height;
    /**
     * Rotation is in degrees, taken from the file metadata. It drives isRotated and becomes the
     * orientation hint of trimmed output.
     */
    private int rotation;
    /**
     * This is the longer of the video and audio track durations, in microseconds. It is the
     * denominator of preview progress and the basis of the default slow segment.
     */
    private long videoDuration;
    /**
     * The track durations come from each track's KEY_DURATION. Comparing them decides which
     * decoder reports progress and ends playback.
     */
    private long videoTrackDuration;
    /**
     * This stays 0 when the source has no audio track, so the video path then owns progress and
     * the final report.
     */
    private long audioTrackDuration;
    /**
     * This is the output length that save computes after stretching the slow segment. It is the
     * denominator of export progress.
     */
    private long exportDuration;
    /**
     * This is the same output length computed on the video track's own timeline. It is used only
     * when the audio track is longer than the video track.
     */
    private long seekExportDuration;
    /**
     * The frame rate is read from the video track format, and isValidVideo compares it against
     * 110.
     */
    private long frameRate;
    /**
     * The runnables are kept so a later playPreview or seekPreview can remove them from their
     * handler queues before they run.
     */
    private Runnable previewRunnable;
    private Runnable audioRunnable;
    private Runnable seekRunnable;
    /**
     * This is volatile because pausePreview sets it from the caller's thread while the codec
     * callbacks read it.
     */
    private volatile boolean paused;
    /**
     * It is read on every audio output buffer to set the AudioTrack volume to 0 or 1.
     */
    private boolean muted;
    /**
     * The input callbacks overwrite this with the mapped output time of the sample they just read.
     */
    private long outputTimeUs;
    /**
     * Percentage shared by the audio and video callbacks. Mostly the longer track updates it, and
     * it is reset to 0 after a finished run.
     */
    private float progress;
    /**
     * The default plays the slow segment at 25% speed, which is a repeat factor of 4.
     */
    private Speed speed = Speed.SLOW_4X;
    /**
     * The slow segment bounds are source times in microseconds, inclusive at both ends.
     * readVideoInfo resets them, and mapToOutputTime and getRepeatFactor read them live.
     */
    private long slowMoStart;
    private long slowMoEnd;
    // Fields for engine state control
    private EngineState engineState = EngineState.IDLE;
    /**
     * Audio has its own state, so startAudio's IDLE check does not depend on the video state.
     */
    private EngineState audioEngineState = EngineState.IDLE;
    // Exporter
    private SlowMoExporter exporter;
    /**
     * cancelExport sets this, and the POST export event reads it to choose between CANCELLED and
     * FINISHED.
     */
    private boolean exportCancelled;
    // Trimming
    private long trimStart;
    private long trimEnd;
    /**
     * trim resets this to false at its start, and both copy loops stop as soon as it is true. When
     * it is true after copying, the output file is deleted and CANCELLED is reported.
     */
    private boolean cancelled;
    /**
     * Each startAudio creates a new AudioTrack, and the audio end-of-stream handler releases it.
     */
    private AudioTrack audioTrack;
    /**
     * This is static and set from the selected audio format. It sizes the input frame handed to
     * the resampler.
     */
    private static int AUDIO_CHANNEL_COUNT;
    /**
     * The playback rate is fixed, and the AudioTrack is always stereo 16-bit PCM at this rate.
     */
    private static int AUDIO_SAMPLE_RATE = 48000;

    /**
     * Both readVideoInfo and startAudio set this flag, and save passes it on as
     * param.calculateMotion.
     */
    boolean hasAudioTrack = false;

    /**
     * Decodes the first audio track from startTime and plays it through an AudioTrack, resampling
     * each decoded buffer by getRepeatFactor so that audio inside the slow segment is stretched.
     * It does anything only when audioEngineState is IDLE, so a second call during playback is
     * ignored. Teardown belongs to the output callback, which releases the track, codec and reader
     * at end of stream.
     */
    private void startAudio(final long startTime, final ProgressListener listener) {
        Log.i(TAG, "::startAudio: audioEngineState = " + audioEngineState);
        if (audioEngineState == EngineState.IDLE) {
            // The state becomes PLAYING before any I/O, so a repeated request that arrives during
            // setup is ignored.
            audioEngineState = EngineState.PLAYING;

            final SeekableVideoReader reader = new SeekableVideoReader();

            try {
                reader.setDataSource(sourcePath);

                int trackCount = reader.getTrackCount();
                String mime = null;
                MediaFormat format = null;
                String myMimeType = "";

                // The first track whose mime contains "audio" is selected. format and mime keep
                // the values of the last track inspected.
                for (int i = 0; i < trackCount; i++) {
                    format = reader.getTrackFormat(i);
                    mime = format.getString(MediaFormat.KEY_MIME);

                    // Handle audio
                    if (mime.contains("audio")) {
                        myMimeType = mime;
                        reader.selectTrack(i);

                        AUDIO_CHANNEL_COUNT = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        Log.i(TAG, "::startAudio: mime = " + mime + " AUDIO_CHANNEL_COUNT = " + AUDIO_CHANNEL_COUNT);
                        hasAudioTrack = true;
                        break;
                    }
                }

                if (hasAudioTrack) {
                    Log.i(TAG, "::startAudio: startTimeUs = " + startTime);
                    Log.i(TAG, "::startAudio: slow = " + slowMoStart + "," + slowMoEnd);

                    // Playback seeks to a sync sample near startTime. Decoded buffers that fall
                    // before startTime are skipped in the output callback.
                    reader.seekTo(startTime, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

                    final MediaFormat finalFormat = format;
                    final ReSampler resampler = ReSampler.getInstance();
                    // The decoder is created for the selected track's mime type.
                    final MediaCodec audioCodec = MediaCodec.createDecoderByType(myMimeType);

                    // Setting the callback before configure puts the codec into asynchronous mode.
                    // The callbacks below then drive all reading and playback.
                    audioCodec.setCallback(new MediaCodec.Callback() {
                        // This holds the last repeat factor applied to the resampler. Its starting
                        // value of 0 forces an init on the first presentable buffer.
                        int currentSampleRate = 0;

                        @Override
                        public void onInputBufferAvailable(MediaCodec codec, int index) {
                            ByteBuffer inputBuffer;

                            try {
                                // While paused, nothing more is read. Each input buffer instead
                                // queues end of stream, so the decoder drains and the output
                                // callback tears everything down.
                                if (!paused) {
                                    inputBuffer = codec.getInputBuffer(index);

                                    int size = reader.readSampleData(inputBuffer, 0);
                                    Log.i(TAG, "::startAudio: onInputBufferAvailable: readSampleData = " + size);

                                    if (size > 0) {
                                        // outputTimeUs records where this sample lands on the
                                        // stretched timeline, while the codec still receives the
                                        // unmapped source time.
                                        outputTimeUs = mapToOutputTime(reader.getSampleTime());

                                        codec.queueInputBuffer(index, 0, size, reader.getSampleTime(), reader.getSampleFlags());
                                    } else {
                                        // A non-positive size means the extractor has no more
                                        // samples, so an empty buffer flagged as end of stream is
                                        // queued.
                                        audioCodec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    }

                                    // The reader advances after every read, including the one that
                                    // returned no data.
                                    reader.advance();
                                } else {
                                    outputTimeUs = mapToOutputTime(reader.getSampleTime());
                                    audioCodec.queueInputBuffer(index, 0, 0, reader.getSampleTime(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                }
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onOutputBufferAvailable(MediaCodec codec, final int index, MediaCodec.BufferInfo info) {
                            Log.i(TAG, "::startAudio: onOutputBufferAvailable: presentationTimeUs = " + info.presentationTimeUs);
                            // Buffers decoded from the sync sample before startTime produce no
                            // sound. They only hold progress at startTime's percentage.
                            if (info.presentationTimeUs >= startTime) {
                                ByteBuffer outBuf;
                                byte[] buf;

                                // The factor is 100 / speed inside the segment and 1 outside it.
                                // For example, SLOW_4X gives 100 / 25 = 4.
                                int newSampleRate = getRepeatFactor(info.presentationTimeUs);

                                // The resampler is rebuilt only when the factor changes. For
                                // example, it is rebuilt once when playback crosses slowMoStart (1
                                // to 4) and again after slowMoEnd (4 to 1).
                                if (currentSampleRate != newSampleRate) {
                                    Log.i(TAG, "::startAudio: onOutputBufferAvailable: presentationTimeUs = " + info.presentationTimeUs);
                                    Log.i(TAG, "::startAudio: onOutputBufferAvailable: currentSampleRate = " + currentSampleRate);

                                    resampler.close();

                                    ResamplerConfig srcCfg = new ResamplerConfig();
                                    ResamplerConfig dstCfg = new ResamplerConfig();

                                    // The destination rate is the source config's rate times the
                                    // factor. Inside a SLOW_4X segment it is four times the source
                                    // rate, while the AudioTrack plays at the fixed
                                    // AUDIO_SAMPLE_RATE.
                                    dstCfg.sampleRate = srcCfg.sampleRate * newSampleRate;

                                    resampler.init(srcCfg, dstCfg);

                                    currentSampleRate = newSampleRate;

                                    Log.i(TAG, "::startAudio: onOutputBufferAvailable: newSampleRate = " + currentSampleRate);
                                }

                                outBuf = codec.getOutputBuffer(index);

                                ResamplerFrame in = new ResamplerFrame();
                                in.buffer = outBuf;
                                // The input size is fixed at 2048 times the channel count and does
                                // not come from info.size. Stereo, for example, gives 4096.
                                in.size = 2048 * AUDIO_CHANNEL_COUNT;

                                resampler.attachFrame(in);

                                Log.i(TAG, "::startAudio: onOutputBufferAvailable: frameSize in = " + in.size);
                                // Let's continue using the decoded audio data
                                while (true) {
                                    resampler.getFrame(in);

                                    Log.i(TAG, "::startAudio: onOutputBufferAvailable: frameSize out = " + in.size);

                                    if (in.size > 0) {
                                        try {
                                            buf = new byte[in.size];
                                            in.buffer.get(buf);
                                            // The buffer is cleared after each copy, so the next
                                            // getFrame call starts from an empty buffer.
                                            in.buffer.clear();

                                            if (buf.length > 0) {
                                                audioTrack.write(buf, 0, buf.length);
                                            }
                                        } catch (BufferUnderflowException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // When audio is the longer track, it updates progress
                                        // against videoDuration once the buffer is drained. For
                                        // example, 5 s into a 10 s file reports 50.
                                        if (audioTrackDuration > videoTrackDuration) {
                                            progress = info.presentationTimeUs * 100f / videoDuration;
                                            Log.i(TAG, "::startAudio: onOutputBufferAvailable: audio progress = " + progress);

                                            listener.onProgress(PROGRESS_STARTED, progress);
                                        }

                                        break;
                                    }
                                }
                            } else {
                                // Before startTime, progress is held at startTime's share of
                                // videoDuration, and only when audio is longer.
                                if (audioTrackDuration > videoTrackDuration) {
                                    progress = startTime * 100f / videoDuration;
                                }
                            }

                            // Volume is reapplied on every buffer, so a change to muted takes
                            // effect during playback.
                            if (muted) {
                                audioTrack.setVolume(0);
                            } else {
                                audioTrack.setVolume(1);
                            }

                            // The output buffer is returned to the codec before the end-of-stream
                            // check, because that branch releases the codec.
                            codec.releaseOutputBuffer(index, false);

                            // This is reached at the end of the file, or after a pause made the
                            // input side queue end of stream. The audio state returns to IDLE
                            // here, and the engine state too when audio is the longer track.
                            if (info.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                                audioTrack.release();

                                audioCodec.release();
                                reader.release();

                                if (audioTrackDuration > videoTrackDuration) {
                                    engineState = EngineState.IDLE;
                                }
                                audioEngineState = EngineState.IDLE;

                                Log.i(TAG, "::startAudio: engineState >>> " + engineState + " audioEngineState >> " + audioEngineState);

                                if (audioTrackDuration <= videoTrackDuration) {
                                    // The video end-of-stream handler sends the final report.
                                } else if (!paused) {
                                    // Make sure the progress is the last one.
                                    listener.onProgress(PROGRESS_FINISHED, 100);

                                    progress = 0;
                                } else {
                                    // A paused run reports PAUSED with the progress it reached,
                                    // and progress is not reset.
                                    listener.onProgress(PROGRESS_PAUSED, progress);
                                }
                            } else {
                                // Every output buffer that is not end of stream reports STARTED
                                // with the shared progress, whichever track is longer.
                                listener.onProgress(PROGRESS_STARTED, progress);
                            }
                        }

                        @Override
                        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                            // Codec errors are only logged. The resources and audioEngineState are
                            // left as they are.
                            Log.i(TAG, "::onError: " + e.getMessage());
                        }

                        @Override
                        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {

                        }
                    });

                    //==============================
                    // Create an AudioTrack object
                    //==============================
                    audioCodec.configure(finalFormat, null, null, 0);

                    // The codec is started first. The AudioTrack below is created afterwards on
                    // this thread.
                    audioCodec.start();

                    // The minimum buffer size matches the fixed stereo 16-bit format at
                    // AUDIO_SAMPLE_RATE.
                    final int minBufferSize = AudioTrack.getMinBufferSize(AUDIO_SAMPLE_RATE,
                            AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);

                    audioTrack = new AudioTrack(
                            AudioManager.STREAM_MUSIC,
                            AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);

                    int retryCount = 0;

                    // Initialisation is retried up to four times, sleeping 2^retryCount ms each
                    // time. That is 1, 2, 4 and 8 ms, or 15 ms at most.
                    while (audioTrack.getState() != AudioTrack.STATE_INITIALIZED && retryCount < 4) {
                        try {
                            Thread.sleep((long) Math.pow(2, retryCount));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        retryCount++;
                    }

                    // play is called only if the track reached STATE_INITIALIZED.
                    if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                        audioTrack.play();
                    }

                } else {
                    // With no audio track, the reader is released and audio returns to IDLE. The
                    // video then plays alone and owns progress.
                    reader.release();
                    audioEngineState = EngineState.IDLE;
                }

            } catch (Exception e) {
                // Any setup failure releases the reader and returns audio to IDLE, so a later
                // playPreview can try again.
                e.printStackTrace();
                reader.release();
                audioEngineState = EngineState.IDLE;
            }
        }
    }

    /**
     * Decodes and renders a single video frame at seekTimeUs onto the view's surface, then
     * releases everything and calls callback.onComplete. It runs only from IDLE. While it runs,
     * SEEKING makes startPreview and other seeks do nothing.
     */
    private void seekFrame(final TextureView textureView, final PreviewSettings previewSettings
            , final long seekTimeUs, final SeekCallback callback) {
        Log.i(TAG, "::seek: Thread = " + Thread.currentThread().getName() + " engineState >>> " + engineState);
        if (engineState == EngineState.IDLE) {
            Log.i(TAG, "::seek: start seekTimeUs = " + seekTimeUs);

            final long handlerThreadTimeline = System.currentTimeMillis();
            engineState = EngineState.SEEKING;
            Log.i(TAG, "::seek: engineState >>> " + engineState);

            final SeekableVideoReader reader = new SeekableVideoReader();

            try {
                Log.i(TAG, "::seek: setDataSource++");
                reader.setDataSource(sourcePath);

                int trackCount = reader.getTrackCount();
                String mime = null;
                MediaFormat format = null;

                // The first track whose mime contains "video" is selected, and mime and format
                // stay on that track for the decoder.
                for (int i = 0; i < trackCount; i++) {
                    format = reader.getTrackFormat(i);
                    mime = format.getString(MediaFormat.KEY_MIME);

                    if (mime.contains("video")) {
                        reader.selectTrack(i);
                        break;
                    }
                }

                Log.i(TAG, "::seek: setDataSource--");

                Log.i(TAG, "::seek: createDecoderByType++");
                final MediaCodec decoder = MediaCodec.createDecoderByType(mime);
                Log.i(TAG, "::seek: createDecoderByType--");

                // The Surface wraps the view's SurfaceTexture. The completion and error callbacks
                // release it.
                final Surface renderSurface = new Surface(textureView.getSurfaceTexture());

                decoder.setCallback(new MediaCodec.Callback() {
                    // This flag makes sure only the first output buffer is handled. Any callbacks
                    // that arrive after that do nothing.
                    boolean finished = false;

                    @Override
                    public void onInputBufferAvailable(MediaCodec codec, int index) {
                        ByteBuffer inputBuffer;

                        try {
                            if (!finished) {
                                Log.i(TAG, "::seek: onInputBufferAvailable++");

                                inputBuffer = codec.getInputBuffer(index);

                                Log.i(TAG, "::seek: seektime = " + seekTimeUs);

                                // Before each input buffer the reader seeks to seekTimeUs again
                                // without advancing. The decoder is fed the same sync sample until
                                // its first output appears.
                                reader.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

                                int size = reader.readSampleData(inputBuffer, 0);
                                Log.i(TAG, "::seek readSampleData = " + size);

                                outputTimeUs = mapToOutputTime(reader.getSampleTime());

                                // When the read returns no data, nothing is queued and no end of
                                // stream is sent.
                                if (size > 0) {
                                    codec.queueInputBuffer(index, 0, size, reader.getSampleTime(), reader.getSampleFlags());
                                }

                                Log.i(TAG, "::seek: onInputBufferAvailable--");
                            }
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                        // On a decoder error, everything is released and the state returns to
                        // IDLE, but the callback is not called.
                        decoder.release();
                        reader.release();
                        renderSurface.release();
                        engineState = EngineState.IDLE;

                        Log.i(TAG, "::seek error = " + e.getMessage());
                    }

                    @Override
                    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                        Log.i(TAG, "::seek: onOutputBufferAvailable++");

                        if (!finished) {
                            // The first decoded output is rendered. It comes from the sync sample
                            // near seekTimeUs, not from the exact frame at that time.
                            codec.releaseOutputBuffer(index, true);

                            decoder.release();
                            reader.release();
                            renderSurface.release();
                            engineState = EngineState.IDLE;

                            // The elapsed time is measured from when seekFrame started, and it is
                            // only logged.
                            final long timeTaken = System.currentTimeMillis() - handlerThreadTimeline;

                            Log.i(TAG, "::seek: engineState >>> " + engineState);
                            Log.i(TAG, "::seek: finish seekTimeUs = " + seekTimeUs);
                            Log.i(TAG, "::seek: finish timeTaken = " + timeTaken);

                            // onComplete is called after the resources are released and the state
                            // is back to IDLE. A preview started from the callback therefore
                            // passes the IDLE check.
                            callback.onComplete();

                            finished = true;
                        }

                        Log.i(TAG, "::seek: onOutputBufferAvailable--");
                    }

                    @Override
                    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                        Log.i(TAG, "::seek onOutputFormatChanged");
                    }
                });

                // Configuring with the surface makes releaseOutputBuffer(index, true) draw
                // straight to the view.
                decoder.configure(format, renderSurface, null, 0);
                decoder.start();
            } catch (IOException e) {
                // If setup fails, the reader is released and the state returns to IDLE, and the
                // callback is never called.
                e.printStackTrace();
                reader.release();
                engineState = EngineState.IDLE;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                reader.release();
                engineState = EngineState.IDLE;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                reader.release();
                engineState = EngineState.IDLE;
            }
        }
    }

    /**
     * Plays the video track from startTime onto the view, paced to the stretched timeline. Each
     * frame sleeps until its mapped output time, measured on the wall clock from the first frame
     * shown. Inside the slow segment every frame is rendered, and outside it only every fourth. It
     * runs only from IDLE.
     */
    private void startPreview(final TextureView textureView, final ProgressListener listener
            , final PreviewSettings previewSettings, final long startTime) {
        final SeekableVideoReader reader;
        String mime;

        Log.i(TAG, "::startPreview: Thread = " + Thread.currentThread().getName() + " engineState >>> " + engineState);

        if (engineState == EngineState.IDLE) {
            // paused is cleared so an earlier pausePreview does not end this new run at its first
            // input buffer.
            paused = false;

            engineState = EngineState.PLAYING;
            Log.i(TAG, "::startPreview: engineState >>> " + engineState);

            reader = new SeekableVideoReader();

            try {
                reader.setDataSource(sourcePath);

                int trackCount = reader.getTrackCount();
                mime = null;
                MediaFormat format = null;

                for (int i = 0; i < trackCount; i++) {
                    format = reader.getTrackFormat(i);
                    mime = format.getString(MediaFormat.KEY_MIME);

                    if (mime.contains("video")) {
                        reader.selectTrack(i);
                        break;
                    }
                }

                Log.i(TAG, "::startPreview: startTimeUs = " + startTime);

                reader.seekTo(startTime, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

                final MediaCodec decoder = MediaCodec.createDecoderByType(mime);
                final Surface renderSurface = new Surface(textureView.getSurfaceTexture());

                decoder.setCallback(new MediaCodec.Callback() {
                    // This is per-run pacing state. startWhen is the wall-clock time of the first
                    // presentable frame, srcTimeStart is its source time, and -1 means not yet
                    // set.
                    int frameCounter;
                    long startWhen = -1;
                    long srcTimeStart = -1;

                    @Override
                    public void onInputBufferAvailable(MediaCodec codec, int index) {
                        ByteBuffer inputBuffer;

                        try {
                            // Pausing works as in startAudio. Input turns into an end-of-stream
                            // buffer, and the output callback finishes the run.
                            if (!paused) {
                                inputBuffer = codec.getInputBuffer(index);

                                int size = reader.readSampleData(inputBuffer, 0);
                                Log.i(TAG, "::onInputBufferAvailable: readSampleData = " + size);
                                Log.i(TAG, "::onInputBufferAvailable: time = " + reader.getSampleTime() + " flags = " + reader.getSampleFlags());

                                if (size > 0) {
                                    outputTimeUs = mapToOutputTime(reader.getSampleTime());

                                    codec.queueInputBuffer(index, 0, size, reader.getSampleTime(), reader.getSampleFlags());
                                } else {
                                    // When the extractor runs out of samples, an empty
                                    // end-of-stream buffer is queued.
                                    decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                }

                                reader.advance();
                            } else {
                                outputTimeUs = mapToOutputTime(reader.getSampleTime());
                                decoder.queueInputBuffer(index, 0, 0, reader.getSampleTime(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            }
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                        Log.i(TAG, "::startPreview: presentationTimeUs = " + info.presentationTimeUs
                                + " startTimeUs = " + startTime + " flags = " + info.flags);
                        // A buffer counts as end of stream here only when its flags equal
                        // BUFFER_FLAG_END_OF_STREAM exactly.
                        if (info.flags != MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                            if (info.presentationTimeUs >= startTime) {
                                // The first frame at or after startTime anchors the clock for
                                // every frame after it.
                                if (startWhen < 0) {
                                    startWhen = System.currentTimeMillis();
                                    srcTimeStart = info.presentationTimeUs;
                                }
                                long wallTime = System.currentTimeMillis() - startWhen;
                                // refTime is the output-timeline time that should be showing now.
                                // It is the mapped anchor plus the elapsed wall time converted to
                                // microseconds.
                                long refTime = mapToOutputTime(srcTimeStart) + wallTime * 1000;

                                // Example with SLOW_4X and slowMoStart at 1,000,000: a frame at
                                // 1,100,000 maps to 1,400,000. If the anchor sits at 1,000,000 and
                                // 200 ms have passed, refTime is 1,200,000 and the callback sleeps
                                // 200 ms.
                                long dataTime = mapToOutputTime(info.presentationTimeUs) - refTime;
                                if (dataTime > 0)
                                    try {
                                        // The sleep is converted to milliseconds and blocks this
                                        // callback. Later frames wait behind it, which keeps
                                        // playback paced.
                                        Thread.sleep(dataTime / 1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                frameCounter++;
                                Log.d(TAG, "::startPreview: onOutputBufferAvailable: "
                                        + info.presentationTimeUs + " " + slowMoStart + " " + slowMoEnd
                                        + " " + (System.currentTimeMillis() - startWhen)
                                        + " " + dataTime
                                        + " " + frameCounter
                                );
                                try {
                                    // Every frame inside the segment is rendered. The sleeps
                                    // spread them over the stretched time.
                                    if (info.presentationTimeUs >= slowMoStart && info.presentationTimeUs <= slowMoEnd) {

                                        codec.releaseOutputBuffer(index, true);

                                        if (videoTrackDuration >= audioTrackDuration) {
                                            progress = info.presentationTimeUs * 100f / videoDuration;
                                        }
                                    } else {
                                        // Outside the segment, only frames whose counter is a
                                        // multiple of 4 are shown. Paced at source speed, a 120
                                        // fps file renders at most 30 frames per second there.
                                        boolean render = frameCounter % 4 == 0;
                                        codec.releaseOutputBuffer(index, render);

                                        if (videoTrackDuration >= audioTrackDuration) {
                                            progress = info.presentationTimeUs * 100f / videoDuration;
                                        }
                                    }
                                    // The video reports progress only when its track is at least
                                    // as long as the audio track. Otherwise the audio callbacks
                                    // report.
                                    if (videoTrackDuration >= audioTrackDuration) {
                                        listener.onProgress(PROGRESS_STARTED, progress);
                                    }
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    // Frames decoded before startTime are released without being
                                    // rendered.
                                    codec.releaseOutputBuffer(index, false);
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // A run that ends without a pause resets progress. A paused run keeps
                            // its progress so PAUSED can report it.
                            if (!paused) {
                                progress = 0;
                            }
                        }

                        Log.i(TAG, "::startPreview: progress = " + progress + " pause = " + paused);
                        if (info.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                            decoder.release();
                            reader.release();
                            renderSurface.release();

                            // Only when video is the longer track, or equal, does this
                            // end-of-stream handler reset the engine state and send the final
                            // report. Otherwise the audio handler does both.
                            if (videoTrackDuration >= audioTrackDuration) {
                                engineState = EngineState.IDLE;
                                Log.i(TAG, "::startPreview: engineState >>> " + engineState);

                                if (paused) {
                                    listener.onProgress(PROGRESS_PAUSED, progress);
                                } else {
                                    // Make sure the progress is the last one.
                                    listener.onProgress(PROGRESS_FINISHED, 100);

                                    progress = 0;
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                        // On a decoder error, everything is released, the state returns to IDLE,
                        // and FAILURED is reported with the progress reached.
                        decoder.release();
                        reader.release();
                        renderSurface.release();
                        engineState = EngineState.IDLE;

                        listener.onProgress(PROGRESS_FAILURED, progress);
                    }

                    @Override
                    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {

                    }
                });

                decoder.configure(format, renderSurface, null, 0);
                // The frame-rendered listener only logs a running count of displayed frames.
                decoder.setOnFrameRenderedListener(new MediaCodec.OnFrameRenderedListener() {
                    int frames;

                    @Override
                    public void onFrameRendered(MediaCodec codec, long presentationTimeUs, long nanoTime) {
                        Log.i(TAG, "::onFrameRendered: " + presentationTimeUs + " frames = " + frames++);
                    }
                }, null);

                decoder.start();
            } catch (IOException e) {
                // If setup fails, the reader is released, the state returns to IDLE, and FAILURED
                // is reported so the caller learns that playback never started.
                e.printStackTrace();
                reader.release();
                engineState = EngineState.IDLE;
                listener.onProgress(PROGRESS_FAILURED, progress);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                reader.release();
                engineState = EngineState.IDLE;
                listener.onProgress(PROGRESS_FAILURED, progress);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                reader.release();
                engineState = EngineState.IDLE;
                listener.onProgress(PROGRESS_FAILURED, progress);
            }
        }
    }

    /**
     * Copies compressed video samples, then audio samples, between the trim bounds into a new MP4
     * without re-encoding. Timestamps are rebased so the output starts at 0. When there is audio,
     * the video pass reports 0 to 50 and the audio pass 50 to 100. Otherwise the video pass alone
     * reports 0 to 100.
     */
    private void trim(String outputFile, ProgressListener listener) {
        double percent = 0;
        Log.i(TAG, "::trim: outputFilePath = " + outputFile);
        Log.i(TAG, "::trim: trimStart = " + trimStart + " trimEnd = " + trimEnd);

        Log.i(TAG, "::trim: videoDuration = " + videoTrackDuration + " audioDuration = " + audioTrackDuration);

        long scaledTrimStart = trimStart;
        long scaledTrimEnd = trimEnd;

        // When audio is longer, the bounds are scaled onto the video track's length. For example,
        // with video at 9 s, audio at 10 s and trimStart at 5 s, video starts at 4.5 s.
        if (videoTrackDuration < audioTrackDuration) {
            scaledTrimStart = trimStart * videoTrackDuration / audioTrackDuration;
            scaledTrimEnd = trimEnd * videoTrackDuration / audioTrackDuration;
        }

        Log.i(TAG, "::trim: videoTrimStart = " + scaledTrimStart + " videoTrimEnd = " + scaledTrimEnd);

        final long handlerThreadTimeline = System.currentTimeMillis();
        final File muxerOutputFile = new File(outputFile);
        final SeekableVideoReader videoReader = new SeekableVideoReader();

        cancelled = false;

        try {
            videoReader.setDataSource(sourcePath);

            MediaFormat audioFormat = new MediaFormat();
            MediaFormat videoFormat = new MediaFormat();

            int videoTrackIndex = -1;
            int audioTrackIndex = -1;
            boolean hasAudio = false;
            int trackCount = videoReader.getTrackCount();

            // The last video track and the last audio track found are the ones copied.
            for (int i = 0; i < trackCount; i++) {
                MediaFormat mediaFormat = videoReader.getTrackFormat(i);
                String track = mediaFormat.getString(MediaFormat.KEY_MIME);

                Log.i(TAG, "::trim: track = " + track);

                if (track.startsWith("video/")) {
                    videoTrackIndex = i;
                    videoFormat = mediaFormat;
                } else if (track.startsWith("audio/")) {
                    hasAudio = true;
                    audioTrackIndex = i;
                    audioFormat = mediaFormat;
                }
            }

            Log.i(TAG, "::trim: videoIndex = " + videoTrackIndex + " audioIndex = " + audioTrackIndex + " hasAudioTrack = " + hasAudio);

            MediaMuxer muxer = new MediaMuxer(muxerOutputFile.getAbsolutePath(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // The source rotation is written as an orientation hint, so players rotate the output
            // the same way as the source.
            muxer.setOrientationHint(rotation);

            int videoTrack = muxer.addTrack(videoFormat);
            // Without audio, the muxer gets only a video track and the audio index stays -1.
            int audioTrack = hasAudio ? muxer.addTrack(audioFormat) : -1;

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            //====================================
            // Prepare to read and write
            //====================================
            ByteBuffer buffer = ByteBuffer.allocate(2 << 23);
            // Every track must be added before the muxer starts. The 2 << 23 = 16,777,216-byte
            // buffer above is reused for every sample.
            muxer.start();

            Log.i(TAG, "::trim: video Start++");
            long previousTimeUs = -1;
            long targetTimeUs = 0;
            long sampleTime;
            boolean videoFinish = false;
            boolean audioFinish = false;
            int sampleSize;
            videoReader.selectTrack(videoTrackIndex);
            // Copying starts from a sync sample near scaledTrimStart, so the first frame written
            // can be decoded on its own.
            videoReader.seekTo(scaledTrimStart, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

            while (!videoFinish && !cancelled) {
                buffer.position(0);
                sampleSize = videoReader.readSampleData(buffer, 0);

                if (sampleSize < 0) {
                    videoFinish = true;
                } else {

                    sampleTime = videoReader.getSampleTime();

                    Log.i(TAG, "::trim: sampleTime = " + sampleTime);

                    // The first sample becomes the base time, and each later gap is added on. For
                    // example, samples at 4,466,000 and 4,499,000 are written at 0 and 33,000.
                    if (previousTimeUs < 0) {
                        previousTimeUs = sampleTime;
                    }

                    targetTimeUs += sampleTime - previousTimeUs;
                    Log.i(TAG, "::trim: targetTimeUs = " + targetTimeUs);

                    info.presentationTimeUs = targetTimeUs;
                    info.flags = videoReader.getSampleFlags();
                    info.size = sampleSize;

                    // Each sample is written before the end check. The first sample at or past the
                    // end bound is therefore still included.
                    muxer.writeSampleData(videoTrack, buffer, info);

                    Log.i(TAG, "::trim: src = " + sampleTime + " out = " + info.presentationTimeUs);

                    // The reader advances only while the sample lies before the end bound.
                    // Reaching the bound ends the pass.
                    if (sampleTime < scaledTrimEnd) {

                        videoReader.advance();

                        if (hasAudio) {
                            // Video progress is the share of the scaled range covered, halved when
                            // audio follows. For example, 2 s into a 4 s range gives 25 with audio
                            // and 50 without.
                            percent = (sampleTime - scaledTrimStart) * 50f / (scaledTrimEnd - scaledTrimStart);
                        } else {
                            percent = (sampleTime - scaledTrimStart) * 100f / (scaledTrimEnd - scaledTrimStart);
                        }

                        listener.onProgress(PROGRESS_STARTED, (float) percent);
                    } else {
                        videoFinish = true;
                    }

                    previousTimeUs = sampleTime;
                }
            }

            // The same extractor is reused for audio, so the video track is unselected before the
            // audio track is selected.
            videoReader.unselectTrack(videoTrackIndex);
            Log.i(TAG, "::trim: video Finish++");

            if (hasAudio) {
                //====================================
                // Process audio
                //====================================
                Log.i(TAG, "::trim: audio Start++");
                previousTimeUs = -1;
                targetTimeUs = 0;
                sampleSize = 0;

                videoReader.selectTrack(audioTrackIndex);
                // Audio uses the unscaled trimStart, because the bounds are on the longer track's
                // timeline.
                videoReader.seekTo(trimStart, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

                while (!audioFinish && !cancelled) {
                    buffer.position(0);
                    sampleSize = videoReader.readSampleData(buffer, 0);

                    if (sampleSize < 0) {
                        audioFinish = true;
                        Log.i(TAG, "::trim: Finish++");
                    } else {
                        sampleTime = videoReader.getSampleTime();

                        Log.i(TAG, "::trim: sampleTime = " + sampleTime);

                        if (previousTimeUs < 0) {
                            previousTimeUs = sampleTime;
                        }

                        // The audio output times restart from 0 independently, using the same
                        // accumulation as video.
                        targetTimeUs += sampleTime - previousTimeUs;
                        Log.i(TAG, "::trim: targetTimeUs = " + targetTimeUs);

                        info.presentationTimeUs = targetTimeUs;
                        info.flags = videoReader.getSampleFlags();
                        info.size = sampleSize;

                        muxer.writeSampleData(audioTrack, buffer, info);

                        Log.i(TAG, "::trim: src = " + sampleTime + " out = " + info.presentationTimeUs);

                        if (sampleTime < trimEnd) {
                            videoReader.advance();
                            // Audio progress maps the audio range onto 50 to 100. For example,
                            // halfway through the range reports 75.
                            percent = 50 + ((sampleTime - trimStart) * 50f / (trimEnd - trimStart));
                            listener.onProgress(PROGRESS_STARTED, (float) percent);
                        } else {
                            audioFinish = true;
                            Log.i(TAG, "::trim: Finish++");
                        }

                        previousTimeUs = sampleTime;
                    }
                }

                videoReader.unselectTrack(audioTrackIndex);
                Log.i(TAG, "::trim: audio Finish++");
            } else {
                Log.i(TAG, "::trim: no audio track!");
            }

            try {
                // stop finalises the file. A failure here is only logged, and the cancel or finish
                // report still follows.
                muxer.stop();
                muxer.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            if (cancelled) {
                Log.i(TAG, "::trim: cancelled++");

                // A cancelled trim deletes its partial output before reporting CANCELLED.
                muxerOutputFile.delete();
                listener.onProgress(PROGRESS_CANCELLED, 0);
            } else {
                listener.onProgress(PROGRESS_FINISHED, 100);

                final long timeTaken = System.currentTimeMillis() - handlerThreadTimeline;
                Log.i(TAG, "::trim: timeTaken = " + timeTaken);
            }

        } catch (IOException e) {
            // I/O failures, such as in setDataSource or muxer creation, report FAILURED with the
            // last computed percentage.
            e.printStackTrace();

            listener.onProgress(PROGRESS_FAILURED, (float) percent);
        } finally {
            // The extractor is released on every path, including failures.
            videoReader.release();
        }
    }

    /** Returns the factor by which the audio sample rate is multiplied at the given time:
     * 100 / speed inside the segment between slowMoStart and slowMoEnd, 1 outside of it.
     */
    private int getRepeatFactor(long presentationTimeUs) {
        int n;

        // The factor uses integer division: SLOW_4X gives 4, SLOW_2X gives 2 and NORMAL gives 1.
        // Both segment bounds count as inside.
        n = (presentationTimeUs >= slowMoStart && presentationTimeUs <= slowMoEnd) ? 100 / speed.speed : 1;

        return n;
    }

    /** Maps a source time to its time in the slowed-down output.
     */
    private long mapToOutputTime(long presentationTimeUs) {
        // Example with SLOW_2X and a 1 s to 3 s segment: 0.5 s stays 0.5 s, 2 s maps to 3 s, and 5
        // s maps to 1 + 2×2 + 2 = 7 s.
        int n = 100 / speed.speed;

        if (presentationTimeUs > slowMoStart) {
            if (presentationTimeUs <= slowMoEnd && presentationTimeUs > slowMoStart) {
                presentationTimeUs = slowMoStart + n * (presentationTimeUs - slowMoStart);
            } else {
                // Times past the segment are shifted by the segment's extra stretched length and
                // otherwise keep running at normal speed.
                presentationTimeUs = slowMoStart + n * (slowMoEnd - slowMoStart) + (presentationTimeUs - slowMoEnd);
            }
        }

        return presentationTimeUs;
    }

    /**
     * Read the information of the video for further processing.
     */
    private void readVideoInfo() {
        SeekableVideoReader videoReader = new SeekableVideoReader();

        try {
            videoReader.setDataSource(sourcePath);

            int trackNumber = videoReader.getTrackCount();
            // The audio values are reset first, so a new source without audio does not keep the
            // previous file's audio duration.
            audioTrackDuration = 0;
            hasAudioTrack = false;

            for (int i = 0; i < trackNumber; i++) {
                MediaFormat format = videoReader.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);

                if (mime.contains("video")) {
                    videoTrackDuration = format.getLong(MediaFormat.KEY_DURATION);
                    // KEY_FRAME_RATE is read as an integer, and isValidVideo later depends on this
                    // value alone.
                    frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);

                    Log.i(TAG, "::readVideoInfo videoTrackDuration = " + videoTrackDuration);
                    Log.i(TAG, "::readVideoInfo videoFrameRate = " + frameRate);
                } else if (mime.contains("audio")) {
                    audioTrackDuration = format.getLong(MediaFormat.KEY_DURATION);

                    Log.i(TAG, "::readVideoInfo audioTrackDuration = " + audioTrackDuration);

                    hasAudioTrack = true;
                }

            }

            // The longer track defines the overall length used by progress, the default segment
            // and save.
            videoDuration = Math.max(videoTrackDuration, audioTrackDuration);

            Log.i(TAG, "::readVideoInfo videoDuration = " + videoDuration);

            // The default segment runs from 10% to 90% of the length. For a 10 s file, that is 1 s
            // to 9 s.
            slowMoStart = Math.round(videoDuration * 0.1f);
            slowMoEnd = Math.round(videoDuration * 0.9f);

            Log.i(TAG, "::readVideoInfo slowMoStart = " + slowMoStart + " slowMoEnd = " + slowMoEnd);

        } catch (IOException e) {
            // On an I/O failure, the fields keep whatever values were set before the failure.
            e.printStackTrace();
        } finally {
            videoReader.release();
        }
    }

    /**
     * Read the meta data of the video: width, height and rotation.
     */
    private void readMetaData() {
        MediaMetadataRetriever retriever = null;

        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(sourcePath);

            String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rotationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

            Log.i(TAG, "::readMetaData: width = " + widthStr
                    + " height = " + heightStr
                    + " rotation = " + rotationStr
            );

            // All three values are parsed before any field is set. A missing or non-numeric value
            // makes parseInt throw, which leaves width, height and rotation all unchanged.
            int parsedWidth = Integer.parseInt(widthStr);
            int parsedHeight = Integer.parseInt(heightStr);
            rotation = Integer.parseInt(rotationStr);
            width = parsedWidth;
            height = parsedHeight;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The retriever is released whether or not parsing succeeded.
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A video is valid if its frame rate is larger than 110.
     *
     * @return True if it's a valid slow mo video.
     */
    private boolean isValidVideo() {
        // For example, a 120 fps capture passes and a 60 fps one fails. Before any source is set,
        // frameRate is 0, so every guarded call is refused.
        return frameRate > 110;
    }

    public void setTrimStart(long trimStart) {
        this.trimStart = trimStart;
    }

    /** init the slow Mo engine by providing it the application context
     */
    public void init(Context context) {
        Log.i(TAG, "::init version = SlowMoSDK_VERSION_20170511_0510PM");

        // JNIUtil.init runs before the exporter and thumbnail generator are created.
        JNIUtil.init();

        exporter = new SlowMoExporter();
        // The generator gets the application context passed to init. getThumbnailEngine hands it
        // out only for a valid video.
        thumbnailEngine = new ThumbnailGenerator(context);
    }

    /** play the slow Mo preview
     * @param textureView the view to rendering the video
     * @param listener the progress listener, listener can receive progress and status of preview
     * @param previewSettings this parameter is not used
     * @param startTime the preview start position
     */
    public void playPreview(final TextureView textureView, final ProgressListener listener, final PreviewSettings previewSettings,
                            final long startTime) {
        Log.i(TAG, "::playPreview startTime " + startTime + " engineState = " + engineState);
        if (isValidVideo()) {
            // Pending tasks that have not started yet are dropped, so only the latest request
            // runs. A decode already in progress is not stopped; the IDLE checks inside the start
            // methods ignore new requests while it runs.
            LooperThread.handlerFor("engine.thread").removeCallbacks(previewRunnable);
            LooperThread.handlerFor("audio.thread").removeCallbacks(audioRunnable);

            previewRunnable = new Runnable() {
                @Override
                public void run() {
                    // The wrapper logs each event and forwards it unchanged to the caller's
                    // listener.
                    ProgressListener lister = new ProgressListener() {
                        @Override
                        public void onProgress(int event, float value) {
                            Log.i(TAG, "::onProgressUpdate result = " + event + " progress = " + value);
                            listener.onProgress(event, value);
                        }
                    };

                    startPreview(textureView, lister, previewSettings, startTime);
                }
            };

            audioRunnable = new Runnable() {
                @Override
                public void run() {
                    ProgressListener lister = new ProgressListener() {
                        @Override
                        public void onProgress(int event, float value) {
                            Log.i(TAG, "::onProgressUpdate result = " + event + " progress = " + value);
                            listener.onProgress(event, value);
                        }
                    };

                    startAudio(startTime, lister);
                }
            };

            // Video and audio run on separate looper threads, so the video pacing sleeps do not
            // stall audio decoding.
            LooperThread.post("engine.thread", previewRunnable);
            LooperThread.post("audio.thread", audioRunnable);
        } else {
            Log.i(TAG, "::playPreview Invalid video file!");
        }
    }

    /** seek to a certain position to preview slowMo Effect
     * @param textureView the view to rendering the video
     * @param callback called when the seek has finished
     * @param previewSettings this parameter is not used
     * @param seekTime the seek time of the video
     */
    public void seekPreview(final TextureView textureView, final SeekCallback callback
            , final PreviewSettings previewSettings, final long seekTime) {
        Log.i(TAG, "::seekPreview seek = " + seekTime);

        if (isValidVideo()) {
            LooperThread.handlerFor("engine.thread").removeCallbacks(previewRunnable);
            LooperThread.handlerFor("audio.thread").removeCallbacks(audioRunnable);
            // A pending preview is dropped as well, so a seek issued before a posted playPreview
            // starts cancels that preview, its audio request included.
            LooperThread.handlerFor("engine.thread").removeCallbacks(seekRunnable);

            seekRunnable = new Runnable() {
                @Override
                public void run() {
                    seekFrame(textureView, previewSettings, seekTime, callback);
                }
            };

            // The seek is queued behind any task already on the engine thread. It takes effect
            // only if the engine is IDLE when it runs.
            LooperThread.handlerFor("engine.thread").post(seekRunnable);
        } else {
            Log.i(TAG, "::seekPreview Invalid video file!");
        }
    }

    /** set the speed of the slow mo video, Slow4X / slow2X / Normal speed
     */
    public void setSpeed(Speed speed) {
        // The speed is read live by mapToOutputTime and getRepeatFactor, so changing it during a
        // preview changes the pacing and resampling straight away.
        this.speed = speed;
    }

    /** this is the source  (video file) of the slow mo
     * @param videoFile this should be the full path of video file including the extension.
     */
    public void setSourcePath(String videoFile) {
        Log.i(TAG, "::setSourcePath: sourcePath = " + videoFile);
        sourcePath = videoFile;

        // readVideoInfo resets the slow segment to 10% and 90%. setSlowMoStart and setSlowMoEnd
        // must therefore be called after this method.
        readVideoInfo();
        readMetaData();
    }

    /** save the video from source (video path provided) to destinated file (as indicated by outputVideoPath parameter)
     * @param outputVideoPath destinated video file
     * @param listener program can receive the progress of save via this listener
     */
    public void save(final String outputVideoPath, final ProgressListener listener) {
        Log.i(TAG, "::save start");

        if (isValidVideo()) {
            exportCancelled = false;

            final ExportParam param = new ExportParam();

            param.outputVideoPath = outputVideoPath;
            param.sourceVideoFile = sourcePath;
            param.calculateMotion = hasAudioTrack;
            param.outputWidth = width;
            param.outputHeight = height;
            // These are per-region speed factors: normal, then the speed as a fraction (0.25 for
            // SLOW_4X), then normal again.
            param.motionFactors = new float[]{1.0f, speed.speed / 100f, 1.0f};

            long duration1 = slowMoStart;
            // Only the middle region is stretched. For a 10 s file with a 1 s to 9 s segment at
            // SLOW_4X, the output is 1 + 32 + 1 = 34 s.
            long duration2 = (long) (100f * (slowMoEnd - slowMoStart) / speed.speed);
            long duration3 = videoDuration - slowMoEnd;

            exportDuration = duration1 + duration2 + duration3;

            // Each region's share of the output is stored. In the example, that is 1/34, 32/34 and
            // 1/34.
            float reagon1 = duration1 * 1.0f / exportDuration;
            float reagon2 = duration2 * 1.0f / exportDuration;
            float reagon3 = duration3 * 1.0f / exportDuration;

            Log.i(TAG, "::save: slowMoStart = " + slowMoStart + " slowMoEnd = " + slowMoEnd + " videoDuration = " + videoDuration);
            Log.i(TAG, "::save: duration1 = " + duration1 + " duration2 = " + duration2 + " duration3 = " + duration3);
            Log.i(TAG, "::save: reagon1 = " + reagon1 + " reagon2 = " + reagon2 + " reagon3 = " + reagon3);

            // lastUs, elapsedUs and frameIndex carry slowMoStart, slowMoEnd and the speed
            // percentage to the exporter.
            param.lastUs = slowMoStart;
            param.elapsedUs = slowMoEnd;
            param.frameIndex = speed.speed;
            param.motionIntervalFactors = new float[]{reagon1, reagon2, reagon3};
            param.outputDurationUs = exportDuration;

            Log.i(TAG, "::save: W X H = " + width + "x" + height);
            Log.i(TAG, "::save: videoOutDuration = " + exportDuration);

            File output = new File(outputVideoPath);
            // Any existing file at the output path is deleted before exporting.
            if (output.exists()) {
                output.delete();
            }

            // When audio is longer, the output length is recomputed on the video track for
            // progress. Example: with a 9 s video track in a 10 s file and a 1 s to 9 s SLOW_4X
            // segment, this gives 0.9 + 28.8 + 0.9 = 30.6 s.
            if (videoTrackDuration < videoDuration) {
                long start = slowMoStart * videoTrackDuration / videoDuration;
                long end = slowMoEnd * videoTrackDuration / videoDuration;
                long newDuration1 = start;
                long newDuration2 = (long) ((end - start) * 100f / speed.speed);
                long newDuration3 = videoTrackDuration - end;

                seekExportDuration = newDuration1 + newDuration2 + newDuration3;
            }

            param.processor = new ExportListener() {
                private long timeStampInit;

                @Override
                public void onExportEvent(SlowMoExporter exporter, RecorderStatus status, Object... params) {
                    long timeTakenMilli;

                    Log.i(TAG, "::save onProgress: status = " + status);

                    switch (status) {
                        case PRE:
                            // PRE records the start time, so POST can log how long the export
                            // took.
                            timeStampInit = System.currentTimeMillis();
                            break;
                        case POST:
                            // POST reports CANCELLED when cancelExport was called, and FINISHED
                            // with 100 otherwise.
                            if (exportCancelled) {
                                listener.onProgress(PROGRESS_CANCELLED, 0);
                            } else {
                                listener.onProgress(PROGRESS_FINISHED, 100);
                            }

                            timeTakenMilli = System.currentTimeMillis() - timeStampInit;
                            Log.i(TAG, String.format("::save onProgress: timeTakenForExport = %d", timeTakenMilli));

                            break;
                        case PROGRESS:
                            // params[0] is unboxed as a Long and divided by the output length. For
                            // example, 17,000,000 out of 34,000,000 reports 50.
                            float currentProgress = (Long) params[0] * 100f / exportDuration;

                            if (videoTrackDuration < videoDuration) {
                                currentProgress = (Long) params[0] * 100f / seekExportDuration;
                            }

                            // Zero or negative progress is not forwarded.
                            if (currentProgress > 0) {
                                listener.onProgress(PROGRESS_STARTED, currentProgress);
                            }
                            break;
                        case ERROR:
                            // Any exporter error is reported as FAILURED with a progress of 0.
                            listener.onProgress(PROGRESS_FAILURED, 0);
                            break;
                        default:
                            break;
                    }
                }
            };

            // The export runs with all the settings captured in param. Later changes to the speed
            // or segment do not affect it.
            exporter.export(param);
        } else {
            Log.i(TAG, "::save Invalid video file!");
        }
    }

    public boolean isRotated() {
        // A rotation of 90 or 270 makes getWidth and getHeight swap the stored dimensions.
        return rotation == 90 || rotation == 270;
    }

    public long getVideoDuration() {
        return videoDuration;
    }

    public void setTrimEnd(long trimEnd) {
        this.trimEnd = trimEnd;
    }

    /** generating the trim video in another thread.
     */
    public void saveTrim(final String outputFilePath, final ProgressListener listener) {
        Log.i(TAG, "::saveTrim start");

        if (isValidVideo()) {
            // trim runs in doInBackground on the AsyncTask thread pool. Its progress events
            // therefore reach the caller's listener on that background thread.
            new AsyncTask<Void, Integer, Integer>() {
                int result = 0;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    super.onProgressUpdate(values);
                }

                @Override
                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);
                }

                @Override
                protected Integer doInBackground(Void... params) {
                    ProgressListener listener2 = new ProgressListener() {
                        @Override
                        public void onProgress(int event, float value) {
                            Log.i(TAG, "::saveTrim: onProgressUpdate state = " + event + " progress = " + value);
                            listener.onProgress(event, value);
                        }
                    };

                    // trim reports its own result through the listener, and the task's returned
                    // result is always 0.
                    trim(outputFilePath, listener2);

                    return result;
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Log.i(TAG, "::saveTrim Invalid video file!");
        }
    }

    /** get the width of the source video
     * @return the video width
     */
    public int getWidth() {
        // Width and height are as displayed. For example, a 1920x1080 source rotated 90 degrees
        // reports a width of 1080.
        return isRotated() ? height : width;
    }

    /** set the start of the slow mo segment
     */
    public void setSlowMoStart(long slowMoStart) {
        Log.i(TAG, "::setSlowMoStart: slowMoStart = " + slowMoStart);
        // The value is a source time in microseconds. Any running preview picks it up immediately
        // through mapToOutputTime and getRepeatFactor.
        this.slowMoStart = slowMoStart;
    }

    /** get the height of the source video
     */
    public int getHeight() {
        // Mirrors getWidth: rotated sources report the stored width as their height.
        return isRotated() ? width : height;
    }

    /** set the end of the slow mo segment
     */
    public void setSlowMoEnd(long slowMoEnd) {
        Log.i(TAG, "::setSlowMoEnd: slowMoEnd = " + slowMoEnd);
        this.slowMoEnd = slowMoEnd;
    }

    public ThumbnailGenerator getThumbnailEngine() {
        // Returns null when the loaded source fails the frame rate check, including when no source
        // has been set.
        if (isValidVideo()) {
            return thumbnailEngine;
        } else {
            Log.i(TAG, "::getThumbnailEngine Invalid video file!");
            return null;
        }
    }


    public void pausePreview() {
        Log.i(TAG, "::pausePreview: PAUSE");
        // Playback does not stop at once. The next input buffer of each decoder queues end of
        // stream, and the longer track then reports PAUSED.
        this.paused = true;
    }

    /** the slowmo effect generation encoding processing can be cancelled by the application by calling this method.
     */
    public void cancelExport() {
        // The flag is set before the exporter is cancelled, so the POST event reports CANCELLED.
        exportCancelled = true;
        exporter.cancel();
    }

    public enum Speed {
        /**
         * Each value is a playback speed as a percentage of normal speed. 100 divided by it gives
         * the repeat factor: 1, 4 or 2.
         */
        NORMAL(100), SLOW_4X(25), SLOW_2X(50);

        int speed;

        Speed(int speed) {
            this.speed = speed;
        }
    }

    public enum EngineState {
        /**
         * SEEKING covers only the single-frame decode in seekFrame. PLAYING covers a running
         * preview.
         */
        IDLE, PLAYING, SEEKING
    }

    /** called when a seek has finished
     *
     */
    public interface SeekCallback {
        /**
         * Called from within the decoder callback, after the seek frame is rendered and the
         * resources are released.
         */
        void onComplete();
    }

    /** listener for progress related information
     *
     */
    public interface ProgressListener {
        /**
         * state is one of the PROGRESS_ ids, and progress is a percentage from 0 to 100.
         */
        void onProgress(int state, float progress);
    }
}
