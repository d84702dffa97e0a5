package com.eldevan.ad.bean;

public class GuidesContentResponseBean extends BaseBean {
    public GuidesContent data;
}
