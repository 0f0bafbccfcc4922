// Stand-in for the topology API: a device by name from the ManagedObject table.
package com.adventnet.nms.topodb;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.topodb.OpManagerObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class TopoAPI {

    /** The device of that name, or null when ManagedObject has none. */
    public OpManagerObject getByName(String name) throws SQLException {
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT MOID, NAME, PROBEID FROM ManagedObject WHERE NAME = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new OpManagerObject(rs.getLong(1), rs.getString(2), rs.getLong(3)) : null;
            }
        }
    }
}
