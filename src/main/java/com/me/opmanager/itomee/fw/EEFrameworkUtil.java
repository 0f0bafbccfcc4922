package com.me.opmanager.itomee.fw;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.EESettingsHandler;

/**
 * Lite mode (central only) and scalability mode, from the settings file.
 */
public class EEFrameworkUtil {

    public static boolean isOPMEEScalabilityMode = Boolean.parseBoolean(EESettingsHandler.getInstance().getPropertyVal("SCALABILITY_MODE"));

    public static boolean isLiteModeCentral() {
        return NmsUtil.isCentral && Boolean.parseBoolean(EESettingsHandler.getInstance().getPropertyVal("LITE_MODE"));
    }
}
