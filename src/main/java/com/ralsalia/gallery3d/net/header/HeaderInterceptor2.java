package com.ralsalia.gallery3d.net.header;

import com.ralsalia.gallery3d.net.security.CommonParams;

/**
 * The video server's headers: the same common parameters.
 */
public class HeaderInterceptor2 extends HeaderInterceptor {

    public HeaderInterceptor2() {
        super(CommonParams.buildParamMap());
    }
}
