// Stand-in for the data-collection watchdog's settings.
package com.adventnet.me.opmanager.watchdog.dc;

public class FailedPDConstants {

    public static long delayedPollIntervalInMS = 30 * 60 * 1000L;
    public static boolean extendSuspensionInsteadOfDisable = true;
    public static boolean alertMonitorFailures = true;
}
