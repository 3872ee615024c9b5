/*
 * Decodes the reply into a temporary instance, copies its envelope and data onto this parser, then
 * writes sync state and items into the SyncAlbumFolderResponseEntity. A non-200 result only sets
 * the message and an error status; otherwise each folder's action-tagged items are sorted into the
 * entity's added, changed and deleted lists.
 */
package com.alibaba.aliedu.push.syncapi.parser;

import com.alibaba.aliedu.push.syncapi.entity.SyncBaseResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.FolderItem;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.FolderItems;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.SyncAlbumFolderResponseEntity;

import java.util.List;

/**
 * Parses an album folder sync reply (folder type 38): data.folders[] of {syncKey, more,
 * items[FolderItem]}. resutCode stays as SyncApiHelper set it (1), which is what
 * GroupSpaceAlbumAdapter checks.
 */
public class SyncAlbumFolderParser extends SyncBaseParser {

    public Data data;

    public static SyncAlbumFolderParser toObject(String content) {
        return toObject(content, SyncAlbumFolderParser.class);
    }

    @Override
    public void parse(String content, SyncBaseResponseEntity baseResponse) {
        SyncAlbumFolderParser parser = toObject(content);
        if (parser == null) {
            return;
        }
        this.data = parser.data;
        this.resultCode = parser.resultCode;
        this.resultMsg = parser.resultMsg;
        SyncAlbumFolderResponseEntity response = (SyncAlbumFolderResponseEntity) baseResponse;
        if (200 != resultCode) {
            response.resultMsg = resultMsg;
            // A resultCode of 1202 maps to status 3, and any other non-200 code, such as 500, maps
            // to status 12.
            response.status = resultCode == 1202 ? 3 : 12;
            return;
        }
        if (data == null || data.folders == null) {
            return;
        }
        for (FolderItems folder : data.folders) {
            if (folder == null) {
                continue;
            }
            // Each non-null folder overwrites syncKey, more and status, so with several folders
            // the last one wins, while items from all folders accumulate.
            response.syncKey = folder.syncKey;
            response.more = folder.more;
            response.status = folder.forceFullSync ? 2 : 1;
            if (folder.getItems() == null) {
                continue;
            }
            for (FolderItem item : folder.getItems()) {
                // Actions other than 1, 2 and 3 are dropped.
                if (item.action == 1) {
                    response.addAddedItem(item);
                } else if (item.action == 2) {
                    response.addChangedItem(item);
                } else if (item.action == 3) {
                    response.addDeletedItem(item);
                }
            }
        }
    }

    public static class Data {
        public List<FolderItems> folders;
    }
}
