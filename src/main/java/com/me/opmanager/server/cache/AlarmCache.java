package com.me.opmanager.server.cache;

/**
 * An alarm's event type and the probe it belongs to.
 */
public class AlarmCache {

    private final String eventType;
    private final long probeID;

    public AlarmCache(String eventType, long probeID) {
        this.eventType = eventType;
        this.probeID = probeID;
    }

    public String getEventType() {
        return eventType;
    }

    public long getProbeID() {
        return probeID;
    }
}
