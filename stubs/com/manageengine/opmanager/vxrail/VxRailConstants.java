// Stand-in for the VxRail monitoring cache: the names of the VxRail devices.
package com.manageengine.opmanager.vxrail;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VxRailConstants {

    public static final List<String> vxrailDeviceMOList = new CopyOnWriteArrayList<>();
}
