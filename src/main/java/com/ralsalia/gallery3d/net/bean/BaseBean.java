/*
 * Common serializable response fields, a code and a message, plus a toString that prints both.
 */
package com.ralsalia.gallery3d.net.bean;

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
