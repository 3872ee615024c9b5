/*
 * Holds the read status of one notification: its notification and server ids, the raw unread and
 * total person lists, the unread and total counts, and when reads were last synced.
 */
package com.alibaba.aliedu.modle;

public class NotificationStatus {
    
    /**
     * -1 is the starting value of unreads and total before anything assigns them, which keeps it
     * apart from a real count of zero.
     */
    public static final int UNLOAD_UNREAD_PERSONS = -1;
    
    public static final int UNLOAD_TOTAL_PERSONS = -1;
    
    public String notificationId;
    
    public String serverId;
    
    public String unreadList;
    
    public String totalList;
    
    public int    unreads = UNLOAD_UNREAD_PERSONS;
    
    public int    total = UNLOAD_TOTAL_PERSONS;
    
    public long    syncReadsTime;
    
    /**
     * Joins all seven fields into one line for logs, each written as name = value and separated by
     * spaces; null strings print as null.
     */
    @Override
    public String toString() {
        String result = "";
        String notificatonIdStr = "notificationId = " + notificationId;
        String conversationStr = " serverId = " + serverId;
        String unreadListStr = " unreadList = " + unreadList;
        String totalListStr = " totalList = " + totalList;
        String unreadsStr = " unreads = " + unreads;
        String totalStr = " total = " + total;
        String syncReadsTimeStr = " syncReadsTime = " + syncReadsTime;
        result = notificatonIdStr + conversationStr + unreadListStr + totalListStr + unreadsStr + totalStr + syncReadsTimeStr;
        return result;
    }

}
