// Stand-in for the poller's threshold cache: threshold objects by name, in memory.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.poll.ThresholdObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ThresholdSupport {

    private static final ThresholdSupport instance = new ThresholdSupport();

    public final Map<String, ThresholdObject> thresholds = new ConcurrentHashMap<>();

    public static ThresholdSupport getInstance() {
        return instance;
    }

    public void addThresholdObjectInMemory(ThresholdObject thresh) {
        thresholds.put(thresh.getName(), thresh);
    }
}
