package com.alibaba.aliedu.modle.model.conversation.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.modle.NoticeAddress;
import com.alibaba.aliedu.modle.ShortMessage;
import com.android.emailcommon.mail.Address;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Helpers the conversation models share: which of the user's roles a message belongs to, the
 * token that groups a notice with its replies, read lists and conversation visibility.
 */
public class ModelUtil {

    private static final String VISIBLE_PREF_NAME = "conversation_visible";

    /**
     * The user's role (contacts account) the message was sent from or to, with isSender() telling
     * which; null when the message touches none of the roles.
     */
    public static Account getMessageAccountInfo(Context context, ShortMessage msg) {
        if (msg == null) {
            return null;
        }
        String from = msg.mFromEmail;
        if (TextUtils.isEmpty(from) && !TextUtils.isEmpty(msg.mFromList)) {
            Address address = Address.unpackFirst(msg.mFromList);
            from = address == null ? null : address.getAddress();
        }
        ArrayList<String> to = new ArrayList<String>();
        for (Address address : Address.parse(msg.mToList)) {
            to.add(address.getAddress());
        }
        return ContactController.getInstance(context).getAccountByFromTo(from, to);
    }

    /**
     * The school domain of the role the message belongs to, or null.
     */
    public static String getMessageDomain(Context context, ShortMessage msg) {
        Account account = getMessageAccountInfo(context, msg);
        return account == null ? null : account.getDomainId();
    }

    /**
     * A notice and its replies share one token: the notice's server id, which replies carry as
     * referItemId.
     */
    public static String getNHMessageToken(ShortMessage msg) {
        return TextUtils.isEmpty(msg.mReferItemId) ? msg.mServerId : msg.mReferItemId;
    }

    /**
     * Splits the recipients of a notice into those who have not read it and those who have.
     *
     * @param read list of the addresses that read it (a parent, or a student of the mask): the
     *             server's comma list, or the read list this returned before ("Name" &lt;a@x&gt;)
     * @param all the notice's recipient list
     * @param addrList the notice's parent/student mask
     * @return {unread, read}, each as an address list text ("a@x, b@x"), or null when empty
     */
    public static String[] computeReadAndUnreadPersons(String read, String all, List<NoticeAddress> addrList) {
        HashSet<String> readSet = new HashSet<String>();
        if (!TextUtils.isEmpty(read)) {
            for (Address name : Address.parse(read)) {
                String trimmed = name.getAddress().trim();
                if (trimmed.length() > 0) {
                    readSet.add(trimmed.toLowerCase());
                }
            }
        }

        ArrayList<Address> unreadList = new ArrayList<Address>();
        ArrayList<Address> readList = new ArrayList<Address>();
        for (Address address : Address.parse(all)) {
            String email = address.getAddress();
            boolean isRead = email != null && readSet.contains(email.toLowerCase());
            if (!isRead && addrList != null) {
                for (NoticeAddress relation : addrList) {
                    if (email != null && email.equalsIgnoreCase(relation.parent)
                            && relation.student != null
                            && readSet.contains(relation.student.toLowerCase())) {
                        isRead = true;
                        break;
                    }
                }
            }
            if (isRead) {
                readList.add(address);
            } else {
                unreadList.add(address);
            }
        }
        return new String[] {
                Address.join(unreadList.toArray(new Address[unreadList.size()])),
                Address.join(readList.toArray(new Address[readList.size()]))
        };
    }

    private static String visibleKey(String from, String to) {
        return String.valueOf(((from == null ? "" : from) + ":" + (to == null ? "" : to)).hashCode());
    }

    /**
     * A conversation is visible until the user deletes it from the list.
     */
    public static boolean isConversationVisible(Context context, String from, String to) {
        SharedPreferences prefs = context.getSharedPreferences(VISIBLE_PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(visibleKey(from, to), true);
    }

    public static void setConversationVisible(Context context, String from, String to, boolean visible) {
        SharedPreferences prefs = context.getSharedPreferences(VISIBLE_PREF_NAME, Context.MODE_PRIVATE);
        if (visible) {
            prefs.edit().remove(visibleKey(from, to)).commit();
        } else {
            prefs.edit().putBoolean(visibleKey(from, to), false).commit();
        }
    }

    /**
     * Sets the owner bits from a role list (MessageRoleFactory): 1 = me, 2 = other, 3 = both.
     */
    public static void setMsgOwner(String[] users, ShortMessage msg) {
        int owner = ShortMessage.NONE;
        if (users != null) {
            for (String user : users) {
                if ("me".equals(user)) {
                    owner |= ShortMessage.ME;
                } else if ("other".equals(user)) {
                    owner |= ShortMessage.OTHER;
                }
            }
        }
        msg.mOwner = owner;
    }
}
