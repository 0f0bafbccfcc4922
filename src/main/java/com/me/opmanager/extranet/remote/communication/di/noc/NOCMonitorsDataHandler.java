package com.me.opmanager.extranet.remote.communication.di.noc;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.utils.server.FileHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;

/**
 * Central side of the archive flow: one worker thread unpacks each archive a probe uploaded into
 * archivedata/<regionID>/<zip name>/ and then deletes the zip.
 */
public class NOCMonitorsDataHandler {

    private static NOCMonitorsDataHandler dataHandler = null;

    /**
     * The first call builds the handler and starts its worker, which first queues the archives
     * already present.
     */
    public static synchronized NOCMonitorsDataHandler getInstance() {
        if (dataHandler == null) {
            dataHandler = new NOCMonitorsDataHandler();
        }
        return dataHandler;
    }

    /**
     * True while the archives present at start are queued; uploads are turned away meanwhile, so
     * nothing else enters the queue before them.
     */
    public volatile boolean processingStartupArchive = true;
    private final BlockingQueue<Properties> processingQueue = new LinkedBlockingQueue<Properties>();
    private final Thread worker = new Thread(this::run, "NOCMonitorsDataHandler");

    private NOCMonitorsDataHandler() {
        worker.start();
    }

    /**
     * Queues one received archive: regionID, zipFileName (its path), fileName, and any tracking
     * values.
     */
    public void setRequest(Properties archiveProp) {
        processingQueue.add(archiveProp);
    }

    private void run() {
        doStartupProcessing();
        try {
            while (true) {
                archive(processingQueue.take());
            }
        } catch (InterruptedException e) {
            OpManagerLogger.EE_ARCHIVELOG.log("Archive worker stopped", 3);
        }
    }

    /**
     * Queues every file under archivedata/zip/<regionID>/, then clears processingStartupArchive.
     */
    private void doStartupProcessing() {
        File[] regions = new File(FileHandler.getFilePath("archivedata" + File.separator + "zip")).listFiles(File::isDirectory);
        for (File region : regions == null ? new File[0] : regions) {
            for (File zip : region.listFiles(File::isFile)) {
                Properties archiveProp = new Properties();
                archiveProp.setProperty("regionID", region.getName());
                archiveProp.setProperty("zipFileName", zip.getPath());
                archiveProp.setProperty("fileName", zip.getName());
                processingQueue.add(archiveProp);
                OpManagerLogger.EE_ARCHIVELOG.log("StartUp: Processing existing file " + zip, 3);
            }
        }
        processingStartupArchive = false;
    }

    /**
     * Unpacks a zip of archivedata/zip/<regionID>/ into archivedata/<regionID>/<zip name without
     * .zip>/ and deletes it. Other zips (NOC_ files in filedata/zip) are left as they are.
     */
    private void archive(Properties archiveProp) {
        String regionID = archiveProp.getProperty("regionID");
        File zip = new File(archiveProp.getProperty("zipFileName"));
        try {
            File zipDir = new File(FileHandler.getFilePath("archivedata" + File.separator + "zip" + File.separator + regionID));
            if (!zip.getCanonicalFile().getParentFile().equals(zipDir.getCanonicalFile())) {
                OpManagerLogger.EE_ARCHIVELOG.log("Not a region archive, left in place: " + zip, 3);
                return;
            }
            File archiveDir = new File(FileHandler.getFilePath("archivedata"));
            File target = new File(archiveDir, regionID + File.separator + FilenameUtils.getBaseName(zip.getName()));
            if (!isWithin(archiveDir, target)) {
                OpManagerLogger.EE_ARCHIVELOG.fail("ARCHIVE FAILED : folder is outside of archivedata: " + target, null);
                return;
            }
            try (InputStream in = new FileInputStream(zip)) {
                unzip(in, target, null);
            }
            Files.delete(zip.toPath());
            OpManagerLogger.EE_ARCHIVELOG.log("ARCHIVED : " + zip.getName() + " into " + target + " " + archiveProp, 2);
        } catch (Exception e) {
            OpManagerLogger.EE_ARCHIVELOG.fail("ARCHIVE FAILED : " + zip + " from probe : " + regionID, e);
        }
    }

    private static boolean isWithin(File dir, File file) throws IOException {
        return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
    }

    /**
     * Writes each entry of the zip stream, except skipName, under dir. An entry that would land
     * outside dir is logged and left out.
     */
    public static void unzip(InputStream in, File dir, String skipName) throws IOException {
        dir.mkdirs();
        try (ZipInputStream zin = new ZipInputStream(in)) {
            for (ZipEntry ze; (ze = zin.getNextEntry()) != null; ) {
                File out = new File(dir, ze.getName());
                if (!isWithin(dir, out)) {
                    OpManagerLogger.EE_ARCHIVELOG.fail("Entry is outside of the target directory: " + ze.getName(), null);
                } else if (ze.isDirectory()) {
                    out.mkdirs();
                } else if (!ze.getName().equals(skipName)) {
                    out.getParentFile().mkdirs();
                    Files.copy(zin, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Clears the singleton and stops the worker; a zip it was unpacking stays and is archived at
     * the next start.
     */
    public void shutDown() {
        dataHandler = null;
        worker.interrupt();
    }
}
