package com.alibaba.aliedu.modle;

import com.alibaba.aliedu.notification.NoticeTestSupport;
import com.alibaba.aliedu.AppStateReset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.alibaba.aliedu.localserver.LocalServer;
import com.alibaba.aliedu.model.service.MessageDataModelService;
import com.alibaba.aliedu.model.service.SendMessageService;
import com.alibaba.aliedu.modle.model.ChatConversationModel;
import com.alibaba.aliedu.modle.model.conversation.AbsConversation;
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

import java.util.List;

/**
 * The send pipeline against the local server: a chat handed to the send manager is stored as a
 * Message row and queued in SendMessageService, whose consumer posts it to /v1/items/update;
 * UpdateChatParser then marks the row sent under the server's id, and the chat model (through
 * MessageDataModelService) holds it as sent.
 */
@RunWith(RobolectricTestRunner.class)
public class SendPipelineTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();
    private static final String WANG_PHONE = "13800000001";
    private static final String WANG = "wanglaoshi@hope-school.example";
    private static final String LI = "lilaoshi@hope-school.example";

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
    public void chatReachesTheServerAndIsMarkedSent() throws Exception {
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

        ShortMessage message = new ShortMessage();
        message.mFromList = Address.pack(new Address[] {new Address(WANG, "王老师")});
        message.mToList = Address.pack(new Address[] {new Address(LI, "李老师")});
        message.mSnippet = "下午的教研会改到三楼。";
        message.mContentType = 1;
        message.mTimeStamp = System.currentTimeMillis();
        SendManagerFactory.getManager(context, SendType.Chat).sendMessage(message, null);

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
        assertNotNull("the chat was not marked sent", sentId);
        assertEquals(1, EmailContent.count(context, EmailContent.EmailMessage.CONTENT_URI,
                "snippet=?", new String[] {message.mSnippet}));

        // the chat model holds it under the server's id, sent
        AbsConversation conversation = null;
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            conversation = ChatConversationModel.getInstance(context).getConversation(WANG, LI);
            // the parser gives the message the server's id, then marks it sent
            if (conversation != null && conversation.contains(sentId) && conversation.getStatus() == -1) {
                break;
            }
            Thread.sleep(50);
        }
        assertNotNull(conversation);
        assertTrue(conversation.contains(sentId));
        List<ShortMessage> messages = conversation.getMessages();
        assertEquals(1, messages.get(messages.size() - 1).mMessageStatus);
        assertEquals(-1, conversation.getStatus());
    }
}
