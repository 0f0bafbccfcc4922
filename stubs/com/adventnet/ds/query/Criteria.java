// Stand-in for the platform's query condition, turned into SQL with its values as parameters.
// Comparators: 0 equal (case-sensitive unless told), 8 in, 9 not in, 11 equal to the exact text,
// 14 between two values.
package com.adventnet.ds.query;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Criteria {

    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive;
    private Criteria left;
    private Criteria right;
    private String operator;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Criteria or(Criteria other) {
        return new Criteria(this, "OR", other);
    }

    public Criteria and(Criteria other) {
        return new Criteria(this, "AND", other);
    }

    /** The condition as SQL; its values are added to params in the order of their "?". */
    public String toSQL(List<Object> params) throws QueryConstructionException {
        if (operator != null) {
            return "(" + left.toSQL(params) + " " + operator + " " + right.toSQL(params) + ")";
        }
        String col = column.sql();
        Object[] values = value instanceof Object[] ? (Object[]) value : new Object[]{value};
        switch (comparator) {
            case 0:
            case 11:
                params.add(value);
                return comparator == 0 && !caseSensitive ? "UPPER(" + col + ") = UPPER(?)" : col + " = ?";
            case 8:
            case 9:
                // An empty list: "in" matches nothing, "not in" everything.
                if (values.length == 0) {
                    return comparator == 8 ? "1 = 0" : "1 = 1";
                }
                params.addAll(Arrays.asList(values));
                return col + (comparator == 9 ? " NOT IN (" : " IN (") + String.join(", ", Collections.nCopies(values.length, "?")) + ")";
            case 14:
                if (values.length != 2) {
                    throw new QueryConstructionException("Between needs two values: " + Arrays.toString(values));
                }
                params.addAll(Arrays.asList(values));
                return col + " BETWEEN ? AND ?";
            default:
                throw new QueryConstructionException("Unknown comparator " + comparator);
        }
    }
}
