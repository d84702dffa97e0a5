/*
 * Checks that Analytics logs each event under the Analytics tag as the event name followed by
 * key=value pairs. After setEnabled(false), the data report preference must be off and later
 * events must be dropped.
 */
package com.ralsalia.gallery3d.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ralsalia.gallery3d.util.DataReportPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * ShadowLog keeps every entry for the tag, so each call reads the whole list from the start of
     * the test.
     */
    private static List<String> logged() {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void eventsAreLoggedUntilTheDataReportIsSwitchedOff() {
        Analytics.getInstance().logEvent("Share_Click", "type", "image");
        assertEquals(1, logged().size());
        assertEquals("Share_Click type=image", logged().get(0));

        Analytics.getInstance().setEnabled(false);
        assertFalse(DataReportPrefs.isEnabled());
        Analytics.getInstance().logEvent("Share_Click");
        assertEquals(1, logged().size());
    }
}
