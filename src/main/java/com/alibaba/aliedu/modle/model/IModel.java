package com.alibaba.aliedu.modle.model;

import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.model.conversation.AbsConversation;

import java.util.List;

/**
 * A conversation model: builds its conversations from the Message table and keeps them in step
 * with added, updated and removed messages. Listeners are told of changes through ICallback.
 */
public interface IModel {

    /**
     * Told after the model changed. Called on the main thread.
     */
    public interface ICallback {
        public void callback();
    }

    public void buildModel();

    public void addMessages(List<ShortMessage> msgList, boolean sync);

    public void addMessages(List<ShortMessage> msgList, boolean sync, boolean sortRightNow);

    public void addMessage(ShortMessage msg, boolean sync);

    public void addMessage(ShortMessage msg, boolean sync, boolean sortRightNow);

    public void updateMessage(String oldMsgId, ShortMessage msg, boolean sync);

    public void modifyMessageStatus(String messageId, int messageStatus);

    public void modifyMessageReadFlag(String messageId, int flagRead, boolean isHistoryPage);

    public void modifyMessageHide(String messageId, int flagHide, boolean isHistoryPage);

    public void modifyMessageLoadFlag(String messageId, int flagLoaded, boolean sync);

    public void removeMessage(ShortMessage msg, boolean sync);

    public void removeMessage(String messageId, boolean sync);

    public void removeConversation(AbsConversation conversation);

    public List<AbsConversation> getAllConversation();

    public void clearUnreadFlag(AbsConversation conversation);

    public void clear();

    public void refresh();

    public void registerCallback(ICallback callback);

    public void unregisterCallback(ICallback callback);

    public void unregisterAllCallbacks();
}
