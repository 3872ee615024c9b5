/*
 * Adds one private text field, with getter and setter, to the status inherited from
 * BaseResponseEntity.
 */
package com.alibaba.aliedu.push.syncapi.entity.feed;

import com.alibaba.aliedu.push.syncapi.entity.BaseResponseEntity;

/**
 * 公众号详情：desc is the account's description.
 */
public class FeedDetailResponseEntity extends BaseResponseEntity {
    private String desc;

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
