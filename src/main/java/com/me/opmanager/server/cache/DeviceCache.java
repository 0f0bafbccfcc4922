package com.me.opmanager.server.cache;

/**
 * A device and the probe that monitors it.
 */
public class DeviceCache {

    private final long probeID;

    public DeviceCache(long probeID) {
        this.probeID = probeID;
    }

    public long getProbeID() {
        return probeID;
    }
}
