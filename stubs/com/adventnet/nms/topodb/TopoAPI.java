// Stand-in for the topology API: a device by name from the ManagedObject table.
package com.adventnet.nms.topodb;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.util.Iterator;

public class TopoAPI {

    /** The device of that name, or null when ManagedObject has none. */
    public OpManagerObject getByName(String name) throws DataAccessException {
        Iterator<Row> rows = DataAccess.get("ManagedObject", new Criteria(new Column("ManagedObject", "NAME"), name, 0)).getRows("ManagedObject");
        if (!rows.hasNext()) {
            return null;
        }
        Row row = rows.next();
        Long probeID = row.getLong("PROBEID");
        return new OpManagerObject(row.getLong("MOID"), name, probeID == null ? 0 : probeID);
    }
}
