/*
 * Reads a probe's ProbeDetails row by PROBEID into a map of column names to values and serves
 * names from it; each getter runs its own query, and any failure is logged and treated like an
 * absent probe.
 */
package com.me.opmanager.itomee;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A probe's row of the probes table (PROBEID, NAME, DISPLAYNAME, PROBEURL, AUTHKEY).
 */
public class OpmeeHandler {

    private static final OpmeeHandler handler = new OpmeeHandler();

    public static OpmeeHandler getInstance() {
        return handler;
    }

    /** The row by column name; empty when there is no such probe. */
    public HashMap<String, Object> getProbeMapByProbeID(String probeID) {
        HashMap<String, Object> row = new HashMap<String, Object>();
        try {
            // A probeID that is not a number throws NumberFormatException here, which the catch
            // logs, leaving the map empty.
            Iterator<Row> rows = DataAccess.get("ProbeDetails", new Criteria(new Column("ProbeDetails", "PROBEID"), Long.parseLong(probeID), 0)).getRows("ProbeDetails");
            if (rows.hasNext()) {
                Row probe = rows.next();
                probe.getColumns().forEach(column -> row.put(column, probe.get(column)));
            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Unable to read the probe " + probeID, e);
        }
        // On an empty map get returns null, so getProbeName for an unknown ID gives null rather
        // than throwing.
        return row;
    }

    public String getProbeDisplayName(long probeID) {
        return getProbeDisplayName(String.valueOf(probeID));
    }

    public String getProbeDisplayName(String probeID) {
        return (String) getProbeMapByProbeID(probeID).get("DISPLAYNAME");
    }

    public String getProbeName(String probeID) {
        return (String) getProbeMapByProbeID(probeID).get("NAME");
    }
}
