package com.alibaba.aliedu.contacts.model;

/**
 * One row of the contact search results. The type says what the row is: 1 a contact (the
 * default), 2 a group, 3 a section header (only the display name is shown), 4 a public account.
 */
public class SearchViewModel {
    private int type = 1;
    private String email;
    private String displayName;
    private String mobile;
    /**
     * The raw mobile_visiable == 1 value: 1 means the number is hidden.
     */
    private boolean mobilePrivate;
    /**
     * The contact's class (the row's title column).
     */
    private String className;
    private int groupType;
    /**
     * The contact's title (display_name_source), e.g. the role in the school.
     */
    private String title;
    private int userType;
    private long accountRoleId;

    public SearchViewModel(String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
    }

    public SearchViewModel(String email, String displayName, String mobile, boolean mobilePrivate,
            String className, int groupType) {
        this.email = email;
        this.displayName = displayName;
        this.mobile = mobile;
        this.mobilePrivate = mobilePrivate;
        this.className = className;
        this.groupType = groupType;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getClassName() {
        return className;
    }

    public String getMobile() {
        return mobile;
    }

    public boolean isMobilePrivate() {
        return mobilePrivate;
    }

    public int getGroupType() {
        return groupType;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public long getAccountRoleId() {
        return accountRoleId;
    }

    public void setAccountRoleId(long accountRoleId) {
        this.accountRoleId = accountRoleId;
    }
}
