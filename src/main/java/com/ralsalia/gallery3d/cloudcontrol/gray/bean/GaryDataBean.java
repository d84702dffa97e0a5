/*
 * Holds four feature switches (collage, slideshow, similar pictures and picture editing), each set
 * to true when an instance is constructed.
 */
package com.ralsalia.gallery3d.cloudcontrol.gray.bean;

import java.io.Serializable;

public class GaryDataBean implements Serializable {
    public boolean collageEnable = true; // 拼图 默认开启
    public boolean slideshowEnable = true; // 默认开启幻灯片
    public boolean similarPicsEnable = true; // 相似图片 默认开启
    public boolean editPicsEnable = true; // 编辑图片 默认开启

    /**
     * Renders all four flags in one line, in declaration order.
     */
    @Override
    public String toString() {
        return "GaryDataBean{" +
                "collageEnable=" + collageEnable +
                ", slideshowEnable=" + slideshowEnable +
                ", similarPicsEnable=" + similarPicsEnable +
                ", editPicsEnable=" + editPicsEnable +
                '}';
    }
}
