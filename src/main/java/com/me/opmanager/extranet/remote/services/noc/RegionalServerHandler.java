package com.me.opmanager.extranet.remote.services.noc;

import com.me.opmanager.itomee.OpmeeHandler;

/**
 * Probe facts that the central server needs to reach a probe.
 */
public class RegionalServerHandler {

    private static final RegionalServerHandler handler = new RegionalServerHandler();

    public static RegionalServerHandler getInstance() {
        return handler;
    }

    /** The probe's base URL (scheme, host, port), or null for an unknown probe. */
    public String getProbeURL(long probeID) {
        return (String) OpmeeHandler.getInstance().getProbeMapByProbeID(String.valueOf(probeID)).get("PROBEURL");
    }
}
