/*
 * Runs the device-migration insertion handler as a probe and checks what it posts to central and
 * which caches it reloads. setUp points central.url at a local HTTP server whose FileCollector
 * handler queues each request's headers and body in posts, where posted takes them in order. It
 * also seeds H2 with managed objects and datastore rows. Tests either run the handler through run
 * from the central test or call its private methods by reflection through call, then check static
 * caches, audit records and the log. The posts queue and these caches are static, so all tests in
 * the JVM share them.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration;

import static com.me.opmanager.itomee.fw.sync.devicemigration.DeviceMigrationCentralTest.*;
import static example.DeviceMigrationExample.migrationMap;
import static example.DeviceMigrationExample.row;
import static org.junit.Assert.*;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.ThresholdSupport;
import com.adventnet.me.opmanager.watchdog.dc.*;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.opmanager.server.restapi.RESTAPIUtil;
import com.manageengine.opmanager.virtual.vmware.util.VMwareConstants;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;
import java.util.zip.ZipInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class DeviceMigrationProbeTest {

    static final LinkedBlockingQueue<Object[]> posts = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void setUp() throws Exception {
        System.setProperty("server.role", "probe");
        // Class.forName initializes DeviceMigrationCentralTest, so its static block sets home,
        // conf and the H2 URL before RelationalAPI opens the database. If that class was already
        // initialized in this JVM, the block does not run again and its settings stay.
        Class.forName(DeviceMigrationCentralTest.class.getName()); // home, conf, database
        System.setProperty("region.id", "P2");
        System.setProperty("region.authkey", "K2");
        // Port 0 lets the system pick a free port, which is read back for central.url.
        HttpServer s = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        s.createContext("/servlets/FileCollector", ex -> {
            // Keeps the headers and body for posted. Status 200 with length -1 sends no body.
            posts.add(new Object[]{ex.getRequestHeaders(), ex.getRequestBody().readAllBytes()});
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        s.start();
        System.setProperty("central.url", "http://localhost:" + s.getAddress().getPort());
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            // ManagedObject has d2 but no d1, which refreshDeviceCache meets. Datastore 1 is VSAN
            // and reaches vm1 (MOID 2) through entity 10 and h1 (MOID 4) through entity 20.
            // Datastore 2 is VMFS and reaches vm2 and h2, which the VSAN refreshes must leave out.
            con.createStatement().execute("INSERT INTO ManagedObject (MOID, NAME) VALUES (1, 'd2'), (2, 'vm1'), (3, 'vm2'), (4, 'h1'), (5, 'h2');"
                    + "INSERT INTO VwDATASTOREPROPS VALUES (1, 'VSAN', 'v'), (2, 'VMFS', 'f');"
                    + "INSERT INTO VwVMDatastoreMap VALUES (1, 10), (2, 11); INSERT INTO VwHostDatastoreMap VALUES (1, 20), (2, 21);"
                    + "INSERT INTO VwENTITYMOMAPPING VALUES (10, 2), (11, 3), (20, 4), (21, 5)");
        }
    }

    /** The XML posted to central; checks the headers. */
    static String posted() throws Exception {
        // Waits up to 10 s. With nothing posted, post is null and the next line throws, failing
        // the test.
        Object[] post = posts.poll(10, TimeUnit.SECONDS);
        Headers h = (Headers) post[0];
        // The region id and auth key must be the P2 and K2 set in setUp.
        assertEquals("P2 K2 application/zip", h.getFirst("regionID") + " " + h.getFirst("authKey") + " " + h.getFirst("Content-Type"));
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream((byte[]) post[1]));
        zip.getNextEntry(); // File.properties
        // The second entry holds the XML, and readAllBytes stops at the end of that entry.
        zip.getNextEntry();
        return new String(zip.readAllBytes());
    }

    static HashMap m(String... devices) {
        // A migration of the given devices from P1 to P2, this probe's own region, with the other
        // two lists empty.
        return migrationMap("P1", "P2", l(devices), l(), l());
    }

    /**
     * Picks the first declared method with that name, whatever its parameters, and runs it on a
     * new handler built from map. An exception the method throws arrives wrapped in
     * InvocationTargetException.
     */
    static Object call(HashMap map, String method, Object... args) throws Exception {
        for (Method m : DeviceTablesInsertionHandler.class.getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(new DeviceTablesInsertionHandler(map), args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    @Test
    public void probePostsNoticeAndRefreshesCaches() throws Exception {
        run(m("d1", "d2"), false);
        // A run that succeeds posts notice type 105 and writes an audit record naming d1 with both
        // regions.
        assertTrue(has(posted(), "NotificationType", 105));
        assertTrue(AuditUtil.getInstance().records.get(0).contains("-d1-P1 - P2"));
        // A failed run posts notice type 104.
        run(m("d3"), true);
        assertTrue(has(posted(), "NotificationType", 104));
        // Polls for up to 150 × 100 ms = 15 s until the REST API utility has been initialized,
        // then checks that the threshold cache holds CPUUtilization.
        for (int i = 0; i < 150 && RESTAPIUtil.getInstance().initializations == 0; i++) {
            Thread.sleep(100);
        }
        assertNotNull(ThresholdSupport.getInstance().thresholds.get("CPUUtilization"));
    }

    @Test
    public void failedPollTimeMovesOnOneIntervalButNotPastNow() throws Exception {
        FailedPDConstants.delayedPollIntervalInMS = 30000;
        long now = System.currentTimeMillis();
        HashMap map = m();
        WritableDataObject dobj = new WritableDataObject();
        // Worked case with a 30 s interval. Poll 11, due 100 s ago, moves to now − 70 s and stays
        // in the past. Poll 12, due 10 s ago, would move to now + 20 s, past the present, so it is
        // held at the time of loading. Poll 13, due in 50 s, is kept as it is.
        for (long[] r : new long[][]{{11, now - 100000}, {12, now - 10000}, {13, now + 50000}}) {
            dobj.addRow(row("FailedPolldata", "PollID", r[0], "Status", 2, "Severity", 3, "MonitorType", 1, "NextPollTime", r[1], "StartTime", 7L));
        }
        ((HashMap) map.get("DataObjectValue")).put("DataObject", dobj);
        call(map, "loadExistingFPDsFromDB");
        Map<Long, Long> suspended = FailedPDCacheHandler.getSuspendedPds();
        // StartTime 7 is kept as the first failure time of poll 12.
        assertEquals(List.of(now - 70000, now + 50000, 7L), List.of(suspended.get(11L), suspended.get(13L), FailedPDCacheHandler.getFirstFailureTimeOfPDs().get(12L)));
        assertTrue(suspended.get(12L) >= now && suspended.get(12L) <= System.currentTimeMillis());
    }

    @Test
    public void thresholdTextValuesByKind() throws Exception {
        // Each case holds a kind, then the expected checkNumeric, rearmTextualType,
        // thresholdTextValue, rearmTextValue and oid, joined by spaces with null for a missing
        // one. string-eq is textual with rearm type eq, multiple-x is numeric yet keeps both
        // texts, and max keeps neither.
        String[][] cases = {{"string-eq", "false eq up down null"}, {"multiple-x", "true null up down null"}, {"max", "true null null null null"}};
        for (String[] c : cases) {
            Properties p = (Properties) call(m(), "getThresholdPropertyFromRow", row("T", "KIND", c[0], "ALLOWED", "up", "DISALLOWED", "down"));
            // The kind is the assertion message, naming the case that fails.
            assertEquals(c[0], c[1], String.join(" ", "" + p.get("checkNumeric"), "" + p.get("rearmTextualType"), "" + p.get("thresholdTextValue"), "" + p.get("rearmTextValue"), "" + p.get("oid")));
        }
    }

    @Test
    public void refreshesKeepVsanFilterAndGoPastUnknownDevice() throws Exception {
        // Both maps are static, so they are emptied to leave only this refresh's entries.
        VMwareConstants.vmVSAN.clear();
        VMwareConstants.hostVSAN.clear();
        call(m(), "refreshVMVsanMap");
        call(m(), "refreshHostVsanMap");
        // Only the VSAN datastore's VM and host appear, each mapped to its value v.
        assertEquals(List.of(Map.of("vm1", "v"), Map.of("h1", "v")), List.of(VMwareConstants.vmVSAN, VMwareConstants.hostVSAN));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamHandler log = new StreamHandler(out, new SimpleFormatter());
        log.setLevel(Level.ALL);
        Logger.getLogger("devicemigration").addHandler(log);
        // d1 has no ManagedObject row, so the refresh logs "obj is null : d1" and must still go on
        // to log "Network cache refreshed".
        call(m("d1", "d2"), "refreshDeviceCache");
        // StreamHandler buffers its output, so it is flushed before the output is read.
        log.flush();
        assertTrue(out.toString(), out.toString().contains("obj is null : d1") && out.toString().contains("Network cache refreshed"));
    }
}
