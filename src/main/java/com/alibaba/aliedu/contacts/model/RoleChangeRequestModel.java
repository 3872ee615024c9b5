/*
 * JSON request naming an account and the role suffix to change it to, both set once in the
 * constructor.
 */
package com.alibaba.aliedu.contacts.model;

public class RoleChangeRequestModel extends BaseJsonModel{
    public String aliasAccount;
    public String roleSuffixName;

    public RoleChangeRequestModel(String aliasAccount, String roleSuffixName){
        this.aliasAccount = aliasAccount;
        this.roleSuffixName = roleSuffixName;
    }
}
