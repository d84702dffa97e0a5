package com.dranoto.slowmo.media;

/**
 * A video file and what is known of it: the interval of interest, its rotation and its length.
 */
public class VideoInfo {
    public String mediaPath;
    public IntervalUs interval;
    public int rotation;
    public long durationMs;

    /**
     * Copies the metadata read for this video into target.
     */
    public void load(VideoInfo target) {
        target.rotation = rotation;
        target.durationMs = durationMs;
    }
}
