/*
 * Opens an MP4 through MediaFiles in every setDataSource overload, then keeps a selected flag and
 * a next-sample cursor for each track. Every sample query first calls getSampleTrackIndex. It
 * picks, among the selected tracks, the one whose next sample is earliest, so reads interleave the
 * tracks in time order. advance moves only that track's cursor, and seekTo repositions each
 * selected track on its own. release closes the file, and calls that go through mp4() then throw.
 */
package com.ralsalia.standin.video;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * The device's MediaExtractor for MP4 files: tracks, formats, sample bytes, times and sync flags
 * come from the file's own boxes (Mp4File). Several tracks may be selected; samples then come in
 * time order across them.
 */
@Implements(MediaExtractor.class)
public class ShadowMp4Extractor {
    private Mp4File mp4;
    /**
     * Both arrays stay empty until a source is opened, so the loops over them do nothing before
     * that.
     */
    private boolean[] selected = new boolean[0];
    /**
     * cursor[t] is the index of track t's next sample; it equals the sample count once the track
     * is used up.
     */
    private int[] cursor = new int[0];

    /**
     * Replacing the arrays clears every selection and rewinds every cursor, even when a source was
     * already open.
     */
    private void open(Mp4File file) {
        mp4 = file;
        selected = new boolean[file.tracks.size()];
        cursor = new int[file.tracks.size()];
    }

    @Implementation
    protected void setDataSource(String path) throws IOException {
        open(MediaFiles.open(null, path));
    }

    @Implementation
    protected void setDataSource(String path, Map<String, String> headers) throws IOException {
        setDataSource(path);
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        open(MediaFiles.open(context, uri));
    }

    @Implementation
    protected void setDataSource(FileDescriptor fd) throws IOException {
        open(MediaFiles.open(fd, 0, Long.MAX_VALUE));
    }

    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        open(MediaFiles.open(fd, offset, length));
    }

    /** As on a device, an extractor without a file (never set, or released) refuses every call. */
    private Mp4File mp4() {
        if (mp4 == null) {
            throw new IllegalStateException("no data source");
        }
        return mp4;
    }

    @Implementation
    protected int getTrackCount() {
        return mp4().tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return mp4().tracks.get(index).format();
    }

    @Implementation
    protected void selectTrack(int index) {
        selected[index] = true;
    }

    @Implementation
    protected void unselectTrack(int index) {
        selected[index] = false;
    }

    /** The selected track whose next sample comes first, or -1 at the end. */
    @Implementation
    protected int getSampleTrackIndex() {
        int best = -1;
        long bestTime = Long.MAX_VALUE;
        // A strict < keeps the lower index on equal times; with video at index 0 and audio at
        // index 1 both at 0 µs, video comes first.
        for (int t = 0; t < selected.length; t++) {
            Mp4File.Track track = mp4().tracks.get(t);
            if (selected[t] && cursor[t] < track.timesUs.length && track.timesUs[cursor[t]] < bestTime) {
                best = t;
                bestTime = track.timesUs[cursor[t]];
            }
        }
        return best;
    }

    @Implementation
    protected long getSampleTime() {
        int t = getSampleTrackIndex();
        return t < 0 ? -1 : mp4.tracks.get(t).timesUs[cursor[t]];
    }

    @Implementation
    protected int getSampleFlags() {
        int t = getSampleTrackIndex();
        // The only flags ever reported are SAMPLE_FLAG_SYNC or 0.
        return t >= 0 && mp4.tracks.get(t).sync[cursor[t]] ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected long getSampleSize() {
        int t = getSampleTrackIndex();
        // The size comes from the stored sample's limit, without reading its bytes.
        return t < 0 ? -1 : mp4.tracks.get(t).samples.get(cursor[t]).limit();
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int t = getSampleTrackIndex();
        if (t < 0) {
            return -1;
        }
        ByteBuffer sample = mp4.sample(mp4.tracks.get(t), cursor[t]);
        int size = sample.remaining();
        // Clears the buffer, writes the sample at offset, then sets limit and position so that
        // exactly the sample is visible; for offset 4 and size 100 this gives position 4 and limit
        // 104. A buffer too small for the sample makes put throw BufferOverflowException.
        buffer.clear();
        buffer.position(offset);
        buffer.put(sample);
        buffer.limit(offset + size);
        buffer.position(offset);
        return size;
    }

    @Implementation
    protected boolean advance() {
        int t = getSampleTrackIndex();
        if (t < 0) {
            return false;
        }
        // Only the track just read moves on; the result is false once no selected track has
        // samples left.
        cursor[t]++;
        return getSampleTrackIndex() >= 0;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        // Unselected tracks keep their cursors.
        for (int t = 0; t < selected.length; t++) {
            if (selected[t]) {
                cursor[t] = seekIndex(mp4.tracks.get(t), timeUs, mode);
            }
        }
    }

    /**
     * Uses a single pass to find the nearest sample of any kind, the last sync sample at or before
     * timeUs, and the first sync sample after it.
     */
    private static int seekIndex(Mp4File.Track track, long timeUs, int mode) {
        int previous = -1;
        int next = -1;
        int closest = -1;
        for (int i = 0; i < track.timesUs.length; i++) {
            long time = track.timesUs[i];
            if (closest < 0 || Math.abs(time - timeUs) < Math.abs(track.timesUs[closest] - timeUs)) {
                closest = i;
            }
            if (!track.sync[i]) {
                continue;
            }
            if (time <= timeUs) {
                previous = i;
            } else if (next < 0) {
                next = i;
            }
        }
        switch (mode) {
            case MediaExtractor.SEEK_TO_NEXT_SYNC:
                // With no later sync sample, the cursor is set past the end, so the track reads as
                // finished.
                return next >= 0 ? next : track.timesUs.length;
            case MediaExtractor.SEEK_TO_CLOSEST_SYNC:
                // Ties go to the earlier sync sample. With syncs at 0 and 1,000,000 µs, a seek to
                // 500,000 returns 0, and a seek to 600,000 returns 1,000,000, because 400,000 <
                // 600,000.
                if (previous < 0) {
                    return next >= 0 ? next : 0;
                }
                if (next >= 0 && track.timesUs[next] - timeUs < timeUs - track.timesUs[previous]) {
                    return next;
                }
                return previous;
            case 3: // SEEK_TO_CLOSEST (hidden): the nearest sample
                return closest >= 0 ? closest : 0;
            default:
                // The previous-sync mode and unknown modes take the last sync at or before timeUs,
                // then the next one, then the first sample.
                return previous >= 0 ? previous : (next >= 0 ? next : 0);
        }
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
