package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.utils.server.FileHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Sends a DataObject to another server as a zip of File.properties (the module id) and the XML.
 * Central leaves it in filedata/<region> for that probe to fetch; a probe posts it to central's
 * FileCollector. A probe's settings: central.url, region.id and region.authkey.
 */
public class ITOMEEDataTransfer {

    private static final ITOMEEDataTransfer instance = new ITOMEEDataTransfer();
    private static final AtomicLong sequence = new AtomicLong();

    public static ITOMEEDataTransfer getInstance() {
        return instance;
    }

    /**
     * Leaves the zip in filedata/<regionID>, where FileCollector hands it to that probe. The data
     * goes as the XML it is; advancedEncryption is only passed on by callers.
     */
    public void sendData(String regionID, DataObject data, int moduleID, boolean advancedEncryption) throws IOException {
        File dir = new File(FileHandler.getFilePath("filedata" + File.separator + regionID));
        dir.mkdirs();
        String name = fileName(moduleID);
        File part = new File(dir, name + ".part");
        Files.write(part.toPath(), zip(data, moduleID));
        // Renamed only once written, so a half-written zip is never handed out.
        Files.move(part.toPath(), new File(dir, name).toPath(), StandardCopyOption.ATOMIC_MOVE);
        OpManagerLogger.EE_ARCHIVELOG.log("Left " + name + " for probe " + regionID, 3);
    }

    /** Posts the zip to the central server's FileCollector, trying up to tries times. */
    public void sendData(DataObject data, int moduleID, int tries) throws IOException {
        byte[] zip = zip(data, moduleID);
        String name = fileName(moduleID);
        for (int i = 1; ; i++) {
            try {
                post(zip, name);
                OpManagerLogger.EE_ARCHIVELOG.log("Posted " + name + " to the central server", 3);
                return;
            } catch (IOException e) {
                if (i >= tries) {
                    throw e;
                }
            }
        }
    }

    private void post(byte[] zip, String name) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(System.getProperty("central.url") + "/servlets/FileCollector").openConnection();
        try {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setConnectTimeout(30000);
            con.setReadTimeout(60000);
            con.setRequestProperty("Content-Type", "application/zip");
            con.setRequestProperty("regionID", URLEncoder.encode(System.getProperty("region.id"), StandardCharsets.UTF_8));
            con.setRequestProperty("authKey", System.getProperty("region.authkey"));
            con.setRequestProperty("FILENAME", name);
            try (OutputStream out = con.getOutputStream()) {
                out.write(zip);
            }
            int status = con.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Central server answered " + status + " to " + name);
            }
        } finally {
            con.disconnect();
        }
    }

    private static String fileName(int moduleID) {
        return "Module" + moduleID + "_" + System.currentTimeMillis() + "_" + sequence.incrementAndGet() + ".zip";
    }

    private static byte[] zip(DataObject data, int moduleID) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            Properties props = new Properties();
            props.setProperty("moduleID", String.valueOf(moduleID));
            zip.putNextEntry(new ZipEntry("File.properties"));
            props.store(zip, null);
            zip.putNextEntry(new ZipEntry("data.xml"));
            zip.write(data.toString().getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
