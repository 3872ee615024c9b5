package com.alibaba.aliedu.contacts.model;

import java.util.ArrayList;

public class GroupInviteRequestModel extends GroupOperateBaseRequestModel{

	// 邀请的账号地址
	private ArrayList<String> addedAliasAccounts;
	
	public GroupInviteRequestModel(){
		super(); 
	}
	/**
	 * The parent takes the admin account and the group ID. The added accounts sit between them in
	 * this argument list.
	 */
	public GroupInviteRequestModel(String aliasAccount, 
			ArrayList<String> addedAliasAccounts,String groupId) {
		super(aliasAccount, groupId); 
		this.addedAliasAccounts = addedAliasAccounts; 
	}
	
	public ArrayList<String> getAddedAliasAccounts() {
		return addedAliasAccounts;
	}

	public void setAddedAliasAccounts(ArrayList<String> addedAliasAccounts) {
		this.addedAliasAccounts = addedAliasAccounts;
	}

}
