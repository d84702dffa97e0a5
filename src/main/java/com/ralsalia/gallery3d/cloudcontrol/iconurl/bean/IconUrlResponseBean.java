/*
 * Carries the list of IconUrlDataBean entries alongside BaseBean's fields; IconUrlManager walks
 * the list only when code equals "0".
 */
package com.ralsalia.gallery3d.cloudcontrol.iconurl.bean;

import com.ralsalia.gallery3d.net.bean.BaseBean;

import java.util.List;

public class IconUrlResponseBean extends BaseBean {
    public List<IconUrlDataBean> data;

    @Override
    public String toString() {
        return "IconUrlDataBean{" +
                "data=" + data +
                '}' + super.toString();
    }
}
