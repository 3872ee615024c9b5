package com.alibaba.aliedu.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.aliedu.AppTestSupport;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.HomePageActivity;
import com.alibaba.aliedu.activity.Welcome;
import com.alibaba.aliedu.activity.contacts.ContactsHome;
import com.alibaba.aliedu.activity.contacts.GroupContactSelectionActivity;
import com.alibaba.aliedu.activity.setup.settings.RoleChangeListener;
import com.alibaba.aliedu.activity.setup.settings.RoleManager;
import com.alibaba.aliedu.contacts.common.ContactsAccountManager;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.provider.ContactsProvider;
import com.alibaba.aliedu.model.service.MessageDataModelService;
import com.alibaba.aliedu.model.service.MessageDataModelServiceProxy;
import com.alibaba.aliedu.model.service.SendMessageService;
import com.alibaba.aliedu.model.service.SendMessageServiceProxy;
import com.alibaba.aliedu.localserver.LocalServer;
import com.alibaba.aliedu.me.setting.SettingActivity;
import com.alibaba.aliedu.message.MessageListActivity;
import com.alibaba.aliedu.message.detail.MessageDetailActivity;
import com.alibaba.aliedu.push.EmailSyncAlarmReceiver;
import com.alibaba.aliedu.push.MailPushService;
import com.alibaba.aliedu.view.ContactListView;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The signed-in teacher of the notice tests: 王老师 of 希望小学, whose class 三年二班 has the parent
 * 张明爸爸; the app's send and model services bound; the models started afresh on this test's
 * application (Robolectric keeps static state between tests). Or the parent, 张明爸爸, logged in
 * on the login screen, on the home screen with his push service syncing.
 */
public final class NoticeTestSupport {
    static final String WANG_PHONE = "13800000001";
    static final String WANG = "wanglaoshi@hope-school.example";
    static final String PARENT = "zhangming.jz@hope-school.example";
    static final String PARENT_PHONE = "13900000001";
    static final String DOMAIN = "hope-school.example";

    private static final String[][] SINGLETONS = {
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

    private NoticeTestSupport() {
    }

    static void signInTeacher(Application context) throws Exception {
        for (String[] f : SINGLETONS) {
            setStatic(f[0], f[1], null);
        }
        setStatic("com.alibaba.aliedu.modle.AliEduAccountModel", "context", context);

        Account account = new Account();
        account.mDisplayName = "王老师";
        account.mEmailAddress = WANG;
        account.mIsDefault = true;
        HostAuth hostAuth = account.getOrCreateHostAuthRecv(context);
        hostAuth.mLogin = WANG_PHONE;
        hostAuth.mAccessToken = WANG_PHONE;
        account.getOrCreateHostAuthSend(context);
        account.save(context);

        bindServices(context);

        // 王老师's role, his class and the parent in it, as the contacts sync stores them
        ContentValues role = new ContentValues();
        role.put("account_name", WANG);
        role.put("account_display_name", "王老师");
        role.put("school_name", "希望小学");
        role.put("domain_id", DOMAIN);
        role.put("account_type", 0);
        role.put("account_status", 1);
        long roleId = ContentUris.parseId(context.getContentResolver().insert(
                Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "accounts"), role));

        ContentValues group = new ContentValues();
        group.put("group_account_id", roleId);
        group.put("group_domain_id", DOMAIN);
        group.put("title", "三年二班");
        group.put("group_type", 2);
        group.put("group_mail_name", "c32@list.hope-school.example");
        group.put("group_source_id", "team-32");
        group.put("deleted", 0);
        group.put("group_visible", 1);
        long groupId = ContentUris.parseId(context.getContentResolver().insert(
                Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "groups"), group));

