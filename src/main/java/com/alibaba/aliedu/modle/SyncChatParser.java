/*
 * Parses a sync response of chat and notice messages into EmailMessage objects, stores the ones
 * not yet in the provider, and passes them to the conversation cache. parseJsonData walks
 * data.folders and each folder's items, building one message per item whose action is 1; it takes
 * the tag from generatmessageTag and the attachments from parserAttachmentByJSONArray. It then
 * stamps account and mailbox keys, queues inserts and applies them in one batch.
 * applyBatchOperations is a separate entry point that applies a list of operations in chunks,
 * shrinking the chunk after each failed transaction.
 */
package com.alibaba.aliedu.modle;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

import com.alibaba.aliedu.Email;
import com.alibaba.batch.RemoteCallException;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步聊天、通知的解析
 */
public class SyncChatParser implements SyncResposeParser<Void> {
    static final int MAX_SAVE_DATA_SIZE = 1024 * 1000;
    private String mMessageTagId;
    private Context mContext;
    private String TAG = "SyncChatParser";


    /**
     * The context serves the account, mailbox and message lookups and the content resolver in
     * parseJsonData.
     */
    public SyncChatParser(Context context) {
        this.mContext = context;
    }


    /**
     * Always returns null; the result is the rows and cache entries it writes. Parsing and storing
     * are two phases, so a failure while parsing keeps every message built before it, and those
     * are still stored.
     */
    @Override
    public Void parseJsonData(String data) {
        ArrayList<ContentProviderOperation> operationCache = new ArrayList<ContentProviderOperation>();
        ArrayList<EmailContent.EmailMessage> messages = new ArrayList<EmailContent.EmailMessage>();
        try {
            JSONObject jsonObj = new JSONObject(data);
            // data.folders is read before resultCode is checked, so a response without it throws
            // into the catch below and nothing is stored.
            JSONArray folders = jsonObj.getJSONObject("data").getJSONArray("folders");
            int resultcode = jsonObj.getInt("resultCode");
            OpenApiUtil.log("response_resultCode = " + resultcode + " respose json = " + data);
            // Any other code leaves messages empty, so the storage phase does nothing.
            if (resultcode == 200) {
                final int folderCount = folders.length();
                for (int f = 0; f < folderCount; f++) {
                    //folder
                    JSONObject folder = folders.getJSONObject(f);
                    String folderId = folder.optString("folderId");
                    String folderType = folder.optString("folderType");
                    // more is only logged; no further page is requested here.
                    boolean more = folder.optBoolean("more");
                    OpenApiUtil.log(TAG, "folderId = " + folderId + " folderType=" + folderType
                            + " more= " + more);
                    //items
                    JSONArray items = folder.getJSONArray("items");
                    final int itemCount = items.length();
                    for (int i = 0; i < itemCount; i++) {
                        JSONObject item = items.getJSONObject(i);
                        int action = item.optInt("action");
                        if (action == 1) {//目前只处理action为1的情况
                            EmailContent.EmailMessage message = new EmailContent.EmailMessage();
                            message.mServerId = item.optString("itemId");
                            message.mMessageType = item.optInt("messageType");
                            String to = null;
                            String fromeAddress = null;
                            String toAlias = null;
                            String fromAlias = null;
                            //to
                            JSONArray toArray = item.getJSONArray("to");
                            // Only the first recipient is used; an empty to array throws, which
                            // ends parsing of this item and all later ones.
                            to = toArray.getJSONObject(0).optString("address");
                            toAlias = toArray.getJSONObject(0).optString("alias");
                            //from
                            JSONObject fromObject = item.getJSONObject("from");
                            fromeAddress = fromObject.optString("address");
                            fromAlias = fromObject.optString("alias");
                            // messageTag根据消息发送的多少人数进行跟分组
                            message.mMessageTag = generatmessageTag(message.mMessageType,
                                    fromeAddress, to);
                            message.mTimeStamp = item.optLong("date");
                            // 存入to,from的名字
                            Address fromAddress = new Address(fromeAddress, fromAlias);
                            Address toAddress = new Address(to, toAlias);
                            Address[] toAddressList = new Address[1];
                            toAddressList[0] = toAddress;
                            // Each side is packed as a one-element address list, so the alias is
                            // kept with the address.
                            message.mTo = Address.pack(toAddressList);
                            Address[] fromAddressList = new Address[1];
                            fromAddressList[0] = fromAddress;
                            message.mFrom = Address.pack(fromAddressList);
                            // Any non-zero read value marks the message read; a missing key reads
                            // as 0, which means unread.
                            message.mFlagRead = item.optInt("read") == 0 ? false : true;
                            // 是否有附件
                            int hasAttachment = item.optInt("contentType");
                            // Only contentType 1 means plain text. Any other value, including a
                            // missing key (0), marks an attachment and makes attachList required,
                            // so an item without that key throws below.
                            message.mFlagAttachment = hasAttachment == 1 ? false : true;
                            // 如果有附件，存储在附件单元格里,如果没有存在内容里
                            if (message.mFlagAttachment) {
                                JSONArray attachments = item.getJSONArray("attachList");
                                message.mAttachments = parserAttachmentByJSONArray(attachments);
                            } else {
                                String html = item.optString("bodyPlain");
                                message.mText = html;
                            }
                            messages.add(message);
                        }
                    }
                }
            }

        } catch (Exception e) {
            // The catch covers both loops, so one bad item stops the parse but keeps the messages
            // already added.
            e.printStackTrace();
        }

        //存储聊天、通知到数据库
        Account account = ModelManager
                .getInstance(mContext).getAccountModel().getAccount();
        // Keys are set before the message is queued; for example, a messageType 4 message gets the
        // account's mailbox of type 101.
        for (EmailContent.EmailMessage emailMessage : messages) {
            emailMessage.mAccountKey = account.mId;
            // Mailbox type by message type: 3 and 4 give 101, 1 and 2 give 102, anything else 5.
            // UpdateChatParser maps the same way, so keep both in step.
            int type = 5;
            if (emailMessage.mMessageType == 3
                    || emailMessage.mMessageType == 4) {
                type = 101;
            } else if (emailMessage.mMessageType == 1) {
                type = 102;
            } else if (emailMessage.mMessageType == 2) {
                type = 102;
            }

            emailMessage.mMailboxKey = Mailbox.findMailboxIdByType(mContext, account.mId, type);

            // 先查询，存在的就不保存
            if (EmailContent.EmailMessage.findByServerId(mContext, emailMessage.mServerId) == null) {
                // Only messages whose server id is not yet in the provider are queued, so a
                // repeated sync inserts no duplicates.
                emailMessage.addToOperations(operationCache);
            }
        }

        // With nothing new to insert, the cache update below is skipped too.
        if (operationCache.size() > 0) {
            try {
                // All inserts go in one batch. If it fails, the failure is logged; on a provider
                // error the conversation cache below is not updated.
                mContext.getContentResolver().applyBatch("com.alibaba.aliedu.provider", operationCache);
            } catch (RemoteCallException e) {
                // A RemoteCallException is only logged, and control continues to the cache update.
                Log.w(TAG, "Transaction failed on fetched message; retrying...");
            } catch (RemoteException | OperationApplicationException e) {
                Log.e(TAG, "Failed to store fetched messages", e);
                return null;
            }

            List<ShortMessage> listShorts = new ArrayList<ShortMessage>();
            // Every parsed message is converted, including those skipped above as already stored.
            for (EmailContent.EmailMessage email : messages) {
                ShortMessage short1 = new ShortMessage(email);
                listShorts.add(short1);
            }

            if (listShorts.size() > 0)
                ModelManager.getInstance(mContext).getConversationModel()
                        .addShortMessage2CoversationCache(listShorts, false);

        }
        return null;
    }

