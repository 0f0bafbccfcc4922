package com.me.opmanager.extranet.remote.communication.di.probe;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.extranet.remote.communication.fw.EESettingsHandler;
import com.me.opmanager.extranet.utils.server.FileHandler;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Singleton that queues region archive files by name and hands each one to a pool of worker
 * threads.
 */
public class RegionalFileDataHandler {

    private static RegionalFileDataHandler dataHandler = null;
    private static final int BUFFER = 4096;

    /**
     * The first call builds the handler, which starts the processor thread, so construction also
     * starts processing.
     */
    public synchronized static RegionalFileDataHandler getInstance() {
        if (dataHandler == null) {
            dataHandler = new RegionalFileDataHandler();
        }
        return dataHandler;
    }
    private int workerCount = 10;
    private final Thread fileProcessorThread;
    ExecutorService executor = null;
    BlockingQueue<Properties> processingQueue = new LinkedBlockingQueue<Properties>(); //files waiting to be processed.
    BlockingQueue<Properties> incomingQueue = new LinkedBlockingQueue<Properties>(); //requests received while the startup archive files are being queued
    /**
     * Flag is cleared only after all startup files are queued, so that startup files are processed
     * ahead of requests received meanwhile.
     */
    public volatile boolean processingStartupArchive = true;                //on startup processing queue is in use to process the old archive files. so any incoming new data is stored in the incoming Queue to avoid both working on processing queue.

    /**
     * Sets the folder permissions and starts the file processor thread.
     */
    private RegionalFileDataHandler() {
        // Field initializers, including maxBufferSize, have already run here, before the processor
        // thread starts.
        setFolderPermissions();
        fileProcessorThread = new Thread(new ITOMEEFileProcessor());
        fileProcessorThread.start();
    }

    /**
     * Applies only on non-Windows systems. Each of the four directories that exists gets owner
     * read and write; missing ones are skipped.
     */
    private boolean setFolderPermissions() {
        try {
            if (!System.getProperty("os.name").toLowerCase().contains("windows")) {
                File f = new File(PureUtils.rootDir + File.separator + "state");
                if (f.exists()) {
                    f.setReadable(true, true);
                    f.setWritable(true, true);
                }
                f = new File(PureUtils.rootDir + File.separator + "state" + File.separator + "files");
                if (f.exists()) {
                    f.setReadable(true, true);
                    f.setWritable(true, true);
                }
                f = new File(PureUtils.rootDir + File.separator + "state" + File.separator + "files" + File.separator + "noc");
                if (f.exists()) {
                    f.setReadable(true, true);
                    f.setWritable(true, true);
                }
                f = new File(PureUtils.rootDir + File.separator + "state" + File.separator+ "files" + File.separator + "region");
                if (f.exists()) {
                    f.setReadable(true, true);
                    f.setWritable(true, true);
                }
            }
            return true;
        } catch (Exception e) {
            OpManagerLogger.EE_ARCHIVELOG.fail("Error occurred while setting permission .. ", e);
            return false;
        }
    }

