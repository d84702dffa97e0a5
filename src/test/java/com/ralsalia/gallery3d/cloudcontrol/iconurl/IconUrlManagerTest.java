/*
 * Checks that an icon config fetch downloads the icon of location 10001 from LocalServer. It also
 * checks that the package and extra parsed from the location's store link are stored.
 */
package com.ralsalia.gallery3d.cloudcontrol.iconurl;

import static localserver.TestData.await;
import static localserver.TestData.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import localserver.LocalServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IconUrlManagerTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void fetchDownloadsIconAndStoresPromotedPackage() throws Exception {
        LocalServer.start(data.getRoot());
        // ${server} is expanded to the local server's base address, so the icon download is served
        // from the same folder.
        write(data.getRoot(), "gallery/iconurl", "{\"code\":\"0\",\"data\":[{\"locationNum\":\"10001\","
                + "\"iconUrl\":\"${server}/media/promo.png\","
                + "\"url\":\"https://play.google.com/store/apps/details?id=p.one&referrer=create\"}]}");
        write(data.getRoot(), "media/promo.png", "icon bytes");
        final IconUrlManager manager = IconUrlManager.getInstance();
        manager.requestIcons();
        await(() -> !manager.getIconPath("10001").isEmpty());
        File icon = new File(manager.getIconPath("10001"));
        assertEquals("icon", icon.getParentFile().getName());
        // "icon bytes" is 10 bytes, so the stored file holds the served body unchanged, inside a
        // folder named icon.
        assertEquals(10, icon.length());
        assertEquals("p.one", manager.getPackageName("10001"));
        // The package is the value of the id parameter, and the extra is the rest of the query
        // that follows it.
        assertEquals("&referrer=create", manager.getExtra("10001"));
    }
}
