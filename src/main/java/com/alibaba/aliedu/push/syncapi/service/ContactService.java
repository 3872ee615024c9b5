/*
 * Sends contact requests (sync, update, search, detail lookup and avatar transfer) to a given URL
 * and returns typed response objects. Each method creates a fresh response entity, passes it to a
 * SyncApiHelper call with the request, and returns that same instance. The class keeps no state
 * between calls. Exceptions from the helper, including URI and I/O failures, pass straight through
 * to the caller.
 */
package com.alibaba.aliedu.push.syncapi.service;

import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;
import com.alibaba.aliedu.push.syncapi.entity.contact.AvatarDownloadResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.contact.AvatarUploadResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.contact.ContactDetailResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.contact.SearchContactResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.contact.SyncContactResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.contact.UpdateContactResponseEntity;
import com.alibaba.aliedu.push.syncapi.helper.SyncApiHelper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;

/**
 * Service for contact-related operations
 */
public class ContactService {
	private static final String TAG = "ContactService";

	public SyncContactResponseEntity syncContact(String url, BaseRequestJsonEntity entity)
    throws UnsupportedEncodingException, ClientProtocolException, URISyntaxException, IOException {
		SyncContactResponseEntity resEntity = new SyncContactResponseEntity();
		// No status is checked here, so the caller decides how to treat whatever the helper left
		// in the returned entity.
		SyncApiHelper.sendRequest(url, entity, resEntity);
	
		return resEntity;
	}

	public UpdateContactResponseEntity updateContact(String url, BaseRequestJsonEntity entity)
    throws UnsupportedEncodingException, ClientProtocolException, URISyntaxException, IOException {
		UpdateContactResponseEntity resEntity = new UpdateContactResponseEntity();
		SyncApiHelper.sendRequest(url, entity, resEntity);
		return resEntity;
	}
	
	public SearchContactResponseEntity searchContact(String url, BaseRequestJsonEntity entity)
    throws UnsupportedEncodingException, ClientProtocolException, URISyntaxException, IOException {
		SearchContactResponseEntity resEntity = new SearchContactResponseEntity();
		// Search differs from sync only in the response type handed to the helper; the request
		// body is whatever the caller built.
		SyncApiHelper.sendRequest(url, entity, resEntity);
		return resEntity;
	}

	public ContactDetailResponseEntity getContactDetail(String url, BaseRequestJsonEntity entity)
    throws UnsupportedEncodingException, ClientProtocolException, URISyntaxException, IOException {
		ContactDetailResponseEntity resEntity = new ContactDetailResponseEntity();
		SyncApiHelper.sendRequest(url, entity, resEntity);
		return resEntity;
	}
	
	public AvatarUploadResponseEntity uploadAvatar(String url,
			BaseRequestJsonEntity entity, File file)
			throws UnsupportedEncodingException, ClientProtocolException,
			URISyntaxException, IOException {
		AvatarUploadResponseEntity resEntity = new AvatarUploadResponseEntity();
		// Unlike the plain requests, the upload goes through SyncApiHelper.uploadAvatar with the
		// file alongside the request entity. The file is passed as given, with no check here that
		// it exists or can be read.
		SyncApiHelper.uploadAvatar(url, entity, file, resEntity);
		return resEntity;
	}

	public AvatarDownloadResponseEntity downloadAvatar(String url,
			BaseRequestJsonEntity entity, String saveFileName)
			throws UnsupportedEncodingException, ClientProtocolException,
			URISyntaxException, IOException {
		AvatarDownloadResponseEntity resEntity = new AvatarDownloadResponseEntity();
		// The target file name goes unchanged to SyncApiHelper.downloadAvatar, and the returned
		// entity is the one created above, not an object built by the helper.
		SyncApiHelper.downloadAvatar(url, entity, saveFileName, resEntity);
		return resEntity;
	}

}
