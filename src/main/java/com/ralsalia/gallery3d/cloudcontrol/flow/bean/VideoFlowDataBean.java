/*
 * Serializable data section of a video flow response; a null videoFlow makes VideoFlowManager skip
 * writing any preferences.
 */
package com.ralsalia.gallery3d.cloudcontrol.flow.bean;

import java.io.Serializable;

public class VideoFlowDataBean implements Serializable {
    /**
     * videoFlow
     */
    public VideoFlowBean videoFlow;

    @Override
    public String toString() {
        return "VideoFlowDataBean{" +
                "videoFlow=" + videoFlow +
                '}';
    }
}
