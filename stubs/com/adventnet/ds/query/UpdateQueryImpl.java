// Stand-in for the persistence framework's update query (see README: stubs/).
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {
    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void setUpdateColumn(String columnName, Object value) {
        values.put(columnName, value);
    }

    public String toSQL(List<Object> params) {
        List<String> sets = new ArrayList<>();
        for (Map.Entry<String, Object> value : values.entrySet()) {
            sets.add("\"" + value.getKey() + "\" = ?");
            params.add(value.getValue());
        }
        return "UPDATE \"" + tableName + "\" SET " + String.join(", ", sets) + Criteria.where(criteria, params);
    }
}
