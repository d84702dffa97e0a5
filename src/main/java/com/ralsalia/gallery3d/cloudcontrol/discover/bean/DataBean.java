/*
 * Serializable wrapper for the guide section of a discover response; toString prints the nested
 * guide for logging.
 */
package com.ralsalia.gallery3d.cloudcontrol.discover.bean;

import java.io.Serializable;

public class DataBean implements Serializable {

    public GuideBean guide;

    @Override
    public String toString() {
        return "DataBean{" +
                "guide=" + guide +
                '}';
    }
}
