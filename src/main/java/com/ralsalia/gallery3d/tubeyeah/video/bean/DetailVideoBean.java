/*
 * Flattens a NewPipe StreamInfoItem into a list entry with fields ready for display. fromItem
 * builds the bean through the constructor, which sets only title, formatted view count and URL. It
 * then copies duration, uploader name and thumbnail URL straight from the item.
 */
package com.ralsalia.gallery3d.tubeyeah.video.bean;

import com.ralsalia.gallery3d.tubeyeah.video.util.StreamUtils;

import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public class DetailVideoBean {

    public String title;
    public String viewCount;
    public String url;
    public long duration;
    public String uploader;
    public String thumbnailUrl;

    public DetailVideoBean(String title, String viewCount, String url) {
        this.title = title;
        this.viewCount = viewCount;
        this.url = url;
    }

    @Override
    public String toString() {
        return "DetailVideoBean{" +
                "mTitle='" + title + '\'' +
                ", mViewCount='" + viewCount + '\'' +
                ", mUrl='" + url + '\'' +
                '}';
    }

    public static DetailVideoBean fromItem(StreamInfoItem item) {
        // The view count becomes text here: for example 1,500 becomes "1.5K", 250 stays "250", and
        // zero or negative becomes "0".
        DetailVideoBean bean = new DetailVideoBean(item.getName(), StreamUtils.formatCount(item.getViewCount()), item.getUrl());
        bean.duration = item.getDuration();
        bean.uploader = item.getUploaderName();
        bean.thumbnailUrl = item.getThumbnailUrl();
        return bean;
    }
}
