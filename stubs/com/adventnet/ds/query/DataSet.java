// Stand-in for the platform's query result read row by row: a JDBC result set and its statement.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet {

    private final Statement statement;
    private final ResultSet resultSet;

    public DataSet(Statement statement, ResultSet resultSet) {
        this.statement = statement;
        this.resultSet = resultSet;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    /** The value of the named column (any case) in the current row. */
    public Object getValue(String column) throws SQLException {
        return resultSet.getObject(column);
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    public void close() throws SQLException {
        statement.close();
    }
}
