/*
 * Looks up one key in conf/ee-settings.properties, loading the whole file anew on every call, so
 * edits are seen without a restart and each lookup costs one file read.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.nms.util.FileConstants;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Reads conf/ee-settings.properties as it is at the time of each call.
 */
public class EESettingsHandler {

    private static final EESettingsHandler handler = new EESettingsHandler();

    public static EESettingsHandler getInstance() {
        return handler;
    }

    public String getPropertyVal(String key) {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(FileConstants.CONF_DIR + "ee-settings.properties")) {
            props.load(in);
        } catch (IOException e) {
            // A missing or unreadable file surfaces as an unchecked exception, not as a null
            // value.
            throw new UncheckedIOException(e);
        }
        return props.getProperty(key);
    }
}
