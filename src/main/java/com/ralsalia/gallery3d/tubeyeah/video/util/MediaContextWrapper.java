/*
 * Context wrapper that serves audio service lookups from the application context instead of the
 * wrapped context. On API 21 only, media session lookups are served the same way. Every other
 * service comes from the wrapped context, and wrap is the public way to build one.
 */
package com.ralsalia.gallery3d.tubeyeah.video.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

public class MediaContextWrapper extends ContextWrapper {

    MediaContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context) {
        return new MediaContextWrapper(context);
    }

    @Override
    public Object getSystemService(String name) {
        if (Context.AUDIO_SERVICE.equals(name)) {
            return getApplicationContext().getSystemService(name);
        } else if (Context.MEDIA_SESSION_SERVICE.equals(name) && Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            return getApplicationContext().getSystemService(name);
        } else {
            return super.getSystemService(name);
        }
    }
}
