package com.alibaba.aliedu.push.syncapi.parser;

import com.alibaba.aliedu.push.syncapi.entity.voip.FeedMenu;

public class FeedMenuParse extends BaseJsonParser {

    public FeedMenu data;

    /**
     * Deserializes into a MailDetailParser, so the result is typed and filled as a mail detail,
     * not as this class.
     */
    public static MailDetailParser toObject(String content) {
        MailDetailParser result = MailDetailParser.toObject(content, MailDetailParser.class);
        return result;
    }

    public FeedMenu getData() {
        return data;
    }

    public void setData(FeedMenu data) {
        this.data = data;
    }
}
