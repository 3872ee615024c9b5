/*
 * Parses a sync response listing who has read a notice and merges those names into the stored
 * message's readList. Only the first folder is used. Its folderId doubles as the notice's server
 * id, and its syncKey is written to that message's row together with the merged names. The
 * folder's type, syncKey and id stay in public fields, so the caller can read them after the call.
 */
package com.alibaba.aliedu.modle;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.android.emailcommon.provider.EmailContent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步通知中谁已阅读
 */
public class SyncNotificatonReadPersonParser implements SyncResposeParser<String> {
    /**
     * Set from the first folder during parseJsonData; a JSONException after they are set leaves
     * them partly updated.
     */
    public int folderType;
    public String syncKey;
    public String folderId;
    private Context context;

    public SyncNotificatonReadPersonParser(Context context) {
        this.context = context;
    }

    /**
     * Returns the written names, or null when resultCode is not 200, no folder is present, no
     * message matches folderId, or the JSON fails to parse.
     */
    @Override
    public String parseJsonData(String data) {
        String readList = null;
        try {
            JSONObject jsonObj = new JSONObject(data);
            JSONArray folders = jsonObj.getJSONObject("data").getJSONArray("folders");
            int resultcode = jsonObj.getInt("resultCode");
            OpenApiUtil.log("resultCode = " + resultcode + "respose json = " + data);
            if (resultcode == 200 && folders.length() > 0) {
                //一次只同步一个通知的读取人情况。
                JSONObject folder = folders.getJSONObject(0);
                folderType = folder.optInt("filterType");
                syncKey = folder.optString("syncKey");
                folderId = folder.optString("folderId");
                JSONArray readPerson = folder.getJSONArray("items");
                StringBuilder builder = new StringBuilder();
                int len = readPerson.length();
                for (int i = 0; i < len; i++) {
                    JSONObject jsonObject = readPerson.getJSONObject(i);
                    int action = jsonObject.optInt("action");
                    String readName = jsonObject.optString("aliasAccount");
                    // Names of items with action 1 each get a trailing comma: readers a and b give
                    // a,b,.
                    if (action == 1) {
                        builder.append(readName);
                        builder.append(",");
                    }
                }
                EmailContent.EmailMessage emailMessage = EmailContent.EmailMessage.findByServerId(context, folderId);
                String readNames = builder.toString();
                if (emailMessage != null) {
                    if (!TextUtils.isEmpty(readNames) && !TextUtils.isEmpty(emailMessage.mReadList)) {
                        // New names come first, then the stored list: new "a," with
                        // stored "c" gives "a,c".
                        readNames = builder.append(emailMessage.mReadList).toString();
                    } else if (TextUtils.isEmpty(readNames) && !TextUtils.isEmpty(emailMessage.mReadList)) {
                        // With no new names, the stored list is written back unchanged; when both
                        // are empty, the empty string is written.
                        readNames = emailMessage.mReadList;
                    }

                    //更新mReadList
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("messageSyncKey", syncKey);
                    contentValues.put("readList", readNames);
                    context.getContentResolver().update(
                            ContentUris.withAppendedId(EmailContent.EmailMessage.CONTENT_URI, emailMessage.mId),
                            contentValues, null, null);
                    readList = readNames;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return readList;
    }
}
