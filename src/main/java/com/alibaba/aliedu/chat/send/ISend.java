/*
 * Common contract for the per-type senders that SendFactory hands out.
 */
package com.alibaba.aliedu.chat.send;

import com.alibaba.aliedu.modle.ShortMessage;

public interface ISend {
    public void sendMessage(ShortMessage message);

    public void resend(ShortMessage message);
}
