/*
 * Carries a gif string and a url string for one diversion entry; toString quotes both values.
 */
package com.ralsalia.gallery3d.cloudcontrol.home.bean;

import java.io.Serializable;

public class DiversionBean implements Serializable {

    public String gif;
    public String url;

    @Override
    public String toString() {
        return "DiversionBean{" +
                "gif='" + gif + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
