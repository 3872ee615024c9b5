/*
 * Callback for loadLatestMessage; onLatestMessageLoaded does nothing unless overridden.
 */
package com.alibaba.aliedu.contacts.controller;

import com.alibaba.aliedu.contacts.model.groupspace.AlbumMessage;

public class AlbumMessageCallback {

    /**
     * 在异步线程调用
     */
    public void onLatestMessageLoaded(AlbumMessage message) {
    }
}
