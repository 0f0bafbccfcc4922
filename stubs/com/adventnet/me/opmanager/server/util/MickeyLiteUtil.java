// Stand-in for the sign-in service's user lookup: a signed-in user's id by name, from the users file.
package com.adventnet.me.opmanager.server.util;

public class MickeyLiteUtil {

    public static long getUserId(String name) {
        return UserCacheUtil.getInstance().find(null, name).id();
    }
}
