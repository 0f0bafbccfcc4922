// Stand-in for the user service's interface group users: the current user's flag in the users file.
package com.adventnet.me.opmanager.server.util;

public class GroupUserUtil {

    private static final GroupUserUtil instance = new GroupUserUtil();

    public static GroupUserUtil getInstance() {
        return instance;
    }

    /** The current user's id if it is an interface group user, else null. */
    public Long getIntfGroupUserLoginID() {
        return isIntfGroupUser() ? UserCacheUtil.CURRENT.get().id() : null;
    }

    public boolean isIntfGroupUser() {
        UserCacheUtil.User u = UserCacheUtil.CURRENT.get();
        return u != null && u.intfGroup();
    }
}
