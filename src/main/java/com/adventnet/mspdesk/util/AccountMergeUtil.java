/*
 * Merges one or more child accounts into a parent account. A request is validated, then the merge
 * runs either in its own transaction or directly inside the caller's. The merge repoints every
 * table that refers to AccountDefinition from the child ids to the parent id, deletes child rows
 * that would clash with the parent's rows, and then removes the child organizations. Shared
 * instance state (cacheTables and the MSP-child flag) is reset at the start of each synchronized
 * run and read by the helpers. Every attempt that passes validation is recorded in the system log
 * and in an AccountMergeDetails row.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.manageengine.mdh.MDHSettings;
import com.manageengine.sdpod.v3api.APIRequest;
import com.manageengine.sdpod.v3api.InputData;
import com.manageengine.sdpod.v3api.SDPAPIException;
import com.manageengine.sdpod.v3api.utils.APIFrameworkUtil;
import com.manageengine.servicedesk.utils.MSPUserGroupUtil;
import com.manageengine.servicedesk.utils.SDTxHandler;
import com.manageengine.servicedesk.utils.TechSiteMappingUtil;
import com.manageengine.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountMergeUtil {

    /**
     * Used for failure logging inside merge(HashMap) and populateSystemLog.
     */
    private static Logger logger = Logger.getLogger(AccountMergeUtil.class.getName());
    /**
     * Lazily created by getInstance, so all callers share one instance, its cacheTables list and
     * its MSP-child flag.
     */
    private static AccountMergeUtil accountMergeUtil = null;
    /**
     * Names of tables whose cached data is dropped after a successful merge. Helpers append to it
     * as they touch tables, and the whole list is flushed at the end of the inner merge.
     */
    private List<String> cacheTables = new ArrayList<>();
    /**
     * Keys and values of the merge details map, which carries input, progress and result between
     * the public entry points, the merge steps and the history writers.
     */
    public static final String MERGE_STATUS_STRING = "mergeStatus";
    public static final String MERGE_SUCCESS_STRING = "Success";
    private static final String MERGE_FAILED_STRING = "Failed";
    public static final String MERGE_FAILURE_MESSAGE = "errorMsg";
    private static final String MERGE_INITIATED_TIME_STRING = "initiated_time";
    public static final String MERGE_PARENT_ACCOUNT_ID_STRING = "parent_account_id";
    private static final String MERGE_CHILD_ACCOUNT_ID_STRING = "child_account_id";
    public static final String MERGE_BULK_CHILD_ACCOUNT_IDS_STRING = "child_account_ids";
    public static final String MERGE_CHILD_ACCOUNT_NAMES = "child_account_names";
    /**
     * When this key maps to false, the merge runs directly in the caller's transaction instead of
     * opening one through SDTxHandler.
     */
    public static final String MERGE_INSIDE_TRANSACTION = "merge_inside_transaction";
    /**
     * Set during child validation when the MSP organization is among the children. It stays false
     * unless configuration allows that case, and it is reset at the start of every merge run.
     */
    private boolean isMSPAccountChildAccount = false;

    /**
     * Creates the shared instance on first call. Later calls return that same object, including
     * whatever cacheTables and flag state the last merge left.
     */
    public static AccountMergeUtil getInstance() throws Exception {
        if (accountMergeUtil == null) {
            accountMergeUtil = new AccountMergeUtil();
        }
        return accountMergeUtil;
    }

    /**
     * Entry point for the API request. The map starts as Failed with "Internal Error", so every
     * early return reports a failure without more work. The request must name the "account"
     * entity. Parent id, child ids and user id are copied from the input into the map, and the
     * same map, updated in place by merge(HashMap), is returned.
     */
    public HashMap<String, Object> merge(APIRequest apiRequest) throws Exception {
        HashMap<String, Object> mergeDetailsMap = new HashMap<String, Object>();
        mergeDetailsMap.put(MERGE_STATUS_STRING, MERGE_FAILED_STRING);
        mergeDetailsMap.put(MERGE_FAILURE_MESSAGE, "Internal Error");
        if (apiRequest == null) {
            logger.log(Level.INFO, "unable to merge as apirequest is null");
            return mergeDetailsMap;
        } else if (!"account".equalsIgnoreCase(apiRequest.entity.getName())) {
            logger.log(Level.INFO, "invalid entity for account merge");
            mergeDetailsMap.put(MERGE_FAILURE_MESSAGE, "invalid entity for account merge");
            return mergeDetailsMap;
        }
        
        if (apiRequest.inputData != null) {
            InputData inputData = apiRequest.inputData;
            JSONObject inputJson = inputData.getInputJSON();
            // org.json getLong throws when parent_account_id is absent or not numeric, so a
            // request without a parent never reaches the merge.
            Long parentAccId = inputJson.getLong(MERGE_PARENT_ACCOUNT_ID_STRING);
            if (inputJson.has(MERGE_BULK_CHILD_ACCOUNT_IDS_STRING)) {
                JSONArray childAccIds = inputJson.getJSONArray(MERGE_BULK_CHILD_ACCOUNT_IDS_STRING);
                mergeDetailsMap.put(MERGE_BULK_CHILD_ACCOUNT_IDS_STRING, childAccIds);
            }
            Long userId = apiRequest.userId;

            mergeDetailsMap.put(MERGE_INITIATED_TIME_STRING, System.currentTimeMillis());
            mergeDetailsMap.put(MERGE_PARENT_ACCOUNT_ID_STRING, parentAccId);
            // The user id is stored as a string, and merge(HashMap) and the history writers parse
            // it back with Long.valueOf.
            mergeDetailsMap.put("userId", userId.toString());
            merge(mergeDetailsMap);
        }
        return mergeDetailsMap;
    }

    /**
     * Builds a details map in the same shape that merge(APIRequest) produces, but does not run the
     * merge. Callers pass the result to merge(HashMap), optionally after adding
     * MERGE_INSIDE_TRANSACTION.
     */
    public HashMap<String, Object> getMergeMap(Long parentAccId, JSONArray childAccIds, Long userId) throws Exception {

        HashMap<String, Object> mergeDetailsMap = new HashMap<String, Object>();
        mergeDetailsMap.put(MERGE_STATUS_STRING, MERGE_FAILED_STRING);
        mergeDetailsMap.put(MERGE_FAILURE_MESSAGE, "Internal Error");
        mergeDetailsMap.put(MERGE_INITIATED_TIME_STRING, System.currentTimeMillis());
        mergeDetailsMap.put(MERGE_PARENT_ACCOUNT_ID_STRING, parentAccId);
        mergeDetailsMap.put(MERGE_BULK_CHILD_ACCOUNT_IDS_STRING, childAccIds);
        mergeDetailsMap.put("userId", userId.toString());

        return mergeDetailsMap;
    }

    /**
     * Validates, then runs the merge and records its outcome into the given map. It is
     * synchronized because cacheTables and the MSP-child flag are instance fields shared by every
     * step. Each validation failure writes a localized message and returns before the try block,
     * so such attempts leave no system log or AccountMergeDetails row.
     */
    public synchronized void merge(HashMap<String, Object> mergeDetailsMap) throws Exception {
        isMSPAccountChildAccount = false;
        Long userId = Long.valueOf(mergeDetailsMap.get("userId").toString());
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
        // Only users holding the SDAdmin role may merge. Otherwise an SDPAPIException with code
        // 4002 is placed in the map for the caller to surface.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
            mergeDetailsMap.put(MERGE_FAILURE_MESSAGE, bnd.getString("sdp.api.unauthorized"));
            mergeDetailsMap.put("exception", new SDPAPIException(4002));
            return;
        }

        final Long parentId = Long.valueOf(mergeDetailsMap.get(MERGE_PARENT_ACCOUNT_ID_STRING).toString());
        if (!validateAccountIds(parentId)) {
            mergeDetailsMap.put(MERGE_FAILURE_MESSAGE, bnd.getString("sdp.msp.account.merge.parent.invalid"));
            return;
        }
        JSONArray childIds = (JSONArray) mergeDetailsMap.get(MERGE_BULK_CHILD_ACCOUNT_IDS_STRING);
        boolean validChildAccIds = true;
        String invalidAccIds = "";
        StringBuilder childAccNamesForHistory = new StringBuilder();
        // Each child is checked in turn. A child equal to the parent, or the MSP organization when
        // configuration forbids it, stops validation at once. Invalid ids are collected so that
        // all of them are reported together.
        for (int i = 0; i < childIds.length(); i++) {
            Long childId = childIds.getLong(i);
            if (childId.equals(parentId)) {
                mergeDetailsMap.put(MERGE_FAILURE_MESSAGE, bnd.getString("sdp.msp.account.merge.child.parent.same"));
                return;
            } else if (childId.equals(AccountUtil.getInstance().getMSPOrganization())) {
                if(!isMSPAccountAllowedAsChildAccount()){
                    mergeDetailsMap.put(MERGE_FAILURE_MESSAGE, bnd.getString("sdp.msp.account.merge.mspaccount.child"));
                    return;
                }
                isMSPAccountChildAccount = true;
            }
            if (!validateAccountIds(childId)) {
                validChildAccIds = false;
                invalidAccIds += childId + ",";
            } else if (validChildAccIds) {
                if (childAccNamesForHistory.length() > 0) {
                    childAccNamesForHistory.append(",");
                }
                childAccNamesForHistory.append(AccountUtil.getInstance().getAccountName(childId));
            }
        }

        if (!validChildAccIds) {
            // Drops the trailing comma. For example, children [5, 9, 12] with 9 and 12 invalid
            // give "9,12," and then the message ends with ": [9,12]".
            invalidAccIds = invalidAccIds.substring(0, invalidAccIds.lastIndexOf(','));
            mergeDetailsMap.put(MERGE_FAILURE_MESSAGE, bnd.getString("sdp.msp.account.merge.child.invalid")+" : ["+invalidAccIds+"]");
            return;
        }
        final Object[] childIdsArr = childIds.toList().toArray();
        final String parentAccName = AccountUtil.getInstance().getAccountName(parentId);
        mergeDetailsMap.put("parentAccName", parentAccName);
        mergeDetailsMap.put(MERGE_CHILD_ACCOUNT_NAMES, childAccNamesForHistory);
        // Clears table names left over from an earlier run before the merge steps start adding to
        // the list.
        cacheTables.clear();

        boolean useTransaction = true;
        if(mergeDetailsMap.containsKey(MERGE_INSIDE_TRANSACTION))
        {
            useTransaction = (Boolean)mergeDetailsMap.get(MERGE_INSIDE_TRANSACTION);
        }
        try {
            if(useTransaction){
                SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
                    @Override
                    public void execute() throws Exception {
                        merge(parentId, childIdsArr, childIds, parentAccName, userId, mergeDetailsMap);
                    }
                });
            }
            else{
                merge(parentId, childIdsArr, childIds, parentAccName, userId, mergeDetailsMap);
            }
        } catch (Exception e) {
            mergeDetailsMap.put(MERGE_STATUS_STRING, MERGE_FAILED_STRING);
            mergeDetailsMap.put(MERGE_FAILURE_MESSAGE, e.getMessage());
            mergeDetailsMap.put("exception", e);
            logger.log(Level.SEVERE, "Error occured in account merge : {0}", e.getMessage());
            logger.log(Level.SEVERE, "mergeDetailsMap : {0}", mergeDetailsMap);
            logger.log(Level.SEVERE, "", e);
        } finally {
            // Runs after runInTransaction has returned, so the history and system log rows are
            // written on both success and failure paths.
            populateHistoryAndErrorLogs(mergeDetailsMap);
        }
    }

    /**
     * Performs the merge steps in a fixed order. Super groups, notifications and history are
     * handled first. Next, rows referring to AccountDefinition are repointed or marked for
     * deletion, child CIs are removed, and the child rows in the delete tables are cleared. The
     * organization rows go last. On success it sets the status and flushes the caches of every
     * table touched.
     */
    private void merge(Long parentId, Object[] childIdsArr, final JSONArray childIds, String parentAccName, Long userId, HashMap<String, Object> mergeDetailsMap) throws Exception {
        performPreMergeOperations(parentId, childIdsArr);
        HashMap<String, String> tables = getChildTables("AccountDefinition");
        // performMerge may add more entries to this map, namely key-only columns that cannot be
        // repointed, so it must be called before deleteDataFromTables uses the map.
        HashMap<String, String> deleteTables = getTablesToBeDeleted("account");
        performMerge(tables, deleteTables, parentId, childIdsArr);
        handleCIsForMerge(tables, parentId, childIdsArr);
        // Must run before deleteDataFromTables, because it reads SDOrgPostalAddr and
        // SDOrgContactInfo to find address ids, and those tables are in the delete list.
        deleteContactInfoAndPostalAddrData(childIdsArr);
        deleteDataFromTables(deleteTables, childIdsArr);
        Object[] deleteAccList = childIdsArr;
        if(isMSPAccountChildAccount()){
            // The MSP organization keeps its SDOrganization row when it is merged in as a child.
            // Ids are compared as strings because the JSON list may hold Integer or Long values.
            List delAccList = childIds.toList();
            final String mspOrgId = String.valueOf(AccountUtil.getInstance().getMSPOrganization());
            delAccList.removeIf(id -> id.toString().equals(mspOrgId));
            deleteAccList = delAccList.toArray();
        }
        if(deleteAccList.length > 0){
            Criteria sdOrgCrit = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"),
                deleteAccList, QueryConstants.IN);
            DataAccessUtil.getInstance().delete(sdOrgCrit);
        }
        performPostMergeOperations(childIdsArr, parentAccName, userId);

        mergeDetailsMap.put(MERGE_STATUS_STRING, MERGE_SUCCESS_STRING);
        // The failure message preset at the entry points is removed only here, after every step
        // has succeeded.
        mergeDetailsMap.remove(MERGE_FAILURE_MESSAGE);
        
        cacheTables.addAll(tables.keySet());
        cacheTables.addAll(deleteTables.keySet());
        cacheTables.add("SDOrganization");
        cacheTables.add("AccountDefinition"); // Tables to be cleared
        CacheManager.getCacheRepository().removeCachedData(cacheTables);
    }
    
    /**
     * Outside the SCP license, looks up the CI linked to each child account and bulk-deletes those
     * CIs through the cmdb_account API as the current user. Children without a CI are skipped, and
     * no call is made when none have one.
     */
    private void handleCIsForMerge(HashMap<String, String> tables, Long parentId, Object[] childIds) throws Exception{
        if (ServiceDeskUtil.isSCPLicense()) {
            return;
        }
        ArrayList<Long> childCiids = new ArrayList<>();
        for(Object obj : childIds){
            Long childId = Long.valueOf(obj.toString());
            Long ciid = MSPCMDBUtil.getInstance().getCIIDForAccount(childId);
            if(ciid != null){
                childCiids.add(ciid);
            }
        }
        if(!childCiids.isEmpty()){
            SDPAPIUtil.invokeBulkDelete("cmdb_account", childCiids.toArray(new Long[0]), null,
                                            ServiceDeskUtil.getInstance().getUserId(), false, false, true, null, true);
        }
    }
    
    /**
     * Cleanup after the data has moved. It removes the children's theme settings and recent items,
     * and when the MSP organization was a child it rebuilds the structures that account needs.
     */
    private void performPostMergeOperations(Object[] childAccIds, String parentAccName, Long userId) throws Exception {
        deleteChildAccountTheme(childAccIds);
        deleteFromRecentItems(childAccIds);
        if (isMSPAccountChildAccount()) {
            handleMSPAccountInMerge();
        }
    }

    /**
     * After the MSP organization's data was merged away, this recreates its default site and its
     * super group. If the site has a department, every technician is moved into that department
     * and gets a TechnicianAccountMapping row to the MSP organization.
     */
    private void handleMSPAccountInMerge() throws Exception {
        //create default site for msp account
        Long siteId = AccountUtil.getInstance().createDefaultSiteForAccount(AccountUtil.getInstance().getMSPOrganization());
        AccountUtil.getInstance().createSuperGroupForAccount(AccountUtil.getInstance().getMSPOrganization(),
                AccountUtil.getInstance().getAccountName(AccountUtil.getInstance().getMSPOrganization()), Boolean.FALSE);
        // add all tech to the site
        if (siteId != null) {
            DataObject data = AssetUtil.getInstance().getSiteDeptList(new Object[]{siteId});
            if (data.containsTable("DepartmentDefinition")) {
                Long deptId = (Long) data.getFirstValue("DepartmentDefinition", "DEPTID");
                ArrayList<Long> techIds = TechSiteMappingUtil.getInstance().getAllTechnicians();
                if (!techIds.isEmpty()) {
                    // One bulk update assigns all technicians to the new site's department through
                    // UserDepartment.
                    UpdateQuery updateQuery = new UpdateQueryImpl("UserDepartment");
                    updateQuery.setCriteria(new Criteria(Column.getColumn("UserDepartment", "USERID"), techIds.toArray(), QueryConstants.IN));
                    updateQuery.setUpdateColumn("DEPTID", deptId);
                    DataAccessUtil.getInstance().update(updateQuery);
                    
                    DataObject techAccMappingDob = DataAccessUtil.getInstance().constructDataObject();
                    for (Long techId : techIds) {
                        DataObject techDO = MDHSettings.getInstance().getPortalUserDO(techId);
                        Row techRow = techDO.getRow("PortalUsers");
                        // Technicians without a PortalUsers row are skipped, because the mapping
                        // needs that row's ID for TECHNICIANID_AUTOID.
                        if (techRow != null) {
                            Row technicianAccMappingRow = new Row("TechnicianAccountMapping");
                            technicianAccMappingRow.set("ACCOUNTID", AccountUtil.getInstance().getMSPOrganization());
                            technicianAccMappingRow.set("TECHNICIANID", techId);
                            technicianAccMappingRow.set("TECHNICIANID_AUTOID",techRow.get("ID"));
                            techAccMappingDob.addRow(technicianAccMappingRow);
                        }
                    }
                    if (!techAccMappingDob.isEmpty()) {
                        DataAccessUtil.getInstance().add(techAccMappingDob);
                    }
                }
            }
        }
    }
    
    /**
     * Removes recent-item entries for the merged children twice: through deleteRecentItems, which
     * takes a Long array, and by a direct delete of RecentItems rows with MODULENAME "Account".
     */
    private void deleteFromRecentItems(Object[] childAccIds) throws Exception{
        Long[] childAccLongArr = new Long[childAccIds.length];
        for(int i=0; i<childAccIds.length; i++){
            childAccLongArr[i] = Long.valueOf(childAccIds[i].toString());
        }
        ServiceDeskUtil.getInstance().deleteRecentItems("Account", childAccLongArr);
        Criteria crit = new Criteria(Column.getColumn("RecentItems", "DETAILID"), childAccIds, QueryConstants.IN);
        crit = crit.and(new Criteria(Column.getColumn("RecentItems", "MODULENAME"), "Account", QueryConstants.EQUAL));
        DataAccessUtil.getInstance().delete(crit);
    }

    /**
     * Writes the system log first so that its id can be stored on the AccountMergeDetails row.
     * Exceptions from the details insert propagate out of merge(HashMap).
     */
    private void populateHistoryAndErrorLogs(HashMap<String, Object> mergeDetailsMap) throws Exception{
        Long errorLogId = populateSystemLog(mergeDetailsMap);
        updateAccountMergeDetails(mergeDetailsMap, errorLogId);
    }
    
    /**
     * Success is logged with type 2 and failure with type 1, with the stored error message
     * appended. If writing the log fails, the error is only logged and null is returned, and the
     * details row is then saved without ERRORLOGID.
     */
    private Long populateSystemLog(HashMap<String, Object> mergeDetailsMap) throws Exception{
        String message = getMessageforAccountMerge(mergeDetailsMap);
        String status = mergeDetailsMap.get(MERGE_STATUS_STRING).toString();

        int logType = 2;
        if (MERGE_FAILED_STRING.equals(status)) {
            String errorMsg = String.valueOf(mergeDetailsMap.get(MERGE_FAILURE_MESSAGE));
            message += "\nError Message : " + errorMsg;
            logType = 1;
        }

        Long errorLogId = null;
        try {
            errorLogId = ErrorLogUtil.getInstance().populateSystemLogRetID(
                "Account", "AccountMerge", message, "AccountMerge", logType, 4, Long.valueOf(mergeDetailsMap.get("userId").toString()));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to populate System Log : {0}", e.getMessage());
        }
        return errorLogId;
    }
    
    /**
     * Produces lines ending in ";\n", for example "Status : Failed;\nInitiated By : 5;\n..."
     * followed by the child ids as stored in the map. A missing key prints as "null".
     */
    private String getMessageforAccountMerge(HashMap<String, Object> mergeDetailsMap) throws Exception {
        String endLineStr = ";\n";
        return "Status : " + mergeDetailsMap.get(MERGE_STATUS_STRING) + endLineStr
                + "Initiated By : " + mergeDetailsMap.get("userId") + endLineStr
                + "Initiation Time : " + mergeDetailsMap.get(MERGE_INITIATED_TIME_STRING) + endLineStr
                + "Parent Account ID : " + mergeDetailsMap.get(MERGE_PARENT_ACCOUNT_ID_STRING) + endLineStr
                + "Parent Account Name : " + mergeDetailsMap.get("parentAccName") + endLineStr
                + "Child Account Ids : " + mergeDetailsMap.get(MERGE_BULK_CHILD_ACCOUNT_IDS_STRING);
    }
    
    /**
     * Runs before the account-level repointing: child super groups are folded into the parent's,
     * and child notifications and history are deleted rather than moved.
     */
    private void performPreMergeOperations(Long parentAccId, Object[] childAccIds) throws Exception {
        updateSuperUserGroupAssociations(parentAccId, childAccIds);
        deleteNotificationsOfChildAccount(childAccIds);
        deleteChildAccountHistory(childAccIds);
    }
    
    /**
     * Account history of the children is deleted, not moved to the parent.
     */
    private void deleteChildAccountHistory(Object[] childAccIds) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AccountHistory", "ORG_ID"), childAccIds, QueryConstants.IN);
        DataAccessUtil.getInstance().delete(criteria);
    }

    /**
     * Outside SCP, deletes every NotificationContent row whose id is a NOTIFICATIONID mapped to
     * one of the children in NotifyRulesAccountMapping. The subquery keeps this to a single delete
     * statement.
     */
    private void deleteNotificationsOfChildAccount(Object[] childIds) throws Exception {
        if (ServiceDeskUtil.isSCPLicense()) {
            return;
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable("NotifyRulesAccountMapping"));
        sq.addSelectColumn(Column.getColumn("NotifyRulesAccountMapping", "NOTIFICATIONID"));
        sq.setCriteria(new Criteria(Column.getColumn("NotifyRulesAccountMapping", "ACCOUNTID"), childIds, QueryConstants.IN));
        DerivedColumn column = new DerivedColumn("NOTIFICATIONID", sq);
        Criteria criteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), column, QueryConstants.IN);
        DataAccessUtil.getInstance().delete(criteria);

        cacheTables.add("NotificationContent"); // Tables to be cleared
        cacheTables.add("NotifyRulesAccountMapping");
    }

    /**
     * Outside SCP, clears the ISSUPERGROUP flag on the children's UserGroupsAccMapping rows,
     * leaving the rows themselves in place.
     */
    private void removeChildsSuperUserGroup(Object[] childIds) throws Exception {
        if (ServiceDeskUtil.isSCPLicense()) {
            return;
        }
        UpdateQuery upd = new UpdateQueryImpl("UserGroupsAccMapping");
        Criteria criteria = new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"), childIds, QueryConstants.IN);
        criteria = criteria.and(new Criteria(Column.getColumn("UserGroupsAccMapping", "ISSUPERGROUP"), true, QueryConstants.EQUAL));

        upd.setCriteria(criteria);
        upd.setUpdateColumn("ISSUPERGROUP", false);
        DataAccessUtil.getInstance().update(upd);
        cacheTables.add("UserGroupsAccMapping"); // Tables to be cleared
    }

    /**
     * Chooses how each referring table moves from children to parent. If the column is in no
     * primary or unique key, a plain update is made. If it is part of a key with other columns,
     * partialUpdate is used. If it is the whole key, the table goes to the delete list. Tables
     * already in deleteTables are skipped. Example: a key (ACCOUNTID, NAME) gives [ACCOUNTID,
     * NAME], so size 2 leads to partialUpdate. A unique key on ACCOUNTID alone gives size 1, so
     * child rows are deleted.
     */
    private void performMerge(HashMap<String, String> tables, HashMap<String, String> deleteTables, Long parentId, Object[] childIds) throws Exception {
        if (!tables.isEmpty()) {
            for (Map.Entry<String, String> tableVsCol : tables.entrySet()) {
                String tableName = tableVsCol.getKey();
                String columnName = tableVsCol.getValue();
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
                PrimaryKeyDefinition pk = td.getPrimaryKey();
                List<String> pkColList = pk.getColumnList();
                List<UniqueKeyDefinition> ukList = td.getUniqueKeys();
                List<String> uniqueCols = new ArrayList<>();
                // Primary key columns count only when the account column is part of the primary
                // key. Columns of all unique keys are always added, so the list may hold
                // duplicates.
                if (pkColList.contains(columnName)) {
                    uniqueCols.addAll(pkColList);
                }

                if (ukList != null && !ukList.isEmpty()) {
                    for (UniqueKeyDefinition uk : ukList) {
                        uniqueCols.addAll(uk.getColumns());
                    }
                }

                if (!uniqueCols.contains(columnName) && !deleteTables.containsKey(tableName)) {
                    updateTable(tableName, columnName, parentId, childIds);
                } else if (!deleteTables.containsKey(tableName) && (!uniqueCols.contains(columnName) || uniqueCols.size() != 1)) {
                    partialUpdate(tableName, columnName, parentId, childIds, uniqueCols);
                } else if (!deleteTables.containsKey(tableName)) {
                    deleteTables.put(tableName, columnName);
                }
            }
        }
    }

    /**
     * Moves child rows to the parent wherever the rest of their key does not already exist for the
     * parent. Parent and child rows are loaded together so that this check runs in memory, and
     * repointed rows are written back in one update at the end.
     */
    private void partialUpdate(String tableName, String columnName, Long parentId, Object[] childIds, List<String> uniqueCols) throws Exception {
        // Removes one occurrence of the account column. If no other key column is left, no clash
        // is possible, so a plain bulk update is enough.
        uniqueCols.remove(columnName);
        if (uniqueCols.isEmpty()) {
            updateTable(tableName, columnName, parentId, childIds);
        } else {
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            Criteria parentAccCrit = new Criteria(Column.getColumn(tableName, columnName), parentId, QueryConstants.EQUAL);
            Criteria childAccCrit = new Criteria(Column.getColumn(tableName, columnName), childIds, QueryConstants.IN);
            Criteria accCrit = parentAccCrit.or(childAccCrit);
            sq.setCriteria(accCrit);
            sq.addSelectColumn(Column.getColumn(tableName, "*"));
            DataObject dob = DataAccessUtil.getInstance().get(sq);
            if (dob.containsTable(tableName)) {
                // Only child rows are visited. The combined query also loaded the parent's rows so
                // they can be matched against.
                Iterator<Row> it = dob.getRows(tableName, childAccCrit);
                while (it.hasNext()) {
                    Row r = it.next();
                    Criteria subCrit = null;
                    for (String ukColName : uniqueCols) {
                        subCrit = APIFrameworkUtil.mergeCriteria(subCrit, new Criteria(Column.getColumn(tableName, ukColName), r.get(ukColName), QueryConstants.EQUAL));
                    }
                    Criteria parentRowCrit = APIFrameworkUtil.mergeCriteria(subCrit, parentAccCrit);
                    // The parent already has a row with the same remaining key values. Moving the
                    // child row would clash with it, so this child row is deleted instead. For
                    // example, if child 7 and parent 3 both have NAME "x", child 7's row is dropped
                    // and parent 3's row is kept.
                    if (dob.getRows(tableName, parentRowCrit).hasNext()) {
                        
                        // For shared domains, the child mapping's OU mappings are moved onto the
                        // parent's mapping before the child mapping row is deleted.
                        if ("SharedDomainAccMapping".equalsIgnoreCase(tableName)) {
                            Row parentRow = dob.getRow(tableName, parentRowCrit);
                            handleOUMappingsForSharedDomain(r.getLong("MAPPINGID"), parentRow.getLong("MAPPINGID"));
                        }
                        Criteria childRowCrit = APIFrameworkUtil.mergeCriteria(subCrit, new Criteria(Column.getColumn(tableName, columnName), r.get(columnName), QueryConstants.EQUAL));
                        DataAccessUtil.getInstance().delete(childRowCrit);
                    } else {
                        r.set(columnName, parentId);
                        dob.updateRow(r);
                    }
                }
                DataAccessUtil.getInstance().update(dob);
            }
        }
    }

    /**
     * Deletes the child rows of every table in the map, using each table's own account column.
     */
    private void deleteDataFromTables(HashMap<String, String> deleteTables, Object[] childIds) throws Exception {
        for (Map.Entry<String, String> deleteTable : deleteTables.entrySet()) {
            deleteEntries(deleteTable.getKey(), deleteTable.getValue(), childIds);
        }
    }

    /**
     * Single bulk UPDATE that rewrites the account column from any child id to the parent id.
     */
    private void updateTable(String tableName, String columnName, Long parentId, Object[] childIds) throws Exception {
        UpdateQuery upd = new UpdateQueryImpl(tableName);
        Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), childIds, QueryConstants.IN);
        upd.setCriteria(criteria);
        upd.setUpdateColumn(columnName, parentId);
        DataAccessUtil.getInstance().update(upd);
    }

    /**
     * Deletes rows whose column value is among the given ids. When the MSP organization is a
     * child, its PortalAccounts row is excluded so that the account stays usable.
     */
    private void deleteEntries(String tableName, String columnName, Object[] childIds) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), childIds, QueryConstants.IN);
        if(isMSPAccountChildAccount() && "PortalAccounts".equalsIgnoreCase(tableName)){
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, columnName), AccountUtil.getInstance().getMSPOrganization(), QueryConstants.NOT_EQUAL));
        }
        DataAccessUtil.getInstance().delete(criteria);
    }

    /**
     * An id is accepted only if it is non-null, non-zero, not inactive and resolves to an account
     * name.
     */
    private boolean validateAccountIds(Long accId) throws Exception {
        if (accId == null || accId.equals(0L)) {
            return false;
        }
        if (AccountUtil.getInstance().isInactiveAccount(accId)) {
            return false;
        }
        if (AccountUtil.getInstance().getAccountName(accId) == null) {
            return false;
        }
        return true;
    }

    /**
     * Maps each table that has a foreign key to the given table onto the first column of that key.
     * Self-references are skipped, and when a table refers more than once, only the first key
     * listed is kept. For AccountDefinition, EMailDomainAccountMapping is always included with
     * ACCOUNTID.
     */
    private HashMap<String, String> getChildTables(String tableName) throws Exception {
        HashMap<String, String> tables = new HashMap<>();
        List<ForeignKeyDefinition> list = MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
        for (ForeignKeyDefinition fk : list) {
            String slaveTableName = fk.getSlaveTableName();
            String slaveColumnName = fk.getFkColumns().get(0);
            if (!tableName.equals(slaveTableName) && !tables.containsKey(slaveTableName)) {
                tables.put(slaveTableName, slaveColumnName);
            }
        }
        if ("AccountDefinition".equalsIgnoreCase(tableName)) {
            tables.put("EMailDomainAccountMapping", "ACCOUNTID");
        }
        return tables;
    }

    /**
     * Fixed lists of tables whose child rows are deleted instead of moved to the parent. Any other
     * type gives an empty map.
     */
    private HashMap<String, String> getTablesToBeDeleted(String type) throws Exception {
        HashMap<String, String> tables = new HashMap<>();
        if ("account".equalsIgnoreCase(type)) {
            tables.put("AccountAdditionalFields", "INSTANCE_ID");
            tables.put("AccountToDefaultContract", "ACCOUNTID");
            tables.put("PortalAccounts", "ACCOUNTID");
            tables.put("SDOrgPostalAddr", "ORG_ID");
            tables.put("SDOrgContactInfo", "ORG_ID");
            tables.put("AccountServicesMapping", "ACCOUNTID");
            tables.put("LastAccountWorkorder", "ACCOUNTID");
            tables.put("MailPortDetails", "ACCOUNTID");
        } else if ("ci".equalsIgnoreCase(type)) {
            tables.put("CI", "CIID");
        }
        return tables;
    }

    /**
     * Reads the link table rows of the children's organizations and returns the values of the
     * given id column. An empty array is returned when none exist.
     */
    private Object[] getPostalAddrAndContactInfoIds(Object[] childAccIds, String tableName, String columnName) throws Exception {
        ArrayList<Long> ids = new ArrayList<>();
        SelectQuery selectQuery = new SelectQueryImpl(new Table(tableName));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
        Criteria criteria = new Criteria(Column.getColumn(tableName, "ORG_ID"), childAccIds, QueryConstants.IN);
        selectQuery.setCriteria(criteria);
        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
        if (dataObject.containsTable(tableName)) {
            Iterator<Row> it = dataObject.getRows(tableName);
            while (it.hasNext()) {
                Row r = it.next();
                ids.add(r.getLong(columnName));
            }
        }
        return ids.toArray();
    }

    /**
     * Removes the AaaPostalAddress and AaaContactInfo rows linked to the children. The link rows
     * themselves are deleted later through the delete table list.
     */
    private void deleteContactInfoAndPostalAddrData(Object[] childAccIds) throws Exception {

        Object[] childPostalAddrIds = getPostalAddrAndContactInfoIds(childAccIds, "SDOrgPostalAddr", "POSTALADDR_ID");
        deleteEntries("AaaPostalAddress", "POSTALADDR_ID", childPostalAddrIds);

        Object[] childContactAddrIds = getPostalAddrAndContactInfoIds(childAccIds, "SDOrgContactInfo", "CONTACTINFO_ID");
        deleteEntries("AaaContactInfo", "CONTACTINFO_ID", childContactAddrIds);

        cacheTables.add("AaaContactInfo");// Tables to be cleared
        cacheTables.add("SDOrgContactInfo");
        cacheTables.add("AaaPostalAddress");
        cacheTables.add("SDOrgPostalAddr");
    }

    /**
     * Outside SCP, merges each child account's super group into the parent's. References to the
     * child groups from tables referring to UserGroups are repointed to the parent's group, rows
     * that cannot be moved are deleted, and then the child group rows are removed.
     */
    private void updateSuperUserGroupAssociations(Long parentAccId, Object[] childAccIds) throws Exception {
        if (ServiceDeskUtil.isSCPLicense()) {
            return;
        }
        Long parentSuperUserGroupId = MSPUserGroupUtil.getInstance().getSuperGroup(parentAccId);
        // Takes the values of the map returned for all children, so there is one super group id
        // per child that has one.
        Object[] childSuperUserGroupIds = MSPUserGroupUtil.getInstance().getSuperGroup(Arrays.asList(childAccIds)).values().toArray();

        HashMap<String, String> childTables = getChildTables("UserGroups");
        // All referring tables are queued for cache clearing, including the two that are then
        // excluded from repointing.
        cacheTables.addAll(childTables.keySet());
        childTables.remove("UserGroupsAccMapping");
        childTables.remove("Chat_Exclude_UserGroups");

        // Starts empty, so only key-only columns found by performMerge end up deleted here.
        HashMap<String, String> deleteTables = new HashMap<>();
        performMerge(childTables, deleteTables, parentSuperUserGroupId, childSuperUserGroupIds);
        if (!deleteTables.isEmpty()) {
            deleteDataFromTables(deleteTables, childSuperUserGroupIds);
        }
        deleteEntries("UserGroups", "ID", childSuperUserGroupIds);
        cacheTables.add("UserGroups");
    }

    /**
     * Outside SCP, deletes each child's theme entry. For example, child 42 has the key
     * "theme_settings__42" in GlobalPersonalize.
     */
    private void deleteChildAccountTheme(Object[] childAccIds) throws Exception {
        if (ServiceDeskUtil.isSCPLicense()) {
            return;
        }
        Object[] keys = new Object[childAccIds.length];
        for (int i = 0; i < childAccIds.length; i++) {
            keys[i] = "theme_settings__" + childAccIds[i].toString();
        }
        deleteEntries("GlobalPersonalize", "KEY", keys);
        cacheTables.add("GlobalPersonalize");
    }

    /**
     * Called when a child's shared domain mapping is about to be deleted in favour of the parent's
     * equal mapping. Its OU mappings are moved to the parent's mapping, except where the parent
     * already has the same OUID, in which case they are dropped.
     */
    private void handleOUMappingsForSharedDomain(Long childMappingId, Long parentMappingId) throws Exception {
        if (ServiceDeskUtil.isSCPLicense()) {
            return;
        }
        List<String> uniqueCols = new ArrayList<>();
        uniqueCols.add("MAPPINGID");
        uniqueCols.add("OUID");
        partialUpdate("SharedDomainOUMapping", "MAPPINGID", parentMappingId, new Object[]{childMappingId}, uniqueCols);
        cacheTables.add("SharedDomainOUMapping");
    }

    /**
     * Stores one AccountMergeDetails row per recorded attempt with status, initiator, time, parent
     * and child ids. getParentAccountId later parses CHILD_ACCOUNT_IDS back as a JSON array.
     */
    private void updateAccountMergeDetails(HashMap<String, Object> mergeDetailsMap, Long errorLogId) throws Exception {
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        Row r = new Row("AccountMergeDetails");
        r.set("STATUS", mergeDetailsMap.get(MERGE_STATUS_STRING));
        if (errorLogId != null) {
            r.set("ERRORLOGID", errorLogId);
        }
        r.set("INITIATOR", mergeDetailsMap.get("userId"));
        r.set("INITIATION_TIME", mergeDetailsMap.get(MERGE_INITIATED_TIME_STRING));
        r.set("PARENT_ACCOUNT_ID", mergeDetailsMap.get(MERGE_PARENT_ACCOUNT_ID_STRING));
        r.set("CHILD_ACCOUNT_IDS", mergeDetailsMap.get(MERGE_BULK_CHILD_ACCOUNT_IDS_STRING));
        dob.addRow(r);
        DataAccessUtil.getInstance().add(dob);
    }
    
    /**
     * Finds the account that a merged-away account now lives in, using successful merges only. The
     * LIKE filter narrows rows by substring, and the loop then keeps only an exact id match. For
     * example, 12 also matches "[112]", but that row is rejected.
     */
    public Long getParentAccountId(Long accId) throws Exception{
        Long returnValue = null;
        SelectQuery selectQuery = new SelectQueryImpl(new Table("AccountMergeDetails"));
        selectQuery.addSelectColumn(Column.getColumn("AccountMergeDetails", "MERGEID"));
        selectQuery.addSelectColumn(Column.getColumn("AccountMergeDetails", "PARENT_ACCOUNT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("AccountMergeDetails", "CHILD_ACCOUNT_IDS"));
        Criteria criteria = new Criteria(Column.getColumn("AccountMergeDetails", "CHILD_ACCOUNT_IDS"), "*"+ accId + "*", QueryConstants.LIKE, false);
        criteria = criteria.and(new Criteria(Column.getColumn("AccountMergeDetails","STATUS"), MERGE_SUCCESS_STRING, QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
        if(dataObject.containsTable("AccountMergeDetails")){
            Iterator<Row> it = dataObject.getRows("AccountMergeDetails");
            while(it.hasNext()){
                Row r = it.next();
                JSONArray childIds = new JSONArray(r.getString("CHILD_ACCOUNT_IDS"));
                for (int i = 0; i < childIds.length(); i++) {
                    Long childId = childIds.getLong(i);
                    if(childId.equals(accId)){
                        returnValue = r.getLong("PARENT_ACCOUNT_ID");
                        break;
                    }
                }
                if (returnValue != null) {
                    break;
                }
            }
        }
        // Follows chains of merges. If 7 was merged into 3 and 3 later into 1, then looking up 7
        // finds 3, and the recursive call turns that into 1.
        if(returnValue != null){
            Long id = getParentAccountId(returnValue);
            if(id != null){
                returnValue = id;
            }
        }
        return returnValue;
    }
    /**
     * Reads the allowMSPAccountasChildDuringMerge setting. A missing value means false.
     */
    public boolean isMSPAccountAllowedAsChildAccount() throws Exception{
        String allowMSPAccount = GlobalConfigUtil.getInstance().getGlobalConfigValue("allowMSPAccountasChildDuringMerge", "MSP_ACCOUNT_MERGE");
        if(allowMSPAccount != null){
            return Boolean.parseBoolean(allowMSPAccount);
        }
        return false;
    }
    /**
     * The flag counts only while configuration still allows the MSP organization as a child, so
     * this getter re-reads that setting on each call.
     */
    public boolean isMSPAccountChildAccount() throws Exception{
        if(!isMSPAccountAllowedAsChildAccount()){
            return false;
        }
        return isMSPAccountChildAccount;
    }
}
