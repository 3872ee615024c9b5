/*
 * Request body for the public-account detail call: it holds one account string and points
 * getBaseUri at the public-account detail endpoint.
 */
package com.alibaba.aliedu.push.syncapi.entity.feed;

import com.alibaba.aliedu.push.syncapi.config.ApiEndpoints;
import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;

public class FeedDetailRequestEntity extends BaseRequestJsonEntity {
    private String publicAccount;
    /**
     * The constructor argument is stored as the account unchanged, with no check, so a null
     * account stays null.
     */
    public FeedDetailRequestEntity(String address) {
        this.publicAccount=address;
    }

    public String getPublicAccount() {
        return publicAccount;
    }

    public void setPublicAccount(String publicAccount) {
        this.publicAccount = publicAccount;
    }

    @Override
    public String getBaseUri() {
        return ApiEndpoints.getPublicAccountDetailUrl();
    }
}
