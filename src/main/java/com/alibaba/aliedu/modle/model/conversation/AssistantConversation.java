package com.alibaba.aliedu.modle.model.conversation;

import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;

/**
 * The feed of one public (assistant) account, keyed by the account's address.
 */
public class AssistantConversation extends AbsConversation {

    @Override
    public ConversationType getType() {
        return ConversationType.Assistant;
    }
}
