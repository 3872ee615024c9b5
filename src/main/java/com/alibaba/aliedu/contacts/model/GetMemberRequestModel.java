/*
 * Request body pairing a target account with the caller's own account, serialized to JSON by the
 * inherited ToJson.
 */
package com.alibaba.aliedu.contacts.model;

public class GetMemberRequestModel extends BaseJsonModel{
    public String targetAliasAccount; // 好友账号
    public String myAliasAccount; // 我的账号
    
   
    public GetMemberRequestModel(String targetAliasAccount, String myAliasAccount) {
        super();
        this.targetAliasAccount = targetAliasAccount;
        this.myAliasAccount = myAliasAccount; 
    }
}
