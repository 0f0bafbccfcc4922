// Stand-in for the VMware monitoring caches: VSAN datastore by VM and by host, child credentials by vCenter.
package com.manageengine.opmanager.virtual.vmware.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VMwareConstants {

    public static final Map<String, String> vmVSAN = new ConcurrentHashMap<>();
    public static final Map<String, String> hostVSAN = new ConcurrentHashMap<>();
    public static final Map<Long, List<String>> childCredentialsMap = new ConcurrentHashMap<>();
}
