// Stand-in for the persistence framework's update query (see README: stubs/).
package com.adventnet.ds.query;

import java.util.List;

public interface UpdateQuery {
    void setCriteria(Criteria criteria);

    void setUpdateColumn(String columnName, Object value);

    /** The UPDATE statement, with its values appended to params. */
    String toSQL(List<Object> params);
}
