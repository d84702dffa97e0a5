/*
 * Serializable holder for one content image's URL and thumbnail URL; News reads the first entry's
 * thumbnail.
 */
package com.ralsalia.gallery3d.tubeyeah.video.bean;

import java.io.Serializable;

public class ContentImage implements Serializable {
    public String imageUrl;
    public String thumbnail;

    @Override
    public String toString() {
        return "ContentImage{imageUrl='" + imageUrl + "', thumbnail='" + thumbnail + "'}";
    }
}
