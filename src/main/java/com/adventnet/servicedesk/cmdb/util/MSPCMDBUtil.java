package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;

public class MSPCMDBUtil {

    private static final MSPCMDBUtil mspCMDBUtil = new MSPCMDBUtil();

    public static MSPCMDBUtil getInstance() {
        return mspCMDBUtil;
    }

    /**
     * The CI that stands for the account in the CMDB, or null when it has none.
     */
    public Long getCIIDForAccount(Long accountId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AccountCIMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
        return (Long) DataAccessUtil.getInstance().get("AccountCIMapping", criteria).getFirstValue("AccountCIMapping", "CIID");
    }
}
