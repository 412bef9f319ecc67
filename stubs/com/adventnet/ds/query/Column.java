// Stand-in for the persistence framework's column reference (see README: stubs/).
package com.adventnet.ds.query;

public class Column {
    private final String tableName;
    private final String columnName;

    Column(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    /** "*" as the column name stands for every column of the table. */
    public static Column getColumn(String tableName, String columnName) {
        return new Column(tableName, columnName);
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    String toSQL() {
        return "\"" + tableName + "\"." + ("*".equals(columnName) ? "*" : "\"" + columnName + "\"");
    }
}
