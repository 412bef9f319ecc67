package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

public class ServiceDeskUtil {

    private static final ServiceDeskUtil serviceDeskUtil = new ServiceDeskUtil();

    public static ServiceDeskUtil getInstance() {
        return serviceDeskUtil;
    }

    public boolean isUserContainsRole(String roleName, Long userId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("UserRole", "USERID"), userId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("UserRole", "ROLENAME"), roleName, QueryConstants.EQUAL));
        return DataAccessUtil.getInstance().get("UserRole", criteria).containsTable("UserRole");
    }

    /**
     * Whether the licence is of the SCP edition. This build holds no licence that grants that edition.
     */
    public static boolean isSCPLicense() {
        return false;
    }

    /**
     * The user signed in on this thread. This back end keeps no login session, so there is none.
     */
    public Long getUserId() {
        return null;
    }

    public void deleteRecentItems(String moduleName, Long[] detailIds) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("RecentItems", "DETAILID"), detailIds, QueryConstants.IN);
        criteria = criteria.and(new Criteria(Column.getColumn("RecentItems", "MODULENAME"), moduleName, QueryConstants.EQUAL));
        DataAccessUtil.getInstance().delete(criteria);
    }
}
