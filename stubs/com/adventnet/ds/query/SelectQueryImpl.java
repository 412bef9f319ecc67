// Stand-in for the persistence framework's select query (see README: stubs/).
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SelectQueryImpl implements SelectQuery {
    private final Table table;
    private final List<Column> columns = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    public void addSelectColumn(Column column) {
        columns.add(column);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public String getTableName() {
        return table.getTableName();
    }

    public String toSQL(List<Object> params) {
        String select = columns.stream().map(Column::toSQL).collect(Collectors.joining(", "));
        return "SELECT " + select + " FROM \"" + getTableName() + "\"" + Criteria.where(criteria, params);
    }
}
