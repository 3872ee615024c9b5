/*
 * parse decodes the reply into a temporary parser, copies the envelope and data onto this one, and
 * writes to the base response entity directly: an error message and status for a non-200 result,
 * else one sync key and status for the whole reply and the folders sorted by action.
 */
package com.alibaba.aliedu.push.syncapi.parser;

import com.alibaba.aliedu.push.syncapi.entity.Folder;
import com.alibaba.aliedu.push.syncapi.entity.SyncBaseResponseEntity;

import java.util.List;

/**
 * Parses a folder sync reply: data {syncKey, forceFullSync, folders[Folder]}, each folder with
 * its action (1 add, 2 change, 3 delete).
 */
public class SyncFolderParser extends SyncBaseParser {

    public Data data;

    public static SyncFolderParser toObject(String content) {
        return toObject(content, SyncFolderParser.class);
    }

    public Data getData() {
        return data;
    }

    @Override
    public void parse(String content, SyncBaseResponseEntity baseResponse) {
        SyncFolderParser parser = toObject(content);
        if (parser == null) {
            return;
        }
        this.data = parser.data;
        this.resultCode = parser.resultCode;
        this.resultMsg = parser.resultMsg;
        if (200 != resultCode) {
            baseResponse.resultMsg = resultMsg;
            // 1202 maps to status 3 and every other non-200 code to 12.
            baseResponse.status = resultCode == 1202 ? 3 : 12;
            return;
        }
        if (getData() == null) {
            return;
        }
        // Unlike the per-folder replies, the sync key and full-sync flag sit once on data, so they
        // are set even when the folder list is absent.
        baseResponse.syncKey = data.syncKey;
        baseResponse.status = data.forceFullSync ? 2 : 1;
        if (data.folders == null) {
            return;
        }
        for (Folder folder : data.folders) {
            if (folder.action == 1) {
                baseResponse.addAddedItem(folder);
            } else if (folder.action == 2) {
                baseResponse.addChangedItem(folder);
            } else if (folder.action == 3) {
                baseResponse.addDeletedItem(folder);
            }
        }
    }

    public static class Data {
        public String syncKey;
        public boolean forceFullSync;
        public List<Folder> folders;
    }
}
