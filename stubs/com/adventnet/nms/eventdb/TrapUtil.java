// Stand-in for the trap engine: counts how often its device cache was loaded.
package com.adventnet.nms.eventdb;

public class TrapUtil {

    private static final TrapUtil instance = new TrapUtil();

    public volatile int loads;

    public static TrapUtil getInstance() {
        return instance;
    }

    public void loadTrapDevicesCache() {
        loads++;
    }
}
