/*
 * Serializable middle layer of the video flow payload; it holds the function switches that
 * VideoFlowManager.applyVideoFlow reads.
 */
package com.ralsalia.gallery3d.cloudcontrol.flow.bean;

import java.io.Serializable;

public class VideoFlowBean implements Serializable {
    /**
     * function
     */
    public VideoFlowFunctionBean function;

    @Override
    public String toString() {
        return "VideoFlowBean{" +
                "function=" + function +
                '}';
    }
}
