/*
 * Process-wide entry point for sending and managing chat messages. The text, image and audio
 * helpers build a ShortMessage with sender, packed recipients, timestamp, status and read flag.
 * They add the content type and any attachment, then pass the message to the ISend that
 * SendFactory returns for that type. sendMessage and resendMessage instead use the chat send
 * manager from SendManagerFactory, but first check the muted, connected and read-only flags that
 * callers set on this shared instance. Deleting, read and hidden flags, updates and conversation
 * removal are forwarded to the conversation models and the message data service.
 */
package com.alibaba.aliedu.chat;

import android.content.Context;
import android.net.Uri;

import com.alibaba.aliedu.ToastUtils;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.contacts.ContactChatHelper;
import com.alibaba.aliedu.chat.util.FileStorage;
import com.alibaba.aliedu.chat.send.ISend;
import com.alibaba.aliedu.chat.send.SendFactory;
import com.alibaba.aliedu.chat.send.SendType;
import com.alibaba.aliedu.model.service.ISendMessageCallback;
import com.alibaba.aliedu.model.service.MessageDataModelServiceUtil;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.ShortMessageAttachment;
import com.alibaba.aliedu.modle.model.ChatConversationModel;
import com.alibaba.aliedu.modle.model.conversation.AbsConversation;
import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;
import com.alibaba.aliedu.send.SendManagerFactory;
import com.alibaba.aliedu.util.BitmapUtils;
import com.android.emailcommon.mail.Address;

import java.io.File;
import java.util.List;

public class ChatSendManager {
    private Context context;
    private static ChatSendManager instance;
    private boolean muted;

    private boolean readOnly = false;
    private boolean connected;
    private String sessionId;
    private String folder;

