/*
 * Compares a presented key with the AUTHKEY stored in ProbeDetails for a probe's NAME; lookup
 * failures are logged and treated as no stored key, so validation then fails.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.Iterator;

/**
 * Checks a probe's key against the probes table, where NAME is the probe's region ID.
 */
public class ProbeAuthenticationHandler {

    private static final ProbeAuthenticationHandler handler = new ProbeAuthenticationHandler();

    public static ProbeAuthenticationHandler getInstance() {
        return handler;
    }

    public String getAuthKeyForRegion(String regionName) {
        try {
            Iterator<Row> rows = DataAccess.get("ProbeDetails", new Criteria(new Column("ProbeDetails", "NAME"), regionName, 0)).getRows("ProbeDetails");
            // Only the first matching row is used; an unknown name gives null.
            return rows.hasNext() ? rows.next().getString("AUTHKEY") : null;
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Unable to read the key of probe " + regionName, e);
            return null;
        }
    }

    public boolean validateAuthKey(String regionName, String authKey) {
        // A null key is rejected before any lookup, and a region with no row or no stored key
        // yields null, which never equals a non-null key, so both cases return false.
        return authKey != null && authKey.equals(getAuthKeyForRegion(regionName));
    }
}
