package com.dranoto.slowmo.sampling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The sync frame times, in microseconds, that a render request decodes.
 */
public class KeyframeSource {
    private final List<Long> timesUs;

    public KeyframeSource(Map<Long, Integer> frames) {
        timesUs = new ArrayList<Long>(frames.keySet());
        Collections.sort(timesUs);
    }

    public List<Long> getTimesUs() {
        return timesUs;
    }
}
