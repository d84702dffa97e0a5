/*
 * Top-level video flow reply extending BaseBean; VideoFlowManager checks the code on the reply and
 * applies data only when code equals "0".
 */
package com.ralsalia.gallery3d.cloudcontrol.flow.bean;

import com.ralsalia.gallery3d.net.bean.BaseBean;

public class VideoFlowResponseBean extends BaseBean {
    /**
     * data
     */
    public VideoFlowDataBean data;

    @Override
    public String toString() {
        return "VideoFlowResponseBean{" +
                "data=" + data +
                '}';
    }
}