        ContentValues member = new ContentValues();
        member.put("account_id", roleId);
        member.put("group_id", groupId);
        member.put("group_server_id", "team-32");
        member.put("display_name", "张明爸爸");
        member.put("default_email", PARENT);
        member.put("contact_type", 14);
        member.put("deleted", 0);
        context.getContentResolver().insert(Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "raw_contacts"), member);
        ContactController.getInstance(context).getRoleEmails();
        // the role the home screen's tabs work in; its models are built again on a thread of
        // their own, and what is sent before that ends would be emptied from them
        final boolean[] loaded = new boolean[1];
        RoleChangeListener listener = new RoleChangeListener() {
            @Override
            public void onRoleChanged(com.alibaba.aliedu.contacts.model.Account role) {
                loaded[0] = true;
            }
        };
        RoleManager.getInstance().addListener(listener);
        ContactsAccountManager.ensureValidAccount(context, true);
        for (int i = 0; i < 200 && !loaded[0]; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        RoleManager.getInstance().removeListener(listener);
        assertTrue("the role was not loaded", loaded[0]);
    }

    /** The app's send and model services answer the proxies' bindings. */
    public static void bindServices(Application context) {
        SendMessageService sendService = Robolectric.buildService(SendMessageService.class).create().get();
        MessageDataModelService modelService = Robolectric.buildService(MessageDataModelService.class).create().get();
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(SendMessageServiceProxy.SENDMESSAGE_SERVICE_INTENT).setPackage(context.getPackageName()),
                new ComponentName(context, SendMessageService.class), sendService.onBind(null));
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(MessageDataModelServiceProxy.MESSAGEDATAMODEL_SERVICE_INTENT).setPackage(context.getPackageName()),
                new ComponentName(context, MessageDataModelService.class), modelService.onBind(null));
    }

    /**
     * 张明爸爸 logs in on the login screen; the launcher then opens the home screen (returned) and
     * starts the push service, whose first sync brings what waits on the server for him.
     */
    public static ServiceController<MailPushService> parentLogsInAndSyncs(Application context) throws Exception {
        return logsInAndSyncs(context, PARENT_PHONE, "zhang1234");
    }

    /** The same for any seeded user. */
    static ServiceController<MailPushService> logsInAndSyncs(Application context, String phone, String password)
            throws Exception {
        bindServices(context);
        Intent home = AppTestSupport.signIn(phone, password);
        Robolectric.buildActivity(HomePageActivity.class, home).setup();
        Intent started = shadowOf(context).getNextStartedService();
        assertNotNull(started);
        assertEquals(MailPushService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(MailPushService.class, started).create().startCommand(0, 1);
    }

    /**
     * The signed-in user logs out: the home screen's 我 tab → 设置 → 退出登录, confirmed. The account
     * is gone and the push service stops, as the system stops it; the next user signs in on the
     * same phone.
     */
    static void logsOut(Application context, ServiceController<MailPushService> push) throws Exception {
        HomePageActivity home = HomePageActivity.getInstance();
        home.findViewById(R.id.tab_me).performClick();
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.vg_setting).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        settings.findViewById(R.id.btn_exit).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        for (int i = 0; i < 200 && Account.getDefaultAccountId(context) != -1; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(-1, Account.getDefaultAccountId(context));
        assertEquals(Welcome.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        push.destroy();
        shadowOf(context).clearStartedServices();
    }

    /**
     * The sync alarm a local change (here a read) has set goes off, as the system would start it;
     * back once the change has reached the server (its original left the updated-message table).
     */
    static void syncAlarmGoesOff(Application context) throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (int i = 0; i < 200 && alarm == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) context.getSystemService(
                    Context.ALARM_SERVICE)).getScheduledAlarms()) {
                if (EmailSyncAlarmReceiver.class.getName().equals(
                        shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                    alarm = a;
                }
            }
        }
        assertNotNull("no sync alarm was set", alarm);
        alarm.operation.send();
        for (int i = 0; i < 300 && EmailContent.count(context, EmailContent.EmailMessage.UPDATED_CONTENT_URI,
                null, null) > 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(0, EmailContent.count(context, EmailContent.EmailMessage.UPDATED_CONTENT_URI, null, null));
    }

    /**
     * On the home screen, 王老师 sends a notice to his class: the message tab's "+" → "发送通知",
     * then the editor as sendToClass fills it. The server id of the sent row, or null.
     */
    static String teacherSendsToClass(Application context, String text) throws Exception {
        teacherWritesToClass(context, text);
        return waitForSentRow(context, text);
    }

    /** The same, without waiting for the send to end. */
    static void teacherWritesToClass(Application context, String text) throws Exception {
        HomePageActivity.getInstance().findViewById(R.id.title_next).performClick();
        AppTestSupport.findText(shadowOf(context).getLatestPopupWindow().getContentView(), "发送通知").performClick();
        writeToClass(context, EditNotificationDetailActivity.class, text);
    }

    /**
     * The editor of this type, just opened: its recipient picker → 一年级一班 with both its
     * parents, the text, send. The server id of the sent row, or null.
     */
    static String sendToClass(Application context, Class<? extends EditBaseNHActivity> type, String text)
            throws Exception {
        writeToClass(context, type, text);
        return waitForSentRow(context, text);
    }

    private static void writeToClass(Application context, Class<? extends EditBaseNHActivity> type, String text)
            throws Exception {
        Intent next = AppTestSupport.waitForStartedActivity(10000);
        assertEquals(type.getName(), next.getComponent().getClassName());
        EditBaseNHActivity editor = Robolectric.buildActivity(type, next).setup().get();
        editor.findViewById(R.id.iv_to_picker).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        GroupContactSelectionActivity selection = Robolectric.buildActivity(GroupContactSelectionActivity.class,
                picker.intent).setup().get();
        ListView groups = ((ContactListView) selection.findViewById(R.id.contact_listview)).getListView();
        ContactsHome.waitForTitles(groups, "一年级一班");
        ContactsHome.pickMembers(selection, groups, "一年级一班", "张明爸爸", "刘红妈妈");
        selection.findViewById(R.id.save_tip).performClick();
        shadowOf(editor).receiveResult(picker.intent, shadowOf(selection).getResultCode(),
                shadowOf(selection).getResultIntent());
        ((EditText) editor.findViewById(R.id.body_text)).setText(text);
        ShadowLooper.idleMainLooper();
        shadowOf(editor.getTitleBar()).checkedPerformClick();
    }

    /**
     * The titles the home screen's message tab lists, once it lists all of these (or after 10 s):
     * the models tell the list of changes through a short delay on the main looper.
     */
    static List<String> waitForConversations(String... expected) throws Exception {
        ListView conversations = (ListView) HomePageActivity.getInstance().findViewById(R.id.home_pager)
                .findViewById(R.id.list_view);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < 200 && !titles.containsAll(Arrays.asList(expected)); i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            titles.clear();
            for (int j = 0; j < conversations.getAdapter().getCount(); j++) {
                View row = conversations.getAdapter().getView(j, null, conversations);
                titles.add(((TextView) row.findViewById(R.id.sender)).getText().toString());
            }
            Thread.sleep(50);
        }
        return titles;
    }

    /**
     * On the home screen's message tab, taps the conversation whose sender shows this title (a
     * school's notices or homework) once the models list it; the list screen it opens.
     */
    static MessageListActivity openConversation(String title) throws Exception {
        HomePageActivity home = HomePageActivity.getInstance();
        ListView conversations = (ListView) home.findViewById(R.id.home_pager).findViewById(R.id.list_view);
        int position = waitForConversations(title).indexOf(title);
        assertTrue("the conversation " + title + " is not listed", position >= 0);
        conversations.performItemClick(conversations.getAdapter().getView(position, null, conversations),
                position, position);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(MessageListActivity.class, open).setup().get();
    }

    /** Taps the notice showing this text in the list screen's tabs; its detail screen. */
    static NotificationDetailActivity openNotice(MessageListActivity list, String text) {
        ShadowLooper.idleMainLooper();
        ListView notices = findList((ViewPager) list.findViewById(R.id.pager), text);
        assertNotNull("no tab shows the notice", notices);
        for (int i = 0; i < notices.getAdapter().getCount(); i++) {
            TextView content = (TextView) notices.getAdapter().getView(i, null, notices)
                    .findViewById(R.id.message_list_content);
            if (content != null && content.getText().toString().contains(text)) {
                notices.performItemClick(notices.getAdapter().getView(i, null, notices), i, i);
            }
        }
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), detail.getComponent().getClassName());
        MessageDetailActivity entry = Robolectric.buildActivity(MessageDetailActivity.class, detail).setup().get();
        Intent shown = shadowOf(entry).getNextStartedActivity();
        assertEquals(NotificationDetailActivity.class.getName(), shown.getComponent().getClassName());
        return Robolectric.buildActivity(NotificationDetailActivity.class, shown).setup().get();
    }

    /** The list under root with a row showing this text, or null. */
    static ListView findList(View root, String text) {
        if (root instanceof ListView && ((ListView) root).getAdapter() != null) {
            ListView list = (ListView) root;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                TextView content = (TextView) list.getAdapter().getView(i, null, list)
                        .findViewById(R.id.message_list_content);
                if (content != null && content.getText().toString().contains(text)) {
                    return list;
                }
            }
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }


    /** items/update with one new notice from 王老师 to 张明爸爸, as the teacher's client sends it. */
    static void teacherSendsNotice(LocalServer server, String text) throws Exception {
        teacherSends(server, 1, text);
    }

    /** items/update with one chat (message type 3) from 王老师 to 张明爸爸. */
    static void teacherSendsChat(LocalServer server, String text) throws Exception {
        teacherSends(server, 3, text);
    }

    private static void teacherSends(LocalServer server, int messageType, String text) throws Exception {
        AppTestSupport.sendItem(server, WANG_PHONE, messageType, WANG, PARENT, text);
    }

    /**
     * The server id of the sent Message row with this text, once the send pipeline has marked it
     * sent (status 1); null if that does not happen within 15 s.
     */
    static String waitForSentRow(Application context, String text) throws Exception {
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            Cursor c = context.getContentResolver().query(EmailContent.EmailMessage.CONTENT_URI,
                    new String[] {"syncServerId"}, "messageStatus=1 AND snippet=?", new String[] {text}, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        return c.getString(0);
                    }
                } finally {
                    c.close();
                }
            }
        }
        return null;
    }

    /**
     * What the server hands the parent on a first sync of one folder type (30 notices, 34
     * homework).
     */
    static String parentSync(LocalServer server, int folderType) throws Exception {
        return AppTestSupport.firstSync(server, PARENT_PHONE, folderType);
    }

    private static void setStatic(String className, String fieldName, Object value) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, value);
    }
}
