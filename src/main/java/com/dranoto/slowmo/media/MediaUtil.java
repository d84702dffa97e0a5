package com.dranoto.slowmo.media;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MediaUtil {
    private static final String TAG = MediaUtil.class.getSimpleName();

    /**
     * Picks count evenly spaced times in the interval and maps each to the sync frame at or before
     * it. The keys are those sync frame times in microseconds, each with the index of the first
     * slot that uses it, so a short video with few sync frames gives fewer entries than count.
     */
    public static Map<Long, Integer> sampleFrameTimes(String path, IntervalUs interval, int count) {
        Map<Long, Integer> times = new HashMap<Long, Integer>();
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    extractor.selectTrack(i);
                    break;
                }
            }
            for (int i = 0; i < count; i++) {
                long timeUs = interval.startUs + (interval.endUs - interval.startUs) * i / count;
                extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                long syncUs = extractor.getSampleTime();
                if (syncUs >= 0 && !times.containsKey(syncUs)) {
                    times.put(syncUs, i);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "sampleFrameTimes: " + path, e);
        } finally {
            extractor.release();
        }
        return times;
    }

    /**
     * Fills in the rotation and the duration of info's file and returns info.
     */
    public static VideoInfo retrieveMetadata(VideoInfo info) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(info.mediaPath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (duration != null) {
                info.durationMs = Long.parseLong(duration);
            }
            if (rotation != null) {
                info.rotation = Integer.parseInt(rotation);
            }
        } catch (Exception e) {
            Log.w(TAG, "retrieveMetadata: " + info.mediaPath, e);
        }
        return info;
    }

    /**
     * The file's modification time is part of the key, so a changed file gets new thumbnails.
     */
    public static String buildCacheKey(String path, long timeUs) {
        return path + ":" + new File(path).lastModified() + ":" + timeUs;
    }
}
