/*
 * Represents one album message in a group space and moves it between sync entities, an in-memory
 * file list and provider rows under CONTENT_URI. The AlbumItem constructor converts server data
 * and builds one AlbumFile per attached file, linking each file by messageServerId and group id.
 * The request constructor builds a message from an outgoing request and keeps its local row id.
 * toContentValues, getItemByCursor and getItemByViewCursor share one set of column names, while
 * the file list and the upload status exist only in memory.
 */
package com.alibaba.aliedu.contacts.model.groupspace;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.alibaba.aliedu.contacts.provider.ContactsProvider;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.AlbumItem;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.AlbumRequestItem;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.SpaceFile;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.UpdateAlbumItem;

import java.util.ArrayList;
import java.util.Date;

public class AlbumMessage extends BaseDataModel {

    /**
     * Upload state values for status: 0 done, 1 sending, 2 failed. status is neither written to
     * nor read from any column.
     */
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_UPLOADING = 1;
    public static final int STATUS_FAILED = 2;
    
    /**
     * Both sync constructors store this as messageType; AlbumFile.TYPE is 2.
     */
    public static final int TYPE = 1;
    public static final Uri CONTENT_URI;
    
    static {
        // Resolves to the provider's base URI with album_message appended.
        CONTENT_URI = Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "album_message");
    }
    // AlbumMessage所属文件夹的服务端ID
    private String folderServerId;
    // 文件夹名
    private String folderName;
    // 服务端ID
    private String serverId;
    // 文件数量
    private int fileCount;
    // 描述
    private String desc;
    // 创建人id
    private String creatorId;
    // 创建人昵称
    private String creatorName;
    // 内容类型
    private int messageType;
    // 文件信息列表
    private ArrayList<AlbumFile> files;
    // 所属组ID
    private String groupServerId;
    // 上传状态 0成功 1发送中 2失败
    private int status;
    
    public AlbumMessage() {
    }
    
    /**
     * Fills the fields from the current row; files stays null and status stays 0.
     */
    public AlbumMessage(Cursor cursor) {
        getItemByCursor(cursor);
    }
    
	/**
	 * Builds a message from a server AlbumItem. When getFiles() is null, fileCount stays 0 and
	 * files stays null. Otherwise, for example, three SpaceFiles give fileCount 3 and a list of
	 * three AlbumFile objects.
	 */
	public AlbumMessage(AlbumItem albumItem, String groupServerId) {
		folderServerId = albumItem.getFolderId();
		folderName = albumItem.getFolderName();
		serverId = albumItem.getItemId();
		if(albumItem.getFiles() != null) {
			fileCount = albumItem.getFiles().size();
			ArrayList<AlbumFile> albumFiles = new ArrayList<AlbumFile>();
			for(SpaceFile file : albumItem.getFiles()) {
				// Each file gets mimeType "image", the album's date as its create time, the
				// album's item id as messageServerId and the given group id. Its local messageId
				// is left at 0.
				AlbumFile albumFile = new AlbumFile();
				albumFile.setFileId(file.getFileId());
				albumFile.setFileName(file.getFileName());
				albumFile.setSize(file.getSize());
				albumFile.setMimeType("image");
				albumFile.setCreateTime(albumItem.getDate());
				albumFile.setMessageServerId(albumItem.getItemId());
				albumFile.setGroupServerId(groupServerId);
				albumFiles.add(albumFile);
			}
			files = albumFiles;
		}
		desc = albumItem.getDesc();
		creatorId = albumItem.getCreatorId();
		creatorName = albumItem.getCreatorName();
		messageType = TYPE;
        createTime = albumItem.getDate();
		this.groupServerId = groupServerId;
	}
	
    /**
     * Builds a message from a request the client sent, plus the server's reply when there is one.
     */
    public AlbumMessage(AlbumRequestItem albumRequestItem, UpdateAlbumItem updateAlbumItem) {
        folderServerId = albumRequestItem.getFolderId();
        folderName = albumRequestItem.getFolderName();
        // With a null reply, serverId stays null.
        if(updateAlbumItem != null) {
        	serverId = updateAlbumItem.getItemId();
        }
        // getFiles() on the request must not be null here. Only the count is kept, so files stays
        // null.
        fileCount = albumRequestItem.getFiles().size();
        desc = albumRequestItem.getDesc();
        creatorId = albumRequestItem.getCreatorId();
        creatorName = albumRequestItem.getCreatorName();
        messageType = TYPE;
        // The local clock in milliseconds, not the server's date as in the AlbumItem constructor.
        createTime = new Date().getTime();
        groupServerId = albumRequestItem.getTeamId();
        // Reuses the request's localId as this message's row id.
        id = albumRequestItem.localId;
    }
    
    public String getFolderServerId() {
        return folderServerId;
    }

    public void setFolderServerId(String folderServerId) {
        this.folderServerId = folderServerId;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public int getFileCount() {
        return fileCount;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }
    
    public ArrayList<AlbumFile> getFiles() {
        return files;
    }

    public void setFiles(ArrayList<AlbumFile> files) {
        this.files = files;
    }

    public String getGroupServerId() {
        return groupServerId;
    }

    public void setGroupServerId(String groupServerId) {
        this.groupServerId = groupServerId;
    }
    
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public ContentValues toContentValues() {
        // Ten columns are written; _id, files and status are not. messageType is stored under
        // content_type.
        ContentValues values = new ContentValues();
        values.put("folder_server_id", folderServerId);
        values.put("folder_name", folderName);
        values.put("server_id", serverId);
        values.put("file_count", fileCount);
        values.put("desc", desc);
        values.put("create_time", createTime);
        values.put("creator_id", creatorId);
        values.put("creator_name", creatorName);
        values.put("content_type", messageType);
        // This group column name differs from AlbumFile's file_group_server_id, so the two stay
        // distinct when both appear in one cursor.
        values.put("message_group_server_id", groupServerId);
        return values;
    }

    @Override
    public AlbumMessage getItemByCursor(Cursor cursor) {
        // Reads back each column that toContentValues writes, plus _id. files and status are left
        // as they were.
        id = cursor.getLong(cursor.getColumnIndex("_id"));
        folderServerId = cursor.getString(cursor.getColumnIndex("folder_server_id"));
        folderName = cursor.getString(cursor.getColumnIndex("folder_name"));
        serverId = cursor.getString(cursor.getColumnIndex("server_id"));
        fileCount = cursor.getInt(cursor.getColumnIndex("file_count"));
        desc = cursor.getString(cursor.getColumnIndex("desc"));
        creatorId = cursor.getString(cursor.getColumnIndex("creator_id"));
        creatorName = cursor.getString(cursor.getColumnIndex("creator_name"));
        messageType = cursor.getInt(cursor.getColumnIndex("content_type"));
        createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
        groupServerId = cursor.getString(cursor.getColumnIndex("message_group_server_id"));
        return this;
    }
    
    /**
     * Same mapping as getItemByCursor, except the id comes from album_message_id and a new object
     * is returned, whose files list is null.
     */
    public static AlbumMessage getItemByViewCursor(Cursor cursor) {
        AlbumMessage item = new AlbumMessage();
        item.id = cursor.getLong(cursor.getColumnIndex("album_message_id"));
        item.folderServerId = cursor.getString(cursor.getColumnIndex("folder_server_id"));
        item.folderName = cursor.getString(cursor.getColumnIndex("folder_name"));
        item.serverId = cursor.getString(cursor.getColumnIndex("server_id"));
        item.fileCount = cursor.getInt(cursor.getColumnIndex("file_count"));
        item.desc = cursor.getString(cursor.getColumnIndex("desc"));
        item.creatorId = cursor.getString(cursor.getColumnIndex("creator_id"));
        item.creatorName = cursor.getString(cursor.getColumnIndex("creator_name"));
        item.messageType = cursor.getInt(cursor.getColumnIndex("content_type"));
        item.createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
        item.groupServerId = cursor.getString(cursor.getColumnIndex("message_group_server_id"));
        return item;
    }
}
