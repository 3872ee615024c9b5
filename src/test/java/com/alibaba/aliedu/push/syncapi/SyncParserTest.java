/*
 * Feeds hand-written JSON replies to the chat, notice, feed and upload parsers and checks the
 * fields each one fills. Most tests preset resutCode to 1 before parsing, then check whether the
 * parser overwrote it with the reply's resultCode (chat, notice) or left it alone (feed). Items in
 * a reply are sorted by their action value into separate lists on the response, such as added,
 * read-changed and hidden mails. No network is involved, since each parser works on a string in
 * place.
 */
package com.alibaba.aliedu.push.syncapi;

import com.alibaba.aliedu.AppStateReset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.aliedu.push.syncapi.entity.Mail;
import com.alibaba.aliedu.push.syncapi.entity.chat.SyncChatResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.feed.SyncFeedResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.notice.SyncNoticeResponseEntity;
import com.alibaba.aliedu.push.syncapi.parser.SyncChatParser;
import com.alibaba.aliedu.push.syncapi.parser.SyncFeedParser;
import com.alibaba.aliedu.push.syncapi.parser.SyncNoticeParser;
import com.alibaba.aliedu.push.syncapi.parser.UploadAttachmentParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sync parsers read replies of the shape the adapters expect: chat and notice parsers copy
 * the reply's resultCode to resutCode, the feed and group space parsers keep the 1 SyncApiHelper
 * sets on HTTP 200.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncParserTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    /**
     * One folder holding two items: an action-1 item with full content, expected in the added
     * list, and an action-5 item carrying only itemId and read, expected in the read-change list.
     */
    private static final String CHAT_REPLY = "{\"resultCode\":200,\"resultMsg\":\"ok\",\"data\":{\"folders\":["
            + "{\"folderType\":31,\"syncKey\":\"k2\",\"more\":false,\"oldestItemId\":\"i1\",\"forceFullSync\":false,"
            + "\"items\":["
            + "{\"action\":1,\"itemId\":\"i1\",\"messageId\":\"m1\",\"from\":{\"address\":\"t1@school.example\",\"alias\":\"王老师\"},"
            + "\"to\":[{\"address\":\"p1@school.example\"}],\"bodyPlain\":\"明天交作业\",\"read\":false,"
            + "\"date\":1700000000000,\"contentType\":1,\"messageType\":3},"
            + "{\"action\":5,\"itemId\":\"i0\",\"read\":true}]}]}}";

    @Test
    public void chatReplyCopiesResultCodeAndSortsItemsByAction() {
        SyncChatResponseEntity response = new SyncChatResponseEntity();
        response.resutCode = 1; // as SyncApiHelper.doSync sets it on HTTP 200
        new SyncChatParser().parse(CHAT_REPLY, response);

        // The preset 1 is replaced by the reply's resultCode, 200.
        assertEquals(200, response.resutCode);
        assertEquals("k2", response.syncKey);
        // The folder's oldestItemId is kept as messageOldestServerId.
        assertEquals("i1", response.messageOldestServerId);
        // Status is 1 when forceFullSync is false; the next test gets 2 when it is true.
        assertEquals(1, response.status);
        assertFalse(response.more);
        assertTrue(response.isValideResponse());

        assertEquals(1, response.getAddedMails().size());
        Mail mail = response.getAddedMails().get(0);
        assertEquals("i1", mail.itemId);
        assertEquals("m1", mail.messageId);
        assertEquals("t1@school.example", mail.from.address);
        assertEquals("王老师", mail.from.alias);
        assertEquals("p1@school.example", mail.to.get(0).address);
        // bodyPlain is read into summary, and date becomes a Long.
        assertEquals("明天交作业", mail.summary);
        assertEquals(Long.valueOf(1700000000000L), mail.date);
        assertEquals(Boolean.FALSE, mail.read);
        // The action-5 item, with only read set, is the sole entry in getChangeReadMails.
        assertEquals(1, response.getChangeReadMails().size());
        assertEquals(Boolean.TRUE, response.getChangeReadMails().get(0).read);
    }

    @Test
    public void chatReplyWithForceFullSyncOrErrorCode() {
        // Here resutCode is not preset and the folder has no folderType, more or oldestItemId, so
        // only status is checked.
        SyncChatResponseEntity full = new SyncChatResponseEntity();
        new SyncChatParser().parse("{\"resultCode\":200,\"data\":{\"folders\":[{\"syncKey\":\"k9\","
                + "\"forceFullSync\":true,\"items\":[]}]}}", full);
        // forceFullSync set to true gives status 2.
        assertEquals(2, full.status);

        SyncChatResponseEntity denied = new SyncChatResponseEntity();
        denied.resutCode = 1;
        // This reply has no data block, yet the code and message are still copied and the added
        // list comes back empty rather than null.
        new SyncChatParser().parse("{\"resultCode\":1202,\"resultMsg\":\"denied\"}", denied);
        assertEquals(1202, denied.resutCode);
        assertEquals("denied", denied.resultMsg);
        assertEquals(0, denied.getAddedMails().size());
    }

    @Test
    public void noticeReplyKeepsMaskAndHideState() {
        SyncNoticeResponseEntity response = new SyncNoticeResponseEntity();
        response.resutCode = 1;
        // The notice item carries no contentType, and its mask is a JSON array.
        new SyncNoticeParser().parse("{\"resultCode\":200,\"data\":{\"folders\":[{\"folderType\":30,"
                + "\"syncKey\":\"n2\",\"items\":[{\"action\":1,\"itemId\":\"t1\",\"messageType\":2,"
                + "\"bodyPlain\":\"家长会\",\"noticeReplyCount\":0,"
                + "\"mask\":[{\"parent\":\"p1@school.example\",\"student\":\"s1\"}]},"
                + "{\"action\":7,\"itemId\":\"t0\",\"isHide\":true}]}]}}", response);

        assertEquals(200, response.resutCode);
        assertEquals("n2", response.syncKey);
        Mail notice = response.getAddedMails().get(0);
        // With contentType absent from the reply, it comes out as 1.
        assertEquals(Integer.valueOf(1), notice.contentType);
        // mask is kept as the raw JSON text of the array, not parsed into objects.
        assertEquals("[{\"parent\":\"p1@school.example\",\"student\":\"s1\"}]", notice.mask);
        // The action-7 item with isHide true goes into getHidedMails.
        assertEquals(1, response.getHidedMails().size());
        assertEquals(Boolean.TRUE, response.getHidedMails().get(0).isHide);
    }

    @Test
    public void feedReplyKeepsResutCodeOfTheHttpCall() {
        SyncFeedResponseEntity response = new SyncFeedResponseEntity();
        response.resutCode = 1;
        new SyncFeedParser().parse("{\"resultCode\":200,\"data\":{\"folders\":[{\"folderType\":33,"
                + "\"syncKey\":\"f1\",\"more\":true,\"items\":[{\"action\":1,\"itemId\":\"n1\","
                + "\"from\":{\"address\":\"pub@school.example\"},\"bodyPlain\":\"校园通知\","
                + "\"body\":{\"title\":\"运动会\"},\"read\":false,\"date\":5}]}]}}", response);

        // Unlike the chat and notice parsers, the feed parser leaves the preset 1 in place even
        // though the reply says 200.
        assertEquals(1, response.resutCode);
        assertEquals("f1", response.syncKey);
        // more true is carried over as it is.
        assertTrue(response.more);
        assertEquals(1, response.getAddedMails().size());
        assertEquals("n1", response.getAddedMails().get(0).itemId);
        // The body object is kept as JSON text and returned by getBodyJson.
        assertEquals("{\"title\":\"运动会\"}", response.getAddedMails().get(0).getBodyJson());
    }

    @Test
    public void uploadReplyGivesTempLocation() {
        // UploadAttachmentParser is built from the reply string by the static toObject instead of
        // filling a response passed in.
        UploadAttachmentParser parser = UploadAttachmentParser.toObject(
                "{\"resultCode\":200,\"data\":{\"tempLocation\":\"tmp/a1\"}}");
        // Here the resultCode is read back through the parser's own getter.
        assertEquals(200, parser.getResultCode());
        assertEquals("tmp/a1", parser.getData().getTempLocation());
    }
}
