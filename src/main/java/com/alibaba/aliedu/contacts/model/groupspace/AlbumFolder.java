/*
 * Describes a folder in a group's shared space, either a plain folder or an album as told by type,
 * and moves it between sync entities and provider rows under CONTENT_URI. Two constructors build
 * it from sync entities. One takes a folder the client requested together with the server's reply,
 * and the other takes a folder item listed by the server. toContentValues and getItemByCursor map
 * the same columns, and _id is only read, never written. The lastMessage attached in memory is not
 * written to any column.
 */
package com.alibaba.aliedu.contacts.model.groupspace;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.alibaba.aliedu.contacts.provider.ContactsProvider;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.FolderItem;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.FolderRequestItem;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.UpdateFolderItem;

import java.util.Date;

public class AlbumFolder extends BaseDataModel {

    /**
     * Values for the type field. The FolderItem constructor sets neither of them, so such a folder
     * keeps type 0 until setType is called.
     */
    public static final int TYPE_FILE = 1;
    public static final int TYPE_ALBUM = 2;
    
    public static final Uri CONTENT_URI;
    
    static {
        // Resolves to the provider's base URI with album_folder appended.
        CONTENT_URI = Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "album_folder");
    }
    
    // 所属组共享空间的服务端id
    private String groupServerId;
    // 服务端id
    private String serverId;
    // 文件夹名称
    private String folderName;
    // 用于同步的key
    private String syncKey;
    // 创建时间
    private long createTime;
    // 更新时间
    private long updateTime;
    // 文件夹类型
    private int type; // 1：文件夹，2：相册
    // 文件夹创建人id
    private String creatorId;
    // 文件夹创建人名称
    private String creatorName;
    // 数量
    private int folderFileCount;
    
    /**
     * Held only in memory; no column stores it, and getItemByCursor does not fill it.
     */
    private AlbumMessage lastMessage;
    
    public AlbumMessage getLastMessage() {
		return lastMessage;
	}

	public void setLastMessage(AlbumMessage lastMessage) {
		this.lastMessage = lastMessage;
	}

	public AlbumFolder() {
    }
    
    /**
     * Fills the fields from the cursor's current row through getItemByCursor.
     */
    public AlbumFolder(Cursor cursor) {
        getItemByCursor(cursor);
    }
	
	/**
	 * Builds a new album. The name, creator and team come from the request, the server id comes
	 * from the update reply, and type is TYPE_ALBUM. syncKey, updateTime and folderFileCount keep
	 * their defaults (null, 0, 0).
	 */
	public AlbumFolder(FolderRequestItem folderRequestItem, UpdateFolderItem updateFolderItem) {
		creatorId = folderRequestItem.getCreatorId();
        creatorName = folderRequestItem.getCreatorName();
        // The local clock in milliseconds at construction time, not a time sent by the server.
        createTime = new Date().getTime();
        folderName = folderRequestItem.getName();
        serverId = updateFolderItem.getItemId();
        type = TYPE_ALBUM;
        groupServerId = folderRequestItem.getTeamId();
	}
	
	/**
	 * Builds a folder from a server listing, and createTime takes the item's date. type, syncKey,
	 * updateTime and folderFileCount keep their defaults until set.
	 */
	public AlbumFolder(FolderItem item, String groupServerId) {
		creatorId = item.getCreatorId();
		creatorName = item.getCreatorName();
		folderName = item.getName();
		serverId = item.getItemId();
		this.groupServerId = groupServerId;
		createTime = item.getDate();
	}
	
    public String getGroupServerId() {
        return groupServerId;
    }

    public void setGroupServerId(String groupServerId) {
        this.groupServerId = groupServerId;
    }
    
    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }
    
    public String getSyncKey() {
        return syncKey;
    }

    public void setSyncKey(String syncKey) {
        this.syncKey = syncKey;
    }
    
    /**
     * This class declares its own private createTime, which hides the field of the same name that
     * AlbumMessage uses from BaseDataModel. These overrides make the getter and setter use this
     * class's field, as toContentValues and getItemByCursor do.
     */
    @Override
    public long getCreateTime() {
        return createTime;
    }
    
    @Override
    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
    
    public long getUpdateTime() {
        return updateTime;
    }
    
    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
    
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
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

    public int getFolderFileCount() {
		return folderFileCount;
	}

	public void setFolderFileCount(int folderFileCount) {
		this.folderFileCount = folderFileCount;
	}

	@Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // Ten columns are written; _id is omitted, as is lastMessage.
        values.put("server_id", serverId);
        values.put("group_server_id", groupServerId);
        values.put("folder_name", folderName);
        values.put("creator_id", creatorId);
        values.put("creator_name", creatorName);
        values.put("create_time", createTime);
        values.put("update_time", updateTime);
        values.put("sync_key", syncKey);
        values.put("type", type);
        values.put("folder_file_count", folderFileCount);
        return values;
    }

    @Override
    public AlbumFolder getItemByCursor(Cursor cursor) {
        // Reads back every column that toContentValues writes, plus _id into the inherited id, so
        // a write followed by a read reproduces the stored fields.
        id = cursor.getLong(cursor.getColumnIndex("_id"));
        serverId = cursor.getString(cursor.getColumnIndex("server_id"));
        groupServerId = cursor.getString(cursor.getColumnIndex("group_server_id"));
        folderName = cursor.getString(cursor.getColumnIndex("folder_name"));
        creatorId = cursor.getString(cursor.getColumnIndex("creator_id"));
        creatorName = cursor.getString(cursor.getColumnIndex("creator_name"));
        createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
        updateTime = cursor.getLong(cursor.getColumnIndex("update_time"));
        syncKey = cursor.getString(cursor.getColumnIndex("sync_key"));
        type = cursor.getInt(cursor.getColumnIndex("type"));
        folderFileCount = cursor.getInt(cursor.getColumnIndex("folder_file_count"));
        return this;
    }
}
