/*
 * Response body that adds a VideoListDataBean payload to BaseBean; toString appends BaseBean's own
 * text after the data.
 */
package com.ralsalia.gallery3d.tubeyeah.video.bean;

import com.ralsalia.gallery3d.net.bean.BaseBean;

public class VideoListResponseBean extends BaseBean {
    public VideoListDataBean data;

    @Override
    public String toString() {
        return "VideoListResponseBean{data=" + data + "}" + super.toString();
    }
}
