/*
 * Holds one file attached to an album message and converts it to and from provider rows under
 * CONTENT_URI. toContentValues produces the columns for writing. getItemByCursor refills this
 * object from a table row, and getItemByViewCursor builds a new object from a cursor whose row id
 * column is album_file_id. All three use the same column names, so renaming a column means editing
 * each of them together. The cursor methods read the current row only, so the cursor must already
 * be positioned on a row.
 */
package com.alibaba.aliedu.contacts.model.groupspace;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.alibaba.aliedu.contacts.provider.ContactsProvider;

public class AlbumFile extends BaseDataModel {

    /**
     * Type code for files; AlbumMessage.TYPE is 1.
     */
    public static final int TYPE = 2;
    public static final Uri CONTENT_URI;
    
    static {
        // Resolves to the provider's base URI with the path segment album_file appended.
        CONTENT_URI = Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "album_file");
    }
    
    // 文件所属消息的本地id
    private long messageId;
    // 文件所属消息的服务端id
    private String messageServerId;
    // 相册文件的服务端id
    private String fileId;
    // 文件名
    private String fileName;
    // 文件大小
    private long size;
    // 文件类型
    private String mimeType;
    // 本地缩略图的存储路径
    private String localThumbnailUrl;
    // 本地原图的存储路径
    private String localOriginalUrl;
    // 所属组的id
    private String groupServerId;

    /**
     * creatorId and creatorName live only in memory: toContentValues and both cursor readers leave
     * them out.
     */
    private String creatorId;
    
    private String creatorName;
    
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

	public AlbumFile() {
    }
    
    /**
     * Fills the fields from the cursor's current row; getItemByCursor returns this object, and the
     * constructor drops that return value.
     */
    public AlbumFile(Cursor cursor) {
        getItemByCursor(cursor);
    }
    
    /**
     * The AlbumItem constructor in AlbumMessage never sets this, so files built there keep 0 until
     * a caller sets it.
     */
    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public String getMessageServerId() {
        return messageServerId;
    }

    public void setMessageServerId(String messageServerId) {
        this.messageServerId = messageServerId;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getLocalThumbnailUrl() {
        return localThumbnailUrl;
    }

    public void setLocalThumbnailUrl(String localThumbnailUrl) {
        this.localThumbnailUrl = localThumbnailUrl;
    }

    /**
     * Accessor pair for localOriginalUrl despite the shorter name; its column is
     * local_original_url.
     */
    public String getOriginalUrl() {
        return localOriginalUrl;
    }

    public void setOriginalUrl(String localOriginalUrl) {
        this.localOriginalUrl = localOriginalUrl;
    }

    public String getGroupServerId() {
        return groupServerId;
    }

    public void setGroupServerId(String groupServerId) {
        this.groupServerId = groupServerId;
    }

    @Override
    public ContentValues toContentValues() {
        // Only the nine file columns are put: the inherited id, the creator fields and the
        // inherited create time are not written.
        ContentValues values = new ContentValues();
        values.put("message_id", messageId);
        values.put("message_server_id", messageServerId);
        values.put("file_id", fileId);
        values.put("file_name", fileName);
        values.put("size", size);
        values.put("mime_type", mimeType);
        // The thumbnail path is stored under local_url, and both cursor readers read it back from
        // that same name.
        values.put("local_url", localThumbnailUrl);
        values.put("local_original_url", localOriginalUrl);
        values.put("file_group_server_id", groupServerId);
        return values;
    }

    @Override
    public AlbumFile getItemByCursor(Cursor cursor) {
        // The inherited id comes from _id; each value is looked up with getColumnIndex by name, so
        // the column order in the cursor does not matter.
        id = cursor.getLong(cursor.getColumnIndex("_id"));
        messageId = cursor.getLong(cursor.getColumnIndex("message_id"));
        messageServerId = cursor.getString(cursor.getColumnIndex("message_server_id"));
        fileId = cursor.getString(cursor.getColumnIndex("file_id"));
        fileName = cursor.getString(cursor.getColumnIndex("file_name"));
        size = cursor.getLong(cursor.getColumnIndex("size"));
        mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
        localThumbnailUrl = cursor.getString(cursor.getColumnIndex("local_url"));
        localOriginalUrl = cursor.getString(cursor.getColumnIndex("local_original_url"));
        groupServerId = cursor.getString(cursor.getColumnIndex("file_group_server_id"));
        return this;
    }
    
    /**
     * Same mapping as getItemByCursor, except the id comes from album_file_id and a new object is
     * returned instead of this one.
     */
    public static AlbumFile getItemByViewCursor(Cursor cursor) {
        AlbumFile item = new AlbumFile();
        item.id = cursor.getLong(cursor.getColumnIndex("album_file_id"));
        item.messageId = cursor.getLong(cursor.getColumnIndex("message_id"));
        item.messageServerId = cursor.getString(cursor.getColumnIndex("message_server_id"));
        item.fileId = cursor.getString(cursor.getColumnIndex("file_id"));
        item.fileName = cursor.getString(cursor.getColumnIndex("file_name"));
        item.size = cursor.getLong(cursor.getColumnIndex("size"));
        item.mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
        item.localThumbnailUrl = cursor.getString(cursor.getColumnIndex("local_url"));
        item.localOriginalUrl = cursor.getString(cursor.getColumnIndex("local_original_url"));
        item.groupServerId = cursor.getString(cursor.getColumnIndex("file_group_server_id"));
        return item;
    }
}
