/*
 * Send request whose mails list carries the Chat entries being sent.
 */
package com.alibaba.aliedu.modle;

import java.util.ArrayList;

/**
 * 聊天信息发送的request
 */
public class UpdateRequestChat extends BaseJsonModel {
    public ArrayList<Chat> mails = new ArrayList<Chat>();//聊天信息List
}
