// Stand-in for the platform's set of rows read from the database, held by table.
package com.adventnet.persistence;

import java.util.Iterator;
import java.util.List;

public interface DataObject {

    /** The rows of the table (any case), none if it has no rows here. */
    Iterator<Row> getRows(String tableName);

    /** The row of tableName that the query's join between it and row's table matches with row. */
    Row getRow(String tableName, Row row);

    boolean isEmpty();

    /** Adds the other's rows (not those already here) and joins. */
    void append(DataObject other);

    /** The tables that have rows, in the order their first row came. */
    List<String> getTableNames();

    List<com.adventnet.ds.query.Join> getJoins();
}
