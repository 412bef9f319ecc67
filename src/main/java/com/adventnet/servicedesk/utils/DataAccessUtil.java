/*
 * One shared instance that passes each call straight to Persistence.getInstance(). The only method
 * that builds anything itself is get(tableName, criteria), which turns a table name and criteria
 * into a select query. Writers such as ErrorLogUtil first get an empty DataObject from
 * constructDataObject, add their rows to it and then pass it to add.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

/**
 * Reads and writes the database, handing each call on to the persistence store.
 */
public class DataAccessUtil {

    private static final DataAccessUtil dataAccessUtil = new DataAccessUtil();

    public static DataAccessUtil getInstance() {
        return dataAccessUtil;
    }

    public DataObject get(SelectQuery selectQuery) throws Exception {
        return Persistence.getInstance().get(selectQuery);
    }

    /** Every column of the rows of tableName that match the criteria. */
    public DataObject get(String tableName, Criteria criteria) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        // The "*" column selects every column, so callers can read any field of the returned rows
        // through getFirstValue or getRows.
        selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
        selectQuery.setCriteria(criteria);
        // Delegates to the SelectQuery overload, so both reads reach the store by the same call.
        return get(selectQuery);
    }

    public void add(DataObject dataObject) throws Exception {
        Persistence.getInstance().add(dataObject);
    }

    public void update(DataObject dataObject) throws Exception {
        Persistence.getInstance().update(dataObject);
    }

    public void update(UpdateQuery updateQuery) throws Exception {
        Persistence.getInstance().update(updateQuery);
    }

    /**
     * No table name is passed; callers such as deleteRecentItems and invokeBulkDelete build the
     * criteria from Column.getColumn of the table they delete from.
     */
    public void delete(Criteria criteria) throws Exception {
        Persistence.getInstance().delete(criteria);
    }

    /**
     * Returns a new DataObject on each call, so rows that one caller adds are not mixed into
     * another caller's object.
     */
    public DataObject constructDataObject() {
        return new DataObject();
    }
}
