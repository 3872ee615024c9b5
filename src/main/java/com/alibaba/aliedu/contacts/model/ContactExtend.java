/*
 * Turns one typed contact detail (a MIME type, a type code and its value) into a label and value
 * pair. The MIME type becomes a flag through ContactExtendKeys, and the flag picks which label
 * table translates the type code.
 */
package com.alibaba.aliedu.contacts.model;

import com.alibaba.aliedu.contacts.provider.ContactExtendKeys;

public class ContactExtend{
    
    public String name, value;
    public int flag;

    public ContactExtend(String mimeType, int typeCode, String value) {
        // Flags 1 to 8 have label tables below; any other flag leaves name null, while value is
        // still set.
        flag = ContactExtendKeys.MimeType.getFlag(mimeType);
        this.value = value;
        // map the type code to a label according to the kind of entry
        switch (flag) {
        case 1:
            name = ContactExtendKeys.Phone.getLabel(typeCode);
            break;
        case 2:
            name = ContactExtendKeys.Url.getLabel(typeCode);
            break;
        case 3:
            name = ContactExtendKeys.Name.getLabel(typeCode);
            break;
        case 4:
            name = ContactExtendKeys.Email.getLabel(typeCode);
            break;
        case 5:
            name = ContactExtendKeys.Im.getLabel(typeCode);
            break;
        case 6:
            name = ContactExtendKeys.Event.getLabel(typeCode);
            break;
        case 7:
            name = ContactExtendKeys.Relation.getLabel(typeCode);
            break;
        case 8:
            name = ContactExtendKeys.Address.getLabel(typeCode);
            break;
        }
    }
}
