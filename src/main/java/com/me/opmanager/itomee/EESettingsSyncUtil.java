package com.me.opmanager.itomee;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.EESettingsHandler;

/**
 * Settings sync to the probes: a setting, on a central server only.
 */
public class EESettingsSyncUtil {

    public static boolean isSettingsSyncAllowedForCentral() {
        return NmsUtil.isCentral && Boolean.parseBoolean(EESettingsHandler.getInstance().getPropertyVal("SETTINGS_SYNC"));
    }
}
