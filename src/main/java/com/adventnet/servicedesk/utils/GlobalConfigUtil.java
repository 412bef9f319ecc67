/*
 * Reads one configuration value: a GlobalConfig row must match both PARAMETER and CATEGORY, and
 * its PARAMVALUE comes back as a String, as for the MSP_ACCOUNT_MERGE row the merge test adds.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

public class GlobalConfigUtil {

    private static final GlobalConfigUtil globalConfigUtil = new GlobalConfigUtil();

    public static GlobalConfigUtil getInstance() {
        return globalConfigUtil;
    }

    /**
     * The value of a GlobalConfig parameter in its category, or null when it is not set.
     */
    public String getGlobalConfigValue(String parameter, String category) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL));
        // getFirstValue reads the first matching row, so if one category holds the parameter
        // twice, the first row read wins.
        return (String) DataAccessUtil.getInstance().get("GlobalConfig", criteria).getFirstValue("GlobalConfig", "PARAMVALUE");
    }
}
