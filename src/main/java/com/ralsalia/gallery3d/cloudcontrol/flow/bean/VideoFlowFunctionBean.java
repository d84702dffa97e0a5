/*
 * Serializable integer switches from the server; VideoFlowManager stores each one as true only
 * when its value is exactly 1.
 */
package com.ralsalia.gallery3d.cloudcontrol.flow.bean;

import java.io.Serializable;

public class VideoFlowFunctionBean implements Serializable {
    public int featureEnable;
    public int localVideoRecommend;

    @Override
    public String toString() {
        return "VideoFlowFunctionBean{" +
                "featureEnable=" + featureEnable +
                ", localVideoRecommend=" + localVideoRecommend +
                '}';
    }
}
