/*
 * Counts notifications on EmailMessage.notifyUri and its descendants, then saves a mailbox and two
 * messages, the first with a picture attachment. Both are read back through ShortMessage's
 * projection joining Message and Attachment. It then marks one read through UPDATE_URI and deletes
 * the other through CONTENT_URI, and after each step checks that the counter rose and that the row
 * counts match. newMessage fills the fields both messages share, including the type the query
 * selects on.
 */
package com.android.emailcommon.provider;

import com.alibaba.aliedu.AppStateReset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.alibaba.aliedu.modle.ShortMessage;
import com.android.emailcommon.mail.Address;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Messages saved into a mailbox with an attachment, read back through the projection that
 * joins Message and Attachment (as the conversation models build themselves), marked read and
 * deleted, with an observer of EmailMessage.notifyUri told of each change.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageProviderTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    @After
    public void resetDatabases() {
        AppStateReset.reset();
    }

    @Test
    public void messagesAreJoinedWithAttachmentsUpdatedAndDeleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        // A one-element array lets the anonymous observer increment a counter, since Java only
        // lets it capture effectively final locals.
        final int[] changes = new int[1];
        resolver.registerContentObserver(EmailContent.EmailMessage.notifyUri, true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        changes[0]++;
                    }
                });

        Mailbox chat = Mailbox.newMailbox(1, 81, "chat");
        chat.save(context);

        EmailContent.EmailMessage withPicture = newMessage(chat, "m-1", 1000L);
        EmailContent.Attachment picture = new EmailContent.Attachment();
        picture.mFileName = "photo.jpg";
        picture.mMimeType = "image/jpeg";
        picture.mSize = 2048;
        picture.mAttachmentId = "a-1";
        picture.mImageWidth = 640;
        picture.mImageHeight = 480;
        picture.mAccountKey = 1;
        // The attachment flag and the list are set together, and the list's attachment is expected
        // back from the join at 609.
        withPicture.mFlagAttachment = true;
        withPicture.mAttachments = new ArrayList<EmailContent.Attachment>();
        withPicture.mAttachments.add(picture);
        withPicture.save(context);
        EmailContent.EmailMessage plain = newMessage(chat, "m-2", 2000L);
        plain.save(context);
        assertTrue(changes[0] > 0);
        assertEquals(2, EmailContent.count(context, EmailContent.EmailMessage.CONTENT_URI,
                "mailboxKey=?", new String[] {Long.toString(chat.mId)}));

        // The selection matches the message type newMessage sets. Ordering by timeStamp puts m-1
        // (1000) before m-2 (2000), which indices 0 and 1 below rely on.
        Cursor c = resolver.query(EmailContent.EmailMessage.CONTENT_URI,
                ShortMessage.MESSAGE_ATTACHMENT_PROJECTION, "messageType=5", null, "timeStamp");
        List<ShortMessage> messages = ShortMessage.buildMessagesFromCursor(c);
        c.close();
        assertEquals(2, messages.size());
        assertEquals("m-1", messages.get(0).mServerId);
        // The sender name comes back parsed from the packed Address list newMessage stored.
        assertEquals("王老师", messages.get(0).mFromName);
        assertEquals(1, messages.get(0).mAttachments.size());
        assertEquals("photo.jpg", messages.get(0).mAttachments.get(0).mFileName);
        assertEquals(640, messages.get(0).mAttachments.get(0).mImageWidth);
        // A message with no attachment gets an empty list, not null.
        assertEquals(0, messages.get(1).mAttachments.size());
        assertEquals(0, messages.get(1).mRead);

        // Marked read the way NHBaseConversationModel does, through the synced URI
        int before = changes[0];
        EmailContent.EmailMessage found = EmailContent.EmailMessage.getByServerId(context, "m-2");
        ContentValues cv = new ContentValues();
        cv.put("flagRead", 1);
        // The read flag is written through UPDATE_URI with the message id appended.
        resolver.update(ContentUris.withAppendedId(EmailContent.EmailMessage.UPDATE_URI,
                found.mId), cv, null, null);
        assertTrue(EmailContent.EmailMessage.findByServerId(context, "m-2").mFlagRead);
        // After m-2 is marked read, only m-1 is unread, so the count is 1.
        assertEquals(1, EmailContent.count(context, EmailContent.EmailMessage.UPDATED_CONTENT_URI,
                "flagRead=0", null));
        assertTrue(changes[0] > before);

        before = changes[0];
        Uri uri = ContentUris.withAppendedId(EmailContent.EmailMessage.CONTENT_URI,
                withPicture.mId);
        // The delete must report one row. Afterwards one message remains and no attachment row is
        // left.
        assertEquals(1, resolver.delete(uri, null, null));
        assertTrue(changes[0] > before);
        assertEquals(1, EmailContent.count(context, EmailContent.EmailMessage.CONTENT_URI));
        assertEquals(0, EmailContent.count(context, EmailContent.Attachment.CONTENT_URI));
    }

    /**
     * The account key comes from the mailbox, the message type matches the query's selection, and
     * the text repeats the snippet. Both addresses are stored packed.
     */
    private static EmailContent.EmailMessage newMessage(Mailbox mailbox, String serverId,
            long timeStamp) {
        EmailContent.EmailMessage message = new EmailContent.EmailMessage();
        message.mMailboxKey = mailbox.mId;
        message.mAccountKey = mailbox.mAccountKey;
        message.mServerId = serverId;
        message.mTimeStamp = timeStamp;
        message.mMessageType = 5;
        message.mSubject = "家长会";
        message.mSnippet = "周五下午三点开家长会";
        message.mFrom = Address.pack(new Address[] {new Address("wang@school.test", "王老师")});
        message.mTo = Address.pack(new Address[] {new Address("parent@school.test", "家长")});
        message.mText = message.mSnippet;
        return message;
    }
}
