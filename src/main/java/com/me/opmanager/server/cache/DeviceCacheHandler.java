package com.me.opmanager.server.cache;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccessException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Devices by name: kept when added; a device not kept yet is read from ManagedObject.
 */
public class DeviceCacheHandler {

    private static final DeviceCacheHandler handler = new DeviceCacheHandler();
    private final Map<String, DeviceCache> devices = new ConcurrentHashMap<String, DeviceCache>();

    public static DeviceCacheHandler getInstance() {
        return handler;
    }

    /** Keeps (or replaces) the device's entry. */
    public DeviceCache addDevice(OpManagerObject obj) {
        DeviceCache device = new DeviceCache(obj.getProbeID());
        devices.put(obj.getName(), device);
        return device;
    }

    /** The device of that name, or null when the topology does not know it. */
    public DeviceCache getDevice(String name) throws DataAccessException {
        DeviceCache device = devices.get(name);
        if (device == null) {
            OpManagerObject obj = ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(name);
            device = obj == null ? null : addDevice(obj);
        }
        return device;
    }
}
