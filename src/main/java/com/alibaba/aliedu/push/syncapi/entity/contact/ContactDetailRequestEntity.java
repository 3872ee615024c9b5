/*
 * Asks the company contact endpoint for the details of one contact, identified by email address.
 * The email is the only field and can be set through the constructor or the setter.
 */
package com.alibaba.aliedu.push.syncapi.entity.contact;

import com.alibaba.aliedu.push.syncapi.config.ApiEndpoints;
import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;

public class ContactDetailRequestEntity extends BaseRequestJsonEntity {

    public ContactDetailRequestEntity(String email) {
        this.email = email;

    }

    @Override
    public String getBaseUri() {
        return ApiEndpoints.getCompanyContactUrl();
    }

    private String email;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
