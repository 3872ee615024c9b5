/*
 * Mail record built on Item, carrying ids, addresses, subject, date, body, flags, attachment lists
 * and an optional calendar entry. Most fields are public and are also reachable through getters
 * and setters that store and return references as given, with no copying or checks. Flags and
 * several counts use boxed Boolean and Integer so they can be null, unlike the int fields, which
 * default to 0.
 */
package com.alibaba.aliedu.push.syncapi.entity;

import com.alibaba.aliedu.modle.Attach;
import com.alibaba.aliedu.push.syncapi.entity.calendar.CalendarItem;

import java.util.ArrayList;
import java.util.List;

public class Mail extends Item {
    public String itemId;
    public String messageId;
    public String sessionId;
    public String folderId;

    public String referItemId;
    /**
     * Defaults to 0 when never set, since it is a primitive int.
     */
    public int referType;

    public String account;

    public List<AliAddress> to;
    public List<AliAddress> cc;
    public List<AliAddress> bcc;
    public AliAddress from;
    public List<AliAddress> replyTo;

    public String subject;
    /**
     * Boxed, so it may be null; getDate unboxes it.
     */
    public Long date;
    public String summary;
    public String bodyHTML;

    public String mask;
    /**
     * Also a primitive, so getPriority returns 0 for a mail whose priority was never assigned.
     */
    public int priority;

    /**
     * read, replied, isHide, forwarded and autoQuote start as null until set, so callers that
     * unbox their getters must handle null.
     */
    public Boolean read;
    public Boolean replied;
    public Boolean isHide;

    public Boolean forwarded;
    public Boolean autoQuote;

    /**
     * Holds boxed Integer entries; the list stays null until a setter or a direct assignment
     * supplies one.
     */
    public List<Integer> flagList;

    public List<Attach> attachList;
    public List<Attach> resourceList;

    public CalendarItem calendar;

    public Integer messageType;
    public Integer contentType;
    public Integer noticeReplyCount;

    /**
     * Private unlike its neighbours, so it is reached only through getBodyJson and setBodyJson.
     */
    private String bodyJson;
    public String url;

    public Boolean getAutoQuote() {
        return autoQuote;
    }

    public void setAutoQuote(Boolean autoQuote) {
        this.autoQuote = autoQuote;
    }

    public Integer getMessageType() {
        return messageType;
    }

    public void setMessageType(Integer messageType) {
        this.messageType = messageType;
    }

    public Integer getContentType() {
        return contentType;
    }

    public void setContentType(Integer contentType) {
        this.contentType = contentType;
    }

    /**
     * Overload of setDate(long) below: a Long argument, or null, binds here and a primitive long
     * binds there, and both write the same field.
     */
    public void setDate(Long date) {
        this.date = date;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public void setReplied(Boolean replied) {
        this.replied = replied;
    }

    public void setForwarded(Boolean forwarded) {
        this.forwarded = forwarded;
    }

    public int getReferType() {
        return referType;
    }

    public void setReferType(int referType) {
        this.referType = referType;
    }

    public String getReferItemId() {
        return referItemId;
    }

    public void setReferItemId(String referItemId) {
        this.referItemId = referItemId;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public List<AliAddress> getTo() {
        return to;
    }

    /**
     * Paired with setTo(List) further down: an argument typed as ArrayList picks this overload and
     * any other List picks the other, and both store the list itself.
     */
    public void setTo(ArrayList<AliAddress> to) {
        this.to = to;
    }

    public List<AliAddress> getCc() {
        return cc;
    }

    public void setCc(ArrayList<AliAddress> cc) {
        this.cc = cc;
    }

    public List<AliAddress> getBcc() {
        return bcc;
    }

    public void setBcc(ArrayList<AliAddress> bcc) {
        this.bcc = bcc;
    }

    public AliAddress getFrom() {
        return from;
    }

    public void setFrom(AliAddress from) {
        this.from = from;
    }

    public List<AliAddress> getReplyTo() {
        return replyTo;
    }

    public void setReplyTo(List<AliAddress> replyTo) {
        this.replyTo = replyTo;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Unboxes date, so it throws NullPointerException while date is still null.
     */
    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /**
     * Returns the boxed value, which is null when read was never set.
     */
    public Boolean getRead() {
        return read;
    }

    /**
     * Boxes the primitive into the same field that setRead(Boolean) assigns; only the Boolean
     * version can store null.
     */
    public void setRead(boolean read) {
        this.read = read;
    }

    public Boolean getReplied() {
        return replied;
    }

    /**
     * Follows the same pattern as setRead(boolean): it stores a boxed value and never null.
     */
    public void setReplied(boolean replied) {
        this.replied = replied;
    }

    public Boolean getForwarded() {
        return forwarded;
    }

    public void setForwarded(boolean forwarded) {
        this.forwarded = forwarded;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public List<Integer> getFlagList() {
        return flagList;
    }

    public void setFlagList(List<Integer> flagList) {
        this.flagList = flagList;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getBodyHTML() {
        return bodyHTML;
    }

    public void setBodyHTML(String bodyHTML) {
        this.bodyHTML = bodyHTML;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Returns the stored list itself, so edits made by the caller change this Mail.
     */
    public List<Attach> getAttachList() {
        return attachList;
    }

    public void setAttachList(List<Attach> attachList) {
        this.attachList = attachList;
    }

    public List<Attach> getResourceList() {
        return resourceList;
    }

    public void setResourceList(List<Attach> resourceList) {
        this.resourceList = resourceList;
    }

    public CalendarItem getCalendar() {
        return calendar;
    }

    public void setCalendar(CalendarItem calendar) {
        this.calendar = calendar;
    }

    /**
     * Returns the same field as getAutoQuote; both give null if autoQuote is unset.
     */
    public Boolean isAutoQuote() {
        return autoQuote;
    }

    /**
     * Primitive overload of setAutoQuote(Boolean); it cannot clear the field to null.
     */
    public void setAutoQuote(boolean autoQuote) {
        this.autoQuote = autoQuote;
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public void setTo(List<AliAddress> to) {
        this.to = to;
    }

    public void setCc(List<AliAddress> cc) {
        this.cc = cc;
    }

    public void setBcc(List<AliAddress> bcc) {
        this.bcc = bcc;
    }

    public String getBodyJson() {
        return bodyJson;
    }

    public void setBodyJson(String bodyJson) {
        this.bodyJson = bodyJson;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Getter for isHide, named with a get prefix; it returns null when the field is unset.
     */
    public Boolean getIsHide() {
        return isHide;
    }

    public void setIsHide(Boolean isHide) {
        this.isHide = isHide;
    }
}