    /**
     * Builds one Attachment per array element with id, name, size and image height and width, each
     * tagged with the current account's id. Missing keys take the opt defaults (empty string or
     * 0). An element that is not an object is skipped without stopping the rest.
     */
    private ArrayList<EmailContent.Attachment> parserAttachmentByJSONArray(JSONArray attachments) {
        ArrayList<EmailContent.Attachment> arrayList = new ArrayList<EmailContent.Attachment>();
        int len = attachments.length();
        Account account = ModelManager
                .getInstance(mContext).getAccountModel().getAccount();

        for (int i = 0; i < len; i++) {
            JSONObject jsonObject = null;
            try {
                jsonObject = attachments.getJSONObject(i);
                EmailContent.Attachment attachment = new EmailContent.Attachment();
                attachment.mAttachmentId = jsonObject.optString("id");
                attachment.mFileName = jsonObject.optString("name");
                attachment.mSize = jsonObject.optLong("size");
                attachment.mImageHeight = jsonObject.optInt("height");
                attachment.mImageWidth = jsonObject.optInt("width");
                attachment.mAccountKey = account.mId;//关联的邮箱account
                arrayList.add(attachment);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return arrayList;
    }

    // 设置messageTag，根据发送的人数划分，
    private String generatmessageTag(int type, String localAddress, String address) {
        // Type 3 yields CHAT_SINGLE;CHAT_SINGLE_ plus what ModelUtilities.getSingleChatMember
        // returns for sender and recipient. Type 4 yields CHAT_GROUP;CHAT_GROUP_ plus the
        // recipient address. Any other type yields an empty tag. The caller passes the sender
        // address as localAddress.
        StringBuilder messageTag = new StringBuilder();
        if (type == 3) {
            String singleChatMember = ModelUtilities.getSingleChatMember(localAddress, address);
            messageTag.append("CHAT_SINGLE;CHAT_SINGLE_").append(singleChatMember);
        } else if (type == 4) {
            messageTag.append("CHAT_GROUP;CHAT_GROUP_").append(address);
        }

        return messageTag.toString();
    }

    /**
     * 批量执行操作，如果太大就分批执行
     */
    public void applyBatchOperations(List<ContentProviderOperation> ops) {

        // The input is copied, so clearing applied chunks never touches the caller's list; the
        // first chunk is half the list.
        List<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>(ops);
        int fromPos = 1;
        int nextSize = opList.size() / 2;
        // A RemoteException or OperationApplicationException ends the whole loop and the method
        // returns normally, leaving the later operations unapplied.
        try {
            while (opList.size() > 0) {
                // The chunk is clamped to between 1 and the remaining count; a one-element list
                // starts at 1/2 = 0 and is raised to 1.
                if (nextSize > opList.size()) {
                    nextSize = opList.size();
                }
                if (nextSize < 1) {
                    nextSize = 1;
                }
                // subList is a view, so clearing it after success removes the applied operations
                // from opList. The chunk is copied because applyBatch needs an ArrayList.
                List<ContentProviderOperation> sublist = (nextSize == opList.size()) ? opList
                        : opList.subList(0, nextSize);
                try {
                    ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>(sublist);
                    // The application-wide Email.instance resolver is used here, not mContext.
                    Email.instance.getContentResolver().applyBatch("com.alibaba.aliedu.provider", batch);
                    sublist.clear();
                } catch (RemoteCallException e) {
                    if (nextSize == 1) {
                        Log.w(TAG,
                                "Transaction failed applying batch. " + "smallest possible batch.");
                        throw e;
                    }
                    Log.w(TAG,
                            "Transaction failed applying batch. trying smaller size...");
                    // fromPos only grows, so each failure divides the remaining count by a larger
                    // number. With 10 left, the first try is 10/2 = 5, then 10/3 = 3, 10/4 = 2,
                    // 10/5 = 2 and 10/6 = 1, and a failure at size 1 is rethrown. After a success
                    // the chunk size is kept.
                    fromPos++;
                    nextSize = opList.size() / (1 + fromPos);
                }

            }
        } catch (RemoteException | OperationApplicationException e) {
        }

    }
}
