// Stand-in for the user service: user-specific probe access, from conf/api-users.properties.
package com.adventnet.me.opmanager.server.util;

import java.util.Arrays;

public class UserUtil {

    private static final UserUtil instance = new UserUtil();

    public static UserUtil getInstance() {
        return instance;
    }

    /** The "userSpecificProbeAccess" line of the users file. */
    public boolean userSpecificProbeAccessEnabled() {
        return Boolean.parseBoolean(UserCacheUtil.getInstance().read().getProperty("userSpecificProbeAccess"));
    }

    public boolean isAllProbesAccessUser(long userId) {
        UserCacheUtil.User u = UserCacheUtil.getInstance().find(userId, null);
        return u != null && "*".equals(u.probes());
    }

    public boolean checkIfUserHasAccessToProbe(long userId, long probeId) {
        UserCacheUtil.User u = UserCacheUtil.getInstance().find(userId, null);
        return u != null && ("*".equals(u.probes()) || Arrays.asList(u.probes().split(";")).contains(String.valueOf(probeId)));
    }
}
