/*
 * Callers set the public fields directly, and the width and height nested in ExtInfo give the
 * requested thumbnail size.
 */
package com.alibaba.aliedu.push.syncapi.entity;

import com.alibaba.aliedu.contacts.model.BaseJsonModel;

/**
 * 消息图片缩略图请求的data：{"mailId","fileId","extInfo":{"width","height"}}，ToJson的结果也用作图片缓存的key。
 */
public class MessageImgEntity extends BaseJsonModel {
    public String mailId;
    public String fileId;
    public ExtInfo extInfo;

    public static class ExtInfo {
        public int width;
        public int height;
    }
}
