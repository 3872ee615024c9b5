package com.android.emailcommon.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.alibaba.aliedu.Email;
import com.android.emailcommon.provider.EmailContent;

import java.io.File;

/**
 * Where attachment files are kept on the device, and their clean-up.
 *
 * A downloaded attachment is stored as the file named by its attachment id in the directory of its
 * account ("<accountId>.db_att" beside the databases). The files go when their message or mailbox
 * is cleared; the attachment rows themselves go with the message rows, through the provider.
 */
public class AttachmentUris {

    private static final String[] ID_PROJECTION = new String[] {"_id"};

    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    /**
     * The directory holding the attachment files of the account.
     */
    private static File getAttachmentDirectory(Context context, long accountId) {
        return context.getDatabasePath(accountId + ".db_att");
    }

    /**
     * The local file of an attachment, as a file uri.
     */
    public static Uri getAttachmentUri(long attachmentId, long accountId) {
        File dir = getAttachmentDirectory(Email.instance, accountId);
        return Uri.fromFile(new File(dir, Long.toString(attachmentId)));
    }

    /**
     * Deletes the stored files of the message's attachments.
     */
    public static void deleteAttachmentsForMessage(Context context, long accountId,
            long messageId) {
        File dir = getAttachmentDirectory(context, accountId);
        Cursor c = context.getContentResolver().query(EmailContent.Attachment.CONTENT_URI,
                ID_PROJECTION, "messageKey=?", new String[] {Long.toString(messageId)}, null);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                File file = new File(dir, Long.toString(c.getLong(0)));
                if (file.exists()) {
                    file.delete();
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * Deletes the stored attachment files of every message in the mailbox.
     */
    public static void deleteAllMailboxAttachmentFiles(Context context, long accountId,
            long mailboxId) {
        Cursor c = context.getContentResolver().query(EmailContent.EmailMessage.CONTENT_URI,
                ID_PROJECTION, "mailboxKey=?", new String[] {Long.toString(mailboxId)}, null);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                deleteAttachmentsForMessage(context, accountId, c.getLong(0));
            }
        } finally {
            c.close();
        }
    }

    /**
     * The MIME type of picked content: what its provider says, else what its file extension
     * says, else application/octet-stream.
     */
    public static String inferMimeType(Context context, Uri uri) {
        String type = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            type = context.getContentResolver().getType(uri);
        }
        if (TextUtils.isEmpty(type)) {
            String name = uri.getLastPathSegment();
            if (name != null) {
                int dot = name.lastIndexOf('.');
                if (dot >= 0 && dot < name.length() - 1) {
                    type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                            name.substring(dot + 1).toLowerCase());
                }
            }
        }
        return TextUtils.isEmpty(type) ? DEFAULT_MIME_TYPE : type;
    }
}
