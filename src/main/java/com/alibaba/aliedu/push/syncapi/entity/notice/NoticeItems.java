/*
 * Sync result of one notice folder: a list of Notice models, with getter and setter, added to the
 * common fields of SyncBaseMailItems.
 */
package com.alibaba.aliedu.push.syncapi.entity.notice;

import com.alibaba.aliedu.modle.Notice;
import com.alibaba.aliedu.push.syncapi.entity.SyncBaseMailItems;

import java.util.List;

/**
 * 一个通知文件夹的同步结果。
 */
public class NoticeItems extends SyncBaseMailItems {
    public List<Notice> items;

    public List<Notice> getItems() {
        return items;
    }

    public void setItems(List<Notice> items) {
        this.items = items;
    }
}
