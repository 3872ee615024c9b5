/*
 * Request serialized by the inherited toJson into itemId and onlyBody and aimed at
 * ApiEndpoints.getMailDetailUrl; the no-argument constructor leaves itemId null and onlyBody
 * false.
 */
package com.alibaba.aliedu.push.syncapi.entity;

import com.alibaba.aliedu.push.syncapi.config.ApiEndpoints;

/**
 * 获取邮件详细信息
 */
public class MailDetailRequestEntity extends BaseRequestJsonEntity {

    @Override
    public String getBaseUri() {
        return ApiEndpoints.getMailDetailUrl();
    }

    public MailDetailRequestEntity() {
    }

    public MailDetailRequestEntity(String itemId, boolean onlyBody) {
        this.onlyBody = onlyBody;
        this.itemId = itemId;
    }

    // 请求消息ID
    public String itemId;

    // 是否只是邮件体
    public boolean onlyBody;

}
