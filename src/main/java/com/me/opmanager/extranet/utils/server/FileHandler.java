package com.me.opmanager.extranet.utils.server;

import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file or folder of the server's state folder.
 */
public class FileHandler {

    private final File file;

    public FileHandler(String path) {
        file = new File(path);
    }

    /** The path of rel under the server's state folder. */
    public static String getFilePath(String rel) {
        return PureUtils.rootDir + File.separator + "state" + File.separator + rel;
    }

    /** True when the state folder is neither there nor can be made. */
    public static boolean isNetworkShareDisconnected() {
        File state = new File(getFilePath(""));
        return !(state.isDirectory() || state.mkdirs());
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean mkdirs() {
        return file.mkdirs();
    }

    public Object[] listFiles() {
        return file.listFiles();
    }

    public boolean isFile() {
        return file.isFile();
    }

    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    public String getName() {
        return file.getName();
    }

    public String getCanonicalPath() throws IOException {
        return file.getCanonicalPath();
    }

    public Object getFile() {
        return file;
    }

    public boolean delete() {
        return file.delete();
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }
}
