/*
 * Resolves a display role for a ShortMessage by turning its numeric mMessageType into a
 * MessageType and handing the message to the strategy registered for that type. The static block
 * fills the map once, at class load, with one shared strategy object per type. getMessageRole
 * picks the type and then calls getRole on that strategy with the caller's context.
 */
package com.alibaba.aliedu.modle.model.role.factory;

import android.content.Context;

import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.model.role.AssistantMessageRoleStrategy;
import com.alibaba.aliedu.modle.model.role.BaseMessageRoleStrategy;
import com.alibaba.aliedu.modle.model.role.GroupMessageRoleStrategy;
import com.alibaba.aliedu.modle.model.role.ServiceMessageRoleStrategy;
import com.alibaba.aliedu.modle.model.role.SingleMessageRoleStrategy;
import com.alibaba.aliedu.modle.model.role.UnkownMessageRoleStrategy;
import com.alibaba.aliedu.modle.model.role.util.MessageType;

import java.util.HashMap;

public class MessageRoleFactory
{
    /**
     * Holds exactly one strategy per MessageType value, and all five are put in the static block,
     * so the lookup in getMessageRole always finds an entry.
     */
    private static HashMap<MessageType, BaseMessageRoleStrategy> sStrategyMap = new HashMap<MessageType, BaseMessageRoleStrategy>();
    
    static
    {
        sStrategyMap.put(MessageType.Single, new SingleMessageRoleStrategy());
        sStrategyMap.put(MessageType.Service, new ServiceMessageRoleStrategy());
        sStrategyMap.put(MessageType.Group, new GroupMessageRoleStrategy());
        sStrategyMap.put(MessageType.Assistant, new AssistantMessageRoleStrategy());
        sStrategyMap.put(MessageType.Unkown, new UnkownMessageRoleStrategy());
    }
    
    public static String getMessageRole(Context context, ShortMessage sm)
    {
        // The assert only runs when assertions are enabled; otherwise a null sm fails with a
        // NullPointerException when the switch reads mMessageType.
        assert (sm != null);
        MessageType type;
        // These raw codes are not MessageType.getType values: for example, code 3 selects Single,
        // whose getType is 0, and any code other than 3 to 6 falls to Unkown.
        switch (sm.mMessageType)
        {
            case 3:
                type = MessageType.Single;
                break;
            case 4:
                type = MessageType.Group;
                break;
            case 5:
                type = MessageType.Assistant;
                break;
            case 6:
                type = MessageType.Service;
                break;
            default:
                type = MessageType.Unkown;
                break;
        }
        return sStrategyMap.get(type).getRole(context, sm);
    }
}
