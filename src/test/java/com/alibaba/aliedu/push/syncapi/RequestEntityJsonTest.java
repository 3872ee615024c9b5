package com.alibaba.aliedu.push.syncapi;

import com.alibaba.aliedu.AppStateReset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.aliedu.connect.ApiUrls;
import com.alibaba.aliedu.modle.Chat;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.UpdateRequestChat;
import com.alibaba.aliedu.push.syncapi.config.ApiEndpoints;
import com.alibaba.aliedu.push.syncapi.entity.SyncMailboxBaseRequest;
import com.alibaba.aliedu.push.syncapi.entity.chat.SyncChatRequestEntity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Request entities carry the fields the server reads, and every URL follows the aliedu.server
 * setting.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestEntityJsonTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    /** The setting as an earlier test left it (the server replacement's address), put back after. */
    private final String previousServer = System.getProperty(ApiUrls.SERVER_PROPERTY);

    @After
    public void restoreServer() {
        if (previousServer == null) {
            System.clearProperty(ApiUrls.SERVER_PROPERTY);
        } else {
            System.setProperty(ApiUrls.SERVER_PROPERTY, previousServer);
        }
    }

    @Test
    public void chatSyncRequestNamesFolderTypeAndSyncKey() throws Exception {
        SyncMailboxBaseRequest folder = new SyncMailboxBaseRequest("10", "k1", 31, 0, 20);
        JSONObject json = new JSONObject(new SyncChatRequestEntity(folder).toJson());

        JSONObject first = json.getJSONArray("folders").getJSONObject(0);
        assertEquals("k1", first.getString("syncKey"));
        assertEquals(31, first.getInt("folderType"));
        assertEquals(20, first.getInt("windowSize"));
    }

    @Test
    public void chatSendRequestCarriesSenderRecipientsAndBody() throws Exception {
        ShortMessage message = new ShortMessage();
        message.mId = 42;
        message.mFromEmail = "t1@school.example";
        message.mFromName = "王老师";
        message.mToList = "p1@school.example\u0002李家长\u0001p2@school.example";
        message.mSnippet = "明天交作业";
        message.mTimeStamp = 1700000000000L;
        message.mMessageType = 3;
        message.mContentType = 1;
        UpdateRequestChat request = new UpdateRequestChat();
        request.mails.add(new Chat(1, message));

        JSONObject mail = new JSONObject(request.toJson()).getJSONArray("mails").getJSONObject(0);
        assertEquals(1, mail.getInt("action"));
        assertEquals(42, mail.getLong("localId"));
        assertEquals("t1@school.example", mail.getJSONObject("from").getString("address"));
        assertEquals(2, mail.getJSONArray("to").length());
        assertEquals("李家长", mail.getJSONArray("to").getJSONObject(0).getString("alias"));
        assertEquals("p2@school.example", mail.getJSONArray("to").getJSONObject(1).getString("address"));
        assertEquals("明天交作业", mail.getString("bodyPlain"));
        assertEquals(1700000000000L, mail.getLong("date"));
        assertFalse(mail.has("itemId"));
        assertFalse(mail.has("attachList"));
    }

    @Test
    public void urlsFollowTheServerSetting() {
        System.setProperty(ApiUrls.SERVER_PROPERTY, "http://127.0.0.1:18080/");
        assertEquals("http://127.0.0.1:18080/v1/items/sync", ApiEndpoints.getItemsSyncUrl());
        assertEquals("http://127.0.0.1:18080/v1/attachment", ApiEndpoints.getAttachmentUrl());
        assertEquals("http://127.0.0.1:18080/v1/system/login", ApiUrls.getLoginUrl());

        System.clearProperty(ApiUrls.SERVER_PROPERTY);
        assertTrue(ApiEndpoints.getItemsSyncUrl().startsWith(ApiUrls.getApiHost()));
        assertFalse(ApiEndpoints.getItemsSyncUrl().contains("127.0.0.1"));
    }
}
