package com.alibaba.aliedu.contacts.model;

/**
 * 用于区分不同来源的联系人
 */
public class ContactType {

	// 系统联系人
	public static final int TYPE_CONTACT = 14;

	// 最近联系人
	public static final int TYPE_RECENTED = 15;

	// 黑名单
	public static final int TYPE_BLACKED = 16;

	// 本人
	public static final int TYPE_MYSELF = 17;
}
