package com.me.opmanager.extranet;

import static org.junit.Assert.assertTrue;

import java.io.*;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TestFiles {

    /** A zip of these names and texts, written to file unless null. */
    public static byte[] zip(File file, String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes());
            }
        }
        if (file != null) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes.toByteArray());
        }
        return bytes.toByteArray();
    }

    /** A sparse file just over the 50 MB limit in conf. */
    public static File oversize(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength((50L << 20) + 1);
        }
        return file;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
