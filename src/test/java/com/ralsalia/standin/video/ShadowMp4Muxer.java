/*
 * Collects samples in memory as one TrackData per track. Calls must come in the order addTrack,
 * start, writeSampleData, stop, and the started and stopped flags reject anything out of that
 * order. stop writes every track, with the orientation hint, to the constructor's path through
 * Mp4File.write. release does nothing, so stop is the only call that writes the file.
 */
package com.ralsalia.standin.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's MediaMuxer: keeps the samples it is given and writes them as an MP4 file (Mp4File)
 * when stopped.
 */
@Implements(MediaMuxer.class)
public class ShadowMp4Muxer {
    private String path;
    private final List<Mp4File.TrackData> tracks = new ArrayList<>();
    private int rotation;
    private boolean started;
    private boolean stopped;

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        this.path = path;
        // Creating or emptying the file at once makes an unwritable path fail here, since
        // FileNotFoundException is an IOException.
        new FileOutputStream(path).close();
    }

    @Implementation
    protected void __constructor__(FileDescriptor fd, int format) throws IOException {
        throw new IOException("this stand-in writes to paths only");
    }

    @Implementation
    protected void setOrientationHint(int degrees) {
        // Only the four right angles are accepted.
        if (degrees != 0 && degrees != 90 && degrees != 180 && degrees != 270) {
            throw new IllegalArgumentException("Unsupported angle: " + degrees);
        }
        rotation = degrees;
    }

    /**
     * The location is ignored and never written.
     */
    @Implementation
    protected void setLocation(float latitude, float longitude) {
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        // The returned index is the track's 0-based position in the list, and writeSampleData uses
        // it to find the track.
        if (started) {
            throw new IllegalStateException("Muxer is not initialized.");
        }
        tracks.add(new Mp4File.TrackData(format));
        return tracks.size() - 1;
    }

    @Implementation
    protected void start() {
        // start needs at least one track.
        if (tracks.isEmpty()) {
            throw new IllegalStateException("no tracks");
        }
        started = true;
    }

    @Implementation
    protected void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        if (!started || stopped) {
            throw new IllegalStateException("Can't write, muxer is not started");
        }
        if (trackIndex < 0 || trackIndex >= tracks.size()) {
            throw new IllegalArgumentException("trackIndex is invalid");
        }
        // Copies exactly size bytes starting at offset from a duplicate, so the caller's position
        // and limit stay unchanged; offset 10 and size 50 copy bytes 10 to 59.
        byte[] data = new byte[bufferInfo.size];
        ByteBuffer source = byteBuf.duplicate();
        source.position(bufferInfo.offset);
        source.limit(bufferInfo.offset + bufferInfo.size);
        source.get(data);
        tracks.get(trackIndex).add(data, bufferInfo.presentationTimeUs, bufferInfo.flags);
    }

    @Implementation
    protected void stop() {
        if (!started || stopped) {
            throw new IllegalStateException("Can't stop due to wrong state.");
        }
        // The stopped flag is set before the write, so a failed write cannot be retried by calling
        // stop again.
        stopped = true;
        try {
            Mp4File.write(new File(path), tracks, rotation);
        } catch (IOException e) {
            // The IOException is wrapped in an unchecked exception because stop declares no
            // checked exception.
            throw new IllegalStateException("cannot write " + path, e);
        }
    }

    @Implementation
    protected void release() {
    }
}
