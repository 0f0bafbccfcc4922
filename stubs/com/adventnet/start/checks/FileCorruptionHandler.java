// Stand-in for the platform's handler of corrupt files found at start: it logs the error code.
package com.adventnet.start.checks;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

public class FileCorruptionHandler {

    private static final FileCorruptionHandler handler = new FileCorruptionHandler();

    public static FileCorruptionHandler getInstance() {
        return handler;
    }

    public void handleError(int code) {
        OpManagerLogger.DISTERR.log("Corrupt file found at start, error code " + code, 1);
    }
}
