/*
 * Adds a HomeDataBean payload to BaseBean's fields; toString prints the payload followed by the
 * parent's string form.
 */
package com.ralsalia.gallery3d.cloudcontrol.home.bean;

import com.ralsalia.gallery3d.net.bean.BaseBean;

public class HomeResponseBean extends BaseBean {
    public HomeDataBean data;

    @Override
    public String toString() {
        return "HomeResponseBean{" +
                "data=" + data +
                '}' + super.toString();
    }
}
