/*
 * Runs the account merge end to end against a fresh schema. Before each test, setUp drops and
 * recreates every database object, then adds SDAdmin user 1, the MSP organization and three plain
 * accounts. Each test seeds rows through AccountMergeExample.add and then checks the tables after
 * a merge. The merge runs either through apiMerge, which builds an APIRequest the way the API
 * framework does, or directly through getMergeMap and merge(map), which writes its status back
 * into the map. The cases cover each fate of a child's rows, rejected requests, rollback on
 * failure, a merge inside the caller's transaction, the MSP organization as a child, and
 * getParentAccountId.
 */
package com.adventnet.mspdesk.util;

import static com.adventnet.mspdesk.util.AccountMergeExample.add;
import static com.adventnet.mspdesk.util.AccountMergeExample.addAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.manageengine.sdpod.v3api.APIRequest;
import com.manageengine.sdpod.v3api.InputData;
import com.manageengine.sdpod.v3api.SDPAPIException;
import com.manageengine.servicedesk.utils.SDTxHandler;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class AccountMergeUtilTest {

    /**
     * User 1, given the SDAdmin role in setUp, is the requester for most merges.
     */
    private static final Long ADMIN = 1L;
    /**
     * Account ids created in setUp; they are new in each test because the schema is rebuilt.
     */
    private Long msp;
    private Long parent;
    private Long child1;
    private Long child2;

    @Before
    public void setUp() throws Exception {
        // Dropping all objects and recreating the schema gives each test empty tables, so counts
        // and history rows do not carry over from an earlier test.
        Persistence.getInstance().getConnection().createStatement().execute("DROP ALL OBJECTS");
        Persistence.getInstance().createSchema();
        add("UserRole", "USERID", ADMIN, "ROLENAME", "SDAdmin");
        // msp is the only organization with ISMSPORG true; parent and the two children are plain
        // accounts, each with an AccountDefinition row.
        msp = addAccount("MSP", true);
        parent = addAccount("Parent", false);
        child1 = addAccount("Child one", false);
        child2 = addAccount("Child two", false);
    }

    /**
     * Builds the request the API framework would pass (entity, requesting user, and
     * parent_account_id with child_account_ids) and returns merge's result map, which holds the
     * status and any failure message.
     */
    private HashMap<String, Object> apiMerge(String entity, Long userId, Long parentId, Object... childIds) throws Exception {
        APIRequest request = new APIRequest();
        request.entity = new APIRequest.Entity(entity);
        request.userId = userId;
        // Parsed from text as the API framework does, so that the ids are Integers.
        request.inputData = new InputData(new JSONObject("{\"parent_account_id\": " + parentId + ", \"child_account_ids\": "
                + new JSONArray(childIds) + "}"));
        return AccountMergeUtil.getInstance().merge(request);
    }

    /**
     * Every column of the rows of one table whose column equals value.
     */
    private static DataObject rows(String table, String column, Object value) throws Exception {
        return DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL));
    }

    /**
     * Counts rows by stepping the iterator; the loop's update step is it.next(), so the body only
     * increments.
     */
    private static int count(String table, String column, Object value) throws Exception {
        int count = 0;
        for (Iterator<?> it = rows(table, column, value).getRows(table); it.hasNext(); it.next()) {
            count++;
        }
        return count;
    }

    /**
     * Merges both children into parent and checks where each seeded row ends up: re-pointed,
     * merged on a key, or deleted, plus the history row and the parent lookup.
     */
    @Test
    public void apiMergeMovesMergesOrDeletesEachChildRow() throws Exception {
        // Re-pointed: the account column is in no key.
        add("SiteDefinition", "ACCOUNTID", child1, "SITENAME", "Child site");
        // With the site, child2's domain row makes up the 2 rows counted on parent below.
        add("EMailDomainAccountMapping", "DOMAINNAME", "child.com", "ACCOUNTID", child2);
        // Merged on a composite key: a row the parent already holds is dropped, the rest move.
        add("TechnicianAccountMapping", "ACCOUNTID", parent, "TECHNICIANID", 7L);
        // Worked count: parent already holds 7, so child1's 7 is dropped; 8 moves; the two 9s
        // become one row; parent ends with 7, 8 and 9, the 3 asserted below.
        add("TechnicianAccountMapping", "ACCOUNTID", child1, "TECHNICIANID", 7L);
        add("TechnicianAccountMapping", "ACCOUNTID", child2, "TECHNICIANID", 8L);
        add("TechnicianAccountMapping", "ACCOUNTID", child1, "TECHNICIANID", 9L);
        add("TechnicianAccountMapping", "ACCOUNTID", child2, "TECHNICIANID", 9L);
        // MAPPINGID is read back after add so that the OU rows below can point at each domain
        // mapping.
        Long parentMapping = add("SharedDomainAccMapping", "ACCOUNTID", parent, "DOMAINNAME", "a.com").getLong("MAPPINGID");
        // child1's a.com duplicates parent's a.com and child2's b.com is new, so parent ends with
        // 2 domain mappings.
        Long childMapping = add("SharedDomainAccMapping", "ACCOUNTID", child1, "DOMAINNAME", "a.com").getLong("MAPPINGID");
        add("SharedDomainAccMapping", "ACCOUNTID", child2, "DOMAINNAME", "b.com");
        add("SharedDomainOUMapping", "MAPPINGID", parentMapping, "OUID", 1L);
        // The OU rows of child1's dropped a.com mapping follow to parent's: OU 1 is already there
        // and OU 2 joins it, giving the 2 asserted on parentMapping.
        add("SharedDomainOUMapping", "MAPPINGID", childMapping, "OUID", 1L);
        add("SharedDomainOUMapping", "MAPPINGID", childMapping, "OUID", 2L);
        // Deleted: the account column is a key on its own, and the CI it names goes too.
        Long ci = add("CI", "CINAME", "Child one", "CITYPE", "cmdb_account").getLong("CIID");
        // The assertion below expects the CI, this mapping and child2's PortalAccounts row all to
        // be gone.
        add("AccountCIMapping", "ACCOUNTID", child1, "CIID", ci);
        add("PortalAccounts", "ACCOUNTID", child2);
        // The address is linked only through SDOrgPostalAddr; the address row itself is expected
        // to be deleted, not just the link.
        Long address = add("AaaPostalAddress", "STREET", "1 Road").getLong("POSTALADDR_ID");
        add("SDOrgPostalAddr", "ORG_ID", child1, "POSTALADDR_ID", address);
        // The child's super group, notifications, history and theme go before the move.
        Long group = add("UserGroups", "NAME", "Child one").getLong("ID");
        // ISSUPERGROUP true makes this group child1's super group, which is expected to be deleted
        // together with its UserGroups row.
        add("UserGroupsAccMapping", "GROUPID", group, "ACCOUNTID", child1, "ISSUPERGROUP", true);
        Long notification = add("NotificationContent", "CONTENT", "hello").getLong("NOTIFICATIONCONTENTID");
        add("NotifyRulesAccountMapping", "NOTIFICATIONID", notification, "ACCOUNTID", child1);
        add("AccountHistory", "ORG_ID", child1, "DESCRIPTION", "created");
        // The key ends in child1's id, so only child1's personalization row is expected to go.
        add("GlobalPersonalize", "KEY", "theme_settings__" + child1, "VALUE", "dark");

        HashMap<String, Object> result = apiMerge("account", ADMIN, parent, child1, child2);

        // The whole map is the assertion message, so a failure shows the failure message and the
        // other entries.
        assertEquals(result.toString(), "Success", result.get(AccountMergeUtil.MERGE_STATUS_STRING));
        assertEquals(2, count("SiteDefinition", "ACCOUNTID", parent) + count("EMailDomainAccountMapping", "ACCOUNTID", parent));
        assertEquals(3, count("TechnicianAccountMapping", "ACCOUNTID", parent));
        assertEquals(2, count("SharedDomainAccMapping", "ACCOUNTID", parent));
        assertEquals(2, count("SharedDomainOUMapping", "MAPPINGID", parentMapping));
        assertEquals(0, count("CI", "CIID", ci) + count("AccountCIMapping", "ACCOUNTID", child1) + count("PortalAccounts", "ACCOUNTID", child2));
        assertEquals(0, count("AaaPostalAddress", "POSTALADDR_ID", address));
        assertEquals(0, count("UserGroups", "ID", group) + count("NotificationContent", "NOTIFICATIONCONTENTID", notification));
        assertEquals(0, count("AccountHistory", "ORG_ID", child1) + count("GlobalPersonalize", "KEY", "theme_settings__" + child1));
        // Each merged child loses its account rows, while parent keeps its own, as the next line
        // checks.
        assertEquals(0, count("SDOrganization", "ORG_ID", child1) + count("AccountDefinition", "ORG_ID", child2));
        assertEquals(1, count("SDOrganization", "ORG_ID", parent));
        // A successful merge leaves an AccountMergeDetails row with STATUS Success; its ERRORLOGID
        // names a SystemLog entry whose LOGTYPE is expected to be 2.
        DataObject history = rows("AccountMergeDetails", "STATUS", "Success");
        assertEquals(2, rows("SystemLog", "LOGID", history.getFirstValue("AccountMergeDetails", "ERRORLOGID")).getFirstValue("SystemLog", "LOGTYPE"));
        // child2 now resolves to parent through the merge history.
        assertEquals(parent, AccountMergeUtil.getInstance().getParentAccountId(child2));
    }

    @Test
    public void apiMergeRejectsEachBadRequestWithItsMessage() throws Exception {
        // A null request yields a result map with "Internal Error" instead of an exception.
        assertEquals("Internal Error", AccountMergeUtil.getInstance().merge((APIRequest) null).get(AccountMergeUtil.MERGE_FAILURE_MESSAGE));
        // Only the "account" entity is accepted.
        assertEquals("invalid entity for account merge", apiMerge("request", ADMIN, parent, child1).get(AccountMergeUtil.MERGE_FAILURE_MESSAGE));
        // User 2 holds SDTechnician but not SDAdmin, so the merge is refused, and the map also
        // carries an SDPAPIException under "exception".
        add("UserRole", "USERID", 2L, "ROLENAME", "SDTechnician");
        HashMap<String, Object> notAdmin = apiMerge("account", 2L, parent, child1);
        assertEquals("You are not authorized to perform this operation", notAdmin.get(AccountMergeUtil.MERGE_FAILURE_MESSAGE));
        assertTrue(notAdmin.get("exception") instanceof SDPAPIException);
        // An account whose AccountDefinition has ISACTIVE false is as invalid a parent as id 999,
        // which has no rows at all.
        Long inactive = add("SDOrganization", "NAME", "Closed").getLong("ORG_ID");
        add("AccountDefinition", "ORG_ID", inactive, "ISACTIVE", false);
        assertEquals("The parent account is invalid", apiMerge("account", ADMIN, inactive, child1).get(AccountMergeUtil.MERGE_FAILURE_MESSAGE));
        assertEquals("The parent account is invalid", apiMerge("account", ADMIN, 999L, child1).get(AccountMergeUtil.MERGE_FAILURE_MESSAGE));
        // The parent is listed among its own children.
        assertEquals("An account cannot be merged into itself", apiMerge("account", ADMIN, parent, child1, parent).get(AccountMergeUtil.MERGE_FAILURE_MESSAGE));
        // The message lists each invalid child in input order, comma-separated with no spaces,
        // inside brackets; the valid child1 is left out.
        assertEquals("Invalid child accounts : [" + inactive + ",999]",
                apiMerge("account", ADMIN, parent, child1, inactive, 999).get(AccountMergeUtil.MERGE_FAILURE_MESSAGE));
        // None of the rejected requests wrote a history row or removed child1.
        assertEquals(0, count("AccountMergeDetails", "PARENT_ACCOUNT_ID", parent));
        assertEquals(1, count("SDOrganization", "ORG_ID", child1));
    }

    @Test
    public void failedMergeFromCodeRollsBackAndRecordsFailed() throws Exception {
        add("SiteDefinition", "ACCOUNTID", child1, "SITENAME", "Child site");
        add("PortalAccounts", "ACCOUNTID", child1);
        // A table the merge deletes from is gone, so the merge fails after it has re-pointed the site.
        Persistence.getInstance().getConnection().createStatement().execute("DROP TABLE \"MailPortDetails\"");
        // getMergeMap builds the input map from a parent id, a JSONArray of child ids and the
        // user, and merge(map) writes its results back into that same map.
        HashMap<String, Object> map = AccountMergeUtil.getInstance().getMergeMap(parent, new JSONArray().put(child1), ADMIN);

        // The failure is recorded in the map instead of being thrown, so the asserts below run.
        AccountMergeUtil.getInstance().merge(map);

        assertEquals("Failed", map.get(AccountMergeUtil.MERGE_STATUS_STRING));
        assertTrue(map.get(AccountMergeUtil.MERGE_FAILURE_MESSAGE).toString().contains("MailPortDetails"));
        // The site had already been re-pointed before the failure, yet both of child1's rows are
        // back on child1, so the merge's changes were rolled back.
        assertEquals(2, count("SiteDefinition", "ACCOUNTID", child1) + count("PortalAccounts", "ACCOUNTID", child1));
        assertEquals(1, count("SDOrganization", "ORG_ID", child1));
        // The Failed history row is still there after the rollback, and its SystemLog message
        // contains "Error Message : ".
        DataObject history = rows("AccountMergeDetails", "STATUS", "Failed");
        DataObject log = rows("SystemLog", "LOGID", history.getFirstValue("AccountMergeDetails", "ERRORLOGID"));
        assertTrue(log.getFirstValue("SystemLog", "MESSAGE").toString().contains("Error Message : "));
        // A failed merge gives the child no parent.
        assertNull(AccountMergeUtil.getInstance().getParentAccountId(child1));
    }

    @Test
    public void mergeWithoutItsOwnTransactionIsUndoneWithTheCallers() throws Exception {
        // Setting MERGE_INSIDE_TRANSACTION to false makes this merge run inside the transaction
        // runInTransaction opens.
        HashMap<String, Object> map = AccountMergeUtil.getInstance().getMergeMap(parent, new JSONArray().put(child1), ADMIN);
        map.put(AccountMergeUtil.MERGE_INSIDE_TRANSACTION, false);
        try {
            SDTxHandler.runInTransaction(() -> {
                AccountMergeUtil.getInstance().merge(map);
                // Inside the caller's transaction, child1 is already gone.
                assertEquals(0, count("SDOrganization", "ORG_ID", child1));
                // Throwing makes runInTransaction roll back and rethrow, which undoes the merge
                // with the caller's work.
                throw new IllegalStateException("the caller fails");
            });
            // Reached only if no exception came out of runInTransaction.
            fail();
        } catch (IllegalStateException expected) {
            // The map still reads Success, even though the work was undone.
            assertEquals("Success", map.get(AccountMergeUtil.MERGE_STATUS_STRING));
        }
        // After the rollback, child1 exists again and no history row remains.
        assertEquals(1, count("SDOrganization", "ORG_ID", child1));
        assertEquals(0, count("AccountMergeDetails", "PARENT_ACCOUNT_ID", parent));
    }

    @Test
    public void mspOrganizationIsAChildOnlyWhenConfiguredAndKeepsItsOrganization() throws Exception {
        // Without the configuration row, the MSP organization cannot be a child.
        assertEquals("The MSP organization cannot be merged into another account",
                apiMerge("account", ADMIN, parent, msp).get(AccountMergeUtil.MERGE_FAILURE_MESSAGE));
        // This GlobalConfig row allows the MSP organization to be a child.
        add("GlobalConfig", "CATEGORY", "MSP_ACCOUNT_MERGE", "PARAMETER", "allowMSPAccountasChildDuringMerge", "PARAMVALUE", "true");
        add("UserRole", "USERID", 7L, "ROLENAME", "SDTechnician");
        // User 7 starts in department 0; after the merge it is expected in the department of msp's
        // new default site.
        add("UserDepartment", "USERID", 7L, "DEPTID", 0L);
        // The portal user's generated ID is expected later as the TECHNICIANID_AUTOID of msp's new
        // technician mapping.
        Long portalUser = add("PortalUsers", "USER_ID", 7L).getLong("ID");
        add("TechnicianAccountMapping", "ACCOUNTID", msp, "TECHNICIANID", 7L);
        add("SiteDefinition", "ACCOUNTID", msp, "SITENAME", "Old site");
        add("PortalAccounts", "ACCOUNTID", msp);
        add("PortalAccounts", "ACCOUNTID", child1);

        HashMap<String, Object> result = apiMerge("account", ADMIN, parent, msp, child1);

        assertEquals(result.toString(), "Success", result.get(AccountMergeUtil.MERGE_STATUS_STRING));
        // Of msp and child1, exactly one keeps its SDOrganization row and exactly one keeps its
        // PortalAccounts row.
        assertEquals(1, count("SDOrganization", "ORG_ID", msp) + count("SDOrganization", "ORG_ID", child1));
        assertEquals(1, count("PortalAccounts", "ACCOUNTID", msp) + count("PortalAccounts", "ACCOUNTID", child1));
        // setUp gives parent no site, so its one site is msp's Old site moved over.
        assertEquals(1, count("SiteDefinition", "ACCOUNTID", parent));
        // msp instead gets a new site marked ISDEFAULT, and that site's department is where user 7
        // now sits.
        DataObject site = rows("SiteDefinition", "ACCOUNTID", msp);
        assertEquals(true, site.getFirstValue("SiteDefinition", "ISDEFAULT"));
        Object department = rows("DepartmentDefinition", "SITEID", site.getFirstValue("SiteDefinition", "SITEID"))
                .getFirstValue("DepartmentDefinition", "DEPTID");
        assertEquals(department, rows("UserDepartment", "USERID", 7L).getFirstValue("UserDepartment", "DEPTID"));
        // msp's new technician mapping points at the portal user, while the old mapping on
        // technician 7 has moved to parent.
        assertEquals(portalUser, rows("TechnicianAccountMapping", "ACCOUNTID", msp).getFirstValue("TechnicianAccountMapping", "TECHNICIANID_AUTOID"));
        assertEquals(1, count("TechnicianAccountMapping", "ACCOUNTID", parent));
        // msp is given a super-group mapping after the merge.
        assertEquals(true, rows("UserGroupsAccMapping", "ACCOUNTID", msp).getFirstValue("UserGroupsAccMapping", "ISSUPERGROUP"));
    }

    @Test
    public void parentLookupMatchesWholeIdsOfSuccessfulMergesAndFollowsChains() throws Exception {
        // CHILD_ACCOUNT_IDS holds JSON-array text; 12 appears inside "112" and in a Failed row,
        // yet the lookup for 12 returns null, so only whole ids in Success rows count.
        add("AccountMergeDetails", "STATUS", "Success", "PARENT_ACCOUNT_ID", 50L, "CHILD_ACCOUNT_IDS", "[112,120]");
        add("AccountMergeDetails", "STATUS", "Failed", "PARENT_ACCOUNT_ID", 60L, "CHILD_ACCOUNT_IDS", "[12]");
        assertNull(AccountMergeUtil.getInstance().getParentAccountId(12L));
        assertEquals(Long.valueOf(50), AccountMergeUtil.getInstance().getParentAccountId(120L));
        // Chain: 5 was merged into 9 and 9 into 20, so 5 resolves to 20.
        add("AccountMergeDetails", "STATUS", "Success", "PARENT_ACCOUNT_ID", 9L, "CHILD_ACCOUNT_IDS", "[5]");
        add("AccountMergeDetails", "STATUS", "Success", "PARENT_ACCOUNT_ID", 20L, "CHILD_ACCOUNT_IDS", "[3,9]");
        assertEquals(Long.valueOf(20), AccountMergeUtil.getInstance().getParentAccountId(5L));
    }
}
