package com.me.opmanager.extranet.remote.communication;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.di.noc.NOCMonitorsDataHandler;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalFileDataHandler;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts the file handler of the server's role: archiving on a central server, region file
 * processing on a probe.
 */
public class EEServerListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent event) {
        try {
            // The tables exist once the server is up, so probe rows can be added from then on.
            RelationalAPI.getInstance();
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Unable to open the database", e);
        }
        if (NmsUtil.getServerRole() == 1) {
            NOCMonitorsDataHandler.getInstance();
        } else {
            RegionalFileDataHandler.getInstance();
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        if (NmsUtil.getServerRole() == 1) {
            NOCMonitorsDataHandler.getInstance().shutDown();
        } else {
            RegionalFileDataHandler.getInstance().shutDown();
        }
    }
}
