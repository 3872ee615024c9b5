/*
 * Handles a load-notice-reply reply. restoreObject deserializes the content into a fresh instance
 * and copies data, resultCode and resultMsg onto this one. parse copies resultCode into the
 * response. On 200, for each non-null folder, it copies syncKey, more and the oldest item id, sets
 * status from forceFullSync, and passes each Notice to the add method chosen by its action. On any
 * other code it copies only resultMsg. With several folders, the last non-null one decides the
 * copied values.
 */
package com.alibaba.aliedu.push.syncapi.parser;

import com.alibaba.aliedu.modle.Notice;
import com.alibaba.aliedu.push.syncapi.entity.SyncBaseResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.notice.LoadNoticeReplyResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.notice.NoticeItems;
import com.alibaba.aliedu.util.LogUtil;

import java.util.List;

public class LoadNoticeReplyParser extends SyncBaseParser {
    private static final String TAG = "SyncNoticeParser";

    public Data data;

    public static LoadNoticeReplyParser toObject(String content) {
        // Deserialization goes through the static toObject reached via SyncNoticeParser, with this
        // class as the target type.
        LoadNoticeReplyParser result = SyncNoticeParser.toObject(content, LoadNoticeReplyParser.class);
        return result;
    }

    public void restoreObject(String content) {
        LoadNoticeReplyParser syncMailParser = toObject(content);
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
        // The response must be a LoadNoticeReplyResponseEntity, or the cast throws
        // ClassCastException.
        LoadNoticeReplyResponseEntity more = (LoadNoticeReplyResponseEntity) baseResponse;
        // Copied before the 200 check, so callers see failing codes too.
        more.resutCode = resultCode;
        if (200 == resultCode) {
            if (getData() != null) {
                List<NoticeItems> inboxes = getData().getFolders();
                if (inboxes != null) {
                    for (NoticeItems inbox : inboxes) {
                        if (inbox != null) {
                            more.syncKey = inbox.syncKey;
                            more.more = inbox.more;
                            more.messageOldestServerId = inbox.oldestItemId;
                            // forceFullSync true gives status 2; false gives status 1.
                            int forceFullSync = inbox.forceFullSync ? 1 : 0;
                            if (forceFullSync == 1) {
                                LogUtil.log("MESSAGE_PUSH_NOTIFY_SyncNoticeParser", " force full sync is needed, token bad sync key");
                                more.status = 2;
                            } else {
                                more.status = 1;
                            }
                            List<Notice> syncMails = inbox.getItems();
                            if (syncMails != null) {
                                for (Notice notice : syncMails) {
                                    // 1 add, 2 update, 3 delete, 4 move, 6 favorite, 5 read
                                    if (notice.action == 1) {
                                        more.addAddedItem(notice);
                                    } else if (notice.action == 2) {
                                        more.addChangedItem(notice);
                                    } else if (notice.action == 3) {
                                        more.addDeletedItem(notice);
                                    } else if (notice.action == 4) {
                                        more.addMoveChangeItem(notice);
                                    } else if (notice.action == 6) {
                                        more.addFavoriteItem(notice);
                                    } else if (notice.action == 5) {
                                        more.addReadItem(notice);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // On failure syncKey, more and status in the response stay unchanged.
            more.resultMsg = resultMsg;
        }
    }

    public static class Data {
        public List<NoticeItems> folders;

        public List<NoticeItems> getFolders() {
            return folders;
        }

        public void setFolders(List<NoticeItems> folders) {
            this.folders = folders;
        }
    }
}
