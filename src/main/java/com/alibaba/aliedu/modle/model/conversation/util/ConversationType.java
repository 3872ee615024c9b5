package com.alibaba.aliedu.modle.model.conversation.util;

/**
 * The kinds of conversation the message list shows; each has its own model in ModelManager.
 */
public enum ConversationType {
    Chat, Notification, HomeWork, Assistant, Service
}
