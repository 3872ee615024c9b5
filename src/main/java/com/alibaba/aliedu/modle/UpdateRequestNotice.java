/*
 * Send request whose mails list carries the Notice entries being sent.
 */
package com.alibaba.aliedu.modle;

import java.util.ArrayList;

/**
 * 发送通知的request
 */
public class UpdateRequestNotice extends BaseJsonModel {
    public ArrayList<Notice> mails = new ArrayList<Notice>();//多条通知信息。
}
