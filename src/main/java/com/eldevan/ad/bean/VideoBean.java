package com.eldevan.ad.bean;

import java.io.Serializable;

/**
 * An image of a guide: a video guide's first image is its video cover.
 */
public class VideoBean implements Serializable {
    public String url;

    public String getUrl() {
        return url;
    }
}
