/*
 * Builds a batch request for the items-update endpoint. Each single-mail add method writes a
 * numeric action code into the given Mail's action field and appends that Mail to the public mails
 * list. Null mails are ignored. The action field is overwritten on the caller's own object, so
 * adding one Mail twice leaves two list entries that point to the same object, and both carry the
 * last code written.
 */
package com.alibaba.aliedu.push.syncapi.entity;

import com.alibaba.aliedu.push.syncapi.config.ApiEndpoints;

import java.util.ArrayList;
import java.util.List;

public class UpdateMailRequestEntity extends BaseRequestJsonEntity {

    public List<Mail> mails = new ArrayList<Mail>();

    @Override
    public String getBaseUri() {
        return ApiEndpoints.getItemsUpdateUrl();
    }

    /**
     * The single-mail adders differ only in the code they set. This one uses 1, and the ones below
     * use 2, 3, 4, 6, 5 and 10 in file order.
     */
    public void addSendMail(Mail mail) {

        if (mail != null) {
            mail.action = 1;
            addMail(mail);
        }
    }

    private void addMail(Mail mail) {
        mails.add(mail);
    }

    public void addUpdateMail(Mail mail) {

        if (mail != null) {
            mail.action = 2;
            addMail(mail);
        }
    }

    public void addDeletedMail(Mail mail) {

        if (mail != null) {
            mail.action = 3;
            addMail(mail);
        }
    }

    public void addMoveMail(Mail mail) {

        if (mail != null) {
            mail.action = 4;
            addMail(mail);
        }
    }

    public void addChangeFavoriteMail(Mail mail) {

        if (mail != null) {
            mail.action = 6;
            addMail(mail);
        }
    }

    public void addChangeReadMail(Mail mail) {

        if (mail != null) {
            mail.action = 5;
            addMail(mail);
        }
    }

    public void addFeedMsgRead(Mail mail) {

        if (mail != null) {
            mail.action = 10;
            addMail(mail);
        }
    }

    /**
     * Unlike the single-mail adders, this appends entries unchanged, so each keeps whatever action
     * it already has. A null or empty list is a no-op.
     */
    public void addMailList(List<Mail> mailList) {
        if (mailList == null || mailList.isEmpty())
            return;

        mails.addAll(mailList);
    }
}
