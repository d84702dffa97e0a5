/*
 * Stand-in for the NewPipe extractor's StreamInfoItem (not served): a video named in a list, such
 * as a related video.
 */
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.InfoItem;

public class StreamInfoItem extends InfoItem {

    private final String uploaderName;
    private final long viewCount;
    private final long duration;

    public StreamInfoItem(String url, String name, String thumbnailUrl, String uploaderName, long viewCount,
                          long duration) {
        super(url, name, thumbnailUrl);
        this.uploaderName = uploaderName;
        this.viewCount = viewCount;
        this.duration = duration;
    }

    public String getUploaderName() {
        return uploaderName;
    }

    public long getViewCount() {
        return viewCount;
    }

    /** In seconds; -1 for a live stream. */
    public long getDuration() {
        return duration;
    }
}
