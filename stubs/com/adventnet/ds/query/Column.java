// Stand-in for the platform's query column: a column of a table (alias); "*" is every column of it.
package com.adventnet.ds.query;

public class Column {

    private final String table;
    private final String name;

    public Column(String table, String name) {
        this.table = table;
        this.name = name;
    }

    String sql() throws QueryConstructionException {
        return Table.sql(table) + "." + ("*".equals(name) ? "*" : Table.sql(name));
    }
}
