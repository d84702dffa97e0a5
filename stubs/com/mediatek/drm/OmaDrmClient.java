/*
 * Stand-in for MediaTek's OMA DRM client (com.mediatek.drm): it hands out the device's DRM
 * framework client, which holds no rights (see DeviceDrmManagerClient).
 */
package com.mediatek.drm;

import android.content.Context;

public class OmaDrmClient {

    private final DeviceDrmManagerClient drmClient;

    public OmaDrmClient(Context context) {
        drmClient = new DeviceDrmManagerClient(context);
    }

    public DeviceDrmManagerClient getDrmClient() {
        return drmClient;
    }
}
