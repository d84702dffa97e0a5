package com.ralsalia.standin.video;

import android.media.MediaCodec;
import android.media.MediaFormat;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Small MP4 videos for tests and the runner: 320x240 AVC at a given frame rate with a sync frame
 * every second, and a stereo AAC track at 44100 Hz. The sample bytes are placeholders; nothing
 * here decodes them.
 */
public final class TestVideos {
    private TestVideos() {
    }

    public static File write(File file, int fps, int seconds) throws IOException {
        file.getParentFile().mkdirs();
        MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
        videoFormat.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67, 0x42, 0, 0x1e}));
        videoFormat.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x68, (byte) 0xce, 0x38, (byte) 0x80}));
        Mp4File.TrackData video = new Mp4File.TrackData(videoFormat);
        for (int i = 0; i < fps * seconds; i++) {
            byte[] frame = new byte[48];
            Arrays.fill(frame, (byte) i);
            video.add(frame, i * 1000000L / fps, i % fps == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        }
        Mp4File.TrackData audio = new Mp4File.TrackData(
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2));
        for (long i = 0; i * 1024 * 1000000L / 44100 < seconds * 1000000L; i++) {
            audio.add(new byte[32], i * 1024 * 1000000L / 44100, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        }
        Mp4File.write(file, Arrays.asList(video, audio), 0);
        return file;
    }

    /**
     * Runs the main looper until condition holds, while background threads (engine, decoder,
     * renderer) do their part; fails after ten seconds.
     */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
