/*
 * Response wrapper that adds a payload of feature switches to the fields inherited from BaseBean.
 */
package com.ralsalia.gallery3d.cloudcontrol.gray.bean;

import com.ralsalia.gallery3d.net.bean.BaseBean;

public class GrayResponseBean extends BaseBean {
    public GaryDataBean data;

    /**
     * Prints the payload first and then appends the parent's string form.
     */
    @Override
    public String toString() {
        return "GaryDataBean{" + "data=" + data +  '}'+ super.toString();
    }
}
