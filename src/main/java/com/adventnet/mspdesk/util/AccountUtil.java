package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

public class AccountUtil {

    private static final AccountUtil accountUtil = new AccountUtil();

    public static AccountUtil getInstance() {
        return accountUtil;
    }

    /**
     * The service provider's own organization, or null when no organization is marked as it.
     */
    public Long getMSPOrganization() throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SDOrganization", "ISMSPORG"), true, QueryConstants.EQUAL);
        return (Long) DataAccessUtil.getInstance().get("SDOrganization", criteria).getFirstValue("SDOrganization", "ORG_ID");
    }

    /**
     * The account's name, or null when there is no such account.
     */
    public String getAccountName(Long accountId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), accountId, QueryConstants.EQUAL);
        return (String) DataAccessUtil.getInstance().get("SDOrganization", criteria).getFirstValue("SDOrganization", "NAME");
    }

    public boolean isInactiveAccount(Long accountId) throws Exception {
        return Boolean.FALSE.equals(getAccountDefinition("ORG_ID", accountId).getFirstValue("AccountDefinition", "ISACTIVE"));
    }

    /**
     * The account whose login URL is the given path segment, or null when there is none.
     */
    public Long getAccountForLoginUrl(String loginUrl) throws Exception {
        return (Long) getAccountDefinition("LOGINURL", loginUrl).getFirstValue("AccountDefinition", "ORG_ID");
    }

    private DataObject getAccountDefinition(String columnName, Object value) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AccountDefinition", columnName), value, QueryConstants.EQUAL);
        return DataAccessUtil.getInstance().get("AccountDefinition", criteria);
    }

    /**
     * Adds a default site with one department to the account, and returns the site's id.
     */
    public Long createDefaultSiteForAccount(Long accountId) throws Exception {
        Row site = new Row("SiteDefinition");
        site.set("ACCOUNTID", accountId);
        site.set("SITENAME", "Default Site");
        site.set("ISDEFAULT", true);
        add(site);
        Row department = new Row("DepartmentDefinition");
        department.set("SITEID", site.get("SITEID"));
        department.set("DEPTNAME", "Default Department");
        add(department);
        return site.getLong("SITEID");
    }

    /**
     * Adds a group named after the account and maps it to the account as its super group.
     */
    public void createSuperGroupForAccount(Long accountId, String accountName, Boolean isSystemGroup) throws Exception {
        Row group = new Row("UserGroups");
        group.set("NAME", accountName);
        group.set("ISSYSTEMGROUP", isSystemGroup);
        add(group);
        Row mapping = new Row("UserGroupsAccMapping");
        mapping.set("GROUPID", group.get("ID"));
        mapping.set("ACCOUNTID", accountId);
        mapping.set("ISSUPERGROUP", true);
        add(mapping);
    }

    private void add(Row row) throws Exception {
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        dob.addRow(row);
        DataAccessUtil.getInstance().add(dob);
    }
}
