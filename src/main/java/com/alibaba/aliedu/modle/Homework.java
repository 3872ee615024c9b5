package com.alibaba.aliedu.modle;

import java.util.List;

/**
 * 作业。Sent in the "mails" list of an items update (UpdateRequestHomework) with the same fields as
 * a notice; the server files it in the homework folder by its messageType (7, 8).
 */
public class Homework extends Notice {

    public Homework(int action, ShortMessage message) {
        super(action, message);
    }

    public Homework(int action, ShortMessage message, List<NoticeAddress> mask) {
        super(action, message, mask);
    }
}
