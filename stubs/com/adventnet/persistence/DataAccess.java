// Stand-in for the platform's reads from the database: a query's result as rows by table.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class DataAccess {

    /**
     * Each result line is split into one row per table; a left-joined table with no match (all its
     * columns null) gives no row.
     */
    public static DataObject get(SelectQuery query) throws DataAccessException {
        Map<String, String> names = new HashMap<>();
        query.getTableNames().forEach(t -> names.put(t.toUpperCase(Locale.ROOT), t));
        WritableDataObject dObj = new WritableDataObject(query.getJoins());
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            DataSet ds = RelationalAPI.getInstance().executeQuery(query, con);
            try {
                ResultSet rs = ds.getResultSet();
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Row> line = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        String table = names.getOrDefault(md.getTableName(i).toUpperCase(Locale.ROOT), md.getTableName(i));
                        line.computeIfAbsent(table, Row::new).set(md.getColumnName(i), rs.getObject(i));
                    }
                    for (Row row : line.values()) {
                        if (row.getColumns().stream().anyMatch(c -> row.get(c) != null)) {
                            dObj.addRow(row);
                        }
                    }
                }
            } finally {
                ds.close();
            }
        } catch (SQLException | QueryConstructionException e) {
            throw new DataAccessException("Unable to read " + names.values() + ": " + e.getMessage(), e);
        }
        return dObj;
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(new Table(tableName));
        query.addSelectColumn(new Column(tableName, "*"));
        query.setCriteria(criteria);
        return get(query);
    }

    /** The rows equal to the given row in each of its columns; all rows when it is null. */
    public static DataObject get(String tableName, Row row) throws DataAccessException {
        Criteria criteria = null;
        for (String column : row == null ? new String[0] : row.getColumns().toArray(new String[0])) {
            Criteria equal = new Criteria(new Column(tableName, column), row.get(column), 0);
            criteria = criteria == null ? equal : criteria.and(equal);
        }
        return get(tableName, criteria);
    }
}
