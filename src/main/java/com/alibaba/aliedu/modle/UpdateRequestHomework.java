/*
 * Send request whose mails list carries the Homework entries being sent.
 */
package com.alibaba.aliedu.modle;

import java.util.ArrayList;

/**
 * 发送作业的request
 */
public class UpdateRequestHomework extends BaseJsonModel {
    public ArrayList<Homework> mails = new ArrayList<Homework>();//作业信息集合。
}
