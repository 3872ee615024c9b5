/*
 * parse decodes the reply into a temporary parser, copies envelope and data onto this one, and
 * writes straight to the base response entity: a message and error status on a non-200 result,
 * otherwise each folder's sync key, paging flag and status plus its services sorted into added,
 * changed and deleted lists.
 */
package com.alibaba.aliedu.push.syncapi.parser;

import com.alibaba.aliedu.modle.model.Service;
import com.alibaba.aliedu.push.syncapi.entity.SyncBaseResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.service.ServiceItems;

import java.util.List;

/**
 * Parses a service message sync reply: data.folders[] of {syncKey, more, forceFullSync,
 * items[Service]}. resutCode stays as SyncApiHelper set it (1), which is what
 * FeedMailSyncAdapter checks.
 */
public class SyncServiceParser extends SyncBaseParser {

    public Data data;

    public static SyncServiceParser toObject(String content) {
        return toObject(content, SyncServiceParser.class);
    }

    @Override
    public void parse(String content, SyncBaseResponseEntity baseResponse) {
        SyncServiceParser parser = toObject(content);
        if (parser == null) {
            // Empty text gives null and leaves the response unchanged.
            return;
        }
        this.data = parser.data;
        this.resultCode = parser.resultCode;
        this.resultMsg = parser.resultMsg;
        if (200 != resultCode) {
            baseResponse.resultMsg = resultMsg;
            // 1202 maps to status 3, any other non-200 code to 12.
            baseResponse.status = resultCode == 1202 ? 3 : 12;
            return;
        }
        if (data == null || data.folders == null) {
            return;
        }
        for (ServiceItems folder : data.folders) {
            if (folder == null) {
                continue;
            }
            // With several folders the last non-null one sets these fields, while services from
            // all folders are added.
            baseResponse.syncKey = folder.syncKey;
            baseResponse.more = folder.more;
            baseResponse.status = folder.forceFullSync ? 2 : 1;
            if (folder.getItems() == null) {
                continue;
            }
            // Actions other than 1, 2 and 3 are ignored.
            for (Service service : folder.getItems()) {
                if (service.action == 1) {
                    baseResponse.addAddedItem(service);
                } else if (service.action == 2) {
                    baseResponse.addChangedItem(service);
                } else if (service.action == 3) {
                    baseResponse.addDeletedItem(service);
                }
            }
        }
    }

    public static class Data {
        public List<ServiceItems> folders;
    }
}
