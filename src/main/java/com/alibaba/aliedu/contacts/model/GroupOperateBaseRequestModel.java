/*
 * Carries the two fields shared by group operation requests, the administrator account and the
 * target group id, as a JSON model. Subclasses such as the member-removal request add their own
 * payload on top of these fields.
 */
package com.alibaba.aliedu.contacts.model;

public class GroupOperateBaseRequestModel extends BaseJsonModel {
    /**
     * 管理员邮箱
     */
    protected String aliasAccount;

    /**
     * 操作群的ID
     */
    protected String groupId;

    /**
     * Leaves both fields null, so they stay unset until the setters are called.
     */
    public GroupOperateBaseRequestModel() {

    }

    public GroupOperateBaseRequestModel(String aliasAccount, String groupId) {
        this.aliasAccount = aliasAccount;
        this.groupId = groupId;
    }

    public String getAliasAccount() {
        return aliasAccount;
    }

    public void setAliasAccount(String aliasAccount) {
        this.aliasAccount = aliasAccount;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
