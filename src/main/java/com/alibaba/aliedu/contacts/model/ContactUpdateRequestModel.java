/*
 * Wraps a list of ContactItemRequest objects for serialization through the inherited ToJson; every
 * constructor starts with a new empty list.
 */
package com.alibaba.aliedu.contacts.model;

import java.util.ArrayList;

public class ContactUpdateRequestModel extends BaseJsonModel {
    
    public ArrayList<ContactItemRequest> contacts;

    public ContactUpdateRequestModel(ArrayList<String> ids, int action, int folderType) {
        contacts = new ArrayList<ContactItemRequest>();
        // Each id fills both itemId and email; an empty ids list gives an empty contacts list, and
        // a null one throws NullPointerException in the loop.
        for (String itemId : ids) {
            contacts.add(new ContactItemRequest(action, folderType, itemId, itemId));
        }
    }
    
    public ContactUpdateRequestModel(int action, int folderType, String email) {
        contacts = new ArrayList<ContactItemRequest>();
        contacts.add(new ContactItemRequest(action, folderType, email));
    }

    public ContactUpdateRequestModel() {
        contacts = new ArrayList<ContactItemRequest>();
    }

}
