/*
 * Opens an MP4 in setDataSource and answers metadata keys from its tracks, taking the first video
 * track and the first non-video track. Frames are solid-colour bitmaps. frameTime picks a frame
 * time from the video track's samples by the option, and frame turns that time's share of the
 * video duration into a hue. The scaled variant fits the video size into the requested box before
 * drawing. release closes the file, after which metadata and frames come back null.
 */
package com.ralsalia.standin.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

/**
 * The device's MediaMetadataRetriever for MP4 files: the metadata comes from the file's boxes.
 * There is no video decoder here, so a frame is a plain picture of the video's size whose colour
 * moves with its time in the video, from the sync frame the option picks.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowMp4Retriever {
    private Mp4File mp4;
    /**
     * The file length in bytes; it is used only for the bitrate.
     */
    private long fileBytes;

    private void open(File file) {
        try {
            mp4 = Mp4File.open(file);
            fileBytes = file.length();
        } catch (IOException e) {
            // Read failures become IllegalArgumentException because these setDataSource overloads
            // declare no checked exception.
            throw new IllegalArgumentException("cannot read " + file, e);
        }
    }

    @Implementation
    protected void setDataSource(String path) {
        open(new File(path.startsWith("file://") ? Uri.parse(path).getPath() : path));
    }

    @Implementation
    protected void setDataSource(String path, Map<String, String> headers) {
        setDataSource(path);
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri) {
        try {
            open(MediaFiles.file(context, uri));
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + uri, e);
        }
    }

    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) {
        try {
            mp4 = MediaFiles.open(fd, offset, length);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read descriptor", e);
        }
    }

    @Implementation
    protected void setDataSource(FileDescriptor fd) {
        setDataSource(fd, 0, Long.MAX_VALUE);
    }

    /**
     * Returns the first track whose isVideo matches, so track(false) is the first non-video track,
     * which is read as audio.
     */
    private Mp4File.Track track(boolean video) {
        if (mp4 != null) {
            for (Mp4File.Track track : mp4.tracks) {
                if (track.isVideo() == video) {
                    return track;
                }
            }
        }
        return null;
    }

    @Implementation
    protected String extractMetadata(int key) {
        // Before a source is set, or after release, every key gives null.
        if (mp4 == null) {
            return null;
        }
        Mp4File.Track video = track(true);
        Mp4File.Track audio = track(false);
        switch (key) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                // Converts microseconds to milliseconds, truncating.
                return String.valueOf(mp4.durationUs / 1000);
            case MediaMetadataRetriever.METADATA_KEY_MIMETYPE:
                return "video/mp4";
            case MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS:
                return String.valueOf(mp4.tracks.size());
            case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO:
                // A missing track gives null rather than "no".
                return video != null ? "yes" : null;
            case MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO:
                return audio != null ? "yes" : null;
            case MediaMetadataRetriever.METADATA_KEY_BITRATE:
                // Bits per second are bytes × 8 × 1,000,000 / durationUs; 1,000,000 bytes over
                // 2,000,000 µs gives 4,000,000.
                return mp4.durationUs > 0 ? String.valueOf(fileBytes * 8 * 1000000L / mp4.durationUs) : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return video != null ? String.valueOf(video.width) : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return video != null ? String.valueOf(video.height) : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                return video != null ? String.valueOf(video.rotation) : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT:
                return video != null ? String.valueOf(video.timesUs.length) : null;
            case MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE:
                // Frames per second as a float; 60 frames over 2,000,000 µs gives 30.0.
                return video != null && video.durationUs > 0
                        ? String.valueOf(video.timesUs.length * 1000000f / video.durationUs) : null;
            default:
                return null;
        }
    }

    /** The sync frame the option picks for timeUs (negative: the first sync frame). */
    private long frameTime(Mp4File.Track video, long timeUs, int option) {
        long before = -1;
        long after = -1;
        long closest = -1;
        for (int i = 0; i < video.timesUs.length; i++) {
            long t = video.timesUs[i];
            // closest holds a time, not an index; the nearest sample can be a non-sync one.
            if (closest < 0 || Math.abs(t - timeUs) < Math.abs(closest - timeUs)) {
                closest = t;
            }
            if (video.sync[i]) {
                if (t <= timeUs) {
                    before = t;
                } else if (after < 0) {
                    after = t;
                }
            }
        }
        if (timeUs < 0) {
            return before >= 0 ? before : after;
        }
        // If the video has no sync samples at all, every branch ends up returning -1.
        switch (option) {
            case MediaMetadataRetriever.OPTION_NEXT_SYNC:
                return after >= 0 ? after : before;
            case MediaMetadataRetriever.OPTION_CLOSEST:
                return closest;
            case MediaMetadataRetriever.OPTION_CLOSEST_SYNC:
                // Ties go to the earlier sync frame; with no sync frame at or before timeUs, the
                // later one is used.
                if (before < 0 || (after >= 0 && after - timeUs < timeUs - before)) {
                    return after >= 0 ? after : before;
                }
                return before;
            default:
                return before >= 0 ? before : after;
        }
    }

    private Bitmap frame(long timeUs, int option, int width, int height) {
        Mp4File.Track video = track(true);
        if (video == null || video.timesUs.length == 0) {
            return null;
        }
        long at = frameTime(video, timeUs, option);
        // The frame's place in the video, clamped to 0..1; 1,500,000 µs in a 3,000,000 µs video
        // gives 0.5.
        float position = video.durationUs > 0 ? Math.max(0f, Math.min(1f, at / (float) video.durationUs)) : 0f;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The hue spans 0 to 300 degrees, so position 0.5 gives hue 150.
        bitmap.eraseColor(Color.HSVToColor(new float[]{300f * position, 0.5f, 0.8f}));
        return bitmap;
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        Mp4File.Track video = track(true);
        // Math.max(1, …) keeps both sides positive, since Bitmap.createBitmap rejects zero sizes.
        return video == null ? null : frame(timeUs, option, Math.max(1, video.width), Math.max(1, video.height));
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs) {
        return getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    }

    @Implementation
    protected Bitmap getFrameAtTime() {
        // The time -1 makes frameTime return the first sync frame.
        return getFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    }

    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight) {
        Mp4File.Track video = track(true);
        if (video == null) {
            return null;
        }
        // Fits the video inside dstWidth × dstHeight and keeps its aspect ratio; 320x240 into
        // 100x100 gives scale 0.3125 and a 100x75 bitmap.
        float scale = Math.min(dstWidth / (float) video.width, dstHeight / (float) video.height);
        return frame(timeUs, option, Math.max(1, Math.round(video.width * scale)),
                Math.max(1, Math.round(video.height * scale)));
    }

    @Implementation
    protected void release() {
        // A second release does nothing.
        if (mp4 != null) {
            MediaFiles.close(mp4);
            mp4 = null;
        }
    }
}
