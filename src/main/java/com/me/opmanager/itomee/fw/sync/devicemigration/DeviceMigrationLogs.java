/*
 * Writes device-migration lines through a java.util.logging logger, each as [category/type] user :
 * message; the singleton's constructor attaches an appending file handler once, and if the file
 * cannot be opened only the inherited console output remains.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration;

import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The device-migration log: <home>/logs/devicemigration.log, debug lines included; messages and
 * errors also go to the console.
 */
public class DeviceMigrationLogs {

    private static DeviceMigrationLogs instance = null;
    private final Logger logger = Logger.getLogger("devicemigration");

    private DeviceMigrationLogs() {
        // Level.ALL keeps addDebugLog's fine lines from being dropped by the level inherited from
        // the root logger.
        logger.setLevel(Level.ALL);
        try {
            File dir = new File(PureUtils.rootDir, "logs");
            dir.mkdirs();
            // The true flag appends to an existing file across restarts instead of truncating it.
            FileHandler file = new FileHandler(new File(dir, "devicemigration.log").getPath(), true);
            file.setFormatter(new SimpleFormatter());
            logger.addHandler(file);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Device migration log file not opened, logging to the console only", e);
        }
    }

    public static synchronized DeviceMigrationLogs getInstance() {
        if (instance == null) {
            instance = new DeviceMigrationLogs();
        }
        return instance;
    }

    public void addLog(String message, String category, int type, String userName) {
        logger.info(line(message, category, type, userName));
    }

    public void addDebugLog(String message, String category, int type, String userName) {
        logger.fine(line(message, category, type, userName));
    }

    public void addErrorLog(String message, Throwable t, String category, int type, String userName) {
        logger.log(Level.SEVERE, line(message, category, type, userName), t);
    }

    private static String line(String message, String category, int type, String userName) {
        // category must not be null since it is trimmed; a null userName prints as "null".
        return "[" + category.trim() + "/" + type + "] " + userName + " : " + message;
    }
}
