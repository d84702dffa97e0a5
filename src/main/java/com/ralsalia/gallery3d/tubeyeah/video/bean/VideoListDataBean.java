/*
 * Serializable wrapper for the list of News items carried by one video list response.
 */
package com.ralsalia.gallery3d.tubeyeah.video.bean;

import java.io.Serializable;
import java.util.List;

public class VideoListDataBean implements Serializable {
    public List<News> newsList;

    @Override
    public String toString() {
        return "VideoListDataBean{newsList=" + newsList + "}";
    }
}
