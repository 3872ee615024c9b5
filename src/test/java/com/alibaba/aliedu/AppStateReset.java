package com.alibaba.aliedu;

import android.database.sqlite.SQLiteOpenHelper;

import com.alibaba.aliedu.newmessage.NotificationController;
import com.loopj.android.http.AsyncHttpClient;

import java.util.Collection;
import java.util.Map;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app keeps its database helpers, models, managers and controllers in static fields for the
 * life of the process, each holding the context it was made with, while Robolectric gives every
 * test a new application and new database files: a test holds this rule, which forgets them
 * before the test (and its own set-up) starts, so each one starts the app afresh.
 */
public final class AppStateReset extends ExternalResource {

    private static final String[][] DATABASES = {
            {"com.alibaba.aliedu.provider.EmailDatabaseSchema$EmailDatabaseHelper", "upgradeInstance"},
            {"com.alibaba.aliedu.provider.EmailDatabaseSchema$EmailDatabaseHelper", "backupInstance"},
            {"com.alibaba.aliedu.provider.EmailDatabaseSchema$BodyDatabaseHelper", "instance"},
            {"com.alibaba.aliedu.contacts.provider.ContactsDatabaseHelper", "instance"},
    };

    private static final String[][] SINGLETONS = {
            {"com.alibaba.aliedu.modle.ModelManager", "instance"},
            {"com.alibaba.aliedu.modle.NotificationModel", "sInstance"},
            {"com.alibaba.aliedu.modle.SendMessageHelper", "mInstance"},
            {"com.alibaba.aliedu.modle.AliEduAccountModel", "mInstance"},
            {"com.alibaba.aliedu.modle.model.ChatConversationModel", "sInstance"},
            {"com.alibaba.aliedu.modle.model.NotificationConversationModel", "sInstance"},
            {"com.alibaba.aliedu.modle.model.HomeworkConversationModel", "sInstance"},
            {"com.alibaba.aliedu.modle.model.AssistantConversationModel", "sInstance"},
            {"com.alibaba.aliedu.modle.model.ServiceConversationModel", "sInstance"},
            {"com.alibaba.aliedu.send.DefaultSendManager", "instance"},
            {"com.alibaba.aliedu.send.ChatSendManager", "instance"},
            {"com.alibaba.aliedu.send.NotificationSendManager", "instance"},
            {"com.alibaba.aliedu.send.HomeworkSendManager", "instance"},
            {"com.alibaba.aliedu.chat.ChatSendManager", "instance"},
            {"com.alibaba.aliedu.chat.data.ChatDataManager", "instance"},
            {"com.alibaba.aliedu.chat.loader.MoreChatLoader", "sInstance"},
            {"com.alibaba.aliedu.contacts.controller.ContactController", "instance"},
            {"com.alibaba.aliedu.contacts.controller.AlbumDataModel", "instance"},
            {"com.alibaba.aliedu.contacts.common.ContactsAccountManager", "currentAccount"},
            {"com.alibaba.aliedu.activity.HomePageActivity", "instance"},
            {"com.alibaba.aliedu.activity.setup.SetupData", "instance"},
            {"com.alibaba.aliedu.activity.setup.settings.RoleManager", "instance"},
            {"com.alibaba.aliedu.guesturelock.LockManager", "instance"},
            {"com.alibaba.aliedu.messagelist.MessageController", "instance"},
            {"com.alibaba.aliedu.push.syncapi.service.AuxService", "instance"},
            {"com.alibaba.aliedu.push.syncapi.service.SyncApiManager", "instance"},
            {"com.alibaba.aliedu.Controller", "sInstance"},
            {"com.alibaba.aliedu.AppSettings", "sInstance"},
            {"com.alibaba.aliedu.BrandConfig", "sInstance"},
            {"com.alibaba.aliedu.loader.AttachmentLoader", "instance"},
            {"com.alibaba.aliedu.version.UpdateChecker", "instance"},
            {"com.alibaba.aliedu.version.UpdateManager", "instance"},
    };

    /** The push engine's per-account and per-mailbox state, kept in static collections. */
    private static final String[] PUSH_STATE = {
            "serviceMap", "mailboxHolds", "accountHolds", "loginFailedAccounts", "folderSyncAccounts",
    };

    @Override
    protected void before() {
        reset();
    }

    /** The notifier goes with the test's application, so the next application makes its own. */
    @Override
    protected void after() {
        NotificationController notifier = ReflectionHelpers.getStaticField(NotificationController.class, "mInstance");
        if (notifier != null) {
            notifier.clear();
        }
    }

    public static void reset() {
        for (String[] field : DATABASES) {
            SQLiteOpenHelper helper = ReflectionHelpers.getStaticField(load(field[0]), field[1]);
            if (helper != null) {
                helper.close();
            }
            ReflectionHelpers.setStaticField(load(field[0]), field[1], null);
        }
        for (String[] field : SINGLETONS) {
            ReflectionHelpers.setStaticField(load(field[0]), field[1], null);
        }
        Class<?> push = load("com.alibaba.aliedu.push.MailPushService");
        for (String field : PUSH_STATE) {
            Object state = ReflectionHelpers.getStaticField(push, field);
            if (state instanceof Map) {
                ((Map<?, ?>) state).clear();
            } else {
                ((Collection<?>) state).clear();
            }
        }
        ReflectionHelpers.setStaticField(push, "kicked", false);
        ReflectionHelpers.setStaticField(push, "lastTimedSync", 0L);
        // the contacts' shared HTTP client: a new one, so earlier tests' connections don't hold its pool
        Class<?> contactHttp = load("com.alibaba.aliedu.contacts.common.ContactHttpHelper");
        AsyncHttpClient client = ReflectionHelpers.getStaticField(contactHttp, "httpClient");
        client.getHttpClient().getConnectionManager().shutdown();
        ReflectionHelpers.setStaticField(contactHttp, "httpClient", new AsyncHttpClient());
        ReflectionHelpers.setStaticField(load("com.alibaba.aliedu.modle.AliEduAccountModel"), "context",
                RuntimeEnvironment.getApplication());
        // The new-message notifier is made by the application's start (Email.onCreate): one of an
        // earlier test's application is let go.
        NotificationController notifier = ReflectionHelpers.getStaticField(NotificationController.class, "mInstance");
        if (notifier != null && ReflectionHelpers.getField(notifier, "mContext") != RuntimeEnvironment.getApplication()) {
            notifier.clear();
        }
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
