/*
 * Clears the chat code's static state and makes the app's two message services bindable under
 * Robolectric. reset nulls listed static fields by reflection and empties SendFactory's
 * sendersByType map. It then creates each service and registers its onBind binder with the shadow
 * application for that service's intent action, restricted to the app's package. It must run
 * before any code binds either service, and it takes the application the test runs in.
 */
package com.alibaba.aliedu.chat;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.alibaba.aliedu.model.service.MessageDataModelService;
import com.alibaba.aliedu.model.service.MessageDataModelServiceProxy;
import com.alibaba.aliedu.model.service.SendMessageService;
import com.alibaba.aliedu.model.service.SendMessageServiceProxy;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the chat tests need beyond AppStateReset: the chat area's other singletons forgotten
 * (audio, voice-to-text, the per-type senders), and the app's two message services answering
 * their bindings, as the system would.
 */
final class ChatSingletons {

    /**
     * Pairs of fully qualified class name and static field name that reset sets to null;
     * Class.forName throws if a listed class is missing, so the test's setup fails instead of
     * running with old state.
     */
    private static final String[][] FIELDS = {
            {"com.alibaba.aliedu.chat.audio.ChatAudioManager", "instance"},
            {"com.alibaba.aliedu.chat.loader.AudioLoader", "instance"},
            {"com.alibaba.aliedu.chat.loader.VoiceTransLoader", "sInstance"},
    };

    private ChatSingletons() {
    }

    static void reset(Application application) throws Exception {
        for (String[] f : FIELDS) {
            ReflectionHelpers.setStaticField(Class.forName(f[0]), f[1], null);
        }
        // The senders map is read from a private static field by name, so it is reached without
        // any accessor on SendFactory.
        Map<?, ?> senders = ReflectionHelpers.getStaticField(
                Class.forName("com.alibaba.aliedu.chat.send.SendFactory"), "sendersByType");
        // The map is cleared in place rather than replaced, so the map object SendFactory holds
        // stays the same one.
        senders.clear();

        // Each service is created, not started, only so that its onBind binder can be handed to
        // the shadow below.
        SendMessageService sendService = Robolectric.buildService(SendMessageService.class).create().get();
        MessageDataModelService modelService = Robolectric.buildService(MessageDataModelService.class)
                .create().get();
        // From here on, binding an intent with this action and the app's package connects to the
        // service built above and hands back its binder, as the system would.
        Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(SendMessageServiceProxy.SENDMESSAGE_SERVICE_INTENT)
                        .setPackage(application.getPackageName()),
                new ComponentName(application, SendMessageService.class), sendService.onBind(null));
        Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(MessageDataModelServiceProxy.MESSAGEDATAMODEL_SERVICE_INTENT)
                        .setPackage(application.getPackageName()),
                new ComponentName(application, MessageDataModelService.class), modelService.onBind(null));
    }
}
