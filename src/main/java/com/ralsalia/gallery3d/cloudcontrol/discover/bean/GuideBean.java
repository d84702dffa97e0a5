/*
 * Serializable middle layer of the discover payload that holds the page settings; toString embeds
 * the page's own text.
 */
package com.ralsalia.gallery3d.cloudcontrol.discover.bean;

import java.io.Serializable;

public class GuideBean implements Serializable {
    public PageBean page;

    @Override
    public String toString() {
        return "GuideBean{" +
                "page=" + page +
                '}';
    }
}
