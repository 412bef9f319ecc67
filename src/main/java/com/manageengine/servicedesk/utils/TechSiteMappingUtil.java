/*
 * Lists technicians by role: getAllTechnicians reads the UserRole rows whose ROLENAME is
 * SDTechnician and collects each row's USERID into a new list, in the order the rows are read.
 */
package com.manageengine.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class TechSiteMappingUtil {

    private static final TechSiteMappingUtil techSiteMappingUtil = new TechSiteMappingUtil();

    public static TechSiteMappingUtil getInstance() {
        return techSiteMappingUtil;
    }

    /**
     * The users who hold the SDTechnician role.
     */
    public ArrayList<Long> getAllTechnicians() throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("UserRole", "ROLENAME"), "SDTechnician", QueryConstants.EQUAL);
        ArrayList<Long> technicians = new ArrayList<>();
        Iterator<Row> rows = DataAccessUtil.getInstance().get("UserRole", criteria).getRows("UserRole");
        while (rows.hasNext()) {
            // If two rows carry the same user, that user is added twice; no duplicates are
            // removed.
            technicians.add(rows.next().getLong("USERID"));
        }
        // When no user holds the role, the result is an empty list, not null.
        return technicians;
    }
}
