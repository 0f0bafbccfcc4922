// Stand-in for the platform's select query: columns, joins, a condition and a sort order.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

    void addSelectColumn(Column column);

    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    void addSortColumn(SortColumn sortColumn);

    /** The base table and the joined ones, by name. */
    List<String> getTableNames();

    List<Join> getJoins();

    /** The query as SQL; its values are added to params in the order of their "?". */
    String toSQL(List<Object> params) throws QueryConstructionException;
}
