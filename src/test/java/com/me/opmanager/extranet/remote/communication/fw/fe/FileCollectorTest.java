/*
 * Drives the FileCollector servlet through TestFiles.post, with an in-memory H2 database holding
 * four probe rows. Uploads are expected to be unpacked under archivedata/<region>, downloads hand
 * out zips from filedata/<region>, and several checks cover the refusals in between. Every call
 * carries the probe name and key as regionID and authKey headers, and a download adds method=Get.
 * One test changes static state (NmsUtil.isCentral and the NOC handler's processingStartupArchive)
 * and sets it back after each assert.
 */
package com.me.opmanager.extranet.remote.communication.fw.fe;

import static com.me.opmanager.extranet.TestFiles.*;
import static org.junit.Assert.*;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.di.noc.NOCMonitorsDataHandler;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class FileCollectorTest {

    static File state;
    static final String ZIP = "application/zip";

    @BeforeClass
    public static void start() throws Exception {
        state = new File(Files.createTempDirectory("central").toFile(), "state");
        System.setProperty("server.home", state.getParent());
        System.setProperty("server.conf", "conf");
        System.setProperty("db.url", "jdbc:h2:mem:collector;DB_CLOSE_DELAY=-1");
        // Row 3 uses ".." as its name with a valid key, so a region name that climbs out of a
        // folder can be tested apart from key checks.
        RelationalAPI.getInstance().getConnection().createStatement().execute("INSERT INTO ProbeDetails VALUES"
                + " (1, 'p1', 'P1', 'u', 'k1'), (2, 'p2', 'P2', 'u', 'k2'), (3, '..', 'X', 'u', 'kx'), (4, 'p3', 'P3', 'u', 'k3')");
        // Uploads are refused with 503 while processingStartupArchive is set, so the setup waits
        // for it to clear.
        waitFor(() -> !NOCMonitorsDataHandler.getInstance().processingStartupArchive);
    }

    @Test
    public void uploadIsArchived() throws Exception {
        assertEquals("200", up("p1", "k1", "a.zip", ZIP, "m/a.txt", "A")[0]);
        // a.zip is expected to be unpacked into a folder named after the zip without its
        // extension, and its copy under archivedata/zip removed afterwards.
        waitFor(() -> new File(state, "archivedata/p1/a/m/a.txt").isFile() && !new File(state, "archivedata/zip/p1/a.zip").exists());
    }

    @Test
    public void downloadHandsOutEachZipOnce() throws Exception {
        byte[] one = zip(new File(state, "filedata/p1/one.zip"), "1", "1");
        // two.ZIP checks that an upper-case extension is picked up as well. The two answers are
        // compared as a set because the order in which zips are handed out is not fixed.
        byte[] two = zip(new File(state, "filedata/p1/two.ZIP"), "2", "2");
        String[] first = get("p1", "k1");
        assertEquals(ZIP, first[1]);
        assertEquals(Set.of(new String(one, "ISO-8859-1"), new String(two, "ISO-8859-1")), Set.of(first[2], get("p1", "k1")[2]));
        // A third get finds nothing, so each zip is expected to be removed once it has been sent.
        assertEquals("No files found.", get("p1", "k1")[2]);
    }

    @Test
    public void refusalsAndPathChecks() throws Exception {
        // Each row holds the expected status, region, key and filename. A wrong or missing key, a
        // missing region or a missing filename gives 401, and ".." in the filename or as the
        // region gives 403.
        String[][] refused = {{"401", "p1", "bad", "c.zip"}, {"401", null, "k1", "c.zip"}, {"401", "p1", null, "c.zip"},
            {"401", "p1", "k1", null}, {"403", "p1", "k1", "../c.zip"}, {"403", "..", "kx", "c.zip"}};
        for (String[] r : refused) {
            assertEquals(r[0], up(r[1], r[2], r[3], ZIP)[0]);
        }
        assertEquals("No files found.", get("..", "kx")[2]);
        // The status of a text/plain upload is not checked; the last assertion only requires that
        // it leaves no c archive behind.
        up("p1", "k1", "c.zip", "text/plain");
        // Each static flag is restored right after its assert, and a failure in between would
        // leave it changed for later tests.
        NmsUtil.isCentral = false;
        assertEquals("401", up("p1", "k1", "c.zip", ZIP)[0]);
        NmsUtil.isCentral = true;
        NOCMonitorsDataHandler.getInstance().processingStartupArchive = true;
        assertEquals("503", up("p1", "k1", "c.zip", ZIP)[0]);
        NOCMonitorsDataHandler.getInstance().processingStartupArchive = false;
        // The folder part of x/b.zip is expected to be dropped, so the upload lands as
        // archivedata/p1/b. A NOC_ prefixed name is instead kept as a zip under filedata/zip.
        up("p1", "k1", "x/b.zip", ZIP, "x", "x");
        up("p1", "k1", "NOC_c.zip", ZIP);
        waitFor(() -> new File(state, "archivedata/p1/b/x").isFile());
        assertTrue(new File(state, "filedata/zip/NOC_c.zip").isFile());
        assertFalse(new File(state, "archivedata/zip/p1/c.zip").exists() || new File(state, "archivedata/p1/c").exists());
    }

    @Test
    public void oversizeZipsAreDeleted() throws Exception {
        File big = oversize(new File(state, "filedata/p2/big.zip"));
        zip(new File(state, "filedata/p2/small.zip"), "s", "s");
        get("p2", "k2");
        assertEquals("No files found.", get("p2", "k2")[2]);
        assertFalse(big.exists());
        // every zip over the limit
        File big2 = oversize(new File(state, "filedata/p2/big2.zip"));
        // Recreates the deleted big.zip so that two oversize zips are present.
        oversize(big);
        // When every zip is over the limit, p2's whole answer (status, type, body) must equal that
        // of p3, which has no files.
        assertEquals(Arrays.asList(get("p3", "k3")), Arrays.asList(get("p2", "k2")));
        assertFalse(big.exists() || big2.exists());
    }

    private static String[] get(String regionID, String authKey) throws Exception {
        return post(new FileCollector(), new byte[0], "regionID", regionID, "authKey", authKey, "method", "Get");
    }

    private static String[] up(String regionID, String authKey, String name, String type, String... entries) throws Exception {
        // zip(null, entries) builds the body without writing a file; with no entries the body is
        // an empty zip.
        return post(new FileCollector(), zip(null, entries), "regionID", regionID, "authKey", authKey, "FILENAME", name, "Content-Type", type);
    }
}
