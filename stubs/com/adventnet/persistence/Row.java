// Stand-in for the platform's table row: column values by name, names in any case.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Row {

    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void set(String column, Object value) {
        values.put(column.toUpperCase(Locale.ROOT), value);
    }

    public Object get(String column) {
        return values.get(column.toUpperCase(Locale.ROOT));
    }

    public String getString(String column) {
        Object value = get(column);
        return value == null ? null : value.toString();
    }

    public Long getLong(String column) {
        Object value = get(column);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    public Integer getInt(String column) {
        Object value = get(column);
        return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
    }

    /** Column names, upper case, in the order they were set. */
    public List<String> getColumns() {
        return new ArrayList<>(values.keySet());
    }

    /** Same table and same values. */
    public boolean equals(Object o) {
        return o instanceof Row && ((Row) o).tableName.equalsIgnoreCase(tableName) && ((Row) o).values.equals(values);
    }

    public int hashCode() {
        return values.hashCode();
    }

    public String toString() {
        return tableName + values;
    }
}
