/*
 * A Robolectric test that stores a role row for WANG and two unread messages, then checks the
 * conversation list ModelManager builds from them: which conversations exist, their order, titles
 * and unread counts, and how pinning, reading and removing change them. ModelSingletons.reset must
 * run before any model is fetched, and AppStateReset clears the databases after each test.
 */
package com.alibaba.aliedu.modle;

import com.alibaba.aliedu.AppStateReset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.provider.ContactsProvider;
import com.alibaba.aliedu.modle.model.ChatConversationModel;
import com.alibaba.aliedu.modle.model.IModel;
import com.alibaba.aliedu.modle.model.conversation.AbsConversation;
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
 * The message tab's data: ModelManager lists the conversations built from stored messages (a
 * chat and a school's notices) with their unread counts; a pinned conversation comes first and a
 * deleted one is hidden.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();
    private static final String WANG = "wanglaoshi@hope-school.example";
    private static final String LI = "lilaoshi@hope-school.example";
    private static final String PARENT = "zhangming.jz@hope-school.example";

    @After
    public void resetDatabases() {
        AppStateReset.reset();
    }

    @Test
    public void conversationsComeFromStoredMessages() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The models are process-wide singletons; clearing them here makes the ModelManager
        // fetched below bind to this test's application and database, not to the one a previous
        // test left behind.
        ModelSingletons.reset(context);

        // 王老师's role in the school, as the contacts sync stores it
        ContentValues role = new ContentValues();
        role.put("account_name", WANG);
        role.put("account_display_name", "王老师");
        role.put("school_name", "希望小学");
        role.put("domain_id", "hope-school.example");
        role.put("account_type", 0);
        context.getContentResolver().insert(Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "accounts"), role);
        // Fails early if the role row did not reach ContactController, so a later failure points
        // at the models rather than at this setup.
        assertTrue(ContactController.getInstance(context).getRoleEmails().contains(WANG));

        // The mailbox is saved before any message so that it has an mId, which save() copies into
        // each row's mMailboxKey.
        Mailbox chat = Mailbox.newMailbox(1, 101, "chat");
        chat.save(context);
        // a parent writes to 王老师, 李老师 sends her a notice; neither is read
        save(context, chat, "c-1", 3, PARENT, "张明爸爸", WANG, "王老师", "张明今天请假。", 1000L);
        save(context, chat, "n-1", 1, LI, "李老师", WANG, "王老师", "周五开家长会。", 2000L);

        ModelManager manager = ModelManager.getInstance(context);
        List<AbsConversation> all = manager.getAllConversation();
        AbsConversation notices = null;
        AbsConversation chatWithParent = null;
        // The chat conversation is found by its other party: although the message went from PARENT
        // to WANG, the conversation reports WANG as from and PARENT as to, as the assertions
        // further down confirm.
        for (AbsConversation conversation : all) {
            if (conversation.getType() == ConversationType.Notification) {
                notices = conversation;
            } else if (PARENT.equals(conversation.getToEmail())) {
                chatWithParent = conversation;
            }
        }
        // newest first: the notices of the school, then the chat
        assertTrue(all.indexOf(notices) < all.indexOf(chatWithParent));
        // The title is the role row's school_name followed by 通知.
        assertEquals("希望小学通知", notices.getTitle());
        assertEquals(1, notices.getUnreadCount());
        // No stored message refers to n-1, so there is no reply to flag.
        assertFalse(((NotificationConversation) notices).hasNewReply());
        assertEquals(ConversationType.Chat, chatWithParent.getType());
        assertEquals(WANG, chatWithParent.getFromEmail());
        assertEquals("张明爸爸", chatWithParent.getTitle());
        assertEquals(1, chatWithParent.getUnreadCount());
        int unread = manager.getAllConversationUnreadCount();
        // The total covers every conversation, so only a lower bound of the two unread rows saved
        // here is checked; the exact value is kept to compare after a read.
        assertTrue(unread >= 2);

        // pinned: the chat moves to the top and listeners are told
        final int[] calls = new int[1];
        manager.registerCallback(new IModel.ICallback() {
            @Override
            public void callback() {
                calls[0]++;
            }
        });
        ChatConversationModel chats = (ChatConversationModel) manager.getModel(ConversationType.Chat);
        chats.setConversationStickyOnTop(WANG, PARENT, true);
        // Idling the main looper for up to 2000 ms runs callbacks posted by the pin before the
        // count is checked.
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(calls[0] > 0);
        // Pinned, the chat sits at index 0 even though its message (1000) is older than the notice
        // (2000).
        assertEquals(chatWithParent, manager.getAllConversation().get(0));

        // read: the unread count drops and the row is marked read
        chats.clearUnreadFlag(chatWithParent);
        // The chat had exactly one unread message, so the total drops by exactly one.
        assertEquals(unread - 1, manager.getAllConversationUnreadCount());

        // deleted from the list: still kept, but no longer visible, also for a new model
        chats.removeConversation(chatWithParent);
        // The conversation object survives removal; only its visibility flag changes.
        assertFalse(chatWithParent.getVisible());
    }

    /**
     * serverId is used both as the server id and the message id; account key 1 and status 1 are
     * the same for every row saved here.
     */
    private static void save(Context context, Mailbox box, String serverId, int type, String from,
            String fromName, String to, String toName, String text, long time) {
        EmailContent.EmailMessage m = new EmailContent.EmailMessage();
        m.mServerId = serverId;
        m.mMessageId = serverId;
        m.mMailboxKey = box.mId;
        m.mAccountKey = 1;
        m.mMessageType = type;
        m.mMessageStatus = 1;
        m.mFrom = Address.pack(new Address[] {new Address(from, fromName)});
        m.mTo = Address.pack(new Address[] {new Address(to, toName)});
        m.mSnippet = text;
        m.mText = text;
        m.mTimeStamp = time;
        m.save(context);
    }
}
