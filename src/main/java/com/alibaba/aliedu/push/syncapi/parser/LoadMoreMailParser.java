/*
 * Handles a load-more mail reply. restoreObject copies only the deserialized data onto this
 * instance. parse does not look at a result code; it processes whatever folders are present. For
 * each non-null folder it copies syncKey, more and the oldest item id into the response, sets
 * status from forceFullSync, and adds only mails with action 1. When there are several folders,
 * the last non-null one decides the copied values.
 */
package com.alibaba.aliedu.push.syncapi.parser;

import com.alibaba.aliedu.push.syncapi.entity.LoadMoreMailsResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.Mail;
import com.alibaba.aliedu.push.syncapi.entity.MailItems;
import com.alibaba.aliedu.push.syncapi.entity.SyncBaseResponseEntity;
import com.alibaba.aliedu.util.LogUtil;

import java.util.List;

public class LoadMoreMailParser extends SyncBaseParser {
    private static final String TAG = "LoadMoreMailParser";
    public Data data;

    public static LoadMoreMailParser toObject(String content) {
        LoadMoreMailParser result = toObject(content, LoadMoreMailParser.class);
        return result;
    }

    public void restoreObject(String content) {
        LoadMoreMailParser syncMailParser = toObject(content);
        // parse reads only data, so resultCode and resultMsg are not copied here.
        this.data = syncMailParser.data;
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
        LoadMoreMailsResponseEntity more = (LoadMoreMailsResponseEntity) baseResponse;
        // With no data, the response is left exactly as the caller passed it.
        if (getData() != null) {
            List<MailItems> inboxes = getData().getFolders();
            if (inboxes != null) {
                for (MailItems inbox : inboxes) {
                    if (inbox != null) {
                        more.syncKey = inbox.syncKey;
                        more.more = inbox.more;
                        more.messageOldestServerId = inbox.oldestItemId;
                        // The flag becomes status: forceFullSync true gives status 2, false gives
                        // status 1.
                        int forceFullSync = inbox.forceFullSync ? 1 : 0;
                        if (forceFullSync == 1) {
                            LogUtil.log("MESSAGE_PUSH_NOTIFY_LoadMoreMailParser", " force full sync is needed, token bad sync key");
                            more.status = 2;
                        } else {
                            more.status = 1;
                        }

                        List<Mail> syncMails = inbox.getItems();
                        if (syncMails != null) {
                            for (Mail syncMail : syncMails) {
                                // only added mails are taken
                                if (syncMail.action == 1) {
                                    more.addAddedItem(syncMail);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public static class Data {
        public List<MailItems> folders;

        public List<MailItems> getFolders() {
            return folders;
        }

        public void setFolders(List<MailItems> folders) {
            this.folders = folders;
        }
    }
}
