// Stand-in for the platform's set of rows that can be added to: rows by table, each row once, and
// the joins of the query they came from (to find a row's joined row).
package com.adventnet.persistence;

import com.adventnet.ds.query.Join;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WritableDataObject implements DataObject {

    private final Map<String, List<Row>> rows = new LinkedHashMap<>();
    private final List<Join> joins = new ArrayList<>();

    public WritableDataObject() {
    }

    public WritableDataObject(List<Join> joins) {
        this.joins.addAll(joins);
    }

    public void addRow(Row row) {
        List<Row> list = rows.computeIfAbsent(row.getTableName().toLowerCase(Locale.ROOT), k -> new ArrayList<>());
        if (!list.contains(row)) {
            list.add(row);
        }
    }

    public Iterator<Row> getRows(String tableName) {
        return rows.getOrDefault(tableName.toLowerCase(Locale.ROOT), Collections.emptyList()).iterator();
    }

    public Row getRow(String tableName, Row row) {
        for (Join join : joins) {
            for (boolean base : new boolean[]{true, false}) {
                String from = base ? join.getBaseTableName() : join.getReferencedTableName();
                String to = base ? join.getReferencedTableName() : join.getBaseTableName();
                if (!from.equalsIgnoreCase(row.getTableName()) || !to.equalsIgnoreCase(tableName)) {
                    continue;
                }
                String[] fromColumns = join.getColumns(base);
                String[] toColumns = join.getColumns(!base);
                candidates:
                for (Iterator<Row> it = getRows(tableName); it.hasNext(); ) {
                    Row candidate = it.next();
                    for (int i = 0; i < fromColumns.length; i++) {
                        Object a = row.get(fromColumns[i]);
                        Object b = candidate.get(toColumns[i]);
                        if (a == null || b == null || !a.toString().equals(b.toString())) {
                            continue candidates;
                        }
                    }
                    return candidate;
                }
            }
        }
        return null;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public void append(DataObject other) {
        for (String table : other.getTableNames()) {
            other.getRows(table).forEachRemaining(this::addRow);
        }
        joins.addAll(other.getJoins());
    }

    public List<String> getTableNames() {
        List<String> names = new ArrayList<>();
        rows.values().forEach(list -> names.add(list.get(0).getTableName()));
        return names;
    }

    public List<Join> getJoins() {
        return joins;
    }

    public String toString() {
        return rows.values().toString();
    }
}
