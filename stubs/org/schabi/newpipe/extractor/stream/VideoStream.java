/*
 * Stand-in for the NewPipe extractor's VideoStream (not served): one playable stream of a video.
 */
package org.schabi.newpipe.extractor.stream;

public class VideoStream {

    public final String url;
    /** A MediaFormat id. */
    public final int format;
    /** For example "360p" or "720p60". */
    public final String resolution;

    public VideoStream(String url, int format, String resolution) {
        this.url = url;
        this.format = format;
        this.resolution = resolution;
    }
}
