package com.alibaba.aliedu.chat.util;

import com.alibaba.aliedu.modle.ShortMessage;

import java.util.List;

/**
 * Description:检查列表最后一条消息的标志位
 */
public class LastMessageChecker {
    /**
     * 判断最后一条消息 mFlags是否带有0x40000000L标志位
     * @param shortMessageList 传入list
     * @return true if the last message has the flag, else false
     */
    public static boolean isLastMessageFlagged(List<ShortMessage> shortMessageList) {
        // A null or empty list counts as unflagged, so callers need no size check.
        if (shortMessageList != null && shortMessageList.size() > 0) {
            ShortMessage lastMessage = shortMessageList.get(shortMessageList.size() - 1);
            // Only this one bit of the last message's mFlags decides the result.
            return (lastMessage.mFlags & (0x40000000L)) != 0;
        } else {
            return false;
        }
    }
}
