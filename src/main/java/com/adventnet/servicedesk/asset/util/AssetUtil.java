/*
 * Looks up departments by site through one shared instance: getSiteDeptList builds an IN criteria
 * over the given site ids and reads every column of the matching DepartmentDefinition rows through
 * DataAccessUtil.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

public class AssetUtil {

    private static final AssetUtil assetUtil = new AssetUtil();

    public static AssetUtil getInstance() {
        return assetUtil;
    }

    /**
     * The DepartmentDefinition rows of the given sites.
     */
    public DataObject getSiteDeptList(Object[] siteIds) throws Exception {
        // The array is the set of IN values, so a site id that has no departments adds no rows to
        // the result.
        Criteria criteria = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteIds, QueryConstants.IN);
        return DataAccessUtil.getInstance().get("DepartmentDefinition", criteria);
    }
}
