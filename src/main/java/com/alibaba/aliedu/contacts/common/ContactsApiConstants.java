package com.alibaba.aliedu.contacts.common;

import com.alibaba.aliedu.connect.ApiUrls;

/**
 * Request parameter names, client identifiers and endpoint paths used by the contacts API. The
 * paths already include the "/v1" prefix.
 */
public class ContactsApiConstants {

	public static final String APP_TYPE = "alimail_android";
	
	public static final String API_VERSION = "1";
	
	public static final String AUTH_TYPE_BUC = "buc";
	
	/**
	 * Host values are read from ApiUrls on every call rather than stored here, so they follow
	 * whatever ApiUrls currently returns.
	 */
	public static String getConnectBaseUrl() {
		return ApiUrls.getApiHost();
	}

	/**
	 * Despite its name, this returns ApiUrls' content host.
	 */
	public static String getConnectAppKey() {
		return ApiUrls.getContentHost();
	}

	public static String getConnectDefaultUrl() {
		return ApiUrls.BASE_URL;
	}

	/**
	 * Host of the avatar download (GET {host}/v1/avatar).
	 */
	public static String getApiBaseUrl() {
		return ApiUrls.getContentHost();
	}

	/**
	 * Host the image loader asks for avatars: an image tag built on it with an email as key is
	 * fetched from {host}/v1/avatar. Avatars are served by the content host.
	 */
	public static String getAvatarUrl() {
		return ApiUrls.getContentHost();
	}

	public static final String PARAM_APP_NAME = "appname";

	public static final String PARAM_APP_VERSION = "appver";

	public static final String PARAM_DATA = "data";
	
	public static final String PARAM_AUTH_TYPE = "authtype";
	
	public static final String PARAM_APP_KEY = "appkey";
	
	public static final String PARAM_ACCESS_TOKEN = "accesstoken";
	
	public static final String PARAM_AVATAR = "avatar";
	

	/**
	 * 登陆接口端口
	 */
	public static final String PATH_LOGIN = "/v1/system/login";
	/**
	 * 最新同步端口
	 */
	public static final String PATH_ITEMS_SYNC = "/v1/items/sync";
	/**
	 * 联系人更新接口
	 */
	public static final String PATH_ITEMS_UPDATE = "/v1/items/update";
	/**
	 * 批量获取头像接口
	 */
	public static final String PATH_AVATAR = "/v1/avatar";
	/**
	 * 批量获取非通讯录用户头像接口
	 */
	public static final String PATH_AVATAR_OTHER = "/v1/avatar4other";
	
	/**
	 * 师生班级 我的团队 接口
	 */
	public static final String PATH_SHISHENG_MY_TEAM = "/v1/shisheng/myteam";
	/**
	 * 师生老师的别名和角色名称
	 */
	public static final String PATH_SHISHENG_ALIAS_USER = "/v1/shisheng/aliasuser";
	/*
	 * 以下是师生群组操作接口*/
	/**
	 * 添加群聊
	 */
	public static final String PATH_SHISHENG_GROUP_CREATE = "/v1/shisheng/groupcreate";
	/**
	 * 群聊邀请成员
	 */
	public static final String PATH_SHISHENG_GROUP_INVITE = "/v1/shisheng/groupinvite";
	/**
	 * 某人退群
	 */
	public static final String PATH_SHISHENG_GROUP_QUIT = "/v1/shisheng/groupquit";
	/**
	 * 群聊成员
	 */
	public static final String PATH_SHISHENG_GROUP_MEMBER = "/v1/shisheng/groupmember";
	/**
	 * 修改群聊名称接口
	 */
	public static final String PATH_SHISHENG_GROUP_MODIFY = "/v1/shisheng/groupmodify";
	/**
	 * 群聊成员保存到通讯录
	 */
	public static final String PATH_SHISHENG_GROUP_TO_CONTACT = "/v1/shisheng/grouptocontact";
	/**
	 * 从通讯录删除群聊成员
	 */
	public static final String PATH_SHISHENG_GROUP_OUT_CONTACT = "/v1/shisheng/groupoutcontact";
	/*
	 *以上是群组操作接口*/
	
	
	/**
	 * 师生家长名称
	 */
	public static final String PATH_SHISHENG_PARENT_ROLE_NAME = "/v1/shisheng/parentrolename";
	
	
	/**
	 * 批量获取缩略图接口
	 */
	public static final String PATH_THUMBNAIL_SMALL = "/v1/thumbnail/small";

}
