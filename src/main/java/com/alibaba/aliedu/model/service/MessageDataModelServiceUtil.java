/*
 * Static bridge from the binder service to the in-process conversation models. Each operation maps
 * the integer message type to a ConversationType through ConversationParseUtil, fetches the
 * matching model from the ModelManager singleton for the given context, and forwards the remaining
 * arguments to that model. No state is kept here except the debug flag that gates log output.
 */
package com.alibaba.aliedu.model.service;

import android.content.Context;
import android.util.Log;

import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;

import java.util.List;

public class MessageDataModelServiceUtil {

    /**
     * Private and checked only by log, so logging can be switched off only by changing this class.
     */
    private static boolean DEBUG_MESSAGE_DATA_MODEL_SERVICE = true;

    public static void log(String msg) {
        if (DEBUG_MESSAGE_DATA_MODEL_SERVICE) {
            Log.d("MessageDataModelService", msg);
        }
    }


    public static void addMessages(Context context, List<ShortMessage> msgList, int msgType, boolean isSync) {
        ConversationType covType = ConversationParseUtil.getConversationType(msgType);
        ModelManager.getInstance(context).getModel(covType).addMessages(msgList, isSync);
    }

    public static void updateMessage(Context context, String oldServerId, ShortMessage message, boolean isSync) {
        // Takes the type from the message itself rather than from a parameter, so message must be
        // non-null and its mMessageType decides which model is updated.
        ConversationType covType = ConversationParseUtil.getConversationType(message.mMessageType);
        ModelManager.getInstance(context).getModel(covType).updateMessage(oldServerId, message, isSync);
    }

    public static void modifyMessageStatus(Context context, String serverId, int status, int msgType) {
        ConversationType covType = ConversationParseUtil.getConversationType(msgType);
        // This model call takes no sync flag, unlike the read, hide and load flag updates.
        ModelManager.getInstance(context).getModel(covType).modifyMessageStatus(serverId, status);
    }

    public static void modifyMessageReadFlag(Context context, String serverId, int read, int msgType, boolean isSync) {
        ConversationType covType = ConversationParseUtil.getConversationType(msgType);
        ModelManager.getInstance(context).getModel(covType).modifyMessageReadFlag(serverId, read, isSync);
    }

    /**
     * Same pattern as the read flag update, but it forwards the hide value to the model's
     * modifyMessageHide.
     */
    public static void modifyMessageHide(Context context, String serverId, int hide, int msgType, boolean isSync) {
        ConversationType covType = ConversationParseUtil.getConversationType(msgType);
        ModelManager.getInstance(context).getModel(covType).modifyMessageHide(serverId, hide, isSync);
    }

    public static void modifyMessageLoadFlag(Context context, String serverId, int flagLoad, int msgType, boolean isSync) {
        ConversationType covType = ConversationParseUtil.getConversationType(msgType);
        ModelManager.getInstance(context).getModel(covType).modifyMessageLoadFlag(serverId, flagLoad, isSync);
    }

    public static void reomveMessage(Context context, String serverId, int msgType) {
        ConversationType covType = ConversationParseUtil.getConversationType(msgType);
        // Always passes true as the second argument to removeMessage; callers of this helper
        // cannot choose otherwise.
        ModelManager.getInstance(context).getModel(covType).removeMessage(serverId, true);
    }


    public static void clear(Context context, int messageType) {
        ConversationType type = ConversationParseUtil.getConversationType(messageType);
        ModelManager.getInstance(context).getModel(type).clear();
    }
}
