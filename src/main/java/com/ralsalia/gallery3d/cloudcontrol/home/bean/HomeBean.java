/*
 * Wraps a single DiversionBean under the diversion field, nested inside HomeDataBean's home field.
 */
package com.ralsalia.gallery3d.cloudcontrol.home.bean;

import java.io.Serializable;

public class HomeBean implements Serializable {

    public DiversionBean diversion;

    @Override
    public String toString() {
        return "HomeBean{" +
                "diversion=" + diversion +
                '}';
    }
}
