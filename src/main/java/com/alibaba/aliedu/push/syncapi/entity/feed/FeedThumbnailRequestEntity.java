/*
 * There are no setters: the constructor records the account, picture url and mail id and nests the
 * requested width and height in a new ExtInfo. The constructor arguments therefore fully decide
 * the JSON that also serves as the cache key.
 */
package com.alibaba.aliedu.push.syncapi.entity.feed;

import com.alibaba.aliedu.contacts.model.BaseJsonModel;

/**
 * 公众号消息图片缩略图请求的data：{"account","url","mailId","extInfo":{"width","height"}}，ToJson的结果也用作图片缓存的key。
 */
public class FeedThumbnailRequestEntity extends BaseJsonModel {
    private String account;
    private String url;
    private String mailId;
    private ExtInfo extInfo;

    public FeedThumbnailRequestEntity(String account, String url, String mailId, int width, int height) {
        this.account = account;
        this.url = url;
        this.mailId = mailId;
        this.extInfo = new ExtInfo();
        this.extInfo.width = width;
        this.extInfo.height = height;
    }

    public static class ExtInfo {
        public int width;
        public int height;
    }
}
