package com.alibaba.aliedu.push.syncapi.parser;

import com.alibaba.aliedu.push.syncapi.entity.SyncBaseResponseEntity;

/**
 * Parser of a sync reply: reads the reply text and passes each item to the response entity by
 * its action (1 add, 2 change, 3 delete, 4 move, 5 read, 6 favorite).
 */
public abstract class SyncBaseParser extends BaseJsonParser {

    public abstract void parse(String content, SyncBaseResponseEntity baseResponse);
}
