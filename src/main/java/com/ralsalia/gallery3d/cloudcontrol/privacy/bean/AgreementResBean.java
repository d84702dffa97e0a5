/*
 * Response bean with one string payload in data; toString prints it, then appends BaseBean's own
 * text.
 */
package com.ralsalia.gallery3d.cloudcontrol.privacy.bean;

import com.ralsalia.gallery3d.net.bean.BaseBean;

public class AgreementResBean extends BaseBean {
        public String data;

        @Override
        public String toString() {
            return "AgreementResBean{" +
                    "data=" + data +
                    '}' + super.toString();
        }
}
