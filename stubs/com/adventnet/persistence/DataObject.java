// Stand-in for the persistence framework's data object (see README: stubs/): rows held in memory.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class DataObject {
    final List<Row> rows = new ArrayList<>();
    final List<Row> updated = new ArrayList<>();

    public boolean containsTable(String tableName) {
        return getRow(tableName) != null;
    }

    public Object getFirstValue(String tableName, String columnName) {
        Row row = getRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    public Row getRow(String tableName) {
        return getRow(tableName, null);
    }

    public Row getRow(String tableName, Criteria criteria) {
        Iterator<Row> rows = getRows(tableName, criteria);
        return rows.hasNext() ? rows.next() : null;
    }

    public Iterator<Row> getRows(String tableName) {
        return getRows(tableName, null);
    }

    /** The matching rows as they are now; the iterator walks a copy, so updateRow may run meanwhile. */
    public Iterator<Row> getRows(String tableName, Criteria criteria) {
        return rows.stream().filter(row -> row.table.equals(tableName) && (criteria == null || criteria.matches(row)))
                .collect(Collectors.toList()).iterator();
    }

    public void addRow(Row row) {
        rows.add(row);
    }

    public void updateRow(Row row) {
        if (!updated.contains(row)) {
            updated.add(row);
        }
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }
}
