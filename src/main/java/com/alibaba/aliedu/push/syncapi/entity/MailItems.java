/*
 * Holds the mails that one folder's sync returned, on top of the shared fields of
 * SyncBaseMailItems.
 */
package com.alibaba.aliedu.push.syncapi.entity;

import java.util.List;

/**
 * 一个文件夹的邮件同步结果。
 */
public class MailItems extends SyncBaseMailItems {
    public List<Mail> items;

    public List<Mail> getItems() {
        return items;
    }

    public void setItems(List<Mail> items) {
        this.items = items;
    }
}
