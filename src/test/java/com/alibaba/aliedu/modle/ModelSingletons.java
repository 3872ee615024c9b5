package com.alibaba.aliedu.modle;

import android.content.Context;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static state from one test class to the next but gives each test a new
 * application (and database). The models are one per process and keep the context they were made
 * with, so a test starts them afresh on its own application.
 */
final class ModelSingletons {

    private static final String[][] FIELDS = {
            {"com.alibaba.aliedu.modle.ModelManager", "instance"},
            {"com.alibaba.aliedu.modle.NotificationModel", "sInstance"},
            {"com.alibaba.aliedu.modle.SendMessageHelper", "mInstance"},
            {"com.alibaba.aliedu.modle.model.ChatConversationModel", "sInstance"},
            {"com.alibaba.aliedu.modle.model.NotificationConversationModel", "sInstance"},
            {"com.alibaba.aliedu.modle.model.HomeworkConversationModel", "sInstance"},
            {"com.alibaba.aliedu.modle.model.AssistantConversationModel", "sInstance"},
            {"com.alibaba.aliedu.send.ChatSendManager", "instance"},
            {"com.alibaba.aliedu.send.NotificationSendManager", "instance"},
            {"com.alibaba.aliedu.send.HomeworkSendManager", "instance"},
            {"com.alibaba.aliedu.contacts.controller.ContactController", "instance"},
            {"com.alibaba.aliedu.modle.AliEduAccountModel", "mInstance"},
            {"com.alibaba.aliedu.contacts.common.ContactsAccountManager", "currentAccount"},
    };

    private ModelSingletons() {
    }

    static void reset(Context application) throws Exception {
        for (String[] f : FIELDS) {
            set(f[0], f[1], null);
        }
        set("com.alibaba.aliedu.modle.AliEduAccountModel", "context", application);
    }

    private static void set(String className, String fieldName, Object value) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, value);
    }
}
