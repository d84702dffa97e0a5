/*
 * Serializable holder for a head image with its URL, origin URL and an integer gif cover value;
 * News takes the first entry's url as its cover.
 */
package com.ralsalia.gallery3d.tubeyeah.video.bean;

import java.io.Serializable;

public class HeadImage implements Serializable {
    public int gifCover;
    public String originUrl;
    public String url;

    @Override
    public String toString() {
        return "HeadImage{url='" + url + "', originUrl='" + originUrl + "', gifCover=" + gifCover + "}";
    }
}
