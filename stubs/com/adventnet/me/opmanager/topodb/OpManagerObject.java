// Stand-in for the topology's device object: one ManagedObject row.
package com.adventnet.me.opmanager.topodb;

public class OpManagerObject {

    private final long moid;
    private final String name;
    private final long probeID;

    public OpManagerObject(long moid, String name, long probeID) {
        this.moid = moid;
        this.name = name;
        this.probeID = probeID;
    }

    public long getMoid() {
        return moid;
    }

    public String getName() {
        return name;
    }

    public long getProbeID() {
        return probeID;
    }
}
