package com.me.opmanager.server.cache;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.util.Iterator;

/**
 * Alarms by id and by entity, read from the alarms table at each call.
 */
public class AlarmCacheHandler {

    private static final AlarmCacheHandler handler = new AlarmCacheHandler();

    public static AlarmCacheHandler getInstance() {
        return handler;
    }

    /** The entity of the alarm with that id, or null for an unknown or non-numeric id. */
    public String getEntityById(String alarmId) throws DataAccessException {
        try {
            Row row = first("ALARMID", Long.valueOf(alarmId.trim()));
            return row == null ? null : row.getString("ENTITY");
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The alarm of that entity, or null. An alarm without a probe is central's own: probe -1. */
    public AlarmCache getAlarmCache(String entity) throws DataAccessException {
        Row row = entity == null ? null : first("ENTITY", entity);
        if (row == null) {
            return null;
        }
        Long probeID = row.getLong("PROBEID");
        return new AlarmCache(row.getString("EVENTTYPE"), probeID == null ? -1 : probeID);
    }

    private Row first(String column, Object value) throws DataAccessException {
        Iterator<Row> rows = DataAccess.get("Alarm", new Criteria(new Column("Alarm", column), value, 0)).getRows("Alarm");
        return rows.hasNext() ? rows.next() : null;
    }
}
