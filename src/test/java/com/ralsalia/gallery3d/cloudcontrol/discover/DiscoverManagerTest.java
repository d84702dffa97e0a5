/*
 * Checks that a discover fetch against LocalServer stores the page switch. The singleton starts
 * with show state 1 and the served JSON has isOpen 0. The test then polls with await until the
 * background fetch has set the state to 0.
 */
package com.ralsalia.gallery3d.cloudcontrol.discover;

import static localserver.TestData.await;
import static localserver.TestData.write;
import static org.junit.Assert.assertEquals;

import localserver.LocalServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiscoverManagerTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void fetchStoresDiscoverSwitch() throws Exception {
        LocalServer.start(data.getRoot());
        write(data.getRoot(), "gallery/discover", "{\"code\":\"0\",\"data\":{\"guide\":{\"page\":{\"isOpen\":0}}}}");
        final DiscoverManager manager = DiscoverManager.getInstance();
        assertEquals(1, manager.getShowState());
        manager.fetchDiscover();
        await(() -> manager.getShowState() == 0);
        assertEquals(0, manager.getShowState());
    }
}
