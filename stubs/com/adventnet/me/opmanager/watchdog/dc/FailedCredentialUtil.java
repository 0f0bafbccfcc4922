// Stand-in for the data-collection watchdog's failed-credential cache: protocols by device name.
package com.adventnet.me.opmanager.watchdog.dc;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FailedCredentialUtil {

    public static final Map<String, Set<String>> failedCredentials = new ConcurrentHashMap<>();

    public static void addFailedCredentilalInfoToCache(String deviceName, String protocol) {
        failedCredentials.computeIfAbsent(deviceName, k -> ConcurrentHashMap.newKeySet()).add(protocol);
    }
}
