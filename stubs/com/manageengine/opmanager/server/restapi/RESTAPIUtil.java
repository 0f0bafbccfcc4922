// Stand-in for the REST API monitoring cache: counts how often its device-id cache was filled.
package com.manageengine.opmanager.server.restapi;

public class RESTAPIUtil {

    private static final RESTAPIUtil instance = new RESTAPIUtil();

    public volatile int initializations;

    public static RESTAPIUtil getInstance() {
        return instance;
    }

    public void initializeRestAPIMOIDCache() {
        initializations++;
    }
}
