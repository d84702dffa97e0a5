/*
 * Response bean whose data is a nested Serializable DataBean holding a url and a confirmData
 * string, added to the fields inherited from BaseBean.
 */
package com.ralsalia.gallery3d.cloudcontrol.privacy.bean;

import com.ralsalia.gallery3d.net.bean.BaseBean;

import java.io.Serializable;

public class AgreementResDataBean extends BaseBean {
        public DataBean data;

        @Override
        public String toString() {
            // The label printed is AgreementResBean, and data prints through DataBean's default
            // Object toString, since DataBean overrides none.
            return "AgreementResBean{" +
                    "data=" + data +
                    '}' + super.toString();
        }

        public static class  DataBean  implements Serializable{
            public String url;
            public String confirmData;
        }
}
