package com.ralsalia.gallery3d.data;

/**
 * The vendor burst columns of one image: gapp_media_type, gapp_burst_id and gapp_burst_index. A
 * burst id above 0 makes the image a frame of that burst.
 */
public class BurstInfo {
    private int mediaType;
    private int burstId;
    private int burstIndex;

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public int getBurstId() {
        return burstId;
    }

    public void setBurstId(int burstId) {
        this.burstId = burstId;
    }

    public int getBurstIndex() {
        return burstIndex;
    }

    public void setBurstIndex(int burstIndex) {
        this.burstIndex = burstIndex;
    }
}
