package com.dranoto.slowmo.media;

/**
 * A span of media time in microseconds.
 */
public class IntervalUs {
    public long startUs;
    public long endUs;

    public IntervalUs(long startUs, long endUs) {
        this.startUs = startUs;
        this.endUs = endUs;
    }
}
