/*
 * Holds one service-account message as private fields with getters and no setters, so code outside
 * the class can only read them once they are filled.
 */
package com.alibaba.aliedu.modle.model;

import com.alibaba.aliedu.push.syncapi.entity.AliAddress;
import com.alibaba.aliedu.push.syncapi.entity.Item;

import java.util.List;

/**
 * 服务号消息。Read by Gson from the items of a service sync reply.
 */
public class Service extends Item {
    private String itemId;
    private String messageId;
    private AliAddress from;
    private List<AliAddress> to;
    private String bodyHtml;
    private Boolean read;
    private Long date;
    private Integer messageType;

    public String getItemId() {
        return itemId;
    }

    public String getMessageId() {
        return messageId;
    }

    public AliAddress getFrom() {
        return from;
    }

    public List<AliAddress> getTo() {
        return to;
    }

    public String getBodyHtml() {
        return bodyHtml;
    }

    /**
     * Returns the boxed value, which is null when the reply left the field out; assigning it
     * straight to a boolean would then throw NullPointerException.
     */
    public Boolean isRead() {
        return read;
    }

    public Long getDate() {
        return date;
    }

    public Integer getMessageType() {
        return messageType;
    }
}
