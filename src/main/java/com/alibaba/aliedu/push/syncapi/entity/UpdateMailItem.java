/*
 * Adds to the per-item update result what the server assigned to a sent mail: its messageId, and
 * the attachments and resources as Attach lists carrying their server ids. All three are plain
 * fields with getters and setters and stay null until something sets them.
 */
package com.alibaba.aliedu.push.syncapi.entity;

import com.alibaba.aliedu.modle.Attach;

import java.util.List;

/**
 * 邮件（聊天、通知）更新返回的一项：服务端生成的messageId，以及附件、资源的服务端id。
 */
public class UpdateMailItem extends UpdateItem {
    public String messageId;
    public List<Attach> attachList;
    public List<Attach> resourceList;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public List<Attach> getAttachList() {
        return attachList;
    }

    public void setAttachList(List<Attach> attachList) {
        this.attachList = attachList;
    }

    public List<Attach> getResourceList() {
        return resourceList;
    }

    public void setResourceList(List<Attach> resourceList) {
        this.resourceList = resourceList;
    }
}
