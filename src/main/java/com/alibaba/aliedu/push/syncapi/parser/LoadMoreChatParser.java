/*
 * Handles a load-more chat reply. restoreObject deserializes the content into a fresh instance and
 * copies data, resultCode and resultMsg onto this one. parse copies resultCode into the response.
 * On 200 it walks each non-null folder, takes its more flag, and passes each Chat to the
 * response's add method chosen by action. On any other code it copies only resultMsg.
 */
package com.alibaba.aliedu.push.syncapi.parser;

import com.alibaba.aliedu.modle.Chat;
import com.alibaba.aliedu.push.syncapi.entity.SyncBaseResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.chat.ChatItems;
import com.alibaba.aliedu.push.syncapi.entity.chat.LoadMoreChatsResponseEntity;

import java.util.List;

public class LoadMoreChatParser extends SyncBaseParser {
    private static final String TAG = "LoadMoreChatParser";

    public Data data;

    public static LoadMoreChatParser toObject(String content) {
        LoadMoreChatParser result = toObject(content, LoadMoreChatParser.class);
        return result;
    }

    public void restoreObject(String content) {
        LoadMoreChatParser syncMailParser = toObject(content);
        this.data = syncMailParser.data;
        this.resultCode = syncMailParser.resultCode;
        this.resultMsg = syncMailParser.resultMsg;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    @Override
    public void parse(String content, SyncBaseResponseEntity baseResponse) {
        this.restoreObject(content);
        // The response must be a LoadMoreChatsResponseEntity, or the cast throws
        // ClassCastException.
        LoadMoreChatsResponseEntity more = (LoadMoreChatsResponseEntity) baseResponse;
        // Copied before the 200 check, so callers see the code even when the request failed.
        more.resutCode = resultCode;
        if (200 == resultCode) {
            if (getData() != null) {
                List<ChatItems> inboxes = getData().getFolders();
                if (inboxes != null) {
                    for (ChatItems inbox : inboxes) {
                        if (inbox != null) {
                            // Overwritten for each folder, so the last non-null folder wins.
                            // Folders with more true then false leave more false.
                            more.more = inbox.more;
                            List<Chat> syncMails = inbox.getItems();
                            if (syncMails != null) {
                                for (Chat chat : syncMails) {
                                    // 1 add, 2 update, 3 delete, 4 move, 5 read
                                    switch (chat.action) {
                                        case 1: {
                                            more.addAddedItem(chat);
                                            break;
                                        }
                                        case 2: {
                                            more.addChangedItem(chat);
                                            break;
                                        }
                                        case 3: {
                                            more.addDeletedItem(chat);
                                            break;
                                        }
                                        case 4: {
                                            more.addMoveChangeItem(chat);
                                            break;
                                        }
                                        case 5: {
                                            more.addReadItem(chat);
                                            break;
                                        }
                                        // Any other action value, such as 0 or 6, is skipped.
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // On failure the data is ignored even if present.
            more.resultMsg = resultMsg;
        }
    }

    public static class Data {
        public List<ChatItems> folders;

        public List<ChatItems> getFolders() {
            return folders;
        }

        public void setFolders(List<ChatItems> folders) {
            this.folders = folders;
        }
    }
}
