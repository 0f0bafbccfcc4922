/*
 * Exercises RegionalFileDataHandler under a temporary server home. Zips dropped into files/region
 * are expected to be unpacked into mlmodels and then deleted. Bad zips are either left in place or
 * deleted, and are reported through the ee.archive logger. The setup writes two zips before the
 * first getInstance call. Both tests then trigger more work through setRequest with a fileName
 * property and check the results only by polling with waitFor.
 */
package com.me.opmanager.extranet.remote.communication.di.probe;

import static com.me.opmanager.extranet.TestFiles.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class RegionalFileDataHandlerTest {

    static final Logger LOG = Logger.getLogger("ee.archive");
    static final List<String> logged = new CopyOnWriteArrayList<>();
    static File state, region, models;

    @BeforeClass
    public static void start() throws Exception {
        // server.home becomes the temp folder and state sits inside it, so every derived path
        // stays under that folder. models is state/mlmodels, which makes state the place a
        // "../evil" entry would land.
        state = new File(Files.createTempDirectory("probe").toFile(), "state");
        region = new File(state, "files/region");
        models = new File(state, "mlmodels");
        System.setProperty("server.home", state.getParent());
        System.setProperty("server.conf", "conf");
        // A StreamHandler that only records message texts, so the tests can match what the handler
        // logged without parsing any output.
        LOG.addHandler(new StreamHandler() {
            public void publish(LogRecord r) { logged.add(r.getMessage()); }
        });
        zip(new File(region, "z1.zip"), "File.properties", "notificationType=1", "m1", "1", "m2", "2");
        zip(new File(region, "z2.zip"), "File.properties", "notificationType=1", "m3", "3", "sub/m4", "4");
        // z1 and z2 are never passed to setRequest, so the first test expects them to be handled
        // by the pass that ends when processingStartupArchive clears.
        waitFor(() -> !RegionalFileDataHandler.getInstance().processingStartupArchive);
    }

    @Test
    public void modelFilesReachTheModelsFolder() throws Exception {
        waitFor(() -> !new File(region, "z1.zip").exists() && !new File(region, "z2.zip").exists());
        // sub/m4 must exist as a file under a subfolder, so entry paths that contain folders are
        // expected to keep their structure.
        assertTrue(Arrays.asList(models.list()).containsAll(List.of("m1", "m2", "m3")) && new File(models, "sub/m4").isFile());
        zip(new File(region, "z3.zip"), "File.properties", "notificationType=1", "m5", "5");
        request("z3.zip");
        waitFor(() -> new File(models, "m5").isFile() && !new File(region, "z3.zip").exists());
    }

    @Test
    public void badFilesAreSkipped() throws Exception {
        zip(new File(region, "t7.zip"), "File.properties", "notificationType=7");
        zip(new File(region, "abc.zip"), "File.properties", "notificationType=abc");
        zip(new File(region, "none.zip"), "m9", "9");
        File big = oversize(new File(region, "big.zip"));
        zip(new File(region, "evil.zip"), "File.properties", "notificationType=1", "../evil", "e", "ok", "ok");
        // ../x.zip does not exist. It is requested only to check that the name is refused with the
        // "outside of the target directory" message.
        for (String name : new String[]{"t7.zip", "abc.zip", "none.zip", "big.zip", "../x.zip", "evil.zip"}) {
            request(name);
        }
        // Zips with a wrong, non-numeric or missing notificationType are expected to be logged and
        // left in region. The oversize and evil zips are expected to be deleted.
        waitFor(() -> logged.containsAll(List.of("Wrong Notification Type for RegionalFileDataProcessor7",
                "wrong notificationtype in abc.zip skipping the same", "Property does not exist in file none.zip skipping the same"))
                && logged.stream().anyMatch(m -> m.contains("../x.zip is outside of the target directory"))
                && !big.exists() && !new File(region, "evil.zip").exists());
        assertTrue(Arrays.asList(region.list()).containsAll(List.of("t7.zip", "abc.zip", "none.zip")));
        // evil.zip still yields its ok entry in mlmodels, but its ../evil entry must not appear as
        // state/evil beside mlmodels.
        assertTrue(new File(models, "ok").isFile() && !new File(state, "evil").exists());
    }

    private static void request(String fileName) {
        Properties p = new Properties();
        p.setProperty("fileName", fileName);
        RegionalFileDataHandler.getInstance().setRequest(p);
    }
}
