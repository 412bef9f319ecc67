// Stand-in for the persistence framework's criteria (see README: stubs/): runs as SQL and in memory.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Criteria {
    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive;
    private Criteria left;
    private String operator;
    private Criteria right;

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
        this.column = left.column;
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Criteria and(Criteria criteria) {
        return new Criteria(this, "AND", criteria);
    }

    public Criteria or(Criteria criteria) {
        return new Criteria(this, "OR", criteria);
    }

    /** The table of the first column named, which a delete removes rows from. */
    public String getTableName() {
        return column.getTableName();
    }

    static String where(Criteria criteria, List<Object> params) {
        return criteria == null ? "" : " WHERE " + criteria.toSQL(params);
    }

    /** The condition, with its values appended to params. */
    public String toSQL(List<Object> params) {
        if (operator != null) {
            return "(" + left.toSQL(params) + " " + operator + " " + right.toSQL(params) + ")";
        }
        String col = column.toSQL();
        if (comparator == QueryConstants.IN) {
            if (value instanceof DerivedColumn) {
                return col + " IN (" + ((DerivedColumn) value).subQuery.toSQL(params) + ")";
            }
            Object[] values = (Object[]) value;
            if (values.length == 0) {
                return "1 = 0";
            }
            params.addAll(Arrays.asList(values));
            return col + " IN (" + String.join(", ", Collections.nCopies(values.length, "?")) + ")";
        }
        if (comparator == QueryConstants.LIKE) {
            params.add(value.toString().replace('*', '%'));
            return caseSensitive ? col + " LIKE ?" : "LOWER(" + col + ") LIKE LOWER(?)";
        }
        params.add(value);
        return col + (comparator == QueryConstants.EQUAL ? " = ?" : " <> ?");
    }

    /** Whether a row already in memory meets the condition; EQUAL, NOT_EQUAL and IN only. */
    public boolean matches(Row row) {
        if (operator != null) {
            return "AND".equals(operator) ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
        }
        Object actual = row.get(column.getColumnName());
        switch (comparator) {
            case QueryConstants.EQUAL:
                return same(actual, value);
            case QueryConstants.NOT_EQUAL:
                return !same(actual, value);
            case QueryConstants.IN:
                return Arrays.stream((Object[]) value).anyMatch(v -> same(actual, v));
            default:
                throw new UnsupportedOperationException("comparator " + comparator + " does not run in memory");
        }
    }

    // Numbers compare by value, so that Integer 5 matches Long 5.
    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return a != null && a.equals(b);
    }
}
