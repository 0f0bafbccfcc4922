// Example, not a stand-in: does the host's part at the end of a device-migration insert.
package example;

import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.ThresholdSupport;
import com.adventnet.nms.poll.RunPoll;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.itomee.fw.sync.devicemigration.DeviceTablesInsertionHandler;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.zoho.mickey.api.CodeBlock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Usage: DeviceMigrationExample central|probe fromProbe toProbe device,... [pending,...|- [done,...]]
 * Builds the migration map of one batch of devices moving from fromProbe to toProbe (pending: the
 * names of later batches; done: those of earlier ones), runs it through a CodeBlock with
 * DeviceTablesInsertionHandler once with a block that succeeds and once with one that throws,
 * waits for the handler's threads and prints what was sent. Settings as for the server: -Dserver.home,
 * and on a probe -Dcentral.url, -Dregion.id, -Dregion.authkey.
 */
public class DeviceMigrationExample {

    public static void main(String[] args) throws Exception {
        System.setProperty("server.role", args[0]);
        List<String> devices = names(args[3]);
        List<String> pending = names(args.length > 4 ? args[4] : "-");
        List<String> done = names(args.length > 5 ? args[5] : "-");
        for (boolean fail : new boolean[]{false, true}) {
            System.out.println("=== Insert " + (fail ? "failing" : "succeeding"));
            HashMap map = migrationMap(args[1], args[2], devices, pending, done);
            Set<Thread> threads = Thread.getAllStackTraces().keySet();
            Set<File> zips = zips(args[1], args[2]);
            try {
                new CodeBlock(new DeviceTablesInsertionHandler(map)).execute(() -> {
                    if (fail) {
                        throw new IllegalStateException("insert of " + devices + " failed");
                    }
                });
            } catch (IllegalStateException e) {
                System.out.println("Block threw: " + e.getMessage());
            }
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (!threads.contains(t) && !t.isDaemon()) {
                    t.join();
                }
            }
            if ("probe".equals(args[0])) {
                // A probe sends once (105 or 104) to the central server; the map holds what went.
                System.out.println("Sent to " + System.getProperty("central.url") + " (its answer is logged): " + DataObjectUtil.getDataObject(map, false));
            }
            Set<File> sent = new TreeSet<>(Comparator.comparing(File::getName)); // in the order sent
            sent.addAll(zips(args[1], args[2]));
            sent.removeAll(zips);
            for (File zip : sent) {
                print(zip);
            }
        }
        for (String name : devices) {
            System.out.println("Device cache " + name + ": " + (DeviceCacheHandler.getInstance().getDevice(name) != null ? "held" : "not held"));
        }
        if ("probe".equals(args[0])) {
            System.out.println("Audit: " + AuditUtil.getInstance().records);
            System.out.println("Thresholds: " + ThresholdSupport.getInstance().thresholds.keySet() + ", scheduler told of " + RunPoll.nextPollTime);
        }
    }

    private static List<String> names(String arg) {
        return "-".equals(arg) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(arg.split(",")));
    }

    /** The map that the host hands to the handler for one batch. */
    public static HashMap migrationMap(String fromProbe, String toProbe, List<String> devices, List<String> pending, List<String> done) {
        long now = System.currentTimeMillis();
        WritableDataObject dobj = new WritableDataObject();
        dobj.addRow(row("ThresholdObjects", "NAME", "CPUUtilization", "KIND", "max", "THRESHOLDVALUE", "90", "REARMVALUE", "80"));
        List<HashMap> devRows = new ArrayList<>();
        HashMap sensorNames = new HashMap();
        for (int i = 0; i < devices.size(); i++) {
            String name = devices.get(i);
            devRows.add(new HashMap(Map.of("NAME", name)));
            dobj.addRow(row("FailedPolldata", "PollID", i + 1L, "Status", 2, "Severity", 3, "MonitorType", 1, "NextPollTime", now - 60000, "StartTime", now - 120000));
            dobj.addRow(row("FailedCredentials", "DeviceName", name, "Protocol", "SNMP"));
            dobj.addRow(row("HardwareSensor", "SENSORNAME", name + "-fan", "SENSORID", 100L + i));
            sensorNames.put(name + "-fan", i + 1L);
        }
        HashMap schema = new HashMap(Map.of("OpManagerObject", devRows, "OPMNetwork", new ArrayList<>(List.of(new HashMap(Map.of("NAME", "lan-1")))),
                "PolledData", new ArrayList<>(List.of(new HashMap(Map.of("TIMEVAL", now - 30000))))));
        HashMap deviceValues = new HashMap(Map.of("NAME", new ArrayList<>(devices), "DEVICE_TO_BE_PROCESSED_NAME_LIST", new ArrayList<>(pending),
                "PassThruObject", passThru(devices)));
        // The first batch has no completed list yet.
        if (!done.isEmpty()) {
            deviceValues.put("DEVICE_COMPLETED_NAME_LIST", new ArrayList<>(done));
            deviceValues.put("PassThruDevicesObject", new HashMap(Map.of(new ArrayList<>(done), passThru(done))));
        }
        HashMap map = new HashMap();
        map.put("DataObjectValue", new HashMap(Map.of("DataObject", dobj, "SchemaObject", schema)));
        map.put("ConverterValues", new HashMap(Map.of("username", "admin", "DEVICE_PROCESSED_NAME_LIST", new ArrayList<>(devices), "SENSORNAMEMap", sensorNames)));
        map.put("DeviceValues", deviceValues);
        map.put("fromProbe", fromProbe);
        map.put("toProbe", toProbe);
        map.put("username", "admin");
        return map;
    }

    private static HashMap passThru(List<String> devices) {
        List<String> interfaces = new ArrayList<>();
        devices.forEach(d -> interfaces.add(d + "-eth0"));
        return new HashMap(Map.of("InterfaceNames", interfaces));
    }

    public static Row row(String table, Object... columnsAndValues) {
        Row row = new Row(table);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        return row;
    }

    private static Set<File> zips(String... regions) {
        Set<File> zips = new HashSet<>();
        for (String region : regions) {
            File[] files = new File(FileHandler.getFilePath("filedata" + File.separator + region)).listFiles((d, n) -> n.endsWith(".zip"));
            zips.addAll(files == null ? List.of() : Arrays.asList(files));
        }
        return zips;
    }

    private static void print(File zip) throws Exception {
        try (ZipFile zf = new ZipFile(zip)) {
            for (ZipEntry e : java.util.Collections.list(zf.entries())) {
                if (e.getName().endsWith(".xml")) {
                    System.out.println("Sent " + zip.getPath() + ": " + new String(zf.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
    }
}
