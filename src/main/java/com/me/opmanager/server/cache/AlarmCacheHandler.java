package com.me.opmanager.server.cache;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Alarms by id and by entity, read from the alarms table at each call.
 */
public class AlarmCacheHandler {

    private static final AlarmCacheHandler handler = new AlarmCacheHandler();

    public static AlarmCacheHandler getInstance() {
        return handler;
    }

    /** The entity of the alarm with that id, or null for an unknown or non-numeric id. */
    public String getEntityById(String alarmId) throws SQLException {
        try {
            Object[] row = first("SELECT ENTITY FROM Alarm WHERE ALARMID = ?", Long.valueOf(alarmId.trim()));
            return row == null ? null : (String) row[0];
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The alarm of that entity, or null. */
    public AlarmCache getAlarmCache(String entity) throws SQLException {
        Object[] row = entity == null ? null : first("SELECT EVENTTYPE, PROBEID FROM Alarm WHERE ENTITY = ?", entity);
        return row == null ? null : new AlarmCache((String) row[0], ((Number) row[1]).longValue());
    }

    private Object[] first(String sql, Object value) throws SQLException {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setObject(1, value);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new Object[] {rs.getObject(1), rs.getMetaData().getColumnCount() > 1 ? rs.getObject(2) : null} : null;
            }
        }
    }
}
