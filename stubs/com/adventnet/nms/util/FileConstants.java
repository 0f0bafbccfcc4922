// Stand-in for the platform's folder constants: the conf folder is "server.conf", else <home>/conf.
package com.adventnet.nms.util;

import java.io.File;

public class FileConstants {

    public static String CONF_DIR = System.getProperty("server.conf", PureUtils.rootDir + File.separator + "conf") + File.separator;
}
