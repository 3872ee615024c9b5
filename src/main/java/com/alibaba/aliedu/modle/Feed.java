package com.alibaba.aliedu.modle;

import com.alibaba.aliedu.push.syncapi.entity.AliAddress;
import com.alibaba.aliedu.push.syncapi.entity.Item;

import java.util.List;

/**
 * 公众号消息。Read by Gson from the items of a feed sync reply (folder type 33). body is the
 * message's structured content (title, pictures, links), kept as parsed and stored as JSON.
 */
public class Feed extends Item {
    private String itemId;
    private String messageId;
    private AliAddress from;
    private String bodyPlain;
    private Object body;
    private Boolean read;
    private Long date;
    private Integer contentType;
    private Integer messageType;
    private List<Attach> attachList;

    public String getItemId() {
        return itemId;
    }

    public String getMessageId() {
        return messageId;
    }

    public AliAddress getFrom() {
        return from;
    }

    public String getBodyPlain() {
        return bodyPlain;
    }

    public Object getBodyObject() {
        return body;
    }

    public Boolean isRead() {
        return read;
    }

    public Long getDate() {
        return date;
    }

    public Integer getContentType() {
        return contentType;
    }

    public Integer getMessageType() {
        return messageType;
    }

    public List<Attach> getAttachList() {
        return attachList;
    }
}
