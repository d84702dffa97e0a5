/*
 * Serializable holder for the feed's list of guide entries.
 */
package com.eldevan.ad.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class GuidesContent implements Serializable {
    public ArrayList<GuidesBean> guides;
}
