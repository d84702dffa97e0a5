/*
 * Feed response that adds the guides payload to the inherited code and message.
 */
package com.eldevan.ad.bean;

import com.ralsalia.gallery3d.net.bean.BaseBean;

public class GuidesContentResponseBean extends BaseBean {
    public GuidesContent data;
}
