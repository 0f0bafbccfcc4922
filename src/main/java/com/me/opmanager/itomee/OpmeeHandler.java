package com.me.opmanager.itomee;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;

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
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT * FROM ProbeDetails WHERE PROBEID = ?")) {
            ps.setLong(1, Long.parseLong(probeID));
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                if (rs.next()) {
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i), rs.getObject(i));
                    }
                }
            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Unable to read the probe " + probeID, e);
        }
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
