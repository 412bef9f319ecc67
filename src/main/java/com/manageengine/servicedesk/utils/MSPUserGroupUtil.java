/*
 * Finds each account's super group, the group mapped to it with ISSUPERGROUP true. The list form
 * runs one query over all the ids and builds a map from ACCOUNTID to GROUPID. The single-id form
 * wraps its id in a one-element list and reads its key from that map, so both forms use the same
 * query.
 */
package com.manageengine.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MSPUserGroupUtil {

    private static final MSPUserGroupUtil mspUserGroupUtil = new MSPUserGroupUtil();

    public static MSPUserGroupUtil getInstance() {
        return mspUserGroupUtil;
    }

    /**
     * The account's super group, or null when it has none.
     */
    public Long getSuperGroup(Long accountId) throws Exception {
        // An account that has no super-group row has no key in the map, so get returns null.
        return getSuperGroup(Collections.singletonList(accountId)).get(accountId);
    }

    /**
     * Maps each of the accounts that has a super group to that group.
     */
    public Map<Long, Long> getSuperGroup(List<?> accountIds) throws Exception {
        // The list's elements become the IN values as they are, whatever their type.
        Criteria criteria = new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"), accountIds.toArray(), QueryConstants.IN);
        criteria = criteria.and(new Criteria(Column.getColumn("UserGroupsAccMapping", "ISSUPERGROUP"), true, QueryConstants.EQUAL));
        Map<Long, Long> superGroups = new HashMap<>();
        Iterator<Row> rows = DataAccessUtil.getInstance().get("UserGroupsAccMapping", criteria).getRows("UserGroupsAccMapping");
        while (rows.hasNext()) {
            Row row = rows.next();
            // If an account has more than one super-group row, put keeps the last row the iterator
            // returns.
            superGroups.put(row.getLong("ACCOUNTID"), row.getLong("GROUPID"));
        }
        return superGroups;
    }
}
