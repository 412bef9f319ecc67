/*
 * Reads a user's portal records: getPortalUserDO matches PortalUsers on USER_ID and returns every
 * column of those rows as a DataObject, leaving it to the caller to pick the row and field it
 * needs.
 */
package com.manageengine.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

public class MDHSettings {

    private static final MDHSettings mdhSettings = new MDHSettings();

    public static MDHSettings getInstance() {
        return mdhSettings;
    }

    /**
     * The user's PortalUsers rows.
     */
    public DataObject getPortalUserDO(Long userId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("PortalUsers", "USER_ID"), userId, QueryConstants.EQUAL);
        return DataAccessUtil.getInstance().get("PortalUsers", criteria);
    }
}