    private ChatSendManager(Context context) {
        // Keeps only the application context, so the long-lived singleton holds no Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Double-checked creation: only the first caller's context is used; later contexts are
     * ignored.
     */
    public static ChatSendManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ChatSendManager.class) {
                if (instance == null) {
                    instance = new ChatSendManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Each recipient string is parsed and only its first Address is kept, so to = [a, b] yields a
     * two-entry array packed into mToList. A recipient string that parses to no address makes the
     * [0] access throw. Status is set to 2.
     */
    private ShortMessage buildMessage(String myAccount, List<String> to) {
        ShortMessage message = new ShortMessage();

        message.mTimeStamp = System.currentTimeMillis();
        message.mRead = 1;//默认是已读

        message.mFromList = myAccount;
        Address[] toList = new Address[to.size()];
        int cnt = toList.length;
        for (int i = 0; i < cnt; ++i) {
            toList[i] = Address.parse(to.get(i))[0];
        }
        message.mToList = Address.pack(toList);
        message.mMessageStatus = 2;
        message.mRead = 1;//默认是已读
        return message;
    }

    public void sendText(String text, String myAccount, List<String> to) {
        sendTextMessage(text, myAccount, to, false);
    }

    /**
     * @param isTopTag  是否是置顶标记消息
     */
    public void sendTextMessage(String text, String myAccount, List<String> to, boolean isTopTag) {
        ShortMessage shortMessage = buildMessage(myAccount, to);

        // Content type 1 marks a plain text message; it has no attachment.
        shortMessage.mContentType = 1;
        shortMessage.mSnippet = text;
        shortMessage.mHasAttachment = 0;

        // 0x40000000 marks the message as pinned to the top
        if (isTopTag) {
            // Long.MAX_VALUE makes a pinned message compare after every real timestamp.
            shortMessage.mTimeStamp = Long.MAX_VALUE;
            shortMessage.mFlags |= 0x40000000L;
        } else {
            // Non-pinned messages get the pin bit cleared explicitly, whatever mFlags held before.
            shortMessage.mFlags &= ~0x40000000L;
        }

        ISend sender = SendFactory.getSender(context, SendType.TEXT);

        dispatch(sender, shortMessage);
    }

    public void sendImage(Uri imageUri, String myAccount, List<String> to, ISendMessageCallback callback) {
        ShortMessage shortMessage = buildMessage(myAccount, to);
        shortMessage.mHasAttachment = 1;

        ShortMessageAttachment attachment = new ShortMessageAttachment();
        attachment.mContentUri = imageUri.toString();
        attachment.mFileName = imageUri.getLastPathSegment();

        // Content type 2 marks an image message.
        shortMessage.mContentType = 2;
        // Index 0 of the returned size is stored as height and index 1 as width.
        int[] size = BitmapUtils.getUriImageSize(context, imageUri);
        attachment.mImageHeight = size[0];
        attachment.mImageWidth = size[1];
        // The size comes from a file in the large-file directory named by the URI's hashCode. If
        // that file does not exist, File.length() returns 0.
        long fileSize = new File(FileStorage.getLargeDir(context), String.valueOf(imageUri.hashCode())).length();
        attachment.mSize = fileSize;
        shortMessage.mAttachments.add(attachment);

        ISend sender = SendFactory.getSender(context, SendType.IMAGE);

        dispatch(sender, shortMessage);
    }

    public void sendAudio(Uri audioUri, int duration, String myAccount, List<String> to) {
        ShortMessage shortMessage = buildMessage(myAccount, to);
        shortMessage.mHasAttachment = 1;

        ShortMessageAttachment attachment = new ShortMessageAttachment();
        attachment.mContentUri = audioUri.toString();
        attachment.mFileName = audioUri.getLastPathSegment();
        attachment.mVoiceDuration = duration;

        // Content type 5 marks an audio message; the duration the caller passes is stored on the
        // attachment unchanged.
        shortMessage.mContentType = 5;
        shortMessage.mAttachments.add(attachment);

        ISend sender = SendFactory.getSender(context, SendType.AUDIO);
        dispatch(sender, shortMessage);
    }

    /**
     * Single place where every typed send helper hands its message to the chosen sender.
     */
    private void dispatch(ISend sender, ShortMessage message) {
        sender.sendMessage(message);
    }

    public void deleteMessage(ShortMessage message) {
        // Always removes through the Chat-type model, whatever conversation the message came from.
        ModelManager.getInstance(context).getModel(ConversationType.Chat).removeMessage(message, false);
    }

    public void setReadFlag(ShortMessage message, int isRead) {
        // The message is identified to the data service by its server id and message type.
        MessageDataModelServiceUtil.modifyMessageReadFlag(context, message.mServerId, isRead, message.mMessageType,
                false);
    }

    public void setHidden(ShortMessage message, int isHidden) {
        MessageDataModelServiceUtil.modifyMessageHide(context, message.mServerId, isHidden, message.mMessageType, false);
    }

    /**
     * Connected and not muted (a group chat the user has not joined) shows the not-member toast,
     * and read-only mode (the user's role is disabled) shows its toast; neither sends the message.
     */
    public void sendMessage(ShortMessage shortMessage, final ISendMessageCallback callback) {
        if (!isMuted() && isConnected()) {
            ContactChatHelper.showNotMemberToast(context);
            return;
        } else if (readOnly) {
            ToastUtils.show(context.getString(R.string.toast_disable));
            return;
        }
        SendManagerFactory.getManager(context, com.alibaba.aliedu.send.SendType.Chat).sendMessage(shortMessage, callback);
    }

    /**
     * Uses the same not-member and read-only checks as sendMessage before asking the chat send
     * manager to resend.
     */
    public void resendMessage(ShortMessage shortMessage, final ISendMessageCallback callback) {
        if (!isMuted() && isConnected()) {
            ContactChatHelper.showNotMemberToast(context);
            return;
        } else if (readOnly) {
            ToastUtils.show(context.getString(R.string.toast_disable));
            return;
        }
        SendManagerFactory.getManager(context, com.alibaba.aliedu.send.SendType.Chat).resendMessage(shortMessage, callback);
    }
 
    public void updateMessage(ShortMessage shortMessage) {
        ChatConversationModel.getInstance(context).updateMessage(shortMessage);
    }

    public void deleteConversation(AbsConversation mConversation) {
        // The model is picked by the conversation's own type, so non-chat conversations go to
        // their own model.
        ModelManager.getInstance(context).getModel(mConversation.getType()).removeConversation(mConversation);
    }

    /**
     * Read together with connected by sendMessage and resendMessage to decide whether sending is
     * allowed.
     */
    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * Besides gating sends, this flag makes ChatMessageAdapter render rows with the group-chat
     * renderers.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Session id and folder are only stored here for callers to read back.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    /**
     * When true, sendMessage and resendMessage show the disabled toast and send nothing, unless
     * the not-member check fires first.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
