/*
 * Stand-in for Fabric (io.fabric.sdk.android), the crash-reporting service's kit loader, which is
 * not served. There is no service here: starting kits does nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
