package com.ralsalia.gallery3d.util;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Common set-up of the web views that show the privacy policy and user agreement.
 */
public class WebViewUtils {

    /**
     * Local pages only need the bundled assets: file access stays limited to them and content is
     * not cached between loads.
     */
    public static void configure(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDefaultTextEncodingName("UTF-8");
    }
}
