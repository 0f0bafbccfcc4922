// Stand-in for the platform's server facts: role ("server.role" = central or probe), MSP edition
// ("msp.edition"), messages from messages.properties, and the topology API.
package com.adventnet.nms.util;

import com.adventnet.nms.topodb.TopoAPI;

import java.io.InputStream;
import java.util.Properties;

public class NmsUtil {

    public static boolean isCentral = !"probe".equals(System.getProperty("server.role", "central"));
    public static boolean isProbe = !isCentral;
    public static boolean isMSPEdition = Boolean.getBoolean("msp.edition");
    private static final Properties messages = new Properties();
    private static final TopoAPI topoAPI = new TopoAPI();

    static {
        try (InputStream in = NmsUtil.class.getResourceAsStream("/messages.properties")) {
            messages.load(in);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** 1 for a central server, 2 for a probe. */
    public static int getServerRole() {
        return isCentral ? 1 : 2;
    }

    public static String GetString(String key) {
        return messages.getProperty(key, key);
    }

    public static Object getAPI(String name) {
        return "TopoAPI".equals(name) ? topoAPI : null;
    }
}
