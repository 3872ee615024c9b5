/*
 * Runs a folder sync by creating an empty SyncFolderResponseEntity, passing it with the caller's
 * request to SyncApiHelper.sendRequest, and returning it. Besides this, the class holds only a
 * fixed name string.
 */
package com.alibaba.aliedu.push.syncapi.service;

import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;
import com.alibaba.aliedu.push.syncapi.entity.SyncFolderResponseEntity;
import com.alibaba.aliedu.push.syncapi.helper.SyncApiHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;

public class FolderService {
	public final String serviceName = "FolderService";
	
	public SyncFolderResponseEntity syncFolder(String url, BaseRequestJsonEntity entity)
    throws UnsupportedEncodingException, ClientProtocolException, URISyntaxException, IOException {
		SyncFolderResponseEntity resEntity = new SyncFolderResponseEntity();
		SyncApiHelper.sendRequest(url, entity, resEntity);
		return resEntity;
	}
	
}
