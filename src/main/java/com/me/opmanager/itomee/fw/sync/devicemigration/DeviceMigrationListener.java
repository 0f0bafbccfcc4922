package com.me.opmanager.itomee.fw.sync.devicemigration;

import java.util.HashMap;

/**
 * The device-migration module: its id on the wire, and the migration status it reports.
 */
public class DeviceMigrationListener {

    /** The module id that the device-migration notices carry. */
    public static final int MODULE_ID = 6;

    private static final DeviceMigrationListener instance = new DeviceMigrationListener();

    public static DeviceMigrationListener getInstance() {
        return instance;
    }

    public int getModuleID() {
        return MODULE_ID;
    }

    /** Puts status into the map under "MigrationStatus", so the next notice sent carries it, and logs it. */
    public void processMigrationStatusConstants(HashMap map, int status, String message) {
        map.put("MigrationStatus", status);
        DeviceMigrationLogs.getInstance().addLog("Migration status " + status + (message == null ? "" : " : " + message),
                "MIGRATION_STATUS", MODULE_ID, (String) map.get("username"));
    }
}
