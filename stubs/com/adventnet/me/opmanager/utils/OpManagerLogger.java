// Stand-in for the monitoring platform's named loggers, on java.util.logging.
package com.adventnet.me.opmanager.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OpManagerLogger {

    public static final OpManagerLogger EE_ARCHIVELOG = new OpManagerLogger("ee.archive");
    public static final OpManagerLogger DISTOUT = new OpManagerLogger("dist.out");
    public static final OpManagerLogger DISTERR = new OpManagerLogger("dist.err");

    private final Logger logger;

    public OpManagerLogger(String name) {
        logger = Logger.getLogger(name);
    }

    /** Level 1 is the most severe; 4 and above are debug detail. */
    public void log(String message, int level) {
        logger.log(level <= 1 ? Level.SEVERE : level == 2 ? Level.INFO : level == 3 ? Level.INFO : Level.FINE, message);
    }

    public void fail(String message, Throwable t) {
        logger.log(Level.WARNING, message, t);
    }
}
