/*
 * Maps the guide reply onto this class through BaseJsonParser.toObject; the GuideItem list keeps
 * the reply's order, and it is null, not empty, when items is missing, as data is when absent.
 */
package com.alibaba.aliedu.push.syncapi.parser;

import com.alibaba.aliedu.push.syncapi.entity.feed.GuideItem;

import java.util.List;

/**
 * 引导页的返回：{resultCode, data:{items:[GuideItem]}}。
 */
public class GuideParser extends BaseJsonParser {

    public Data data;

    public static GuideParser toObject(String json) {
        return toObject(json, GuideParser.class);
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        public List<GuideItem> items;

        public List<GuideItem> getItems() {
            return items;
        }
    }
}
