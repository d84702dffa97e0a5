/*
 * Discover response extending BaseBean that carries its payload in data; the overridden toString
 * prints only the data field.
 */
package com.ralsalia.gallery3d.cloudcontrol.discover.bean;

import com.ralsalia.gallery3d.net.bean.BaseBean;

public class DiscoverResponseBean extends BaseBean {

    public DataBean data;

    @Override
    public String toString() {
        return "DiscoverResponseBean{" +
                "data=" + data +
                '}';
    }
}
