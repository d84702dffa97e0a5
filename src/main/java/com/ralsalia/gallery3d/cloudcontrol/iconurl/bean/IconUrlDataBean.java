/*
 * One remote entry: locationNum keys the stored values, iconUrl is the file that gets downloaded,
 * and url is parsed into the two stored parts.
 */
package com.ralsalia.gallery3d.cloudcontrol.iconurl.bean;

import java.io.Serializable;

public class IconUrlDataBean implements Serializable {

    public String locationNum;
    public String iconUrl; // 图标地址
    public String url; // 跳转、推广地址

    @Override
    public String toString() {
        return "IconUrlBean{" +
                "locationNum='" + locationNum + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
