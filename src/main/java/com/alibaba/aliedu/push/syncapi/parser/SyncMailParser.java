/*
 * parse decodes the reply into a temporary parser, copies envelope and data onto this one, and
 * fills the SyncMailResponseEntity: a message and error status on a non-200 result, otherwise each
 * folder's sync key, paging flag, oldest item id and status, with its mails routed by action to
 * the add, change, delete, move, read or favorite lists.
 */
package com.alibaba.aliedu.push.syncapi.parser;

import com.alibaba.aliedu.push.syncapi.entity.Mail;
import com.alibaba.aliedu.push.syncapi.entity.MailItems;
import com.alibaba.aliedu.push.syncapi.entity.SyncBaseResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.SyncMailResponseEntity;

import java.util.List;

/**
 * Parses a mail sync reply: data.folders[] of {syncKey, more, oldestItemId, forceFullSync,
 * items[Mail]}; each mail goes to the response by its action.
 */
public class SyncMailParser extends SyncBaseParser {

    public Data data;

    public static SyncMailParser toObject(String content) {
        return toObject(content, SyncMailParser.class);
    }

    public Data getData() {
        return data;
    }

    @Override
    public void parse(String content, SyncBaseResponseEntity baseResponse) {
        SyncMailParser parser = toObject(content);
        if (parser == null) {
            // Empty text decodes to null, leaving both this parser and the response as they were.
            return;
        }
        this.data = parser.data;
        this.resultCode = parser.resultCode;
        this.resultMsg = parser.resultMsg;
        SyncMailResponseEntity response = (SyncMailResponseEntity) baseResponse;
        if (200 != resultCode) {
            response.resultMsg = resultMsg;
            // 1202 becomes status 3; any other non-200 code, such as 500, becomes 12.
            response.status = resultCode == 1202 ? 3 : 12;
            return;
        }
        if (getData() == null || getData().folders == null) {
            return;
        }
        for (MailItems folder : getData().folders) {
            if (folder == null) {
                continue;
            }
            // Each non-null folder overwrites these four fields, so the last folder's values
            // stand, while mails from all folders accumulate.
            response.syncKey = folder.syncKey;
            response.more = folder.more;
            response.messageOldestServerId = folder.oldestItemId;
            response.status = folder.forceFullSync ? 2 : 1;
            List<Mail> mails = folder.getItems();
            if (mails == null) {
                continue;
            }
            for (Mail mail : mails) {
                switch (mail.action) {
                    case 1:
                        response.addAddedItem(mail);
                        break;
                    case 2:
                        response.addChangedItem(mail);
                        break;
                    case 3:
                        response.addDeletedItem(mail);
                        break;
                    case 4:
                        response.addMoveChangeItem(mail);
                        break;
                    case 5:
                        response.addReadItem(mail);
                        break;
                    case 6:
                        response.addFavoriteItem(mail);
                        break;
                    // Actions outside 1 to 6 are ignored.
                    default:
                        break;
                }
            }
        }
    }

    public static class Data {
        public List<MailItems> folders;
    }
}
