// Stand-in for the platform's install-folder lookup: the server home is the setting "server.home".
package com.adventnet.nms.util;

public class PureUtils {

    public static String rootDir = System.getProperty("server.home", ".");
}
