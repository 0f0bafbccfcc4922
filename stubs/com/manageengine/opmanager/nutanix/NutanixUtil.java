// Stand-in for the Nutanix monitoring cache: counts how often it was filled.
package com.manageengine.opmanager.nutanix;

public class NutanixUtil {

    public static volatile int populations;

    public static void populateCache() {
        populations++;
    }
}
