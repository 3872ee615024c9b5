/*
 * Issues group-space requests: space sync, album-folder sync, folder and album updates, and album
 * deletion. Every method follows one pattern: build an empty response object of the matching type,
 * pass it with the caller's request entity to SyncApiHelper.sendRequest, and return that same
 * instance. The service has no instance fields, so one object can serve any number of calls. URI
 * and I/O exceptions from the helper are thrown to the caller unchanged.
 */
package com.alibaba.aliedu.push.syncapi.service;

import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.DeleteAlbumResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.SyncAlbumFolderResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.SyncGroupSpaceResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.UpdateAlbumResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.UpdateFolderResponseEntity;
import com.alibaba.aliedu.push.syncapi.helper.SyncApiHelper;

import java.io.IOException;
import java.net.URISyntaxException;

/**
 * Service for groupspace folder/album-related operations
 */
public class GroupSpaceService {

    public SyncGroupSpaceResponseEntity syncGroupSpace(String url, BaseRequestJsonEntity entity) throws URISyntaxException,
			IOException {
		SyncGroupSpaceResponseEntity resEntity = new SyncGroupSpaceResponseEntity();
		SyncApiHelper.sendRequest(url, entity, resEntity);

		return resEntity;
	}

	public SyncAlbumFolderResponseEntity syncAlbumFolder(String url, BaseRequestJsonEntity entity) throws URISyntaxException,
			IOException {
		SyncAlbumFolderResponseEntity resEntity = new SyncAlbumFolderResponseEntity();
		SyncApiHelper.sendRequest(url, entity, resEntity);

		return resEntity;
	}

	public UpdateFolderResponseEntity updateFolder(String url, BaseRequestJsonEntity entity) throws URISyntaxException, IOException {
	    // Folder and album updates use separate response classes even though the call path is
	    // identical.
	    UpdateFolderResponseEntity resEntity = new UpdateFolderResponseEntity();
        SyncApiHelper.sendRequest(url, entity, resEntity);
        return resEntity;
	}

	public UpdateAlbumResponseEntity updateAlbum(String url, BaseRequestJsonEntity entity) throws URISyntaxException, IOException {
	    UpdateAlbumResponseEntity resEntity = new UpdateAlbumResponseEntity();
        SyncApiHelper.sendRequest(url, entity, resEntity);
        return resEntity;
	}
	
	public DeleteAlbumResponseEntity deleteAlbum(String url, BaseRequestJsonEntity entity) throws URISyntaxException, IOException {
	    DeleteAlbumResponseEntity resEntity = new DeleteAlbumResponseEntity();
        // Deletion has its own response type rather than reusing the update one, so callers read
        // the outcome from a DeleteAlbumResponseEntity.
        SyncApiHelper.sendRequest(url, entity, resEntity);
        return resEntity;
	}

}
