/*
 * A Robolectric test that stores a notice WANG sent to PARENT, already read, and an unread reply
 * linked to it through mReferItemId. It then checks the school's notice conversation and
 * NotificationModel's per-notice threads. Clearing the read flags takes effect in the model at
 * once but reaches the Message table later, so the test polls the table before its last check.
 */
package com.alibaba.aliedu.modle;

import com.alibaba.aliedu.AppStateReset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.provider.ContactsProvider;
import com.alibaba.aliedu.modle.model.NotificationConversationModel;
import com.alibaba.aliedu.modle.model.conversation.NotificationConversation;
import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * A notice 王老师 sent and a parent's reply to it: the school's notice conversation shows a new
 * reply, and the notice detail's model (NotificationModel) gives the reply thread with that
 * parent as unread until the teacher has seen it.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeRepliesTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();
    private static final String WANG = "wanglaoshi@hope-school.example";
    private static final String PARENT = "zhangming.jz@hope-school.example";

    @After
    public void resetDatabases() {
        AppStateReset.reset();
    }

    @Test
    public void parentsReplyIsAnUnreadThread() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ModelSingletons.reset(context);

        // 王老师's role in the school, the one in use
        ContentValues role = new ContentValues();
        role.put("account_name", WANG);
        role.put("account_display_name", "王老师");
        role.put("school_name", "希望小学");
        role.put("domain_id", "hope-school.example");
        role.put("account_type", 0);
        // This is the one column that differs from ConversationListTest's role row; the detail
        // model's current-role queries below depend on which role is in use.
        role.put("using_status", 1);
        context.getContentResolver().insert(Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "accounts"), role);
        // The returned list is discarded; only the call's effect on ContactController matters, and
        // it happens before any model is built.
        ContactController.getInstance(context).getRoleEmails();

        Mailbox notices = Mailbox.newMailbox(1, 102, "notice");
        notices.save(context);
        // The notice has no referId and is saved read, so the single unread count checked below
        // comes only from the reply.
        save(context, notices, "n-1", null, 1, WANG, "王老师", PARENT, "张明爸爸", "请带好雨具。", 1000L, true);
        // referId "n-1" is what makes this row a reply to the notice rather than a separate
        // message.
        save(context, notices, "r-1", "n-1", 2, PARENT, "张明爸爸", WANG, "王老师", "收到，谢谢老师。", 2000L, false);

        NotificationConversationModel model = (NotificationConversationModel) ModelManager
                .getInstance(context).getModel(ConversationType.Notification);
        // The school's conversation is keyed by the role row's domain_id.
        NotificationConversation conversation = (NotificationConversation) model.getConversation("hope-school.example");
        assertTrue(conversation.hasNewReply());
        assertEquals(1, conversation.getUnreadCount());
        assertEquals(1, conversation.getNHMessage("n-1").getReplys().size());

        NotificationModel detail = ModelManager.getInstance(context).getNotificationModel();
        // n-1 was sent by the role's own address WANG, so it counts as sent and none as received.
        assertEquals(1, detail.getCurrentRoleSendNotificationMessage().size());
        assertEquals(0, detail.getCurrentRoleReceiveNotificationMessage().size());
        // One thread per replying parent; its to-address and display name come from the reply's
        // sender, PARENT and 张明爸爸.
        List<Conversation> unread = detail.getCurrentRoleUnreadConversationsByNotificationId("n-1");
        assertEquals(1, unread.size());
        assertEquals(PARENT, unread.get(0).mToEmail);
        assertEquals("张明爸爸", unread.get(0).mConversationDisplayName);
        assertEquals("收到，谢谢老师。", unread.get(0).getUnreadShortMessages().get(0).mSnippet);
        // The cache holds -1 until syncCurrentRoleTotalPersons fills it; afterwards it is 1, and
        // n-1 has one address in its To list.
        assertEquals(-1, detail.getCurrentRoleTotalPersonsFromCache("n-1"));
        detail.syncCurrentRoleTotalPersons("n-1");
        assertEquals(1, detail.getCurrentRoleTotalPersonsFromCache("n-1"));

        // seen: the thread counts as read, here and in the Message table
        detail.clearCurrentRoleAllConversationsReadFlag("n-1");
        assertEquals(0, detail.getCurrentRoleUnreadConversationsByNotificationId("n-1").size());
        assertEquals(1, detail.getCurrentRoleReadConversationsByNotificationId("n-1").size());
        // Up to 500 rounds of 20 ms, or about 10 s, idling the main looper; the loop stops as soon
        // as no row with flagRead=0 is left. Only r-1 was unread at the start.
        for (int i = 0; i < 500 && EmailContent.count(context, EmailContent.EmailMessage.CONTENT_URI,
                "flagRead=0", null) > 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Fails if the polling ran out with r-1 still unread.
        assertEquals(0, EmailContent.count(context, EmailContent.EmailMessage.CONTENT_URI, "flagRead=0", null));
    }

    /**
     * referId is null for a top-level notice, and read is stored as the row's read flag.
     */
    private static void save(Context context, Mailbox box, String serverId, String referId, int type,
            String from, String fromName, String to, String toName, String text, long time, boolean read) {
        EmailContent.EmailMessage m = new EmailContent.EmailMessage();
        m.mServerId = serverId;
        m.mMessageId = serverId;
        m.mReferItemId = referId;
        m.mMailboxKey = box.mId;
        m.mAccountKey = 1;
        m.mMessageType = type;
        m.mMessageStatus = 1;
        m.mFlagRead = read;
        m.mFrom = Address.pack(new Address[] {new Address(from, fromName)});
        m.mTo = Address.pack(new Address[] {new Address(to, toName)});
        m.mSnippet = text;
        m.mText = text;
        m.mTimeStamp = time;
        m.save(context);
    }
}
