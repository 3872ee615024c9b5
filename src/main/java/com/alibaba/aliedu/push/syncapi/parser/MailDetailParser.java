/*
 * Deserializes a mail detail reply into an instance whose data field holds a single Mail. The
 * static toObject returns a new instance through the inherited two-argument toObject.
 */
package com.alibaba.aliedu.push.syncapi.parser;

import com.alibaba.aliedu.push.syncapi.entity.Mail;

public class MailDetailParser extends BaseJsonParser {

    public Mail data;

    public static MailDetailParser toObject(String content) {
        MailDetailParser result = toObject(content, MailDetailParser.class);
        return result;
    }

    public Mail getData() {
        return data;
    }

    public void setData(Mail data) {
        this.data = data;
    }

}