    /**
     * Used to do startup archiving using the files present in the archive folder.
     */
    private void doStartupProcessing() {

        // Runs on the processor thread before the executor exists, so queued files wait until the
        // loop starts.
        String zipDir = FileHandler.getFilePath("files" + File.separator + "region");
        if(zipDir.startsWith("smb")){
            zipDir = zipDir + "/";
        }
        FileHandler dataDir = new FileHandler(zipDir);
        if (!dataDir.exists()) {
            try {
                dataDir.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Object[] files = dataDir.listFiles();
        // A null listing is treated as no files; the flag is still cleared so requests in the
        // incoming queue are not left behind.
        if (files == null) {
            OpManagerLogger.EE_ARCHIVELOG.log("No archive files present for startup archiving", 3);
            setProcessingQueueVariable();
            return;
        }
        OpManagerLogger.EE_ARCHIVELOG.log("Going to process existing archive files ..", 3);
        try {
            for (Object archiveFile : files) {
                FileHandler zipFile = new FileHandler(archiveFile.toString());
                if (zipFile.isFile()) {
                    String zipFileName = zipFile.getAbsolutePath().replace("\\", "/");
                    Properties archiveProp = new Properties();
                    archiveProp.setProperty("fileName", zipFile.getName());
                    // The processing queue is unbounded, so put does not wait here.
                    processingQueue.put(archiveProp);
                    OpManagerLogger.EE_ARCHIVELOG.log("StartUp: Processing existing file " + zipFileName, 3);
                }
            }
        } catch (InterruptedException e) {
            // shutDown came meanwhile: the interrupt is kept so that the processor loop ends too.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setProcessingQueueVariable();
    }

    /**
     * to set any request present in the incoming queue to the processing queue and set the flag to false to indicate that the process is no more reading the old archive files
     */
    private synchronized void setProcessingQueueVariable() {
        // Cleared before copying, so requests arriving from now on go straight to the processing
        // queue. Synchronized with setRequest, so no request is added to the incoming queue after
        // the copy.
        processingStartupArchive = false;
        if (incomingQueue.size() > 0) {
            processingQueue.addAll(incomingQueue);
        }
    }

    /**
     * to put the incoming data to the processing queue.
     * @param zipFileMeta properties holding the name of the file to process
     */
    public synchronized void setRequest(Properties zipFileMeta) {
        // While startup files are being queued, new requests go to the incoming queue.
        if (processingStartupArchive) {
            incomingQueue.add(zipFileMeta);                           //to avoid synchronization issues.
        } else {
            processingQueue.add(zipFileMeta);
        }
    }

    /**
     * Called concurrently by up to workerCount threads, one call per queued request.
     */
    private void processFiles(Properties fileProp) {
        try {
            String fileName = fileProp.getProperty("fileName");
            String zipDir = FileHandler.getFilePath("files" + File.separator + "region");
            FileHandler zipHandler = new FileHandler(zipDir);
            // fileName is resolved against the region directory.
            String zipFileName = zipDir + File.separator + fileName;
            FileHandler zipFileHandler = new FileHandler(zipFileName);
            String canonicalZipDirPath = zipHandler.getCanonicalPath();
            String canonicalZipFileNameFilePath = zipFileHandler.getCanonicalPath();
            // The canonical path must lie strictly inside the region directory. A name such as
            // "../x", or one resolving to the directory itself, is logged and skipped.
            if (!canonicalZipFileNameFilePath.startsWith(canonicalZipDirPath + File.separator)) {
                OpManagerLogger.EE_ARCHIVELOG.log("Entry " + zipFileName + " is outside of the target directory !! ",3);
                return;
            }
            long fileSize = ((File) zipFileHandler.getFile()).length();
            // Oversized files are deleted; if deletion fails, the file is removed when the JVM
            // exits.
            if (fileSize > maxBufferSize) {
                OpManagerLogger.EE_ARCHIVELOG.fail("ARCHIVE FAILED : File Size is too big to process. File Name : " + zipFileHandler.getName() + "File Size : " + fileSize, null);
                boolean isDeleted = zipFileHandler.delete();
                if(!isDeleted){
                    ((File) zipFileHandler.getFile()).deleteOnExit();
                }
                return;
            }
            Properties fileProps = this.extractPropertiesFile(zipFileHandler, "File.properties");

            if (fileProps == null) {
                OpManagerLogger.EE_ARCHIVELOG.fail("Property does not exist in file " + fileName + " skipping the same", null);
                return;
            }
            // A missing key reaches parseInt as null and is handled by the same
            // NumberFormatException branch.
            String notificationTypeStr = fileProps.getProperty("notificationType");
            int notificationType = -1;
            try {
                notificationType = Integer.parseInt(notificationTypeStr);
                // Exceptions from the type processor fall through to the outer catch and are only
                // logged.
                RegionalFileDataProcessor.getInstance().processFiles(notificationType, zipFileHandler);
            } catch (NumberFormatException e) {
                OpManagerLogger.EE_ARCHIVELOG.fail("wrong notificationtype in " + fileName + " skipping the same", e);
                return;
            }
        } catch (Exception e) {
            OpManagerLogger.EE_ARCHIVELOG.fail("Issue with files", e);
        }
    }

    /**
     * Returns the first entry whose name exactly matches fileName, or null if none does. The
     * stream is closed on both paths.
     */
    private Properties extractPropertiesFile(FileHandler zipFileHandler, String fileName) throws Exception {
        Properties properties = new Properties();
        try ( ZipInputStream zin = new ZipInputStream(zipFileHandler.getInputStream())) {
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                if (fileName.equals(ze.getName())) {
                    properties.load(zin);
                    return properties;
                }
            }
        }
        return null;
    }
    /**
     * TRANSFER_FILE_MAX_SIZE is in megabytes; a value of 50 gives 52,428,800 bytes.
     */
    private long maxBufferSize = Long.parseLong(EESettingsHandler.getInstance().getPropertyVal("TRANSFER_FILE_MAX_SIZE")) * 1024 * 1024;
    
    /**
     * Takes requests from the processing queue and runs them in parallel using an executor.
     */
    class ITOMEEFileProcessor implements Runnable {

        @Override
        public void run() {
            doStartupProcessing();
            try {
                executor = Executors.newFixedThreadPool(workerCount);
                // take blocks until a request arrives; any exception, including interruption, ends
                // dispatching for good.
                while (true) {
                    Properties fileProps = processingQueue.take();
                    executor.execute(new ProcessFileData(fileProps));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                executor.shutdown();
            }
        }
    }

    class ProcessFileData implements Runnable {

        final Properties f;

        ProcessFileData(Properties f) {
            this.f = f;
        }

        @Override
        public void run() {
            processFiles(f);
        }
    }
    /**
     * Clearing the singleton makes the next getInstance build a new handler and start another
     * processor thread, so this one's processor thread is stopped. Running tasks are allowed to
     * finish.
     */
    public void shutDown(){
        dataHandler= null;
        fileProcessorThread.interrupt();
        if(executor != null)
            executor.shutdown();
    }
}
