/*
 * parse first loads the reply into this parser through restoreObject, then copies the outcome into
 * the SyncChatResponseEntity: the result code whenever decoding does not throw, the message on
 * failure, and on success each folder's sync key, paging flag, oldest item id and status plus its
 * chats sorted by action. Unlike most sibling parsers it sets no error status on a non-200 result.
 */
package com.alibaba.aliedu.push.syncapi.parser;

import com.alibaba.aliedu.modle.Chat;
import com.alibaba.aliedu.push.syncapi.entity.SyncBaseResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.chat.ChatItems;
import com.alibaba.aliedu.push.syncapi.entity.chat.SyncChatResponseEntity;
import com.alibaba.aliedu.util.LogUtil;

import java.util.List;

/**
 * Parses a chat sync reply: data.folders[] of {syncKey, more, oldestItemId, forceFullSync,
 * items[Chat]}. The reply's resultCode is copied to resutCode (ChatSyncAdapter applies the reply
 * only when it is 200); each chat goes to the response by its action.
 */
public class SyncChatParser extends SyncBaseParser {
    private static final String TAG = "SyncChatParser";

    public Data data;

    public static SyncChatParser toObject(String content) {
        return toObject(content, SyncChatParser.class);
    }

    /**
     * Copies the decoded envelope and data onto this instance; when the text decodes to null, as
     * empty text does, the fields keep their earlier values.
     */
    public void restoreObject(String content) {
        SyncChatParser parser = toObject(content);
        if (parser != null) {
            this.data = parser.data;
            this.resultCode = parser.resultCode;
            this.resultMsg = parser.resultMsg;
        }
    }

    public Data getData() {
        return data;
    }

    @Override
    public void parse(String content, SyncBaseResponseEntity baseResponse) {
        this.restoreObject(content);
        SyncChatResponseEntity response = (SyncChatResponseEntity) baseResponse;
        // Set before the result check; after empty text on a fresh parser resultCode is still 0,
        // so resutCode becomes 0 and the failure branch runs.
        response.resutCode = resultCode;
        if (200 != resultCode) {
            response.resultMsg = resultMsg;
            return;
        }
        if (getData() == null || getData().folders == null) {
            return;
        }
        for (ChatItems folder : getData().folders) {
            if (folder == null) {
                continue;
            }
            response.syncKey = folder.syncKey;
            response.more = folder.more;
            // As with syncKey and more, a later non-null folder overwrites this value, so the
            // response ends with the last folder's values.
            response.messageOldestServerId = folder.oldestItemId;
            if (folder.forceFullSync) {
                LogUtil.log(TAG, "force full sync is needed, bad sync key");
                response.status = 2;
            } else {
                response.status = 1;
            }
            List<Chat> chats = folder.getItems();
            if (chats == null) {
                continue;
            }
            for (Chat chat : chats) {
                // 1 add, 2 change, 3 delete, 4 move, 5 read, 6 favorite
                switch (chat.action) {
                    case 1:
                        response.addAddedItem(chat);
                        break;
                    case 2:
                        response.addChangedItem(chat);
                        break;
                    case 3:
                        response.addDeletedItem(chat);
                        break;
                    case 4:
                        response.addMoveChangeItem(chat);
                        break;
                    case 5:
                        response.addReadItem(chat);
                        break;
                    case 6:
                        response.addFavoriteItem(chat);
                        break;
                    // Any other action value is ignored, so the chat reaches none of the response
                    // lists.
                    default:
                        break;
                }
            }
        }
    }

    public static class Data {
        public List<ChatItems> folders;

        public List<ChatItems> getFolders() {
            return folders;
        }
    }
}
