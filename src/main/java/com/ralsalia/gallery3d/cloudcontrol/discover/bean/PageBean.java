/*
 * Serializable leaf of the discover payload that carries the integer isOpen flag, which toString
 * prints.
 */
package com.ralsalia.gallery3d.cloudcontrol.discover.bean;

import java.io.Serializable;

public class PageBean implements Serializable {

    public int isOpen;

    @Override
    public String toString() {
        return "PageBean{" +
                "isOpen=" + isOpen +
                '}';
    }

}
