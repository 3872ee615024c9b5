/*
 * Request body for creating a group, holding its name, its account and its member accounts; the
 * inherited ToJson writes these private fields by name through Gson.
 */
package com.alibaba.aliedu.contacts.model;

import java.util.ArrayList;

public class GroupCreateRequestModel extends BaseJsonModel {
    private String groupName; // 新建组名称
    private String aliasAccount; // 新建组账号
    private ArrayList<String> memberAliasAccounts; // 新建组成员账号列表
    
    public GroupCreateRequestModel(){
    	super();
    }
    
    public GroupCreateRequestModel(String groupName, 
    		String aliasAccount, ArrayList<String> memberAliasAccounts) {
        this.groupName = groupName;
        this.aliasAccount = aliasAccount; 
        // The member list is stored as passed, not copied, so later changes to the caller's list
        // show up in the JSON.
        this.memberAliasAccounts = memberAliasAccounts;
    }


	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getAliasAccount() {
		return aliasAccount;
	}

	public void setAliasAccount(String aliasAccount) {
		this.aliasAccount = aliasAccount;
	}

	public ArrayList<String> getMemberAliasAccounts() {
		return memberAliasAccounts;
	}

	public void setMemberAliasAccounts(ArrayList<String> memberAliasAccounts) {
		this.memberAliasAccounts = memberAliasAccounts;
	}

  
}
