package com.ralsalia.gallery3d.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Base of every *ApiClient. The addresses of the servers (gallery cloud control, video feed and
 * promotion feed) are read here, from one setting: the Java system property "gallery.server", a
 * base URL such as "http://127.0.0.1:8080/". Each server is a folder under it.
 * <p>
 * With no setting, a free port of this machine is chosen once and written into the setting, so
 * every client of the process agrees on it; nothing answers there until a local server is started
 * on it, and until then every fetch fails and the stored values stay.
 */
public class BaseUrlProvider {

    public static final String SERVER_PROPERTY = "gallery.server";

    public static synchronized String getServerUrl() {
        String url = System.getProperty(SERVER_PROPERTY);
        if (url == null || url.isEmpty()) {
            url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + freePort() + "/";
            System.setProperty(SERVER_PROPERTY, url);
        }
        // Retrofit needs a base URL that ends in "/".
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * The promotion feed names its own fixed URLs; only their path is kept, under the setting.
     */
    public static String getPromoUrl(String fixedUrl) {
        String path = fixedUrl.replaceFirst("^[a-z]+://[^/]*/", "");
        return getServerUrl() + "promo/" + path;
    }

    public String getGalleryBaseUrl() {
        return getServerUrl() + "gallery/";
    }

    public String getTubeyeahBaseUrl() {
        return getServerUrl() + "tubeyeah/";
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
