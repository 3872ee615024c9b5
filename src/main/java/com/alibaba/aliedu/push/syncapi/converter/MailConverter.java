package com.alibaba.aliedu.push.syncapi.converter;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.alibaba.aliedu.modle.Attach;
import com.alibaba.aliedu.push.syncapi.entity.AliAddress;
import com.alibaba.aliedu.push.syncapi.entity.Mail;
import com.android.emailcommon.provider.EmailContent.Attachment;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Conversions between the sync API's Mail and the local message rows.
 *
 * Address lists are kept locally in the packed form of the email provider: entries separated by
 * '\u0001', and within an entry the address, then '\u0002' and the display name when there is
 * one. parseAddresses also reads "Name <address>" and comma separated lists.
 *
 * The sync workers call the same conversions under several names (formatAddresses,
 * toMimeType, buildFlags/getFlags, isFavorite, toFromAddress, toAddressList, splitAttachments);
 * those delegate to the one implementation here.
 */
public class MailConverter {

    private static final char LIST_DELIMITER_EMAIL = '\u0001';
    private static final char LIST_DELIMITER_PERSONAL = '\u0002';

    /** Message flag bits the sync sets from a Mail (those of the email provider). */
    public static final int FLAG_REPLIED_TO = 1 << 18;
    public static final int FLAG_FORWARDED = 1 << 19;

    /** The value in Mail.flagList that marks a favorite. */
    public static final int FLAG_LIST_FAVORITE = 1;

    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    // 地址

    public static String toAddressString(AliAddress address) {
        if (address == null || TextUtils.isEmpty(address.address)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        appendAddress(sb, address);
        return sb.toString();
    }

    public static String toAddressString(List<AliAddress> addresses) {
        if (addresses == null || addresses.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (AliAddress address : addresses) {
            if (address == null || TextUtils.isEmpty(address.address)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(LIST_DELIMITER_EMAIL);
            }
            appendAddress(sb, address);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    private static void appendAddress(StringBuilder sb, AliAddress address) {
        sb.append(address.address.trim());
        if (!TextUtils.isEmpty(address.alias)) {
            sb.append(LIST_DELIMITER_PERSONAL);
            sb.append(address.alias);
        }
    }

    public static String formatAddresses(AliAddress address) {
        return toAddressString(address);
    }

    public static String formatAddresses(List<AliAddress> addresses) {
        return toAddressString(addresses);
    }

    /**
     * A stored address list back to the API's form; null for an empty list.
     */
    public static List<AliAddress> parseAddresses(String list) {
        if (TextUtils.isEmpty(list)) {
            return null;
        }
        List<AliAddress> result = new ArrayList<AliAddress>();
        String[] entries;
        if (list.indexOf(LIST_DELIMITER_EMAIL) >= 0 || list.indexOf(LIST_DELIMITER_PERSONAL) >= 0) {
            entries = list.split(String.valueOf(LIST_DELIMITER_EMAIL));
        } else {
            entries = list.split("[,;]");
        }
        for (String entry : entries) {
            AliAddress address = parseEntry(entry);
            if (address != null) {
                result.add(address);
            }
        }
        return result.isEmpty() ? null : result;
    }

    private static AliAddress parseEntry(String entry) {
        if (entry == null) {
            return null;
        }
        entry = entry.trim();
        if (entry.length() == 0) {
            return null;
        }
        int personal = entry.indexOf(LIST_DELIMITER_PERSONAL);
        if (personal >= 0) {
            String alias = entry.substring(personal + 1).trim();
            return new AliAddress(entry.substring(0, personal).trim(),
                    alias.length() == 0 ? null : alias);
        }
        int open = entry.lastIndexOf('<');
        int close = entry.lastIndexOf('>');
        if (open >= 0 && close > open) {
            String alias = entry.substring(0, open).trim();
            if (alias.length() > 1 && alias.startsWith("\"") && alias.endsWith("\"")) {
                alias = alias.substring(1, alias.length() - 1);
            }
            return new AliAddress(entry.substring(open + 1, close).trim(),
                    alias.length() == 0 ? null : alias);
        }
        return new AliAddress(entry, null);
    }

    public static List<AliAddress> toAddressList(String list) {
        return parseAddresses(list);
    }

    /**
     * The first address of a stored list, e.g. the sender.
     */
    public static AliAddress parseSender(String list) {
        List<AliAddress> addresses = parseAddresses(list);
        return addresses == null ? null : addresses.get(0);
    }

    public static AliAddress toFromAddress(String list) {
        return parseSender(list);
    }

    // 附件

    /**
     * By the file name's extension (the platform's table, then the JDK's);
     * application/octet-stream when unknown.
     */
    public static String getMimeType(String fileName) {
        if (fileName != null) {
            int dot = fileName.lastIndexOf('.');
            if (dot >= 0 && dot < fileName.length() - 1) {
                String ext = fileName.substring(dot + 1).toLowerCase(Locale.US);
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                if (type == null) {
                    type = URLConnection.guessContentTypeFromName(fileName);
                }
                if (type != null) {
                    return type;
                }
            }
        }
        return DEFAULT_MIME_TYPE;
    }

    public static String toMimeType(String fileName) {
        return getMimeType(fileName);
    }

    /**
     * Local attachments to the API's form. Inline parts (those with a content id) go to
     * resourceList, the others to attachList. local_Id is the local attachment id, so the ids the
     * server returns can be matched to them.
     */
    public static void addAttachments(List<Attach> attachList, List<Attach> resourceList,
            Attachment[] attachments) {
        if (attachments == null) {
            return;
        }
        for (Attachment attachment : attachments) {
            if (attachment == null) {
                continue;
            }
            Attach attach = new Attach(attachment.mId, attachment.mFileName,
                    attachment.mTempLocation, attachment.mContentId, attachment.mAttachmentId);
            attach.size = attachment.mSize;
            attach.width = attachment.mImageWidth;
            attach.height = attachment.mImageHeight;
            attach.duration = attachment.mVoiceDuration;
            attach.volumes = attachment.mVoiceVolumes;
            if (TextUtils.isEmpty(attachment.mContentId)) {
                attachList.add(attach);
            } else {
                resourceList.add(attach);
            }
        }
    }

    public static void splitAttachments(List<Attach> attachList, List<Attach> resourceList,
            Attachment[] attachments) {
        addAttachments(attachList, resourceList, attachments);
    }

    // 标志

    /**
     * The local message flags a Mail carries: replied and forwarded.
     */
    public static int toFlags(Mail mail) {
        int flags = 0;
        if (mail == null) {
            return flags;
        }
        if (Boolean.TRUE.equals(mail.replied)) {
            flags |= FLAG_REPLIED_TO;
        }
        if (Boolean.TRUE.equals(mail.forwarded)) {
            flags |= FLAG_FORWARDED;
        }
        return flags;
    }

    public static int buildFlags(Mail mail) {
        return toFlags(mail);
    }

    public static int getFlags(Mail mail) {
        return toFlags(mail);
    }

    /**
     * A favorite carries 1 in its flag list.
     */
    public static boolean isFavorite(Mail mail) {
        return mail != null && mail.flagList != null
                && mail.flagList.contains(Integer.valueOf(FLAG_LIST_FAVORITE));
    }

    public static boolean getFavoriteFlag(Mail mail) {
        return isFavorite(mail);
    }
}
