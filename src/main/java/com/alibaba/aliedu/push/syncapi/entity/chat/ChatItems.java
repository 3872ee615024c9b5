/*
 * Holds a list of Chat records as a public field with getter and setter, on top of
 * SyncBaseMailItems.
 */
package com.alibaba.aliedu.push.syncapi.entity.chat;

import com.alibaba.aliedu.modle.Chat;
import com.alibaba.aliedu.push.syncapi.entity.SyncBaseMailItems;

import java.util.List;

public class ChatItems extends SyncBaseMailItems {

    public List<Chat> getItems() {
        return items;
    }

    public void setItems(List<Chat> items) {
        this.items = items;
    }

    public List<Chat> items;
}
