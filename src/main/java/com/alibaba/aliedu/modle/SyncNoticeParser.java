/*
 * Notice parser that reads nothing and returns null for any input.
 */
package com.alibaba.aliedu.modle;

/**
 * 同步通知的数据解析
 */
public class SyncNoticeParser implements SyncResposeParser<Notice> {
    @Override
    public Notice parseJsonData(String data) {
        return null;
    }
}
