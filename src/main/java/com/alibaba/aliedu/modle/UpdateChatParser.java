/*
 * Handles the server reply to sending a chat or notice held in a ShortMessage, which is changed in
 * place. parseJsonData checks the top-level resultCode, then each entry of data.mails. On success
 * it moves the local row onto the server-assigned messageId, marks it sent and updates the message
 * data service. On codes 1012 and 1202 it hands the message to OpenApiUtil.handelSendFail.
 */
package com.alibaba.aliedu.modle;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.alibaba.aliedu.ToastUtils;
import com.alibaba.aliedu.model.service.MessageDataModelServiceProxy;
import com.alibaba.aliedu.model.service.SendMessageService;
import com.alibaba.aliedu.util.LogUtil;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送聊天、通知的返回数据解析类，返回数据在messageId中，需要更新消息的消息ID；
 */
public class UpdateChatParser implements SyncResposeParser<Integer> {
    /**
     * Holds the messageId of the last mail entry that returned 200, readable after parseJsonData.
     */
    public String messageId;
    public int resultCode;
    private Context context;
    private ShortMessage smessage;

    public UpdateChatParser(Context context, ShortMessage smessage) {
        this.context = context;
        this.smessage = smessage;
    }

    /**
     * Returns 1 for a top-level code other than 200, a JSON error, or a loop that runs to its end,
     * including after successful updates. Returns 0 for a 200 whose row is missing, for 1012, and
     * for 1202 unless errorCode is 1, which gives -1. Entries with other codes are skipped.
     */
    @Override
    public Integer parseJsonData(String data) {

        try {
            JSONObject jsonObj = new JSONObject(data);
            // data.mails is read before resultCode is checked, so a reply lacking it goes to the
            // catch, which also reports the send as failed.
            JSONArray mails = jsonObj.getJSONObject("data").getJSONArray("mails");
            int resultcode = jsonObj.getInt("resultCode");
            OpenApiUtil.log("response_resultCode = " + resultcode + " respose json = " + data);
            if (resultcode != 200) {
                OpenApiUtil.handelSendFail(context, smessage);
                return 1;
            }


            final int mailCount = mails.length();
            for (int i = 0; i < mailCount; i++) {
                JSONObject mail = mails.getJSONObject(i);
                int resultcode_id = mail.optInt("resultCode");
                if (resultcode_id == 200) {
                    messageId = mail.optString("messageId");
                    OpenApiUtil.log(" mesageId =" + messageId + " resultCode =" + resultcode_id);
                    // Same mapping as SyncChatParser: 3 and 4 give 101, 1 and 2 give 102, anything
                    // else 5.
                    int type = 5;//设置mailboxKey，作为更新的条件
                    try {
                        int _mType = smessage.mMessageType;
                        if (_mType == 3 || _mType == 4) {
                            type = 101;
                        } else if (smessage.mMessageType == 1) {
                            type = 102;
                        } else if (smessage.mMessageType == 2) {
                            type = 102;
                        }
                        // The old server id is kept because the row lookup and updateMessage are
                        // keyed by it, while smessage already carries the new id.
                        String oldId = smessage.mServerId;
                        smessage.mServerId = messageId;
                        smessage.mMessageId = messageId;
                        EmailContent.EmailMessage message = EmailContent.EmailMessage.findByServerId(context, oldId);
                        // With no local row, only the in-memory message and the data service are
                        // updated, and the method returns 0 without looking at later mails.
                        if (message == null) {
                            Log.e("ChatParser", "message not found, message = " + smessage.mSnippet);
                            LogUtil.log("UpdateChatparser", "message not found, message = " + smessage.mSnippet);
                            smessage.mMessageStatus = 1;//更新消息的发送状态
                            MessageDataModelServiceProxy.getMessageDataModelService().updateMessage(oldId, smessage, false);
                            //通知发送的时候也提示
                            if (1 == smessage.mMessageType) {
                                ToastUtils.show("发送通知成功");
                            }
                            return 0;
                        }
                        Uri uri = ContentUris.withAppendedId(EmailContent.EmailMessage.CONTENT_URI, message.mId);
                        final Account account = AliEduAccountModel.getInstance().getAccount();
                        Long mailboxId = Mailbox.findMailboxIdByType(context, account.mId, type);


                        // Both messageId and syncServerId take the new id, so later lookups by
                        // server id find the row under the id from the reply.
                        ContentValues values = new ContentValues();
                        values.put("mailboxKey", mailboxId);
                        values.put("messageId", messageId);
                        values.put("syncServerId", messageId);
                        values.put("messageStatus", Integer.valueOf(1));
                        context.getContentResolver().update(uri, values, null, null);
                        smessage.mMessageStatus = 1;//更新消息的发送状态
                        smessage.mMessageId = messageId;
                        MessageDataModelServiceProxy.getMessageDataModelService().updateMessage(oldId, smessage, false);
                        //通知发送的时候也提示
                        if (1 == smessage.mMessageType) {
                            ToastUtils.show("发送通知成功");
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else if (resultcode_id == 1012) {
                    OpenApiUtil.handelSendFail(context, smessage);
                    return 0;
                } else if (resultcode_id == 1202) {
                    OpenApiUtil.handelSendFail(context, smessage);
                    int errorCode = mail.optInt("errorCode");
                    if (errorCode == 1) {
                        // errorCode 1 also runs the failure callback with the message's current
                        // server id before returning -1.
                        SendMessageService.sendMessageFailedCallback(smessage.mServerId, 0);
                        return -1;
                    } else {
                        return 0;
                    }
                }
            }
        } catch (JSONException e) {
            OpenApiUtil.handelSendFail(context, smessage);
            e.printStackTrace();
        }
        return 1;
    }


}
