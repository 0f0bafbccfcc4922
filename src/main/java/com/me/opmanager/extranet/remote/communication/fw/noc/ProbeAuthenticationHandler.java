package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Checks a probe's key against the probes table, where NAME is the probe's region ID.
 */
public class ProbeAuthenticationHandler {

    private static final ProbeAuthenticationHandler handler = new ProbeAuthenticationHandler();

    public static ProbeAuthenticationHandler getInstance() {
        return handler;
    }

    public String getAuthKeyForRegion(String regionName) {
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT AUTHKEY FROM ProbeDetails WHERE NAME = ?")) {
            ps.setString(1, regionName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Unable to read the key of probe " + regionName, e);
            return null;
        }
    }

    public boolean validateAuthKey(String regionName, String authKey) {
        return authKey != null && authKey.equals(getAuthKeyForRegion(regionName));
    }
}
