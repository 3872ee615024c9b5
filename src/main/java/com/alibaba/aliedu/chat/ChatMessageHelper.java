package com.alibaba.aliedu.chat;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.alibaba.aliedu.modle.ShortMessage;
import com.android.emailcommon.provider.EmailContent.EmailMessage;
import com.android.emailcommon.utility.EmailAsyncTask;

/**
 * Message-row chores shared by the list screens. setHidden keeps a message out of the lists: the
 * flag goes into the message itself at once and into its Message row in the background.
 */
public class ChatMessageHelper {

    private static ChatMessageHelper sInstance;

    private final Context mContext;

    private ChatMessageHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized ChatMessageHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ChatMessageHelper(context);
        }
        return sInstance;
    }

    public void setHidden(final ShortMessage message, final int hidden) {
        if (message == null) {
            return;
        }
        message.mIsHide = hidden;
        final String serverId = message.mServerId;
        new EmailAsyncTask<Void, Void, Void>(null) {
            @Override
            protected Void doInBackground(Void... params) {
                EmailMessage row = EmailMessage.getByServerId(mContext, serverId);
                if (row != null) {
                    ContentValues cv = new ContentValues();
                    cv.put("isHide", hidden);
                    Uri uri = ContentUris.withAppendedId(EmailMessage.UPDATE_URI, row.mId);
                    mContext.getContentResolver().update(uri, cv, null, null);
                }
                return null;
            }
        }.executeParallel((Void[]) null);
    }
}
