/*
 * Request item for one contact change, carried in the contacts list of ContactUpdateRequestModel;
 * each constructor fills a different subset of fields and leaves the rest null or 0.
 */
package com.alibaba.aliedu.contacts.model;

import java.util.ArrayList;

public class ContactItemRequest {
    public int action;
    public int folderType;
    public String itemId;
    public String email;

    public String name;
    public String remark;
    public String nameInPinyin;
    public String nameinJianpin;
    public String mobile;
    public String folderId;
    public ArrayList<ContactExtend> extend;

    public ContactItemRequest(int action, int folderType, String itemId, String email) {
        super();
        this.action = action;
        this.itemId = itemId;
        this.email = email;
        this.folderType = folderType;
    }

    /**
     * Stores its string in name, not email, and leaves itemId, email and extend null.
     */
    public ContactItemRequest(int action, int folderType, String email2) {
        super();
        this.action = action;
        this.folderType = folderType;
        this.name = email2;
    }

    /**
     * Only this constructor creates an empty extend list; the other two leave it null until
     * setExtent is called.
     */
    public ContactItemRequest(int action, int folderType, String itemId, String email, String name,
            String mobile, String remark) {
        this(action, folderType, itemId, email);
        this.name = name;
        this.mobile = mobile;
        this.remark = remark;
        this.extend = new ArrayList<ContactExtend>();
    }
    
    public void setExtent(ArrayList<ContactExtend> extend){
    	this.extend = extend;
    }

}
