// Stand-in for the API layer's helper: the user signed in for the current request.
package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.opmanager.server.util.UserCacheUtil;

public class APIUtil {

    private static final APIUtil instance = new APIUtil();

    public static APIUtil getInstance() {
        return instance;
    }

    public long getUserId() {
        return UserCacheUtil.CURRENT.get().id();
    }

    public String getUserLocale() {
        return UserCacheUtil.CURRENT.get().locale();
    }
}
