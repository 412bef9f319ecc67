// Stand-in for the persistence framework's sub-select column (see README: stubs/).
package com.adventnet.ds.query;

/** A sub-select used as the value of an IN criteria. */
public class DerivedColumn {
    final String columnName;
    final SelectQuery subQuery;

    public DerivedColumn(String columnName, SelectQuery subQuery) {
        this.columnName = columnName;
        this.subQuery = subQuery;
    }
}
