/*
 * Runs the device-migration insertion handler through a CodeBlock and checks the notice zips it
 * leaves under filedata/<region>, then checks how pass-through maps merge. Each migration run uses
 * new region names, so each region folder holds only its own run's zip, and sent can read the
 * first zip it finds. The static block must run before any class reads the home, conf or database
 * settings. The probe test loads this class to get the same settings.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration;

import static example.DeviceMigrationExample.migrationMap;
import static org.junit.Assert.*;

import com.me.opmanager.extranet.utils.server.FileHandler;
import com.zoho.mickey.api.CodeBlock;

import java.io.File;
import java.util.*;
import java.util.zip.ZipFile;

import org.junit.Test;

public class DeviceMigrationCentralTest {

    static {
        // The home is a new folder under the temp directory, named by nanoTime, so no zip from an
        // earlier run is found. DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after its
        // last connection closes.
        System.setProperty("server.home", new File(System.getProperty("java.io.tmpdir"), "dm" + System.nanoTime()).getPath());
        System.setProperty("server.conf", "conf");
        System.setProperty("db.url", "jdbc:h2:mem:dm;DB_CLOSE_DELAY=-1");
    }

    /** The XML of the one zip left for the region, once it is there. */
    static String sent(String region) throws Exception {
        File dir = new File(FileHandler.getFilePath("filedata/" + region));
        File[] zips = {};
        // Waits up to 100 × 100 ms = 10 s. While the folder is missing, listFiles gives null and
        // requireNonNullElse keeps the empty array, so the loop goes on. If no zip appears,
        // zips[0] throws and the test fails.
        for (int i = 0; i < 100 && zips.length == 0; i++) {
            Thread.sleep(100);
            zips = Objects.requireNonNullElse(dir.listFiles((d, n) -> n.endsWith(".zip")), zips);
        }
        try (ZipFile zip = new ZipFile(zips[0])) {
            // Every notice checked here must carry moduleID=6 in File.properties.
            assertTrue(new String(zip.getInputStream(zip.getEntry("File.properties")).readAllBytes()).contains("moduleID=6"));
            return new String(zip.getInputStream(zip.getEntry("data.xml")).readAllBytes());
        }
    }

    /**
     * The action throws only when fail is set, which makes the block fail. The catch takes just
     * that exception and asserts that a failure was wanted, so an IllegalStateException during a
     * run meant to succeed fails the test.
     */
    static void run(HashMap map, boolean fail) throws Exception {
        try {
            new CodeBlock(new DeviceTablesInsertionHandler(map)).execute(() -> {
                if (fail) {
                    throw new IllegalStateException("failed");
                }
            });
        } catch (IllegalStateException e) {
            assertTrue(fail);
        }
    }

    /** The XML has the Integer entry key=value. */
    static boolean has(String xml, String key, int value) {
        // For key NotificationType and value 1 it looks for key="NotificationType"><Value
        // type="Integer">1< and the closing "<" keeps 1 from matching 1003 or 10.
        return xml.contains("key=\"" + key + "\"><Value type=\"Integer\">" + value + "<");
    }

    static List<String> l(String... names) {
        // Gives a modifiable copy, unlike List.of alone.
        return new ArrayList<>(List.of(names));
    }

    @Test
    public void centralNoticesForNextLastAndFailedBatch() throws Exception {
        // With d2 still in the second list, the source region A1 gets notice type 1 with status
        // 1003.
        run(migrationMap("A1", "B1", l("d1"), l("d2"), l()), false);
        String next = sent("A1");
        assertTrue(has(next, "NotificationType", 1) && has(next, "MigrationStatus", 1003));

        // With the second list empty and d0 in the third, the notice is type 6 and names
        // interfaces of both d0 and d1.
        run(migrationMap("A2", "B2", l("d1"), l(), l("d0")), false);
        String last = sent("A2");
        assertTrue(has(last, "NotificationType", 6) && last.contains("d0-eth0") && last.contains("d1-eth0"));

        // A failed batch sends two notices: type 5 to the target B3 listing d1 as failed, and type
        // 1 to the source A3 listing d1 by name.
        run(migrationMap("A3", "B3", l("d1"), l("d2"), l()), true);
        String target = sent("B3");
        assertTrue(has(target, "NotificationType", 5) && target.contains("key=\"DEVICE_FAILED_LIST\"><List><Value type=\"String\">d1<"));
        String source = sent("A3");
        assertTrue(has(source, "NotificationType", 1) && source.contains("key=\"DEVICE_FAILED_NAME_LIST\"><List><Value type=\"String\">d1<"));

        // the first and only batch fails: no completed list, yet the source probe is told
        run(migrationMap("A4", "B4", l("d1"), l(), l()), true);
        assertTrue(has(sent("B4"), "NotificationType", 5) && has(sent("A4"), "NotificationType", 5));
    }

    @Test
    public void mergePassThruMapsJoinsListsUnderOneKey() {
        List<String> a = l("a");
        // The null map is skipped, lists under one key are joined in order, and other values are
        // kept.
        List<Map> maps = Arrays.asList(Map.of("IF", a, "X", "1"), Map.of("IF", l("b", "c"), "Y", l("y")), null);
        assertEquals(Map.of("IF", l("a", "b", "c"), "X", "1", "Y", l("y")), DeviceMigrationUtil.getInstance().mergePassThruMaps(maps));
        // The first input list must stay unchanged, so the merge builds new lists instead of
        // adding to the given ones.
        assertEquals(l("a"), a);
    }
}
