/*
 * parse decodes the reply into a temporary parser, copies envelope and data onto this one, then
 * walks the folders: for a file or album folder it records a SyncSpaceInfo, updates the shared
 * syncKey, more and status, and decodes each raw item into the class that folder type calls for
 * before sorting it by action. A non-200 result only sets the message and an error status.
 */
package com.alibaba.aliedu.push.syncapi.parser;

import com.alibaba.aliedu.push.syncapi.entity.Item;
import com.alibaba.aliedu.push.syncapi.entity.SyncBaseResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.AlbumItem;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.FileItem;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.SyncGroupSpaceResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.SyncSpaceInfo;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.List;

/**
 * Parses a group space sync reply: data.folders[] of {folderType, syncKey, more, items[]}, where
 * folder type 36 holds shared files (FileItem) and 37 album messages (AlbumItem). Each folder's
 * sync state goes to fileSyncInfo / albumSyncInfo. resutCode stays as SyncApiHelper set it (1),
 * which is what GroupSpaceAlbumAdapter checks.
 */
public class SyncGroupSpaceParser extends SyncBaseParser {

    public static final int FOLDER_TYPE_FILE = 36;
    public static final int FOLDER_TYPE_ALBUM = 37;

    public Data data;

    public static SyncGroupSpaceParser toObject(String content) {
        return toObject(content, SyncGroupSpaceParser.class);
    }

    @Override
    public void parse(String content, SyncBaseResponseEntity baseResponse) {
        SyncGroupSpaceParser parser = toObject(content);
        if (parser == null) {
            return;
        }
        this.data = parser.data;
        this.resultCode = parser.resultCode;
        this.resultMsg = parser.resultMsg;
        SyncGroupSpaceResponseEntity response = (SyncGroupSpaceResponseEntity) baseResponse;
        if (200 != resultCode) {
            response.resultMsg = resultMsg;
            // 1202 maps to status 3, any other non-200 code to 12.
            response.status = resultCode == 1202 ? 3 : 12;
            return;
        }
        if (data == null || data.folders == null) {
            return;
        }
        // One Gson instance serves every item of every folder.
        Gson gson = new Gson();
        for (SpaceFolder folder : data.folders) {
            if (folder == null) {
                continue;
            }
            // Built before the type check, but only stored for folder types 36 and 37.
            SyncSpaceInfo info = new SyncSpaceInfo(folder.syncKey, folder.more, folder.folderType);
            Class<? extends Item> itemClass;
            if (folder.folderType == FOLDER_TYPE_FILE) {
                response.setFileSyncInfo(info);
                itemClass = FileItem.class;
            } else if (folder.folderType == FOLDER_TYPE_ALBUM) {
                response.setAlbumSyncInfo(info);
                itemClass = AlbumItem.class;
            } else {
                // Other folder types are skipped whole: neither their sync key nor their items
                // reach the response.
                continue;
            }
            response.syncKey = folder.syncKey;
            response.more = folder.more;
            // SpaceFolder declares no forceFullSync, so each handled folder sets status 1.
            response.status = 1;
            if (folder.items == null) {
                continue;
            }
            for (JsonElement element : folder.items) {
                // Items stay as raw JSON until here because their class depends on the folder
                // type, e.g. an element in a type 37 folder becomes an AlbumItem.
                Item item = gson.fromJson(element, itemClass);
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
        public List<SpaceFolder> folders;
    }

    public static class SpaceFolder {
        public int folderType;
        public String syncKey;
        public boolean more;
        /**
         * Raw array so the same folder shape can carry either item class.
         */
        public JsonArray items;
    }
}
