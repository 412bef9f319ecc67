package com.adventnet.mspdesk.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.manageengine.sdpod.v3api.APIRequest;
import com.manageengine.sdpod.v3api.InputData;

import org.json.JSONObject;

/**
 * An example merge that does the API framework's part. It puts an MSP organization, an SDAdmin user and three
 * accounts with data into the database, merges two of the accounts into the third through merge(APIRequest),
 * and prints the result and the account that a merged account now lives in.
 */
public class AccountMergeExample {

    private static final Long ADMIN_ID = 1L;

    public static void main(String[] args) throws Exception {
        if (AccountUtil.getInstance().getMSPOrganization() == null) {
            addAccount("MSP", true);
        }
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", ADMIN_ID)) {
            add("UserRole", "USERID", ADMIN_ID, "ROLENAME", "SDAdmin");
        }
        Long parentId = addAccount("Parent", false);
        Long[] childIds = {addAccount("Child one", false), addAccount("Child two", false)};
        for (Long accountId : new Long[]{parentId, childIds[0], childIds[1]}) {
            // One row on each path: re-pointed, merged on a composite key (a duplicate here), and deleted.
            add("SiteDefinition", "ACCOUNTID", accountId, "SITENAME", "Site of " + accountId);
            add("TechnicianAccountMapping", "ACCOUNTID", accountId, "TECHNICIANID", ADMIN_ID);
            add("PortalAccounts", "ACCOUNTID", accountId);
        }
        APIRequest apiRequest = new APIRequest();
        apiRequest.entity = new APIRequest.Entity("account");
        apiRequest.userId = ADMIN_ID;
        apiRequest.inputData = new InputData(new JSONObject(
                "{\"parent_account_id\": " + parentId + ", \"child_account_ids\": [" + childIds[0] + ", " + childIds[1] + "]}"));
        System.out.println("Merge result: " + AccountMergeUtil.getInstance().merge(apiRequest));
        System.out.println("Account " + childIds[0] + " now lives in account " + AccountMergeUtil.getInstance().getParentAccountId(childIds[0]));
    }

    /** Adds an account (its SDOrganization and AccountDefinition rows) and returns its id. */
    public static Long addAccount(String name, boolean isMSPOrganization) throws Exception {
        Long accountId = add("SDOrganization", "NAME", name, "ISMSPORG", isMSPOrganization).getLong("ORG_ID");
        add("AccountDefinition", "ORG_ID", accountId);
        return accountId;
    }

    /** Adds a row of the given columns and values, and returns it with its generated values. */
    public static Row add(String tableName, Object... columnsAndValues) throws Exception {
        Row row = new Row(tableName);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        dob.addRow(row);
        DataAccessUtil.getInstance().add(dob);
        return row;
    }
}
