/*
 * Writes one system log entry per call: populateSystemLogRetID fills a SystemLog row from its
 * arguments, stamps it with the current time, adds it through DataAccessUtil and returns the LOGID
 * the store generated.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class ErrorLogUtil {

    private static final ErrorLogUtil errorLogUtil = new ErrorLogUtil();

    public static ErrorLogUtil getInstance() {
        return errorLogUtil;
    }

    /**
     * Writes a SystemLog row and returns its LOGID.
     */
    public Long populateSystemLogRetID(String moduleName, String eventName, String message, String source, int logType,
            int severity, Long userId) throws Exception {
        Row row = new Row("SystemLog");
        row.set("MODULENAME", moduleName);
        row.set("EVENTNAME", eventName);
        row.set("MESSAGE", message);
        row.set("SOURCE", source);
        row.set("LOGTYPE", logType);
        row.set("SEVERITY", severity);
        row.set("USERID", userId);
        // LOGTIME is taken in milliseconds since the epoch when the row is built; callers cannot
        // pass their own time.
        row.set("LOGTIME", System.currentTimeMillis());
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        dob.addRow(row);
        DataAccessUtil.getInstance().add(dob);
        // LOGID is read only after add, once the store has set the generated values on this same
        // Row.
        return row.getLong("LOGID");
    }
}
