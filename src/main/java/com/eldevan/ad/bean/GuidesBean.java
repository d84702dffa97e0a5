package com.eldevan.ad.bean;

import java.io.Serializable;
import java.util.List;

/**
 * One promoted app of the guide feed. type chooses how the discover list shows it (see
 * FamilyAdListActivity).
 */
public class GuidesBean implements Serializable {
    public int type;
    public String name;
    public String description;
    public String packageName;
    public String icon;
    public String gpUrl;
    public String videoUrl;
    public String button;
    public String date;
    public float rating;
    public List<VideoBean> images;

    public String getName() {
        return name;
    }

    public String getButton() {
        return button;
    }

    public String getPackageName() {
        return packageName;
    }

    public List<VideoBean> getImages() {
        return images;
    }
}
