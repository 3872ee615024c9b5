/*
 * Builds the form parameters for HTTP requests as name/value pair lists, and every method adds an
 * "accesstoken" pair read from the AliEduAccountModel singleton. The first two methods pass a
 * caller's "data" string through unchanged. The three load-more methods first pick a reference
 * message, then build a Folder from its server id and wrap it in a SyncRequestFolder. That object
 * is serialized with toJson into the "data" pair. The methods are static and share no state.
 */
package com.alibaba.aliedu.modle;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ParamJsonUtil {
	// 获取同步阅读状态请求参数
	public static List<NameValuePair> getSyncReadsRequestParam(String data){
		// This list puts "data" first and the token second, which is the reverse of
		// getUpdateRequestParam. A null data string leaves only the token pair.
		List<NameValuePair> parmaArray = new ArrayList<NameValuePair>();
		if (data != null) {
			BasicNameValuePair param = new BasicNameValuePair("data", data);
			parmaArray.add(param);
		}
		String accessToken = AliEduAccountModel.getInstance().getAccessToken();
		BasicNameValuePair accessTokenParam = new BasicNameValuePair("accesstoken", accessToken);
		parmaArray.add(accessTokenParam);
		return parmaArray;
	}
	
	/**
	 * The token is added first, and "data" is appended only when it is not null.
	 */
	public static List<NameValuePair> getUpdateRequestParam(String data){
		List<NameValuePair> parmaArray = new ArrayList<NameValuePair>();
		String accessToken = AliEduAccountModel.getInstance().getAccessToken();
		BasicNameValuePair accessTokenParam = new BasicNameValuePair("accesstoken", accessToken);
		parmaArray.add(accessTokenParam);
		if(data != null){
			BasicNameValuePair param = new BasicNameValuePair("data", data);
			parmaArray.add(param);
		}
		return parmaArray;
	}
	
	// getloadMoreChatRequestParamByPerson，加载更多时获取SyncRequest的请求的json串
	public static List<NameValuePair> getloadMoreChatRequestParamByPerson(Context context,String folderId,ShortMessage originalMessage,int maxpage) {
		List<NameValuePair> parmaArray = new ArrayList<NameValuePair>();
		String accessToken = AliEduAccountModel.getInstance().getAccessToken();
		BasicNameValuePair accessTokenParam = new BasicNameValuePair(
				"accesstoken", accessToken);
		parmaArray.add(accessTokenParam);
		SyncRequestFolder folderSync = new SyncRequestFolder();
		// Only message types 3 and 4 add a Folder, and it carries the chat folder id, the
		// message's server id and maxpage. For any other type the folders list stays empty, yet
		// its JSON is still sent as "data".
		if (originalMessage.mMessageType == 4
				|| originalMessage.mMessageType == 3) {
			Folder folder = new Folder(ModelUtilities.getChatFolderId(originalMessage),
					31, originalMessage.mServerId, maxpage, 9);
			folderSync.folders.add(folder);
		}
		String postParams = folderSync.toJson();
		BasicNameValuePair param = new BasicNameValuePair("data", postParams);
		parmaArray.add(param);
		return parmaArray;
	}
	
	public static List<NameValuePair> getloadMoreNoticeListRequestParamByNoticeType(Context context,int noticetype) {
		List<NameValuePair> parmaArray = new ArrayList<NameValuePair>();
		String accessToken = AliEduAccountModel.getInstance().getAccessToken();
		BasicNameValuePair accessTokenParam = new BasicNameValuePair(
				"accesstoken", accessToken);
		parmaArray.add(accessTokenParam);
		List<NotificationMessage> notificationList = null;
		String notificationType = null;
		// A noticetype of 1 uses "1" as the folder id and reads the role's send list, while 2 uses
		// "2" and reads the receive list.
		if(noticetype == 1){
			notificationType = "1";
			notificationList = NotificationModel.getInstance(context).getCurrentRoleSendNotificationMessage();
		}else if(noticetype == 2){
			notificationType = "2";
			notificationList = NotificationModel.getInstance(context).getCurrentRoleReceiveNotificationMessage();
		}
		// The last entry of the chosen list becomes the reference message, and its server id
		// anchors the paging Folder.
		NotificationMessage originalMessage = notificationList.get(notificationList.size() - 1);
		SyncRequestFolder folderSync = new SyncRequestFolder();
		// A Folder is added only when the reference message has type 1, with a fixed count of 20.
		// Otherwise an empty SyncRequestFolder is serialized.
		if (originalMessage.mMessageType == 1) {
			Folder folder = new Folder(notificationType, 30, originalMessage.mServerId, 20, 9);
			folderSync.folders.add(folder);
		}
		String postParams = folderSync.toJson();
		BasicNameValuePair param = new BasicNameValuePair("data", postParams);
		parmaArray.add(param);
		return parmaArray;
	}
	public static List<NameValuePair> getloadMoreNoticeCommentRequestParamByNotificationId(Context context,String notificationId){
		List<NameValuePair> parmaArray = new ArrayList<NameValuePair>();
		String accessToken = AliEduAccountModel.getInstance().getAccessToken();
		BasicNameValuePair accessTokenParam = new BasicNameValuePair(
				"accesstoken", accessToken);
		parmaArray.add(accessTokenParam);
		ShortMessage originalMessage = null;
		List<Conversation> conversationList = new ArrayList<Conversation>();
		conversationList.addAll(NotificationModel.getInstance(context).getCurrentRoleNotificationMessageByNotificationId(notificationId).mCacheConversations);
		// 取最早的一条消息
		for(Conversation conversation : conversationList){
			if(originalMessage == null){
				originalMessage = conversation.getFirstMessage();
				continue;
			}
			if(originalMessage.mTimeStamp > conversation.getFirstMessage().mTimeStamp){
				originalMessage = conversation.getFirstMessage();
			}
			
		}
		SyncRequestFolder folderSync = new SyncRequestFolder();
		// A Folder is added only for message type 2, and the notification id itself serves as the
		// folder id.
		if (originalMessage.mMessageType == 2) {
			Folder folder = new Folder(notificationId, 30, originalMessage.mServerId, 20, 9);
			folderSync.folders.add(folder);
		}
		String postParams = folderSync.toJson();
		BasicNameValuePair param = new BasicNameValuePair("data", postParams);
		parmaArray.add(param);
		return parmaArray;
	}
	
}
