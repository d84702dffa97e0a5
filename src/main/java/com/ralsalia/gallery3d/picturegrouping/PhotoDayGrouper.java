/*
 * Splits a stream of photo items, timestamped in seconds, into runs that fall on one local
 * calendar day and passes each run to a listener. Each item is compared only with the current
 * run's first item, so items must arrive in time order; call flush after the last item, or the
 * final run is never delivered.
 */
package com.ralsalia.gallery3d.picturegrouping;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class PhotoDayGrouper {
    private GroupListener listener;
    private List<PhotoItem> pendingItems = new ArrayList<>();
    private long dayOffsetSeconds;
    private TimeZone timeZone =  TimeZone.getDefault();

    interface GroupListener {
        void onGroupReady(List<PhotoItem> items);
    }

    PhotoDayGrouper(GroupListener listener) {
        this.listener = listener;
    }

    private void emitGroup() {
        if (pendingItems.size() > 0) {
            try {
                // The listener gets the live list, which is cleared right after, so it must copy
                // anything it keeps.
                listener.onGroupReady(pendingItems);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        pendingItems.clear();
    }

    void addItem(PhotoItem item) {
        boolean isNewDay = false;
        if (pendingItems.size() == 0) {
            isNewDay = true;
        } else {
            PhotoItem firstItem = pendingItems.get(0);

            // Each item's local day uses the zone offset valid at its own time (daylight saving)
            long offsetSeconds = timeZone.getOffset(item.timestamp * 1000L) / 1000;

            // Example in UTC+2: timestamp 86000 gives (7200 + 86000) / 86400 = 1, local day 1
            // though UTC day 0.
            long dayIndexCurrent = (offsetSeconds + item.timestamp) / 86400L;
            long dayIndexFirst = (firstItem.timestamp + dayOffsetSeconds) / 86400L;
            if (dayIndexFirst != dayIndexCurrent) {
                isNewDay = true;
                emitGroup();
            }
        }
        if (isNewDay) {
            pendingItems.clear();
        }
        if (pendingItems.size() == 0) {
            dayOffsetSeconds = (timeZone.getOffset(item.timestamp * 1000L) / 1000);
        }
        pendingItems.add(item);
    }

    void flush() {
        emitGroup();
    }
}
