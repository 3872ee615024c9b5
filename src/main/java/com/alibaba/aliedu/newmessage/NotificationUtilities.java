/*
 * Builds the preference keys and notification ids that link message arrival with
 * NotificationController. All state sits in the private "sp_new_msg" preferences as boolean flags
 * plus one string, the current suspend id. setNewChatFlag and setNewNotificationFlag write true
 * under "chat:<parentId>:<conversationId>" or "notice:<conversationId>". The controller's listener
 * reacts to that write, and the clear methods write false afterwards. Notification ids come either
 * from a fixed base plus a role id or from the hash of a conversation key.
 */
package com.alibaba.aliedu.newmessage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class NotificationUtilities {
    
    public static final String NOTIFICATION_FLAG_SHARED_PREFERENCES_NAME = "sp_new_msg";
    
    public static final String NOTIFICATION_SUSPEND_ID_CHAT = "suspend_winddow_chat";
    
    public static final String NOTIFICATION_SUSPEND_ID_NOTICE = "suspend_window_notice";
    
    /**
     * The only key holding a String rather than a boolean; writing it also fires the controller's
     * listener.
     */
    public static final String NOTIFICATION_CURRENT_SUSPEND_ID = "suspend_id";
    
    public static final String NOTIFICATION_DEFAULT_SUSPEND_ID = "suspend_window_no";
    
    /**
     * Returns "suspend_window_no" when nothing has been stored yet.
     */
    public static synchronized String getCurrentSuspendId(Context mContext){
    	SharedPreferences sp = mContext.getSharedPreferences(
                NOTIFICATION_FLAG_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    	String currentWindow = sp.getString(NOTIFICATION_CURRENT_SUSPEND_ID, NOTIFICATION_DEFAULT_SUSPEND_ID);
    	return currentWindow;
    }
    
    public static synchronized String getNoticeSuspendIdByRole(String parentId){
    	
    	return NOTIFICATION_SUSPEND_ID_NOTICE+"_"+parentId;
    }
    
    public static synchronized String getChatSuspendIdByRole(String parentId){
    	
    	return NOTIFICATION_SUSPEND_ID_CHAT+"_"+parentId;
    }
    
    /**
     * Example: window "w1" and parent "12" give "w1_12"; a null parentId is concatenated as the
     * text "null".
     */
    public static synchronized String getWindownSupspendIdByRoleAndWoindownId(String parentId,String windownId){
    	
    	return windownId+"_"+parentId;
    }
    
    /**
     * An empty or null windownId stores the default "suspend_window_no"; otherwise, for example,
     * parent "12" with window "suspend_window_notice" stores "suspend_window_notice_12". commit
     * writes before returning.
     */
    public static synchronized void setCurrentSuspendId(Context mContext,String parentId,String windownId){
    	SharedPreferences sp = mContext.getSharedPreferences(
                NOTIFICATION_FLAG_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if(TextUtils.isEmpty(windownId)){
    		windownId = NOTIFICATION_DEFAULT_SUSPEND_ID;
    	}else{
    		windownId = getWindownSupspendIdByRoleAndWoindownId(parentId, windownId);
    	}
    	sp.edit().putString(NOTIFICATION_CURRENT_SUSPEND_ID, windownId).commit();
    }
    
    /**
     * Any other type, null included, returns 0, which suspendNotification treats as nothing to
     * cancel.
     */
    public static int getSuspendNotificationIdByRoleId(String mType,int id){
    	int mId = 0;
    	if(NOTIFICATION_SUSPEND_ID_CHAT.equals(mType)){
    		mId = getNewChatNotificationId(id);
    	}else if(NOTIFICATION_SUSPEND_ID_NOTICE.equals(mType)){
    		mId = getNewNoticeNotificationId(id);
    	}
    	return mId;
    }
    
    /**
     * The two bases are 0x60000000 and 0x70000000, leaving 268,435,456 ids in each range. A chat
     * id at or above that count reaches the notice range, and a notice id above 268,435,455
     * overflows past Integer.MAX_VALUE into negative numbers.
     */
    private static final int NOTIFICATIONBASE_NEW_CHAT         = 1610612736; 
    
    private static final int NOTIFICATIONBASE_NEW_NOTICE         = 1879048192; 
    
    public static int getNewChatNotificationId(int id) {
    	return NOTIFICATIONBASE_NEW_CHAT + id;
    }
    
    public static int getNewNoticeNotificationId(int id) {
    	return NOTIFICATIONBASE_NEW_NOTICE + id;
    }
    
    /**
     * Role flags are keyed "<parentId>:notice:<roleId>", with parentId first. For example,
     * "7:notice:9" splits with "7" as the type, which sends it to the controller listener's
     * logging branch. These static synchronized methods lock the class, not sChatLock.
     */
    public static synchronized boolean getRoleNewNoticeNotificationFlag(Context mContext,String parentId,long mRoleId){
    	SharedPreferences sp = mContext.getSharedPreferences(
                NOTIFICATION_FLAG_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    	String flag = parentId+":notice:"+mRoleId;
    	return sp.getBoolean(flag, false);
    }
    
    public static synchronized void clearRoleNewNoticeNotificationFlag(Context mContext,String parentId,long mRoleId){
    	SharedPreferences sp = mContext.getSharedPreferences(
                NOTIFICATION_FLAG_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    	String flag = parentId+":notice:"+mRoleId;
    	sp.edit().putBoolean(flag, false).commit();
    }
    
    public static synchronized void setRoleNewNoticeNotificationFlag(Context mContext,String parentId,long mRoleId){
    	SharedPreferences sp = mContext.getSharedPreferences(
                NOTIFICATION_FLAG_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    	String flag = parentId+":notice:"+mRoleId;
    	sp.edit().putBoolean(flag, true).commit();
    }
    
    public static synchronized boolean getRoleNewChatNotificationFlag(Context mContext,String parentId,long mRoleId){
    	SharedPreferences sp = mContext.getSharedPreferences(
                NOTIFICATION_FLAG_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    	String flag = parentId+":chat:"+mRoleId;
    	return sp.getBoolean(flag, false);
    }
    
    public static synchronized void clearRoleNewChatNotificationFlag(Context mContext,String parentId,long mRoleId){
    	SharedPreferences sp = mContext.getSharedPreferences(
                NOTIFICATION_FLAG_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    	String flag = parentId+":chat:"+mRoleId;
    	sp.edit().putBoolean(flag, false).commit();
    }
    
    public static synchronized void setRoleNewChatNotificationFlag(Context mContext,String parentId,long mRoleId){
    	SharedPreferences sp = mContext.getSharedPreferences(
                NOTIFICATION_FLAG_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    	String flag = parentId+":chat:"+mRoleId;
    	sp.edit().putBoolean(flag, true).commit();
    }
    
    /**
     * Both the chat and the notice flag methods below lock this object, so a set and a clear on
     * the same key do not interleave.
     */
    private static Object sChatLock = new Object();
    
    private static Object sNotifcationLock = new Object();
    
    /**
     * An empty or null parentId yields "chat::<conversationId>", so both spellings share one key.
     */
    public static void setNewChatFlag(Context mContext,String parentId,String conversationId) {
    	synchronized (sChatLock) {
    		SharedPreferences sp = mContext.getSharedPreferences(
                    NOTIFICATION_FLAG_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    		StringBuilder bld = new StringBuilder("chat");
    		bld.append(":");
    		if(!TextUtils.isEmpty(parentId)){
    			bld.append(parentId);
    		}
    		bld.append(":").append(conversationId);
    		sp.edit().putBoolean(bld.toString(), true).commit();
    	}
	}
    
    public static boolean hasNewChat(Context mContext,String parentId,String conversationId) {
    	synchronized (sChatLock) {
    		SharedPreferences sp = mContext.getSharedPreferences(
                    NOTIFICATION_FLAG_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    		StringBuilder bld = new StringBuilder("chat");
    		bld.append(":");
    		if(!TextUtils.isEmpty(parentId)){
    			bld.append(parentId);
    		}
    		bld.append(":").append(conversationId);
    		return sp.getBoolean(bld.toString(), false);
    	}
	}
    
    public static void clearNewChatFlag(Context mContext,String parentId,String conversationId) {
    	synchronized (sChatLock) {
    		SharedPreferences sp = mContext.getSharedPreferences(
                    NOTIFICATION_FLAG_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    		StringBuilder bld = new StringBuilder("chat");
    		bld.append(":");
    		if(!TextUtils.isEmpty(parentId)){
    			bld.append(parentId);
    		}
    		bld.append(":").append(conversationId);
    		sp.edit().putBoolean(bld.toString(), false).commit();
    	}
	}
    
    public static void setNewNotificationFlag(Context mContext,String conversationId) {
    	synchronized (sChatLock) {
    		SharedPreferences sp = mContext.getSharedPreferences(
                    NOTIFICATION_FLAG_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    		StringBuilder bld = new StringBuilder("notice");
    		bld.append(":").append(conversationId);
    		sp.edit().putBoolean(bld.toString(), true).commit();
    	}
	}
    
    public static void clearNewNotificationFlag(Context mContext,String conversationId) {
    	synchronized (sChatLock) {
    		SharedPreferences sp = mContext.getSharedPreferences(
                    NOTIFICATION_FLAG_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    		StringBuilder bld = new StringBuilder("notice");
    		bld.append(":").append(conversationId);
    		sp.edit().putBoolean(bld.toString(), false).commit();
    	}
	}
    
    /**
     * Takes the full key as written and reads it without any lock; a missing key reads as false.
     */
    public static boolean hasNewFlag(Context mContext,String flag) {
    		SharedPreferences sp = mContext.getSharedPreferences(
                    NOTIFICATION_FLAG_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    		return sp.getBoolean(flag, false);
    }
    
    /**
     * There is no separator, so ("1","23") and ("12","3") both hash "123" and share an id.
     * Math.abs leaves a hash of Integer.MIN_VALUE negative, and a null conversationId adds the
     * text "null".
     */
    public static int getChatNotificationId(String parentId,String conversationId){
    	StringBuilder bld = new StringBuilder();
    	if(!TextUtils.isEmpty(parentId)){
			bld.append(parentId);
		}
		bld.append(conversationId);
		return Math.abs(bld.toString().hashCode());
    }
    
    /**
     * An empty or null parentId returns 0 instead of a hash.
     */
    public static int getNoticeNotificationId(String parentId){
    	StringBuilder bld = new StringBuilder();
    	if(TextUtils.isEmpty(parentId)){
			return 0;
		}
		
    	bld.append(parentId);
		return Math.abs(bld.toString().hashCode());
    }
}
