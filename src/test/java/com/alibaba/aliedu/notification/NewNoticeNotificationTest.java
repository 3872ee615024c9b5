package com.alibaba.aliedu.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.provider.Settings;

import com.alibaba.aliedu.AppStateReset;
import com.alibaba.aliedu.AppTestSupport;
import com.alibaba.aliedu.activity.HomePageActivity;
import com.alibaba.aliedu.activity.Welcome;
import com.alibaba.aliedu.localserver.LocalServer;
import com.alibaba.aliedu.message.MessageListActivity;
import com.alibaba.aliedu.model.service.MessageDataModelServiceProxy;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.model.NHBaseConversationModel;
import com.alibaba.aliedu.modle.model.conversation.BaseNHConversation;
import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;
import com.alibaba.aliedu.newmessage.CommonInfo;
import com.alibaba.aliedu.newmessage.NotificationUtilities;
import com.alibaba.aliedu.push.MailPushService;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A notice 王老师 sends reaches 张明爸爸's phone by the notice sync: the app posts a status-bar
 * notification whose tap opens the launcher with the new-message extras, and the launcher goes
 * through the home screen to the school's notice list. In quiet hours the notice comes without
 * sound, vibration or light, and within the quiet period set on the me tab not at all.
 */
@RunWith(RobolectricTestRunner.class)
public class NewNoticeNotificationTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    private LocalServer server;
    private ServiceController<MailPushService> push;
    private final TimeZone zone = TimeZone.getDefault();
    private Application context;

    @Before
    public void setUp() {
        server = LocalServer.start();
        context = RuntimeEnvironment.getApplication();
        PostRecordingNotificationManager.POSTED.clear();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        if (push != null) {
            push.destroy();
        }
        server.stop();
        AppStateReset.reset();
    }

    @Test
    @Config(shadows = PostRecordingNotificationManager.class)
    public void syncedNoticeIsNotifiedAndOpensTheSchoolsNoticeList() throws Exception {
        setLocalTime(12, 30);
        NoticeTestSupport.teacherSendsNotice(server, "明天春游，请带好午餐。");
        // 张明爸爸 is on the home screen when his push service's notice sync brings it
        push = NoticeTestSupport.parentLogsInAndSyncs(context);

        Notification notification = waitForNotification();
        assertNotNull("no notification for the new notice", notification);
        // the first of the new messages (the notice, or the service account's reminder synced with
        // it) comes with the light and the account's ringtone, the system's default notification
        // sound; those within the next 15 seconds come silently, and may take its place
        boolean lit = false;
        for (Notification posted : PostRecordingNotificationManager.POSTED) {
            if ((posted.flags & Notification.FLAG_SHOW_LIGHTS) != 0) {
                lit = true;
                assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, posted.sound);
            }
        }
        assertTrue(lit);

        // a tap opens the launcher with the notice extras
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        ResolveInfo target = context.getPackageManager().resolveActivity(tap, 0);
        assertNotNull(target);
        assertEquals(Welcome.class.getName(), target.activityInfo.name);
        tap.setComponent(new ComponentName(context, target.activityInfo.name));
        Intent home = AppTestSupport.route(tap);
        assertEquals(HomePageActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(CommonInfo.TYPE_NOTICE, home.getIntExtra(CommonInfo.EXTRA_NEW_MESSAGE_TYPE, 0));

        // the home screen opens that school's notice list
        Robolectric.buildActivity(HomePageActivity.class, home).setup();
        Intent list = AppTestSupport.waitForStartedActivity(10000);
        assertNotNull(list);
        assertEquals(MessageListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(NoticeTestSupport.DOMAIN, list.getStringExtra("domain"));
    }

    /**
     * A notice of two lines, as another of 王老师's clients sends it, reaches 张明爸爸 whole: both
     * lines in its preview, with the content type of a notice.
     */
    @Test
    public void aNoticeOfTwoLinesArrivesWhole() throws Exception {
        // sent as JSON text, whose \r\n is the line break
        NoticeTestSupport.teacherSendsNotice(server, "运动会改到周五。\\r\\n请穿运动鞋。");
        String text = "运动会改到周五。\r\n请穿运动鞋。";
        push = NoticeTestSupport.parentLogsInAndSyncs(context);

        long id = -1;
        for (int i = 0; i < 200 && id < 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            Cursor c = context.getContentResolver().query(EmailContent.EmailMessage.CONTENT_URI,
                    new String[] {"_id"}, "snippet=?", new String[] {text}, null);
            if (c != null && c.moveToFirst()) {
                id = c.getLong(0);
            }
            if (c != null) {
                c.close();
            }
        }
        assertTrue("the notice's preview lost its second line", id >= 0);
        assertEquals(3, EmailContent.EmailMessage.restoreMessageWithId(context, id).mContentType);
    }

    /**
     * At 23:30 a synced notice is dropped within the quiet period set on the me tab (22:00 to
     * 08:00 unless changed); with that period moved to midday it is shown, but 22:00 to 08:00
     * stay quiet hours for its sound, vibration and light.
     */
    @Test
    public void quietHoursSilenceTheNotice() throws Exception {
        setLocalTime(23, 30);
        push = NoticeTestSupport.parentLogsInAndSyncs(context);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        syncNotice("n-1", "明早七点半到校。");
        // the notifier has taken the new-notice flag down again without posting
        SharedPreferences flags = context.getSharedPreferences(
                NotificationUtilities.NOTIFICATION_FLAG_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        String flag = "notice:" + NoticeTestSupport.DOMAIN;
        for (int i = 0; i < 200 && !(flags.contains(flag) && !flags.getBoolean(flag, true)); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertFalse(flags.getBoolean(flag, true));
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        // the me tab's quiet period, as its time picker stores it
        context.getSharedPreferences("Email", Context.MODE_PRIVATE).edit()
                .putString("DNDStart", "12:00").putString("DNDEnd", "13:00").commit();
        syncNotice("n-2", "周五放学提前到三点。");
        Notification notification = waitForNotification();
        assertNotNull("no notification outside the quiet period", notification);
        // posted without the sound, vibration and light setup (the light is the part always set)
        assertEquals(0, notification.flags & Notification.FLAG_SHOW_LIGHTS);
        assertNull(notification.sound);
    }

    // ---- helpers ----

    /** Robolectric's notification manager, which keeps the latest of each id, also keeping every post. */
    @Implements(NotificationManager.class)
    public static class PostRecordingNotificationManager extends ShadowNotificationManager {
        static final List<Notification> POSTED = new CopyOnWriteArrayList<Notification>();

        @Implementation
        @Override
        protected void notify(String tag, int id, Notification notification) {
            POSTED.add(notification);
            super.notify(tag, id, notification);
        }
    }

    /**
     * A notice from 王老师 handed to the message model as the notice sync does, and kept there
     * as one more unread.
     */
    private void syncNotice(String serverId, String text) throws Exception {
        EmailContent.EmailMessage m = new EmailContent.EmailMessage();
        m.mServerId = serverId;
        m.mMessageId = serverId;
        m.mMessageType = 1;
        m.mMessageStatus = 1;
        m.mFrom = Address.pack(new Address[] {new Address(NoticeTestSupport.WANG, "王老师")});
        m.mTo = Address.pack(new Address[] {new Address(NoticeTestSupport.PARENT, "张明爸爸")});
        m.mSnippet = text;
        m.mTimeStamp = System.currentTimeMillis();
        List<ShortMessage> list = new ArrayList<ShortMessage>();
        list.add(new ShortMessage(m));
        MessageDataModelServiceProxy.getMessageDataModelService().addMessages(list, 1, true);
        NHBaseConversationModel notices = (NHBaseConversationModel) ModelManager.getInstance(context)
                .getModel(ConversationType.Notification);
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            BaseNHConversation conversation = notices.getConversation(NoticeTestSupport.DOMAIN);
            if (conversation != null && conversation.getNHMessage(serverId) != null) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the notice did not reach the model");
    }


    /** The default time zone set so that the wall clock now reads hour:minute. */
    private static void setLocalTime(int hour, int minute) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int now = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
        int offset = ((hour * 60 + minute - now) % 1440 + 1440) % 1440;
        if (offset > 720) {
            offset -= 1440;
        }
        TimeZone.setDefault(new SimpleTimeZone(offset * 60000, "test"));
    }

    /**
     * The school's notice notification. The school's homework raises the same flag and is posted
     * under the same id, so a homework synced at the same time may be what it shows.
     */
    private Notification waitForNotification() throws InterruptedException {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = NotificationUtilities.getNoticeNotificationId(NoticeTestSupport.DOMAIN);
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            Notification posted = shadowOf(manager).getNotification(id);
            if (posted != null) {
                return posted;
            }
            Thread.sleep(50);
        }
        return null;
    }
}
