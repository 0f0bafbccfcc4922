// Stand-in for the platform's select query, built into one SQL SELECT.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

    private final Table table;
    private final List<Column> columns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    public void addSelectColumn(Column column) {
        columns.add(column);
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    /** Replaces the condition set before. */
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public List<String> getTableNames() {
        List<String> names = new ArrayList<>(List.of(table.getTableName()));
        joins.forEach(j -> names.add(j.getReferencedTableName()));
        return names;
    }

    public List<Join> getJoins() {
        return joins;
    }

    public String toSQL(List<Object> params) throws QueryConstructionException {
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(columns.get(i).sql());
        }
        sql.append(" FROM ").append(Table.sql(table.getTableName())).append(" ").append(Table.sql(table.getTableAlias()));
        for (Join join : joins) {
            sql.append(join.sql());
        }
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSQL(params));
        }
        for (int i = 0; i < sortColumns.size(); i++) {
            SortColumn sort = sortColumns.get(i);
            sql.append(i == 0 ? " ORDER BY " : ", ").append(sort.column.sql()).append(sort.ascending ? " ASC" : " DESC");
        }
        return sql.toString();
    }
}
