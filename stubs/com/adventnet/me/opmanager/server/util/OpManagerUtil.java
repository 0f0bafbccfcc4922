// Stand-in for the platform's alarm facts: the severity of a cleared alarm.
package com.adventnet.me.opmanager.server.util;

public class OpManagerUtil {

    private static final OpManagerUtil instance = new OpManagerUtil();

    public static OpManagerUtil getInstance() {
        return instance;
    }

    public int getClearSeverity() {
        return 5;
    }
}
