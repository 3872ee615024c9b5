/*
 * Group operation request that adds a list of member accounts to delete to the administrator
 * account and group id held by its parent model.
 */
package com.alibaba.aliedu.contacts.model;

import java.util.ArrayList;

public class GroupRemoveMemberRequestModel extends GroupOperateBaseRequestModel {
    /**
     * 删除的群成员组
     */
    private ArrayList<String> deletedAliasAccounts;

    public GroupRemoveMemberRequestModel() {

    }

    /**
     * Stores a reference to the passed list, not a copy, so later changes to that list show up in
     * this request.
     */
    public GroupRemoveMemberRequestModel(String aliasAccount, String groupId, ArrayList<String> deletedAliasAccounts) {
        super(aliasAccount,groupId);
        this.deletedAliasAccounts = deletedAliasAccounts;
    }

    public ArrayList<String> getDeletedAliasAccounts() {
        return deletedAliasAccounts;
    }

    public void setDeletedAliasAccounts(ArrayList<String> deletedAliasAccounts) {
        this.deletedAliasAccounts = deletedAliasAccounts;
    }

}
