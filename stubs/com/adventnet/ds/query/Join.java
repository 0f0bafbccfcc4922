// Stand-in for the platform's query join: base.baseColumns[i] = ref.refColumns[i]; type 2 inner, 1 left.
package com.adventnet.ds.query;

public class Join {

    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final String baseTable;
    private final String refTable;
    private final String[] baseColumns;
    private final String[] refColumns;
    private final int type;

    public Join(String baseTable, String refTable, String[] baseColumns, String[] refColumns, int type) {
        this.baseTable = baseTable;
        this.refTable = refTable;
        this.baseColumns = baseColumns;
        this.refColumns = refColumns;
        this.type = type;
    }

    public String getBaseTableName() {
        return baseTable;
    }

    public String getReferencedTableName() {
        return refTable;
    }

    /** The columns of the given side (base or referenced table) that the join matches on. */
    public String[] getColumns(boolean base) {
        return base ? baseColumns : refColumns;
    }

    String sql() throws QueryConstructionException {
        if (type != LEFT_JOIN && type != INNER_JOIN) {
            throw new QueryConstructionException("Unknown join type " + type);
        }
        StringBuilder on = new StringBuilder();
        for (int i = 0; i < baseColumns.length; i++) {
            on.append(i == 0 ? "" : " AND ").append(new Column(baseTable, baseColumns[i]).sql())
                    .append(" = ").append(new Column(refTable, refColumns[i]).sql());
        }
        return (type == LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ") + Table.sql(refTable) + " ON " + on;
    }
}
