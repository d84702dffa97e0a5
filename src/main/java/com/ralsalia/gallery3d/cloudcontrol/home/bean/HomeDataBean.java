/*
 * Wraps one HomeBean under the home field, forming the payload carried by HomeResponseBean.
 */
package com.ralsalia.gallery3d.cloudcontrol.home.bean;

import java.io.Serializable;

public class HomeDataBean implements Serializable {

    public HomeBean home;

    @Override
    public String toString() {
        return "HomeDataBean{" +
                "home=" + home +
                '}';
    }
}
