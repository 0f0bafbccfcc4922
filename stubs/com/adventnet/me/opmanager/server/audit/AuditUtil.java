// Stand-in for the platform's audit trail: keeps each audit record in memory.
package com.adventnet.me.opmanager.server.audit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AuditUtil {

    private static final AuditUtil instance = new AuditUtil();

    /** One line per record: operation id, status, user and description. */
    public final List<String> records = new CopyOnWriteArrayList<>();

    public static AuditUtil getInstance() {
        return instance;
    }

    public void doAudit(Long operationId, String description, int status, String userName) {
        records.add(operationId + " " + status + " " + userName + " " + description);
    }
}
