// Stand-in for the data-collection watchdog's caches of failing polls, in memory.
package com.adventnet.me.opmanager.watchdog.dc;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FailedPDCacheHandler {

    private static final Set<Long> alertRaisedPds = ConcurrentHashMap.newKeySet();
    private static final Map<Long, Long> suspendedPds = new ConcurrentHashMap<>();
    private static final Map<Long, Long> firstFailureTimeOfPDs = new ConcurrentHashMap<>();
    public static final Set<Long> disabledPDs = ConcurrentHashMap.newKeySet();
    public static final Set<Long> skippedPDs = ConcurrentHashMap.newKeySet();
    private static final Map<Long, FailedPollData> idVsFpd = new ConcurrentHashMap<>();
    private static final Set<Long> failedPDs = ConcurrentHashMap.newKeySet();

    public static Set<Long> getAlertRaisedPds() {
        return alertRaisedPds;
    }

    public static Map<Long, Long> getSuspendedPds() {
        return suspendedPds;
    }

    public static Map<Long, Long> getFirstFailureTimeOfPDs() {
        return firstFailureTimeOfPDs;
    }

    public static void addToDisabledPDsCache(Long pollID) {
        disabledPDs.add(pollID);
    }

    public static void addToSkipCache(Long pollID) {
        skippedPDs.add(pollID);
    }

    public static Map<Long, FailedPollData> getIdVsFpd() {
        return idVsFpd;
    }

    public static Set<Long> getFailedPDs() {
        return failedPDs;
    }
}
