// Stand-in for the platform's server facts: the audit operation ids by message key.
package com.adventnet.me.opmanager.server.util;

import java.util.HashMap;
import java.util.Map;

public class OpManagerServerUtil {

    public static final Map<String, Long> auditOperations = new HashMap<>(Map.of("webclient.audit.device.migration", 1L));
}
