package com.me.opmanager.extranet.remote.communication.di.probe;

import com.me.opmanager.extranet.utils.server.FileHandler;

/**
 * Handles a zip that reached the region folder, for the notification type it is registered for.
 */
public interface FileProcessor {

    void processFiles(FileHandler zipFileHandler) throws Exception;
}
