package com.me.opmanager.itomee.fw.sync.devicemigration;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.di.noc.NOCMonitorsDataHandler;
import com.me.opmanager.extranet.remote.communication.di.probe.FileProcessor;
import com.me.opmanager.extranet.utils.server.FileHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Puts the ML model files that came with a device migration into the server's ML-models folder
 * (state/mlmodels).
 */
public class MLModelsFilesMigrationHandler implements FileProcessor {

    /**
     * Extracts every entry but File.properties (none outside the folder), then deletes the zip.
     */
    @Override
    public void processFiles(FileHandler zipFileHandler) throws Exception {
        File modelsDir = new File(FileHandler.getFilePath("mlmodels"));
        try (InputStream in = zipFileHandler.getInputStream()) {
            NOCMonitorsDataHandler.unzip(in, modelsDir, "File.properties");
        }
        if (!zipFileHandler.delete()) {
            throw new IOException("Unable to delete " + zipFileHandler.getAbsolutePath());
        }
        OpManagerLogger.EE_ARCHIVELOG.log("ML model files of " + zipFileHandler.getName() + " extracted into " + modelsDir, 2);
    }
}
