/*
 * parse decodes the reply into a temporary parser, copies the envelope and data onto this one, and
 * fills the SyncFeedResponseEntity: an error message and status on a non-200 result, otherwise
 * each folder's sync key, paging flag and status plus its feeds sorted by action.
 */
package com.alibaba.aliedu.push.syncapi.parser;

import com.alibaba.aliedu.modle.Feed;
import com.alibaba.aliedu.push.syncapi.entity.SyncBaseMailItems;
import com.alibaba.aliedu.push.syncapi.entity.SyncBaseResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.feed.SyncFeedResponseEntity;

import java.util.List;

/**
 * Parses a feed (public account messages) sync reply: data.folders[] of {syncKey, more,
 * forceFullSync, items[Feed]}. Unlike the chat and notice parsers it leaves resutCode as
 * SyncApiHelper set it (1 on HTTP 200), which is what FeedSyncAdapter checks.
 */
public class SyncFeedParser extends SyncBaseParser {

    public Data data;

    public static SyncFeedParser toObject(String content) {
        return toObject(content, SyncFeedParser.class);
    }

    public Data getData() {
        return data;
    }

    @Override
    public void parse(String content, SyncBaseResponseEntity baseResponse) {
        SyncFeedParser parser = toObject(content);
        SyncFeedResponseEntity response = (SyncFeedResponseEntity) baseResponse;
        // Empty text decodes to null and leaves both this parser and the response untouched.
        if (parser == null) {
            return;
        }
        this.data = parser.data;
        this.resultCode = parser.resultCode;
        this.resultMsg = parser.resultMsg;
        if (200 != resultCode) {
            response.resultMsg = resultMsg;
            // 1202 gives status 3; any other non-200 code, for example 401, gives 12.
            response.status = resultCode == 1202 ? 3 : 12;
            return;
        }
        if (getData() == null || getData().folders == null) {
            return;
        }
        for (FeedItems folder : getData().folders) {
            if (folder == null) {
                continue;
            }
            // With several folders the last non-null one decides syncKey, more and status, while
            // feeds from every folder are added.
            response.syncKey = folder.syncKey;
            response.more = folder.more;
            response.status = folder.forceFullSync ? 2 : 1;
            if (folder.items == null) {
                continue;
            }
            // Actions 4 and 6 and any other value are skipped, so those feeds reach no list.
            for (Feed feed : folder.items) {
                // 1 add, 2 change, 3 delete, 5 read
                if (feed.action == 1) {
                    response.addAddedItem(feed);
                } else if (feed.action == 2) {
                    response.addChangedItem(feed);
                } else if (feed.action == 3) {
                    response.addDeletedItem(feed);
                } else if (feed.action == 5) {
                    response.addReadItem(feed);
                }
            }
        }
    }

    public static class Data {
        public List<FeedItems> folders;
    }

    /**
     * Adds only the Feed list to the shared folder fields read above (syncKey, more,
     * forceFullSync).
     */
    public static class FeedItems extends SyncBaseMailItems {
        public List<Feed> items;
    }
}
