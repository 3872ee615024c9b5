/*
 * Holds one role of a user, built either from raw column values or from an Account. Both
 * constructors set parent by comparing the type with Account.TYPE_PARENT. They set admin by
 * testing the admin flag for 1. After construction, every field can be changed through its setter.
 */
package com.alibaba.aliedu.contacts.model;

public class RoleModel {

    private String roleMail;
    private String roleDisplayName;
    private String roleName;
    /**
     * This field is package-visible, unlike the others. Only the constructors keep it in step with
     * roleType, so calling setRoleType leaves it unchanged.
     */
    boolean parent;
    private int status;
    private int roleType;
    private long id;
    private String sourceId;
    private boolean admin;


    /**
     * isAdmin is an int flag, and only 1 makes admin true. parent is true only when accountType
     * equals Account.TYPE_PARENT; any other type gives false.
     */
    public RoleModel(long id, String sourceId, String email, String displayName, String roleName, int accountType, int accountStatus, int isAdmin) {
        this.id = id;
        this.sourceId = sourceId;
        this.roleMail = email;
        this.roleDisplayName = displayName;
        this.roleName = roleName;
        this.roleType = accountType;
        this.status = accountStatus;
        this.parent = accountType == Account.TYPE_PARENT;
        this.admin = isAdmin == 1;
    }

    /**
     * A null account leaves every field at its default: null strings, zero for id, type and
     * status, and false for both flags. roleDisplayName is taken from getData, and roleName from
     * getAccountDisplayName.
     */
    public RoleModel(Account account) {
        if (account != null) {
            this.id = account.getId();
            this.sourceId = account.getSourceId();
            this.roleMail = account.getAccountName();
            this.roleDisplayName = account.getData();
            this.roleName = account.getAccountDisplayName();
            this.roleType = account.getAccountType();
            this.status = account.getAccountStatus();
            this.parent = account.getAccountType() == Account.TYPE_PARENT;
            this.admin = account.getRoleIsAdmin() == 1;
        }
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public String getRoleMail() {
        return roleMail;
    }

    public void setRoleMail(String roleMail) {
        this.roleMail = roleMail;
    }

    public String getRoleDisplayName() {
        return roleDisplayName;
    }

    public void setRoleDisplayName(String roleDisplayName) {
        this.roleDisplayName = roleDisplayName;
    }

    public int getRoleType() {
        return roleType;
    }

    public void setRoleType(int roleType) {
        this.roleType = roleType;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isParent() {
        return parent;
    }

    public void setParent(boolean parent) {
        this.parent = parent;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }
}
