/*
 * Request entity holding account, appName and sessionId strings. getBaseUri supplies no endpoint
 * and returns null.
 */
package com.alibaba.aliedu.push.syncapi.entity;

public class VoipRequestEntity extends BaseRequestJsonEntity {
	//用户账号
	public String account;
	//APP name
	public String appName;
	//sessionId
	public String sessionId;

	@Override
	public String getBaseUri() {
		return null;
	}

}
