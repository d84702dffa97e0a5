package com.dranoto.slowmo.gl2;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the decoder strictly increasing input timestamps and maps the timestamps of its output
 * back to the source times. Disabled, both directions are the identity.
 */
public class FrameTimestampMapper {
    private boolean enabled;
    private long lastPts = -1;
    private final Map<Long, Long> sourceTimes = new HashMap<Long, Long>();

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized long assignPts(long srcUs) {
        if (!enabled) {
            return srcUs;
        }
        long pts = lastPts < 0 ? srcUs : Math.max(srcUs, lastPts + 1);
        lastPts = pts;
        sourceTimes.put(pts, srcUs);
        return pts;
    }

    public synchronized long originalPts(long pts) {
        if (!enabled) {
            return pts;
        }
        Long srcUs = sourceTimes.remove(pts);
        return srcUs != null ? srcUs : pts;
    }
}
