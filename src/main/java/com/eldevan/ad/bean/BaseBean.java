package com.eldevan.ad.bean;

import java.io.Serializable;

public class BaseBean implements Serializable {
    public String code;
    public String message;

    @Override
    public String toString() {
        return "BaseBean{" +
                "code=" + code +
                ", message='" + message + '\'' +
                '}';
    }
}
