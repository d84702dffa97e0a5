package com.dranoto.slowmo.worker;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.dranoto.slowmo.SeekableVideoReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Track lookups for the exporter.
 */
public class MediaUtils {
    private static final String TAG = MediaUtils.class.getSimpleName();

    /**
     * Bit rate of the first audio track in bits per second: the track's declared rate, or else its
     * sample bytes over its duration. 0 without an audio track.
     */
    public static long getSampleBits(String path) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null || !mime.startsWith("audio/")) {
                    continue;
                }
                if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                    return format.getInteger(MediaFormat.KEY_BIT_RATE);
                }
                extractor.selectTrack(i);
                ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
                long bytes = 0;
                long lastUs = 0;
                int size;
                while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
                    bytes += size;
                    lastUs = extractor.getSampleTime();
                    extractor.advance();
                }
                long durationUs = format.containsKey(MediaFormat.KEY_DURATION)
                        ? format.getLong(MediaFormat.KEY_DURATION) : lastUs;
                return durationUs > 0 ? bytes * 8 * 1000000L / durationUs : 0;
            }
        } catch (Exception e) {
            Log.w(TAG, "getSampleBits: " + path, e);
        } finally {
            extractor.release();
        }
        return 0;
    }

    /**
     * The format of the first audio track, or null. No track is selected.
     */
    public static MediaFormat peekAudioFormat(SeekableVideoReader reader) {
        for (int i = 0; i < reader.getTrackCount(); i++) {
            MediaFormat format = reader.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                return format;
            }
        }
        return null;
    }

    /**
     * Selects the first video track and returns its format, or null without one.
     */
    public static MediaFormat getVideoFormat(SeekableVideoReader reader) {
        for (int i = 0; i < reader.getTrackCount(); i++) {
            MediaFormat format = reader.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                reader.selectTrack(i);
                return format;
            }
        }
        return null;
    }

    /**
     * Times of all sync samples of the selected track, in microseconds.
     */
    public static ArrayList<Long> getAllSyncFramesTimeUs(SeekableVideoReader reader) {
        ArrayList<Long> times = new ArrayList<Long>();
        reader.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        long timeUs;
        while ((timeUs = reader.getSampleTime()) >= 0) {
            if ((reader.getSampleFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                times.add(timeUs);
            }
            reader.advance();
        }
        return times;
    }

    /**
     * Time of the last sample of the selected track, scanning from the last sync sample on.
     */
    public static long getLastFrameTimeUs(SeekableVideoReader reader, long lastSyncUs) {
        reader.seekTo(lastSyncUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        long lastUs = lastSyncUs;
        long timeUs;
        while ((timeUs = reader.getSampleTime()) >= 0) {
            lastUs = Math.max(lastUs, timeUs);
            reader.advance();
        }
        return lastUs;
    }
}
