// Stand-in for the platform's sort order of a query: a column, ascending or not.
package com.adventnet.ds.query;

public class SortColumn {

    final Column column;
    final boolean ascending;

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }
}
