/*
 * parse loads the reply into this parser through restoreObject and fills the
 * SyncNoticeResponseEntity: the result code whenever decoding does not throw, the message on
 * failure, and on success each folder's sync key, paging flag, oldest item id and status along
 * with its notices sorted into seven action lists. A non-200 result sets no error status here.
 */
package com.alibaba.aliedu.push.syncapi.parser;

import com.alibaba.aliedu.modle.Notice;
import com.alibaba.aliedu.push.syncapi.entity.SyncBaseResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.notice.NoticeItems;
import com.alibaba.aliedu.push.syncapi.entity.notice.SyncNoticeResponseEntity;
import com.alibaba.aliedu.util.LogUtil;

import java.util.List;

/**
 * Parses a notice or homework sync reply: data.folders[] of {syncKey, more, oldestItemId,
 * forceFullSync, items[Notice]}. The reply's resultCode is copied to resutCode (the notice
 * adapters apply the reply only when it is 200). Actions: 1 add, 2 change, 3 delete, 4 move,
 * 5 read, 6 favorite, 7 hide state (the item's isHide).
 */
public class SyncNoticeParser extends SyncBaseParser {
    private static final String TAG = "SyncNoticeParser";

    /**
     * Used as the switch label that routes a notice to addHidedItem; the other sync parsers have
     * no case for 7.
     */
    public static final int ACTION_HIDE = 7;

    public Data data;

    public static SyncNoticeParser toObject(String content) {
        return toObject(content, SyncNoticeParser.class);
    }

    /**
     * Copies the decoded envelope and data onto this instance; if the text decodes to null, as
     * empty text does, the fields keep their previous values.
     */
    public void restoreObject(String content) {
        SyncNoticeParser parser = toObject(content);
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
        SyncNoticeResponseEntity response = (SyncNoticeResponseEntity) baseResponse;
        // Copied before the result check, so after empty text on a fresh parser resutCode is 0 and
        // the failure branch runs.
        response.resutCode = resultCode;
        if (200 != resultCode) {
            response.resultMsg = resultMsg;
            return;
        }
        if (getData() == null || getData().folders == null) {
            return;
        }
        for (NoticeItems folder : getData().folders) {
            if (folder == null) {
                continue;
            }
            // A later non-null folder overwrites these fields and the status, so the last folder
            // decides them, while notices from every folder accumulate.
            response.syncKey = folder.syncKey;
            response.more = folder.more;
            response.messageOldestServerId = folder.oldestItemId;
            if (folder.forceFullSync) {
                LogUtil.log(TAG, "force full sync is needed, bad sync key");
                response.status = 2;
            } else {
                response.status = 1;
            }
            List<Notice> notices = folder.getItems();
            if (notices == null) {
                continue;
            }
            for (Notice notice : notices) {
                switch (notice.action) {
                    case 1:
                        response.addAddedItem(notice);
                        break;
                    case 2:
                        response.addChangedItem(notice);
                        break;
                    case 3:
                        response.addDeletedItem(notice);
                        break;
                    case 4:
                        response.addMoveChangeItem(notice);
                        break;
                    case 5:
                        response.addReadItem(notice);
                        break;
                    case 6:
                        response.addFavoriteItem(notice);
                        break;
                    case ACTION_HIDE:
                        response.addHidedItem(notice);
                        break;
                    // Any other action leaves the notice out of every list.
                    default:
                        break;
                }
            }
        }
    }

    public static class Data {
        public List<NoticeItems> folders;

        public List<NoticeItems> getFolders() {
            return folders;
        }
    }
}
