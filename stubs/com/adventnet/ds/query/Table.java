// Stand-in for the platform's query table: a table name and the alias it has in a query.
package com.adventnet.ds.query;

public class Table {

    private final String name;
    private final String alias;

    public Table(String name) {
        this(name, name);
    }

    public Table(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getTableName() {
        return name;
    }

    public String getTableAlias() {
        return alias;
    }

    /** The name as it goes into SQL: names are never parameters, so only plain identifiers pass. */
    static String sql(String name) throws QueryConstructionException {
        if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new QueryConstructionException("Not a table or column name: " + name);
        }
        return name;
    }
}
