package com.alibaba.aliedu.modle;

import com.alibaba.aliedu.notification.NoticeTestSupport;
import com.alibaba.aliedu.AppStateReset;
import com.alibaba.aliedu.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.provider.ContactsProvider;
import com.alibaba.aliedu.localserver.LocalServer;
import com.alibaba.aliedu.modle.model.NHMessage;
import com.alibaba.aliedu.modle.model.NHBaseConversationModel;
import com.alibaba.aliedu.modle.model.conversation.BaseNHConversation;
import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;
import com.alibaba.aliedu.send.SendManagerFactory;
import com.alibaba.aliedu.send.SendType;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * A teacher's notice (and homework) to a parent through the send managers: stored, sent to the
 * local server, marked sent in the Message table and in the school's notice conversation, with
 * the "sent" toast; the parent's next sync of that folder on the server hands it out.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeSendTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();
    private static final String WANG_PHONE = "13800000001";
    private static final String WANG = "wanglaoshi@hope-school.example";
    private static final String PARENT = "zhangming.jz@hope-school.example";
    private static final String PARENT_PHONE = "13900000001";

    private LocalServer server;

    @Before
    public void setUp() {
        server = LocalServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
        AppStateReset.reset();
    }

    @Test
    public void noticeIsSentAndReachesTheParent() throws Exception {
        sendToParent(1, SendType.Notification, ConversationType.Notification, "本周五下午两点召开家长会。",
                30, "希望小学通知");
    }

    /** Homework goes the same way, into the homework conversation and folder. */
    @Test
    public void homeworkIsSentAndReachesTheParent() throws Exception {
        sendToParent(7, SendType.Homework, ConversationType.HomeWork, "完成练习册第十二页。", 34, "希望小学作业");
    }

    private void sendToParent(int messageType, SendType sendType, ConversationType conversationType,
            String text, int folderType, String title) throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ModelSingletons.reset(context);

        // 王老师 is signed in; the server takes the login name in place of a token.
        Account account = new Account();
        account.mDisplayName = "王老师";
        account.mEmailAddress = WANG;
        account.mIsDefault = true;
        HostAuth hostAuth = account.getOrCreateHostAuthRecv(context);
        hostAuth.mLogin = WANG_PHONE;
        hostAuth.mAccessToken = WANG_PHONE;
        account.getOrCreateHostAuthSend(context);
        account.save(context);

        // The app's two services answer the proxies' bindings.
        NoticeTestSupport.bindServices(context);

        // 王老师's role in the school, as the contacts sync stores it
        ContentValues role = new ContentValues();
        role.put("account_name", WANG);
        role.put("account_display_name", "王老师");
        role.put("school_name", "希望小学");
        role.put("domain_id", "hope-school.example");
        role.put("account_type", 0);
        context.getContentResolver().insert(Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "accounts"), role);
        ContactController.getInstance(context).getRoleEmails();

        ShortMessage message = new ShortMessage();
        message.mMessageType = messageType;
        message.mFromList = Address.pack(new Address[] {new Address(WANG, "王老师")});
        message.mToList = Address.pack(new Address[] {new Address(PARENT, "张明爸爸")});
        message.mSnippet = text;
        message.mContentType = 1;
        message.mTimeStamp = System.currentTimeMillis();
        SendManagerFactory.getManager(context, sendType).sendMessage(message, null);

        // stored and sent: the row takes the server's id and status 1
        String sentId = null;
        for (int i = 0; i < 300 && sentId == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            Cursor c = context.getContentResolver().query(EmailContent.EmailMessage.CONTENT_URI,
                    new String[] {"syncServerId"}, "messageStatus=1 AND snippet=?",
                    new String[] {message.mSnippet}, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    sentId = c.getString(0);
                }
                c.close();
            }
        }
        assertNotNull("the notice was not marked sent", sentId);

        // the school's notice (homework) conversation holds it under the server's id, sent
        NHBaseConversationModel notices = (NHBaseConversationModel) ModelManager
                .getInstance(context).getModel(conversationType);
        NHMessage sent = null;
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            BaseNHConversation conversation = notices.getConversation("hope-school.example");
            sent = conversation == null ? null : conversation.getNHMessage(sentId);
            if (sent != null && sent.mMessageStatus == 1) {
                break;
            }
            Thread.sleep(50);
        }
        assertNotNull(sent);
        assertEquals(1, sent.mMessageStatus);
        assertEquals(title, notices.getConversation("hope-school.example").getTitle());
        if (messageType == 1) {
            ShadowLooper.idleMainLooper();
            assertEquals("发送通知成功", ShadowToast.getTextOfLatestToast());
        }

        // the parent's notice folder on the server hands it out
        String reply = AppTestSupport.firstSync(server, PARENT_PHONE, folderType);
        assertTrue(reply, reply.contains(message.mSnippet));
    }
}
