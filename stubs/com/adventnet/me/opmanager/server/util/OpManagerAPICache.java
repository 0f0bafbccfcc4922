// Stand-in for the API key cache entry: the user an API key signs in.
package com.adventnet.me.opmanager.server.util;

public class OpManagerAPICache {

    private final long userId;

    public OpManagerAPICache(long userId) {
        this.userId = userId;
    }

    public long getUserId() {
        return userId;
    }
}
