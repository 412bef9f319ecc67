// Stand-in for the persistence framework's row (see README: stubs/).
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

public class Row {
    final String table;
    final Map<String, Object> values = new LinkedHashMap<>();
    // The values as read from the database, which find the row again on update.
    Map<String, Object> original;

    public Row(String table) {
        this.table = table;
    }

    public void set(String columnName, Object value) {
        values.put(columnName, value);
    }

    public Object get(String columnName) {
        return values.get(columnName);
    }

    public Long getLong(String columnName) {
        Object value = get(columnName);
        return value == null ? null : Long.valueOf(value.toString());
    }

    public String getString(String columnName) {
        Object value = get(columnName);
        return value == null ? null : value.toString();
    }
}
