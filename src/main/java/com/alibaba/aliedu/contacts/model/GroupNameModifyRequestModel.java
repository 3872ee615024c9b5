package com.alibaba.aliedu.contacts.model;

/**
 * Request of /v1/shisheng/groupmodify: the admin alias account, the group ID and the group's new
 * name.
 */
public class GroupNameModifyRequestModel extends GroupOperateBaseRequestModel {
    /**
     * 新的群名称
     */
    private String groupName;

    public GroupNameModifyRequestModel(String aliasAccount, String groupId, String groupName) {
        super(aliasAccount, groupId);
        this.groupName = groupName;
    }
}
