// Stand-in for the persistence framework's select query (see README: stubs/).
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
    void addSelectColumn(Column column);

    void setCriteria(Criteria criteria);

    String getTableName();

    /** The SELECT statement, with the criteria's values appended to params. */
    String toSQL(List<Object> params);
}
