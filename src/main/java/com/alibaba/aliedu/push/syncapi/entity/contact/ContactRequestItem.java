/*
 * One contact entry sent in an update request, holding folder, identity, name forms, mobile,
 * remark and an extension list. The three constructors cover different uses: identifying an entry
 * by item id and email, an entry with a name only, or a full entry that chains to the first and
 * starts an empty extension list. The action field is inherited from Item.
 */
package com.alibaba.aliedu.push.syncapi.entity.contact;

import com.alibaba.aliedu.push.syncapi.entity.Item;

import java.util.ArrayList;

public class ContactRequestItem extends Item {
    private String folderId;
    private int folderType;
    private String itemId;
    private String email;
    private String name;
    private String nameInPinyin;
    private String nameinJianpin;
    private String mobile;
    private String remark;

    private ArrayList<ContactRequestItemExtend> extend;

    /**
     * Sets only action, folder type, item id and email; name, mobile, remark and extend stay null.
     */
    public ContactRequestItem(int action, int folderType, String itemId, String email) {
        this.action = action;
        this.itemId = itemId;
        this.email = email;
        this.folderType = folderType;
    }

    /**
     * Leaves itemId and email null. UpdateContactRequestEntity passes its emptyFolderId here, so
     * that value travels as the name.
     */
    public ContactRequestItem(int action, int folderType, String name) {
        this.action = action;
        this.folderType = folderType;
        this.name = name;
    }

    public ContactRequestItem(int action, int folderType, String itemId, String email, String name, String mobile, String remark) {
        // Chaining to the four-argument constructor sets action, folder type, item id and email
        // before the extra fields.
        this(action, folderType, itemId, email);
        this.name = name;
        this.mobile = mobile;
        this.remark = remark;
        // This is the only constructor that starts extend as an empty list rather than null.
        this.extend = new ArrayList<ContactRequestItemExtend>();
    }

    /**
     * setExtent and setExtend both replace the same extension list.
     */
    public void setExtent(ArrayList<ContactRequestItemExtend> extend) {
        this.extend = extend;
    }

    public int getFolderType() {
        return folderType;
    }

    public void setFolderType(int folderType) {
        this.folderType = folderType;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public String getNameInPinyin() {
        return nameInPinyin;
    }

    public void setNameInPinyin(String nameInPinyin) {
        this.nameInPinyin = nameInPinyin;
    }

    public String getNameinJianpin() {
        return nameinJianpin;
    }

    public void setNameinJianpin(String nameinJianpin) {
        this.nameinJianpin = nameinJianpin;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public ArrayList<ContactRequestItemExtend> getExtend() {
        return extend;
    }

    public void setExtend(ArrayList<ContactRequestItemExtend> extend) {
        this.extend = extend;
    }
}
