/*
 * Serializable record for one video news item, holding image arrays, counters and string fields
 * that start as empty strings rather than null. getCoverUrl falls back to getThumbnailUrl when
 * there is no head image URL. equals and hashCode rest only on contentId, so two items with the
 * same id count as one in sets and maps, whatever their other fields hold.
 */
package com.ralsalia.gallery3d.tubeyeah.video.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Arrays;

public class News implements Serializable {
    public long contentId;
    public ContentImage[] contentImages;
    public int displayStyle;
    public long duration;
    public HeadImage[] headImages;
    public long likeNum;
    public int openType;
    public long releaseTime;
    public int sourceId;
    public int type;
    public int videoType;
    public int viewCount;
    public String title = "";
    public String summary = "";
    public String videoUrl = "";
    public String vid = "";

    public String getThumbnailUrl() {
        // Returns "" when there are no content images; otherwise it returns the first entry's
        // thumbnail, which may itself be null.
        return contentImages == null || contentImages.length == 0 ? "" : contentImages[0].thumbnail;
    }

    public String getCoverUrl() {
        String url;
        if (headImages == null || headImages.length == 0) {
            url = "";
        } else {
            url = headImages[0].url;
        }
        // An empty or null head image URL falls back to the first content thumbnail, so the result
        // lacks a URL only when both sources lack one.
        return TextUtils.isEmpty(url) ? getThumbnailUrl() : url;
    }

    @Override
    public int hashCode() {
        // Hashes the decimal text of contentId, so equal ids give equal hashes, as equals
        // requires.
        return ("" + contentId).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = true;
        // The same reference, or another News with the same contentId, is equal; null and other
        // types are not.
        if (this != o) {
            if (o == null) {
                equal = false;
            } else if (!(o instanceof News)) {
                equal = false;
            } else if (contentId != ((News) o).contentId) {
                equal = false;
            }
        }
        return equal;
    }

    @Override
    public String toString() {
        return "News{contentId=" + contentId + ", title='" + title + "', type=" + type + ", sourceId=" + sourceId
                + ", likeNum=" + likeNum + ", releaseTime=" + releaseTime + ", headImages="
                + Arrays.toString(headImages) + ", contentImages=" + Arrays.toString(contentImages) + ", summary='"
                + summary + "', viewCount=" + viewCount + ", displayStyle=" + displayStyle + ", openType=" + openType
                + ", videoUrl='" + videoUrl + "', vid='" + vid + "', duration=" + duration + ", videoType=" + videoType
                + "}";
    }
}
