package com.me.opmanager.itomee.fw.sync.devicemigration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers for the device-migration notices.
 */
public class DeviceMigrationUtil {

    private static final DeviceMigrationUtil instance = new DeviceMigrationUtil();

    public static DeviceMigrationUtil getInstance() {
        return instance;
    }

    /**
     * One map from many (null ones skipped). Lists under the same key are joined into a new list;
     * any other value under a key already taken replaces it. The given maps are left as they are.
     */
    public HashMap mergePassThruMaps(Collection values) {
        HashMap merged = new HashMap();
        for (Object value : values) {
            if (value == null) {
                continue;
            }
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object old = merged.get(entry.getKey());
                Object add = entry.getValue();
                if (old instanceof List && add instanceof List) {
                    List joined = new ArrayList((List) old);
                    joined.addAll((List) add);
                    add = joined;
                } else if (add instanceof List) {
                    add = new ArrayList((List) add);
                }
                merged.put(entry.getKey(), add);
            }
        }
        return merged;
    }
}
