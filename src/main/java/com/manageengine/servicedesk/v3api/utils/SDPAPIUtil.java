package com.manageengine.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Map;

import org.json.JSONObject;

public class SDPAPIUtil {

    /**
     * Deletes the given records of a CMDB entity, such as cmdb_account: the CIs of that type. This back end has
     * no trash, notifications or permission checks, so only the deletion itself applies.
     */
    public static void invokeBulkDelete(String entityName, Long[] ids, JSONObject inputData, Long userId, boolean moveToTrash,
            boolean sendNotification, boolean skipPermissionCheck, Map<String, Object> options, boolean internalCall) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("CI", "CIID"), ids, QueryConstants.IN);
        criteria = criteria.and(new Criteria(Column.getColumn("CI", "CITYPE"), entityName, QueryConstants.EQUAL));
        DataAccessUtil.getInstance().delete(criteria);
    }
}
