/*
 * Pairs a role name with a selection flag for a selectable list. The one-argument constructor
 * delegates with select set to false. Both values can be changed later through setters.
 */
package com.alibaba.aliedu.contacts.model;

public class RoleNameModel {
    private String roleName;
    private boolean select;

    public RoleNameModel(String roleName){
        this(roleName, false);
    }

    public RoleNameModel(String roleName, boolean select) {
        this.roleName = roleName;
        this.select = select;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
