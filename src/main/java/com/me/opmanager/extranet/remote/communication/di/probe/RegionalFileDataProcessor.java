/*
 * Dispatches a regional archive file to the FileProcessor registered for its notification type,
 * which the handler reads from the archive's File.properties. A single lazily created instance
 * holds a map built in its constructor that maps type 1 to the ML model migration handler.
 */
package com.me.opmanager.extranet.remote.communication.di.probe;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.itomee.fw.sync.devicemigration.MLModelsFilesMigrationHandler;

import java.util.HashMap;

public class RegionalFileDataProcessor {

    private HashMap<Integer, FileProcessor> processorMap = new HashMap<>();
    private static RegionalFileDataProcessor dataHandler = null;

    /**
     * Synchronized so the handler's worker threads share one instance; if the constructor throws,
     * the field stays null and the next call tries again.
     */
    public static synchronized RegionalFileDataProcessor getInstance() throws Exception {
        if (dataHandler == null) {
            dataHandler = new RegionalFileDataProcessor();
        }
        return dataHandler;
    }
    
    private RegionalFileDataProcessor() throws Exception {
        processorMap.put(RegionalFileTypeConstatnts.PROCESS_ML_MODELS_DEVICE_MIGRATION, new MLModelsFilesMigrationHandler());
    }

    public void processFiles(int notificationType, FileHandler zipFileHandler) throws Exception {
        FileProcessor fileProcessor = processorMap.get(notificationType);
        if(fileProcessor != null){
            fileProcessor.processFiles(zipFileHandler);
        } else {
            OpManagerLogger.EE_ARCHIVELOG.log("Wrong Notification Type for RegionalFileDataProcessor" + notificationType, 3);
        }
    }
}
