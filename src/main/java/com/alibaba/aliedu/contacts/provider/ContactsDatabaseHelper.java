/*
 * Defines and maintains the SQLite schema for contacts, groups, accounts, photos, recent contacts,
 * feeds and album data through one process-wide SQLiteOpenHelper. Nested interfaces hold table,
 * view and column names, and the "Qualified" constants spell out table.column forms for joins.
 * onCreate builds the tables first, then the views over them, the triggers, the seeded mimetype
 * rows, the album tables and the message-file view. onUpgrade walks a stored version forward one
 * step at a time up to DATABASE_VERSION. Triggers keep raw_contacts.display_name and sort_key in
 * step with structured-name data rows, and they remove a raw contact's data rows when the raw
 * contact is deleted. A few query helpers read view_data, resolve a mimetype string to its row id
 * (inserting it if absent) and count contacts matching a set of email addresses.
 */
package com.alibaba.aliedu.contacts.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.util.Log;

import com.alibaba.aliedu.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * As a SQLiteOpenHelper, the framework calls onCreate the first time it opens a file with no
 * schema and onUpgrade when the stored version is below DATABASE_VERSION. Both run inside the
 * helper's transaction, so an exception thrown from either one leaves the stored version and
 * schema as they were.
 */
public class ContactsDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "ContactsDatabaseHelper";

    private static final String DATABASE_NAME = "contacts.db";
    /**
     * Raising this makes the framework call onUpgrade on existing databases. onUpgrade handles
     * starting versions 1, 2 and 3, each step falling through to the next, so a new version needs
     * a matching step appended at the end of that chain.
     */
    static final int DATABASE_VERSION = 4;

    /**
     * Holds the same string as Views.rawEntitiesView and is offered at class level for callers
     * that refer to the entity view by this name.
     */
    public static final String VIEW_RAW_ENTITIES = "view_raw_entities";

    /**
     * Shared helper returned by getInstance. It is created lazily under the class lock and never
     * reassigned afterwards in this class, so every caller of getInstance uses the same connection
     * and database file.
     */
    private static ContactsDatabaseHelper instance = null;

    /**
     * Context handed to the constructor. The superclass receives the same context and uses it to
     * locate the database file.
     */
    private final Context context;

    private final HashMap<String, Long> mimeTypeIdCache = new HashMap<String, Long>();

    /**
     * Shared buffer for CREATE VIEW statements. createViews and createMessageFileView each reset
     * it with setLength(0) before appending, because any text left from the previous statement
     * would otherwise be prefixed to the next one and make the SQL invalid.
     */
    private StringBuilder sqlBuilder = new StringBuilder();

    /**
     * Names of the physical tables. The Qualified column constants below are built from these
     * strings, so renaming a table here also changes every join and view that uses its qualified
     * columns.
     */
    public interface Tables {
        public static final String accountsTable = "accounts";

        public static final String groupsTable = "groups";

        public static final String mimetypesTable = "mimetypes";

        public static final String rawContactsTable = "raw_contacts";

        public static final String dataTable = "data";

        public static final String photoFilesTable = "photo_files";

        public static final String recentContactsTable = "recent_contacts";

        public static final String phoneLookupTable = "phone_lookup";

        public static final String nameLookupTable = "name_lookup";

        public static final String nicknameLookupTable = "nickname_lookup";

        public static final String emailLookupTable = "email_lookup";

        public static final String albumFolderTable = "album_folder";

        public static final String albumMessageTable = "album_message";

        public static final String albumFileTable = "album_file";

        public static final String feedTable = "feed";
    }

    /**
     * Names of the views. createViews drops view_data, view_raw_contacts, view_recent_contacts and
     * view_message_file_view before it builds its own views.
     */
    public interface Views {
        public static final String dataView = "view_data";

        public static final String rawContactsView = "view_raw_contacts";

        public static final String contactsView = "view_contacts";

        public static final String recentContactsView = "view_recent_contacts";

        public static final String rawEntitiesView = "view_raw_entities";

        public static final String messageFileView = "view_message_file_view";
    }

    /**
     * Four free-form TEXT columns that both groups and raw_contacts carry under the same names.
     * The groups and raw_contacts interfaces therefore give them table-qualified forms, and the
     * data table uses separate data_sync1 to data_sync4 columns instead.
     */
    public interface SyncColumns {
        public static final String sync1 = "sync1";

        public static final String sync2 = "sync2";

        public static final String sync3 = "sync3";

        public static final String sync4 = "sync4";
    }

    /**
     * Columns of the feed table created in onCreate. No view in this class selects from it.
     */
    public interface FeedColumns {
        public static final String id = "_id";

        public static final String feedTitle = "feed_title";

        public static final String feedSortKey = "feed_sort_key";

        public static final String feedEmail = "feed_email";
    }

    /**
     * accountRowId is not a column of the accounts table. The views use it only as the alias under
     * which they expose accounts._id, so it does not clash with the view's own _id.
     */
    public interface AccountsColumns {
        public static final String accountRowId = "account_row_id";
        
        public static final String id = "_id";
        
        public static final String accountSourceId = "account_source_id";
        
        public static final String domainId = "domain_id";
        
        public static final String accountDeleted = "account_deleted";
        
        public static final String accountCreateTime = "account_create_time";
        
        public static final String baseName = "base_name";

        public static final String accountName = "account_name";

        public static final String accountDisplayName = "account_display_name";

        public static final String accountType = "account_type";

        public static final String usingStatus = "using_status";

        public static final String schoolName = "school_name";

        public static final String accountStatus = "account_status";

        public static final String dataSet = "data_set";

        public static final String data = "data";

        /**
         * Expands to "accounts._id". The qualified forms are needed wherever a view joins accounts
         * with another table that also has an _id, because a bare _id would be an ambiguous column
         * there.
         */
        public static final String idQualified = Tables.accountsTable + "."
                + AccountsColumns.id;

        public static final String accountNameQualified = Tables.accountsTable
                + "." + AccountsColumns.accountName;

        public static final String accountTypeQualified = Tables.accountsTable
                + "." + AccountsColumns.accountType;

        public static final String dataSetQualified = Tables.accountsTable + "."
                + AccountsColumns.dataSet;

        public static final String accountStatusQualified = Tables.accountsTable
                + "." + AccountsColumns.accountStatus;

        public static final String usingStatusQualified = Tables.accountsTable
                + "." + AccountsColumns.usingStatus;

        public static final String schoolNameQualified = Tables.accountsTable
                + "." + AccountsColumns.schoolName;

        public static final String baseNameQualified = Tables.accountsTable
                + "." + AccountsColumns.baseName;

        public static final String accountDisplayNameQualified = Tables.accountsTable
                + "."
                + AccountsColumns.accountDisplayName;
    }

    /**
     * groups shares the column names _id, version, dirty, deleted and sync1 to sync4 with
     * raw_contacts. That is why those names have qualified forms here: any view that joins both
     * tables must say which table they come from.
     */
    public interface GroupsColumns {
        public static final String id = "_id";

        public static final String groupAccountId = "group_account_id";

        public static final String version = "version";

        public static final String groupSourceId = "group_source_id";

        public static final String dirty = "dirty";

        public static final String title = "title";

        public static final String groupSortKey = "group_sort_key";

        public static final String groupType = "group_type";

        public static final String groupMasterMemberId = "group_master_member_id";

        public static final String groupDomainId = "group_domain_id";

        public static final String groupMailName = "group_mail_name";

        public static final String groupMemberCount = "group_member_count";

        public static final String groupCreateTime = "group_create_time";

        public static final String deleted = "deleted";

        public static final String groupVisible = "group_visible";

        public static final String groupMessageNotify = "group_message_notify";

        public static final String groupIsCustom = "group_is_custom";

        public static final String idQualified = Tables.groupsTable + "."
                + GroupsColumns.id;

        public static final String groupAccountIdQualified = Tables.groupsTable
                + "." + GroupsColumns.groupAccountId;

        public static final String versionQualified = Tables.groupsTable + "."
                + GroupsColumns.version;

        public static final String groupSourceIdQualified = Tables.groupsTable
                + "." + GroupsColumns.groupSourceId;

        public static final String dirtyQualified = Tables.groupsTable + "."
                + GroupsColumns.dirty;

        public static final String titleQualified = Tables.groupsTable + "."
                + GroupsColumns.title;

        public static final String groupTypeQualified = Tables.groupsTable + "."
                + GroupsColumns.groupType;

        public static final String deletedQualified = Tables.groupsTable + "."
                + GroupsColumns.deleted;

        public static final String groupVisibleQualified = Tables.groupsTable
                + "."
                + GroupsColumns.groupVisible;

        public static final String groupMailNameQualified = Tables.groupsTable
                + "."
                + GroupsColumns.groupMailName;

        public static final String sync1Qualified = Tables.groupsTable + "."
                + SyncColumns.sync1;

        public static final String sync2Qualified = Tables.groupsTable + "."
                + SyncColumns.sync2;

        public static final String sync3Qualified = Tables.groupsTable + "."
                + SyncColumns.sync3;

        public static final String sync4Qualified = Tables.groupsTable + "."
                + SyncColumns.sync4;
    }

    /**
     * The mimetypes table maps each mimetype string to an integer id, and data.mimetype_id stores
     * that id instead of the string. Views join back to this table to expose the string.
     */
    public interface MimeTypeColumns {
        public static final String id = "_id";

        public static final String mimetype = "mimetype";

        public static final String idQualified = Tables.mimetypesTable + "."
                + id;

        public static final String mimetypeQualified = Tables.mimetypesTable
                + "." + mimetype;
    }

    /**
     * group_id links a raw contact to groups._id and account_id links it to an accounts row.
     * view_data and view_raw_contacts join groups with inner joins, so a raw contact whose
     * group_id matches no group is absent from both views.
     */
    public interface RawContactsColumns {
        public static final String id = "_id";

        public static final String accountId = "account_id";

        public static final String sourceid = "sourceid";

        public static final String rawcontactDomainId = "rawcontact_domain_id";

        public static final String photoFileId = "photo_file_id";

        public static final String groupId = "group_id";

        public static final String groupServerId = "group_server_id";

        public static final String version = "version";

        public static final String dirty = "dirty";

        public static final String deleted = "deleted";

        public static final String contactType = "contact_type";

        public static final String userType = "user_type";

        public static final String nameVerified = "name_verified";

        public static final String starred = "starred";

        public static final String isUserContact = "is_user_contact";

        public static final String inVisibleGroup = "in_visible_group";

        public static final String hasPhoneNumber = "has_phone_number";

        public static final String hasEmailAddress = "has_email_address";

        public static final String customRingtone = "custom_ringtone";

        public static final String sendToVoicemail = "send_to_voicemail";

        public static final String lastTimeContacted = "last_time_contacted";

        public static final String timesContacted = "times_contacted";

        public static final String displayName = "display_name";

        public static final String displayNameSource = "display_name_source";

        public static final String defaultEmail = "default_email";
        
        public static final String aliasEmail = "alias_email";

        public static final String mobilePhone = "mobile_phone";

        public static final String mobileVisiable = "mobile_visiable";

        public static final String sortKey = "sort_key";

        public static final String shortSortKey = "short_sort_key";
        
        public static final String gender = "gender";
        
        public static final String accountServerId = "account_server_id";
        
        public static final String relationType = "relation_type";
        
        public static final String relationItemId = "relation_item_id";

        public static final String idQualified = Tables.rawContactsTable + "."
                + id;

        public static final String accountIdQualified = Tables.rawContactsTable
                + "." + accountId;

        public static final String groupIdQualified = Tables.rawContactsTable
                + "." + groupId;

        public static final String sourceidQualified = Tables.rawContactsTable
                + "." + sourceid;

        public static final String versionQualified = Tables.rawContactsTable
                + "." + version;

        public static final String dirtyQualified = Tables.rawContactsTable
                + "." + dirty;

        public static final String deletedQualified = Tables.rawContactsTable
                + "." + deleted;
        
        public static final String sync1Qualified = Tables.rawContactsTable + "."
                + SyncColumns.sync1;

        public static final String sync2Qualified = Tables.rawContactsTable + "."
                + SyncColumns.sync2;

        public static final String sync3Qualified = Tables.rawContactsTable + "."
                + SyncColumns.sync3;

        public static final String sync4Qualified = Tables.rawContactsTable + "."
                + SyncColumns.sync4;

        public static final String customRingtoneQualified = Tables.rawContactsTable
                + "." + customRingtone;

        public static final String sendToVoicemailQualified = Tables.rawContactsTable
                + "." + sendToVoicemail;

        public static final String lastTimeContactedQualified = Tables.rawContactsTable
                + "."
                + lastTimeContacted;

        public static final String timesContactedQualified = Tables.rawContactsTable
                + "." + timesContacted;

        public static final String starredQualified = Tables.rawContactsTable + "."
                + starred;

        public static final String displayNameQualified = Tables.rawContactsTable
                + "." + displayName;

        public static final String nameVerifiedQualified = Tables.rawContactsTable
                + "." + nameVerified;

        public static final String sortKeyQualified = Tables.rawContactsTable + "."
                + sortKey;
    }

    /**
     * Generic rows whose data1 to data15 columns take their meaning from mimetype_id. The triggers
     * read data3 and data11 of structured-name rows as display name and sort key.
     * view_raw_entities reads data1 of group-membership rows as a groups._id.
     */
    public interface DataColumns {
        public static final String id = "_id";

        public static final String mimetypeId = "mimetype_id";

        public static final String rawContactId = "raw_contact_id";

        public static final String dataVersion = "data_version";

        public static final String isPrimary = "is_primary";

        public static final String isSuperPrimary = "is_super_primary";

        public static final String data1 = "data1";

        public static final String data2 = "data2";

        public static final String data3 = "data3";

        public static final String data4 = "data4";

        public static final String data5 = "data5";

        public static final String data6 = "data6";

        public static final String data7 = "data7";

        public static final String data8 = "data8";

        public static final String data9 = "data9";

        public static final String data10 = "data10";

        public static final String data11 = "data11";

        public static final String data12 = "data12";

        public static final String data13 = "data13";

        public static final String data14 = "data14";

        public static final String data15 = "data15";

        public static final String dataSync1 = "data_sync1";

        public static final String dataSync2 = "data_sync2";

        public static final String dataSync3 = "data_sync3";

        public static final String dataSync4 = "data_sync4";

        public static final String idQualified = Tables.dataTable + "." + id;

        public static final String mimetypeIdQualified = Tables.dataTable + "."
                + mimetypeId;

        public static final String rawContactIdQualified = Tables.dataTable
                + "."
                + rawContactId;

        public static final String dataVersionQualified = Tables.dataTable + "."
                + dataVersion;

        public static final String isPrimaryQualified = Tables.dataTable + "."
                + isPrimary;

        public static final String isSuperPrimaryQualified = Tables.dataTable
                + "."
                + isSuperPrimary;

        public static final String data1Qualified = Tables.dataTable + "."
                + data1;

        public static final String data2Qualified = Tables.dataTable + "."
                + data2;

        public static final String data3Qualified = Tables.dataTable + "."
                + data3;

        public static final String data4Qualified = Tables.dataTable + "."
                + data4;

        public static final String data5Qualified = Tables.dataTable + "."
                + data5;

        public static final String data6Qualified = Tables.dataTable + "."
                + data6;

        public static final String data7Qualified = Tables.dataTable + "."
                + data7;

        public static final String data8Qualified = Tables.dataTable + "."
                + data8;

        public static final String data9Qualified = Tables.dataTable + "."
                + data9;

        public static final String data10Qualified = Tables.dataTable + "."
                + data10;

        public static final String data11Qualified = Tables.dataTable + "."
                + data11;

        public static final String data12Qualified = Tables.dataTable + "."
                + data12;

        public static final String data13Qualified = Tables.dataTable + "."
                + data13;

        public static final String data14Qualified = Tables.dataTable + "."
                + data14;

        public static final String data15Qualified = Tables.dataTable + "."
                + data15;

        public static final String sync1Qualified = Tables.dataTable + "."
                + SyncColumns.sync1;

        public static final String sync2Qualified = Tables.dataTable + "."
                + SyncColumns.sync2;

        public static final String sync3Qualified = Tables.dataTable + "."
                + SyncColumns.sync3;

        public static final String sync4Qualified = Tables.dataTable + "."
                + SyncColumns.sync4;
    }

    /**
     * Columns of photo_files, each row describing a thumbnail and an original image by file name,
     * local uri, remote url, size in pixels and file size. The file-size columns are declared
     * FLOAT, which SQLite gives REAL affinity.
     */
    public interface PhotoFilesColumns {
        public static final String id = "_id";

        public static final String thumbnailFileName = "thumbnail_file_name";

        public static final String thumbnailFileLocalUri = "thumbnail_file_local_uri";

        public static final String thumbnailFileRemoteUrl = "thumbnail_file_remote_url";

        public static final String thumbnailHeight = "thumbnail_height";

        public static final String thumbnailWidth = "thumbnail_width";

        public static final String thumbnailFileSize = "thumbnail_file_size";

        public static final String originalFileName = "original_file_name";

        public static final String originalFileLocalUri = "original_file_local_uri";

        public static final String originalFileRemoteUrl = "original_file_remote_url";

        public static final String originalHeight = "original_height";

        public static final String originalWidth = "original_width";

        public static final String originalFileSize = "original_file_size";

        public static final String idQualified = Tables.photoFilesTable + "."
                + id;

        public static final String thumbnailFileNameQualified = Tables.photoFilesTable
                + "."
                + thumbnailFileName;

        public static final String thumbnailFileLocalUriQualified = Tables.photoFilesTable
                + "." + thumbnailFileLocalUri;

        public static final String thumbnailFileRemoteUrlQualified = Tables.photoFilesTable
                + "." + thumbnailFileRemoteUrl;

        public static final String thumbnailHeightQualified = Tables.photoFilesTable
                + "."
                + thumbnailHeight;

        public static final String thumbnailWidthQualified = Tables.photoFilesTable
                + "."
                + thumbnailWidth;

        public static final String thumbnailFileSizeQualified = Tables.photoFilesTable
                + "." + thumbnailFileSize;

        public static final String originalFileNameQualified = Tables.photoFilesTable
                + "."
                + originalFileName;

        public static final String originalFileLocalUriQualified = Tables.photoFilesTable
                + "." + originalFileLocalUri;

        public static final String originalFileRemoteUrlQualified = Tables.photoFilesTable
                + "." + originalFileRemoteUrl;

        public static final String originalHeightQualified = Tables.photoFilesTable
                + "."
                + originalHeight;

        public static final String originalWidthQualified = Tables.photoFilesTable
                + "."
                + originalWidth;

        public static final String originalFileSizeQualified = Tables.photoFilesTable
                + "."
                + originalFileSize;
    }

    /**
     * Columns of recent_contacts. last_contact_time is declared LONG; that type name contains none
     * of SQLite's affinity keywords, so the column gets NUMERIC affinity, and integer timestamps
     * stay stored as integers.
     */
    public interface RecentContactsColumns {
        public static final String id = "_id";

        public static final String accountId = "account_id";

        public static final String displayName = "display_name";

        public static final String email = "email";

        public static final String lastContactTime = "last_contact_time";

        public static final String recentContactsIdQualified = Tables.recentContactsTable
                + "."
                + id;
    }

    /**
     * Columns of album_folder, created by createAlbumTables. The message-file view does not read
     * this table.
     */
    public interface AlbumFolderColumns {
        public static final String id = "_id";

        public static final String groupServerId = "group_server_id";

        public static final String serverId = "server_id";

        public static final String folderName = "folder_name";

        public static final String syncKey = "sync_key";

        public static final String createTime = "create_time";

        public static final String updateTime = "update_time";

        public static final String type = "type";

        public static final String creatorId = "creator_id";

        public static final String creatorName = "creator_name";

        public static final String updaterId = "updater_id";

        public static final String updaterName = "updater_name";

        public static final String folderFileCount = "folder_file_count";
    }

    /**
     * albumMessageId is not a table column. It is the alias given to album_message._id in
     * view_message_file_view, and the view's join condition refers to that alias. descFlag maps to
     * the column literally named "desc".
     */
    public interface AlbumMessageColumns {
        public static final String id = "_id";

        public static final String folderServerId = "folder_server_id";

        public static final String folderName = "folder_name";

        public static final String serverId = "server_id";

        public static final String fileCount = "file_count";

        public static final String descFlag = "desc";

        public static final String createTime = "create_time";

        public static final String creatorId = "creator_id";

        public static final String creatorName = "creator_name";

        public static final String contentType = "content_type";

        public static final String messageGroupServerId = "message_group_server_id";

        public static final String albumMessageId = "album_message_id";

        public static final String albumMessageIdQualified = Tables.albumMessageTable
                + "." + id;

        public static final String folderServerIdQualified = Tables.albumMessageTable
                + "."
                + folderServerId;

        public static final String folderNameQualified = Tables.albumMessageTable
                + "."
                + folderName;

        public static final String serverIdQualified = Tables.albumMessageTable
                + "."
                + serverId;

        public static final String fileCountQualified = Tables.albumMessageTable
                + "."
                + fileCount;

        public static final String descQualified = Tables.albumMessageTable + "."
                + descFlag;

        public static final String createTimeQualified = Tables.albumMessageTable
                + "."
                + createTime;

        public static final String creatorIdQualified = Tables.albumMessageTable
                + "."
                + creatorId;

        public static final String creatorNameQualified = Tables.albumMessageTable
                + "."
                + creatorName;

        public static final String contentTypeQualified = Tables.albumMessageTable
                + "."
                + contentType;

        public static final String messageGroupServerIdQualified = Tables.albumMessageTable
                + "."
                + messageGroupServerId;
    }

    /**
     * albumFileId is the alias given to album_file._id in view_message_file_view. messageId holds
     * the value that the view matches against album_message_id to pair a file with its message.
     */
    public interface AlbumFileColumns {
        public static final String id = "_id";

        public static final String messageId = "message_id";

        public static final String messageServerId = "message_server_id";

        public static final String fileGroupServerId = "file_group_server_id";

        public static final String fileId = "file_id";

        public static final String fileName = "file_name";

        public static final String size = "size";

        public static final String createDate = "create_date";

        public static final String mimeType = "mime_type";

        public static final String fileCreatorId = "file_creator_id";

        public static final String fileCreatorName = "file_creator_name";

        public static final String localUrl = "local_url";

        public static final String localOriginalUrl = "local_original_url";

        public static final String albumFileId = "album_file_id";

        public static final String albumFileIdQualified = Tables.albumFileTable
                + "."
                + id;

        public static final String messageIdQualified = Tables.albumFileTable + "."
                + messageId;

        public static final String messageServerIdQualified = Tables.albumFileTable
                + "."
                + messageServerId;

        public static final String fileIdQualified = Tables.albumFileTable + "."
                + fileId;

        public static final String fileNameQualified = Tables.albumFileTable + "."
                + fileName;

        public static final String sizeQualified = Tables.albumFileTable + "."
                + size;

        public static final String mimeTypeQualified = Tables.albumFileTable + "."
                + mimeType;

        public static final String localUrlQualified = Tables.albumFileTable + "."
                + localUrl;

        public static final String localOriginalUrlQualified = Tables.albumFileTable
                + "."
                + localOriginalUrl;

        public static final String fileGroupServerIdQualified = Tables.albumFileTable
                + "."
                + fileGroupServerId;

        public static final String fileCreatorIdQualified = Tables.albumFileTable
                + "."
                + fileCreatorId;

        public static final String fileCreatorNameQualified = Tables.albumFileTable
                + "."
                + fileCreatorName;

        public static final String createDateQualified = Tables.albumFileTable
                + "."
                + createDate;
    }

    /**
     * Expands to "data JOIN raw_contacts ON (data.raw_contact_id = raw_contacts._id)" and is meant
     * to be used as a table expression. Because it is an inner join, data rows whose raw contact
     * no longer exists are left out.
     */
    public static final String DATA_RAW_CONTACT_JOIN = Tables.dataTable + " JOIN " +
            Tables.rawContactsTable + " ON (" +
            DataColumns.rawContactIdQualified + " = " +
            RawContactsColumns.idQualified + ")";

    /**
     * Expands to "data JOIN mimetypes ON (data.mimetype_id = mimetypes._id)". This lets a query
     * filter data rows by mimetype string instead of by numeric id.
     */
    public static final String DATA_MIMETYPE_JOIN = Tables.dataTable + " JOIN " +
            Tables.mimetypesTable + " ON (" +
            DataColumns.mimetypeIdQualified + " = " +
            MimeTypeColumns.idQualified + ")";

    /**
     * Locks on the class object, so two threads calling this at the same moment still build only
     * one helper. Only the context from the first call is kept; later callers get the existing
     * instance and their context is ignored.
     */
    public static ContactsDatabaseHelper getInstance(Context context) {
        synchronized (ContactsDatabaseHelper.class) {
            if (instance == null) {
                // Building the helper does not open the file. onCreate or onUpgrade runs later, on
                // the first getReadableDatabase or getWritableDatabase call.
                instance = new ContactsDatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
            }
            return instance;
        }
    }

    /**
     * Public, so code can open a helper with a different name, cursor factory or version than
     * getInstance uses. Such an instance is separate from the shared one and has its own
     * connection.
     */
    public ContactsDatabaseHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
        this.context = context;
    }

    /**
     * The order of calls matters here. Every table must exist before the views that select from
     * it. The album tables must exist before the message-file view that joins them. The mimetype
     * rows are seeded into an empty table, so their ids follow the list order in insertMimeTypes.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Accounts
        db.execSQL("CREATE TABLE " + Tables.accountsTable + " (" +
                AccountsColumns.id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                AccountsColumns.accountSourceId + " TEXT, " +
                AccountsColumns.baseName + " TEXT, " +
                AccountsColumns.accountName + " TEXT, " +
                AccountsColumns.accountDisplayName + " TEXT, " +
                AccountsColumns.accountType + " INTEGER NOT NULL DEFAULT 0, " +
                AccountsColumns.accountStatus + " TEXT, " +
                AccountsColumns.schoolName + " TEXT, " +
                AccountsColumns.usingStatus + " INTEGER NOT NULL DEFAULT 0, " +
                AccountsColumns.accountDeleted + " INTEGER NOT NULL DEFAULT 0, " +
                AccountsColumns.domainId + " TEXT, " +
                AccountsColumns.accountCreateTime + " INTEGER, " +
                AccountsColumns.dataSet + " TEXT, " +
                AccountsColumns.data + " TEXT" +
                ");");

        // Groups
        db.execSQL("CREATE TABLE " + Tables.groupsTable + " (" +
                GroupsColumns.id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                GroupsColumns.groupAccountId + " INTEGER, " +
                GroupsColumns.version + " INTEGER NOT NULL DEFAULT 1, " +
                GroupsColumns.groupSourceId + " TEXT, " +
                GroupsColumns.dirty + " INTEGER NOT NULL DEFAULT 0, " +
                GroupsColumns.title + " TEXT, " +
                GroupsColumns.groupSortKey + " TEXT, " +
                GroupsColumns.groupType + " INTEGER, " +
                GroupsColumns.groupMasterMemberId + " TEXT, " +
                GroupsColumns.groupMailName + " TEXT, " +
                GroupsColumns.groupDomainId + " TEXT, " +
                GroupsColumns.groupMemberCount + " INTEGER NOT NULL DEFAULT 0, " +
                GroupsColumns.groupCreateTime + " INTEGER, " +
                GroupsColumns.deleted + " INTEGER NOT NULL DEFAULT 0, " +
                GroupsColumns.groupVisible + " INTEGER NOT NULL DEFAULT 0, " +
                GroupsColumns.groupIsCustom + " INTEGER NOT NULL DEFAULT 0, " +//是否为自定义分组
                GroupsColumns.groupMessageNotify + " INTEGER NOT NULL DEFAULT 1, " +
                SyncColumns.sync1 + " TEXT, " +
                SyncColumns.sync2 + " TEXT, " +
                SyncColumns.sync3 + " TEXT, " +
                SyncColumns.sync4 + " TEXT" +
                ");");
        
        
        // mimetype has no UNIQUE constraint. Lookups and additions go through findOrInsertId,
        // which runs a SELECT first and inserts only when no row is found.
        db.execSQL("CREATE TABLE " + Tables.mimetypesTable + " (" +
                MimeTypeColumns.id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                MimeTypeColumns.mimetype + " TEXT" +
                ");");
        
        // Holds a title, a sort key and an email per feed entry. No trigger or view in this class
        // touches it.
        db.execSQL("CREATE TABLE " + Tables.feedTable + " (" +
                FeedColumns.id + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
                FeedColumns.feedTitle + " TEXT, " + 
                FeedColumns.feedSortKey + " TEXT, " +
                FeedColumns.feedEmail + " TEXT"
                + ");");
        
        // Defaults set new raw contacts to version 1, not dirty, not deleted, a user contact, in a
        // visible group and with the mobile number visible. display_name and sort_key are later
        // overwritten by the data triggers when a structured-name row is written.
        db.execSQL("CREATE TABLE " + Tables.rawContactsTable + " (" +
                RawContactsColumns.id + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
                RawContactsColumns.accountId + " INTEGER, " + 
                RawContactsColumns.sourceid + " TEXT, " +
                RawContactsColumns.rawcontactDomainId + " TEXT, " + 
                RawContactsColumns.groupId + " INTEGER, " + 
                RawContactsColumns.groupServerId +" TEXT, " +
                RawContactsColumns.photoFileId + " TEXT, " + 
                RawContactsColumns.version + " INTEGER NOT NULL DEFAULT 1, " +
                RawContactsColumns.dirty + " INTEGER NOT NULL DEFAULT 0, " +
                RawContactsColumns.deleted + " INTEGER NOT NULL DEFAULT 0, " +
                RawContactsColumns.contactType + " INTEGER NOT NULL DEFAULT 14, " +
                RawContactsColumns.userType + " INTEGER NOT NULL DEFAULT 0, " +
                RawContactsColumns.isUserContact + " INTEGER NOT NULL DEFAULT 1, " +
                RawContactsColumns.inVisibleGroup + " INTEGER NOT NULL DEFAULT 1, " +
                RawContactsColumns.hasPhoneNumber + " INTEGER NOT NULL DEFAULT 0, " +
                RawContactsColumns.hasEmailAddress + " INTEGER NOT NULL DEFAULT 0, " +
                RawContactsColumns.customRingtone + " TEXT, " +
                RawContactsColumns.sendToVoicemail + " INTEGER NOT NULL DEFAULT 0, " +
                RawContactsColumns.lastTimeContacted + " INTEGER, " +
                RawContactsColumns.starred + " INTEGER NOT NULL DEFAULT 0, " +
                RawContactsColumns.displayName + " TEXT, " +
                RawContactsColumns.displayNameSource + " TEXT, " +
                RawContactsColumns.defaultEmail + " TEXT, " +
                RawContactsColumns.aliasEmail + " TEXT, " + 
                RawContactsColumns.mobilePhone + " TEXT, " +
                RawContactsColumns.mobileVisiable + " INTEGER NOT NULL DEFAULT 1, " +
                RawContactsColumns.nameVerified + " INTEGER NOT NULL DEFAULT 0, "+
                RawContactsColumns.sortKey + " TEXT, " +
                RawContactsColumns.shortSortKey + " TEXT, " +
                RawContactsColumns.gender + " INTEGER NOT NULL DEFAULT 0, "+
                RawContactsColumns.accountServerId + " TEXT, " +
                RawContactsColumns.relationType + " INTEGER NOT NULL DEFAULT 0, "+
                RawContactsColumns.relationItemId + " TEXT, "+
                RawContactsColumns.timesContacted + " INTEGER NOT NULL DEFAULT 0, "+
                SyncColumns.sync1 + " TEXT, " +
                SyncColumns.sync2 + " TEXT, " +
                SyncColumns.sync3 + " TEXT, " +
                SyncColumns.sync4 + " TEXT" +
                ");");
        

        // mimetype_id and raw_contact_id are plain INTEGER columns with no declared foreign keys.
        // The raw_contacts_delete trigger is what removes a raw contact's data rows when that raw
        // contact is deleted.
        db.execSQL("CREATE TABLE " + Tables.dataTable + " (" +
                DataColumns.id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                DataColumns.mimetypeId + " INTEGER, " + 
                DataColumns.rawContactId + " INTEGER, " + 
                DataColumns.dataVersion + " INTEGER NOT NULL DEFAULT 1, "+
                DataColumns.isPrimary + " INTEGER NOT NULL DEFAULT 0, " + 
                DataColumns.isSuperPrimary + " INTEGER NOT NULL DEFAULT 0, " +
                DataColumns.data1 + " TEXT, " +
                DataColumns.data2 + " TEXT, " +
                DataColumns.data3 + " TEXT, " +
                DataColumns.data4 + " TEXT, " +
                DataColumns.data5 + " TEXT, " +
                DataColumns.data6 + " TEXT, " +
                DataColumns.data7 + " TEXT, " +
                DataColumns.data8 + " TEXT, " +
                DataColumns.data9 + " TEXT, " +
                DataColumns.data10 + " TEXT, " +
                DataColumns.data11 + " TEXT, " +
                DataColumns.data12 + " TEXT, " +
                DataColumns.data13 + " TEXT, " +
                DataColumns.data14 + " TEXT, " +
                DataColumns.data15 + " TEXT, " +
                DataColumns.dataSync1 + " TEXT, " +
                DataColumns.dataSync2 + " TEXT, " +
                DataColumns.dataSync3 + " TEXT, " +
                DataColumns.dataSync4 + " TEXT" +
                ");");

        // Indexes data1 so that lookups comparing data1 can use the index. This includes the
        // group-membership join in view_raw_entities, which matches groups._id against data1.
        db.execSQL("CREATE INDEX view_data_data1_index ON " + Tables.dataTable
                + " (" + DataColumns.data1 + ");");

        // Indexes raw_contact_id. This serves the joins from data to raw_contacts and the
        // raw_contacts_delete trigger, which deletes data rows by raw_contact_id.
        db.execSQL("CREATE INDEX view_data_rawcontact_id_index ON "
                + Tables.dataTable + " (" + DataColumns.rawContactId + ");");

        // Height and width columns are INTEGER. The two file sizes are FLOAT and therefore hold
        // real numbers.
        db.execSQL("CREATE TABLE " + Tables.photoFilesTable + " (" +
                PhotoFilesColumns.id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                PhotoFilesColumns.thumbnailFileName + " TEXT, " + 
                PhotoFilesColumns.thumbnailFileLocalUri + " TEXT, " + 
                PhotoFilesColumns.thumbnailFileRemoteUrl + " TEXT, " +
                PhotoFilesColumns.thumbnailHeight + " INTEGER, " +
                PhotoFilesColumns.thumbnailWidth + " INTEGER, " +
                PhotoFilesColumns.thumbnailFileSize + " FLOAT, " +
                PhotoFilesColumns.originalFileName + " TEXT, " + 
                PhotoFilesColumns.originalFileLocalUri + " TEXT, " + 
                PhotoFilesColumns.originalFileRemoteUrl + " TEXT, " +
                PhotoFilesColumns.originalHeight + " INTEGER, " +
                PhotoFilesColumns.originalWidth + " INTEGER, " +
                PhotoFilesColumns.originalFileSize + " FLOAT" +
                ");");

        // account_id ties a recent-contact row to an account row, and view_recent_contacts joins
        // on it.
        db.execSQL("CREATE TABLE " + Tables.recentContactsTable + " (" +
                RecentContactsColumns.id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                RecentContactsColumns.accountId + " INTEGER, " +
                RecentContactsColumns.displayName + " TEXT, " +
                RecentContactsColumns.email + " TEXT, " + 
                RecentContactsColumns.lastContactTime + " LONG" +
                ");");
        
        // createViews drops same-named views before creating its own, so it needs every table
        // above to exist already.
        createViews(db);
        // Installs the triggers on data and raw_contacts. They fire only for rows written after
        // this point, and the tables are still empty here.
        createTriggers(db);
        // Seeds the mimetypes table. On a fresh table AUTOINCREMENT starts at 1, so the ids follow
        // the list order in insertMimeTypes.
        insertMimeTypes(db);
        // Creates the album tables, which must exist before the next call builds a view over them.
        createAlbumTables(db);
        // view_message_file_view joins album_file with album_message, so it is created only after
        // createAlbumTables.
        createMessageFileView(db);
    }

    /**
     * Creates album_folder, album_message and album_file without IF NOT EXISTS. Running it on a
     * database that already has any of them throws; in the version-3 upgrade step that exception
     * is wrapped in a RuntimeException.
     */
    private void createAlbumTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + Tables.albumFolderTable + " (" +
                AlbumFolderColumns.id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                AlbumFolderColumns.groupServerId + " TEXT, " +
                AlbumFolderColumns.serverId + " TEXT, " +
                AlbumFolderColumns.folderName + " TEXT, " +
                AlbumFolderColumns.syncKey + " TEXT, " + 
                AlbumFolderColumns.type + " INTEGER, " + 
                AlbumFolderColumns.creatorId + " TEXT, " + 
                AlbumFolderColumns.creatorName + " TEXT, " +
                AlbumFolderColumns.createTime + " INTEGER, " +
                AlbumFolderColumns.updateTime + " INTEGER, " +
                AlbumFolderColumns.updaterId + " TEXT, " +
                AlbumFolderColumns.updaterName + " TEXT, " +
                AlbumFolderColumns.folderFileCount + " INTEGER" +
                ");");

        db.execSQL("CREATE TABLE " + Tables.albumMessageTable + " (" +
                AlbumMessageColumns.id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                AlbumMessageColumns.folderServerId + " TEXT, " +
                AlbumMessageColumns.folderName + " TEXT, " +
                AlbumMessageColumns.messageGroupServerId + " TEXT, " + 
                AlbumMessageColumns.serverId + " TEXT, " + 
                AlbumMessageColumns.fileCount + " TEXT, " + 
                AlbumMessageColumns.descFlag + " INTEGER, " +
                AlbumMessageColumns.creatorId + " TEXT, " +
                AlbumMessageColumns.creatorName + " TEXT, " +
                AlbumMessageColumns.createTime + " INTEGER, " +
                AlbumMessageColumns.contentType + " INTEGER" +
                ");");

        db.execSQL("CREATE TABLE " + Tables.albumFileTable + " (" +
                AlbumFileColumns.id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                AlbumFileColumns.messageId + " INTEGER, " +
                AlbumFileColumns.messageServerId + " TEXT, " + 
                AlbumFileColumns.fileGroupServerId + " TEXT, " + 
                AlbumFileColumns.fileId + " TEXT, " + 
                AlbumFileColumns.fileName + " TEXT, " +
                AlbumFileColumns.size + " INTEGER, " +
                AlbumFileColumns.createDate + " INTEGER, " +
                AlbumFileColumns.mimeType + " TEXT, " +
                AlbumFileColumns.fileCreatorId + " TEXT, " +
                AlbumFileColumns.fileCreatorName + " TEXT, " +
                AlbumFileColumns.localUrl + " TEXT, " +
                AlbumFileColumns.localOriginalUrl + " TEXT" +
                ");");
    }

    /**
     * The steps form a chain: each block sets oldVersion one higher so the next block also runs.
     * For example, a version-1 database runs the 1, 2 and 3 blocks in order, while a version-3
     * database runs only the last one. newVersion is not read.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops and recreates all three triggers before any step runs. Every upgrade therefore
        // ends with the current trigger definitions, whatever the starting version.
        createTriggers(db);
        if (oldVersion == 1) {
            // SQLite's ALTER TABLE ADD COLUMN accepts NOT NULL only together with a non-null
            // default. The DEFAULT 0 is therefore required for this statement to succeed on a
            // table that already has rows.
            db.execSQL("ALTER TABLE " + Tables.groupsTable + " ADD COLUMN "
                    + GroupsColumns.groupIsCustom
                    + " INTEGER NOT NULL DEFAULT 0");
            // Writes 0 into group_is_custom for every existing group, so all groups present before
            // the upgrade count as non-custom.
            db.execSQL("UPDATE " + Tables.groupsTable + " SET "
                    + GroupsColumns.groupIsCustom + "=0");
            oldVersion = 2;
        }
        if (oldVersion == 2) {
            // Sets sync1 to 0 on every group row. The column has TEXT affinity, so SQLite stores
            // the value as the text '0'.
            db.execSQL("UPDATE " + Tables.groupsTable + " SET "
                    + SyncColumns.sync1 + "=0");
            oldVersion = 3;
        }
        // This is the last step, so oldVersion is not advanced. A failure while creating the album
        // tables or the view is logged and rethrown, so the upgrade is rolled back and the old
        // version stays recorded.
        if (oldVersion == 3) {
            try {
                createAlbumTables(db);
                createMessageFileView(db);
            } catch (Exception e) {
                LogUtil.log(TAG, "create album tables error = " + e.toString());
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Inserts 13 mimetype strings in list order. On a fresh table their ids run from 1 to 13, so
     * Email gets 1, Phone gets 5, StructuredName gets 6, GroupMembership gets 9 and the final
     * literal gets 13.
     */
    private void insertMimeTypes(SQLiteDatabase db) {
        ArrayList<String> mimeTypes = new ArrayList<String>();
        mimeTypes.add(Email.CONTENT_ITEM_TYPE);
        mimeTypes.add(Im.CONTENT_ITEM_TYPE);
        mimeTypes.add(StructuredPostal.CONTENT_ITEM_TYPE);
        mimeTypes.add(Photo.CONTENT_ITEM_TYPE);
        mimeTypes.add(Phone.CONTENT_ITEM_TYPE);
        mimeTypes.add(StructuredName.CONTENT_ITEM_TYPE);
        mimeTypes.add(Organization.CONTENT_ITEM_TYPE);
        mimeTypes.add(Nickname.CONTENT_ITEM_TYPE);
        mimeTypes.add(GroupMembership.CONTENT_ITEM_TYPE);
        mimeTypes.add(Website.CONTENT_ITEM_TYPE);
        mimeTypes.add(SipAddress.CONTENT_ITEM_TYPE);
        mimeTypes.add(Note.CONTENT_ITEM_TYPE);
        // A literal string rather than an Android constant. Calling getMimeTypeId with this exact
        // string finds this seeded row instead of inserting a new one.
        mimeTypes.add("vnd.android.cursor.item/community");

        ContentValues contentValues = new ContentValues();
        for (String mimeType : mimeTypes) {
            // The same ContentValues object is reused for every row. Clearing it first keeps each
            // insert down to the single mimetype column.
            contentValues.clear();
            contentValues.put(MimeTypeColumns.mimetype, mimeType);
            db.insert(Tables.mimetypesTable, null, contentValues);
        }
    }

    /**
     * Builds view_data, view_raw_contacts, view_recent_contacts and view_raw_entities from the
     * shared sqlBuilder. In this class it is called only from onCreate.
     */
    private void createViews(SQLiteDatabase db) {
        db.execSQL("DROP VIEW IF EXISTS view_data;");
        db.execSQL("DROP VIEW IF EXISTS view_raw_contacts;");
        db.execSQL("DROP VIEW IF EXISTS view_recent_contacts;");
        db.execSQL("DROP VIEW IF EXISTS view_message_file_view;");

        // Empties the shared buffer before the first statement starts.
        sqlBuilder.setLength(0);
        sqlBuilder.append("CREATE VIEW " + Views.dataView + " AS ");
        sqlBuilder.append("SELECT ");
        // _id exists in data, mimetypes, accounts, raw_contacts and groups. It is qualified to
        // data and aliased, so the view's _id is the data row id.
        sqlBuilder.append(DataColumns.idQualified);
        sqlBuilder.append(" AS " + DataColumns.id + ",");
        
        // raw_contact_id, is_primary, is_super_primary and data_version exist only in data, so
        // SQLite resolves them without a table prefix. Adding a column of the same name to another
        // joined table would make these references ambiguous.
        sqlBuilder.append(DataColumns.rawContactId);
        sqlBuilder.append(", ");

        sqlBuilder.append(DataColumns.isPrimary);
        sqlBuilder.append(", ");

        sqlBuilder.append(DataColumns.isSuperPrimary);
        sqlBuilder.append(", ");

        sqlBuilder.append(DataColumns.dataVersion);
        sqlBuilder.append(", ");

        sqlBuilder.append(DataColumns.mimetypeIdQualified);
        sqlBuilder.append(",");

        // Exposes the mimetype string from the joined mimetypes row, so readers of view_data can
        // filter by type name rather than by numeric id.
        sqlBuilder.append(MimeTypeColumns.mimetype);

        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.data1);
        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.data2);
        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.data3);
        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.data4);
        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.data5);
        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.data6);
        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.data7);
        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.data8);
        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.data9);
        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.data10);
        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.data11);
        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.data12);
        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.data13);
        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.data14);
        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.data15);
        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.dataSync1);
        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.dataSync2);
        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.dataSync3);
        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.dataSync4);

        sqlBuilder.append(", ");
        sqlBuilder.append(RawContactsColumns.customRingtone);
        sqlBuilder.append(",");
        sqlBuilder.append(RawContactsColumns.sendToVoicemail);
        sqlBuilder.append(",");
        sqlBuilder.append(RawContactsColumns.lastTimeContacted);
        sqlBuilder.append(",");
        sqlBuilder.append(RawContactsColumns.timesContacted);
        sqlBuilder.append(",");
        sqlBuilder.append(RawContactsColumns.starred);
        sqlBuilder.append(",");
        // deleted and dirty exist in both raw_contacts and groups. They are taken from
        // raw_contacts explicitly and renamed back to their plain names so the view has only one
        // column with each name.
        sqlBuilder.append(RawContactsColumns.deletedQualified);
        sqlBuilder.append(" AS deleted,");
        sqlBuilder.append(RawContactsColumns.contactType);
        sqlBuilder.append(",");
        sqlBuilder.append(RawContactsColumns.isUserContact);
        sqlBuilder.append(",");
        sqlBuilder.append(RawContactsColumns.dirtyQualified);
        sqlBuilder.append(" AS dirty");

        sqlBuilder.append(", ");
        sqlBuilder.append(RawContactsColumns.hasEmailAddress);
        sqlBuilder.append(", ");
        sqlBuilder.append(RawContactsColumns.hasPhoneNumber);
        sqlBuilder.append(", ");
        sqlBuilder.append(RawContactsColumns.photoFileId);
        sqlBuilder.append(", ");
        sqlBuilder.append(RawContactsColumns.displayName);
        sqlBuilder.append(", ");
        sqlBuilder.append(RawContactsColumns.displayNameSource);
        sqlBuilder.append(",");
        sqlBuilder.append(RawContactsColumns.userType);
        sqlBuilder.append(", ");
        sqlBuilder.append(RawContactsColumns.defaultEmail);
        sqlBuilder.append(", ");
        sqlBuilder.append(RawContactsColumns.aliasEmail);
        sqlBuilder.append(", ");
        sqlBuilder.append(RawContactsColumns.mobilePhone);
        sqlBuilder.append(", ");
        sqlBuilder.append(RawContactsColumns.mobileVisiable);
        sqlBuilder.append(", ");
        sqlBuilder.append(RawContactsColumns.shortSortKey);

        sqlBuilder.append(",");
        sqlBuilder.append(RawContactsColumns.gender);
        sqlBuilder.append(",");
        sqlBuilder.append(RawContactsColumns.relationType);
        sqlBuilder.append(",");
        sqlBuilder.append(RawContactsColumns.relationItemId);
        sqlBuilder.append(",");
        sqlBuilder.append(RawContactsColumns.accountServerId);
        sqlBuilder.append(",");
        sqlBuilder.append(RawContactsColumns.sourceidQualified);
        sqlBuilder.append(" AS " + RawContactsColumns.sourceid);
        sqlBuilder.append(",");
        sqlBuilder.append(RawContactsColumns.sortKey);

        sqlBuilder.append(", ");
        // accounts._id is exposed as account_row_id so it does not clash with the view's _id,
        // which is the data row id.
        sqlBuilder.append(AccountsColumns.idQualified);
        sqlBuilder.append(" AS " + AccountsColumns.accountRowId);
        sqlBuilder.append(",");
        sqlBuilder.append(AccountsColumns.accountNameQualified);
        sqlBuilder.append(" AS " + AccountsColumns.accountName);
        sqlBuilder.append(",");
        sqlBuilder.append(AccountsColumns.accountType);
        sqlBuilder.append(" AS " + AccountsColumns.accountType);
        sqlBuilder.append(",");
        sqlBuilder.append(AccountsColumns.baseName);
        sqlBuilder.append(",");
        sqlBuilder.append(AccountsColumns.accountSourceId);
        sqlBuilder.append(",");
        sqlBuilder.append(AccountsColumns.accountStatus);
        sqlBuilder.append(",");
        sqlBuilder.append(AccountsColumns.accountDisplayName);
        sqlBuilder.append(",");
        sqlBuilder.append(AccountsColumns.accountDeleted);
        sqlBuilder.append(",");
        sqlBuilder.append(AccountsColumns.accountCreateTime);
        sqlBuilder.append(",");
        sqlBuilder.append(AccountsColumns.domainId);
        sqlBuilder.append(",");
        sqlBuilder.append(AccountsColumns.schoolName);

        sqlBuilder.append(", ");
        // groups._id is exposed under the name group_id; raw_contacts.group_id itself is not
        // selected. The join condition makes the two values equal on every row.
        sqlBuilder.append(GroupsColumns.idQualified);
        sqlBuilder.append(" AS " + RawContactsColumns.groupId);
        sqlBuilder.append(",");
        sqlBuilder.append(GroupsColumns.titleQualified);
        sqlBuilder.append(" AS " + GroupsColumns.title);
        sqlBuilder.append(",");
        sqlBuilder.append(GroupsColumns.groupType);
        sqlBuilder.append(",");
        sqlBuilder.append(GroupsColumns.groupSourceId);
        sqlBuilder.append(",");
        sqlBuilder.append(GroupsColumns.groupSortKey);
        sqlBuilder.append(",");
        sqlBuilder.append(GroupsColumns.groupMailName);
        sqlBuilder.append(",");
        sqlBuilder.append(GroupsColumns.groupMemberCount);
        sqlBuilder.append(",");
        sqlBuilder.append(GroupsColumns.groupCreateTime);
        sqlBuilder.append(",");
        sqlBuilder.append(GroupsColumns.groupMasterMemberId);
        sqlBuilder.append(",");
        sqlBuilder.append(GroupsColumns.groupDomainId);
        sqlBuilder.append(",");
        sqlBuilder.append(GroupsColumns.groupMessageNotify);
        sqlBuilder.append(",");
        sqlBuilder.append(GroupsColumns.groupAccountId);
        
        // All four joins are inner joins, so a data row appears only if every join finds a match.
        // For example, a phone row belonging to a raw contact whose group_id is NULL does not show
        // up in view_data.
        sqlBuilder.append(" FROM ");
        sqlBuilder.append(Tables.dataTable);
        sqlBuilder.append(" JOIN ");
        sqlBuilder.append(Tables.mimetypesTable);
        sqlBuilder.append(" ON (");
        sqlBuilder.append(DataColumns.mimetypeIdQualified);
        sqlBuilder.append("=");
        sqlBuilder.append(MimeTypeColumns.idQualified);
        sqlBuilder.append(")");
        sqlBuilder.append(" JOIN ");
        sqlBuilder.append(Tables.accountsTable);
        sqlBuilder.append(" ON (");
        sqlBuilder.append(RawContactsColumns.accountIdQualified);
        sqlBuilder.append("=");
        sqlBuilder.append(AccountsColumns.accountRowId);
        sqlBuilder.append(")");
        sqlBuilder.append(" JOIN ");
        sqlBuilder.append(Tables.rawContactsTable);
        sqlBuilder.append(" ON (");
        sqlBuilder.append(DataColumns.rawContactIdQualified);
        sqlBuilder.append("=");
        sqlBuilder.append(RawContactsColumns.idQualified);
        sqlBuilder.append(")");
        sqlBuilder.append(" JOIN ");
        sqlBuilder.append(Tables.groupsTable);
        sqlBuilder.append(" ON (");
        sqlBuilder.append(RawContactsColumns.groupIdQualified);
        sqlBuilder.append("=");
        sqlBuilder.append(GroupsColumns.idQualified);
        sqlBuilder.append(")");
        
        // The finished statement is kept in a local variable so it can be logged at verbose level
        // before it is executed.
        String queryViewData = sqlBuilder.toString();
        Log.v(TAG, "create view data: " + queryViewData);
        db.execSQL(queryViewData);
        
        sqlBuilder.setLength(0);
        // Unlike view_data, this view has one row per raw contact, and its _id is
        // raw_contacts._id.
        sqlBuilder.append("CREATE VIEW " + Views.rawContactsView + " AS ");
        sqlBuilder.append("SELECT ");
        sqlBuilder.append(RawContactsColumns.idQualified);
        sqlBuilder.append(" AS " + RawContactsColumns.id);
        sqlBuilder.append(", ");

        sqlBuilder.append(RawContactsColumns.hasEmailAddress);
        sqlBuilder.append(", ");
        sqlBuilder.append(RawContactsColumns.hasPhoneNumber);
        sqlBuilder.append(", ");
        sqlBuilder.append(RawContactsColumns.photoFileId);
        sqlBuilder.append(", ");
        sqlBuilder.append(RawContactsColumns.displayName);
        sqlBuilder.append(", ");
        sqlBuilder.append(RawContactsColumns.displayNameSource);
        sqlBuilder.append(",");
        sqlBuilder.append(RawContactsColumns.userType);
        sqlBuilder.append(", ");
        sqlBuilder.append(RawContactsColumns.defaultEmail);
        sqlBuilder.append(", ");
        sqlBuilder.append(RawContactsColumns.aliasEmail);
        sqlBuilder.append(", ");
        sqlBuilder.append(RawContactsColumns.mobilePhone);
        sqlBuilder.append(", ");
        sqlBuilder.append(RawContactsColumns.mobileVisiable);
        sqlBuilder.append(", ");
        sqlBuilder.append(RawContactsColumns.shortSortKey);

        sqlBuilder.append(",");
        sqlBuilder.append(RawContactsColumns.gender);
        sqlBuilder.append(",");
        sqlBuilder.append(RawContactsColumns.relationType);
        sqlBuilder.append(",");
        sqlBuilder.append(RawContactsColumns.relationItemId);
        sqlBuilder.append(",");
        sqlBuilder.append(RawContactsColumns.accountServerId);
        sqlBuilder.append(",");
        sqlBuilder.append(RawContactsColumns.sourceidQualified);
        sqlBuilder.append(" AS " + RawContactsColumns.sourceid);
        sqlBuilder.append(",");
        sqlBuilder.append(RawContactsColumns.sortKey);

        sqlBuilder.append(", ");
        sqlBuilder.append(RawContactsColumns.customRingtone);
        sqlBuilder.append(",");
        sqlBuilder.append(RawContactsColumns.sendToVoicemail);
        sqlBuilder.append(",");
        sqlBuilder.append(RawContactsColumns.lastTimeContacted);
        sqlBuilder.append(",");
        sqlBuilder.append(RawContactsColumns.timesContacted);
        sqlBuilder.append(",");
        sqlBuilder.append(RawContactsColumns.starred);
        sqlBuilder.append(",");
        // deleted and dirty are qualified to raw_contacts for the same reason as in view_data:
        // groups has columns with the same names.
        sqlBuilder.append(RawContactsColumns.deletedQualified);
        sqlBuilder.append(" AS deleted,");
        sqlBuilder.append(RawContactsColumns.contactType);
        sqlBuilder.append(",");
        sqlBuilder.append(RawContactsColumns.isUserContact);
        sqlBuilder.append(",");
        sqlBuilder.append(RawContactsColumns.dirtyQualified);
        sqlBuilder.append(" AS dirty");
        
        sqlBuilder.append(", ");
        sqlBuilder.append(GroupsColumns.idQualified);
        sqlBuilder.append(" AS " + RawContactsColumns.groupId);
        sqlBuilder.append(",");
        sqlBuilder.append(GroupsColumns.titleQualified);
        sqlBuilder.append(" AS " + GroupsColumns.title);
        sqlBuilder.append(",");
        sqlBuilder.append(GroupsColumns.groupType);
        sqlBuilder.append(",");
        sqlBuilder.append(GroupsColumns.groupSourceId);
        sqlBuilder.append(",");
        sqlBuilder.append(GroupsColumns.groupSortKey);
        sqlBuilder.append(",");
        sqlBuilder.append(GroupsColumns.groupMailName);
        sqlBuilder.append(",");
        sqlBuilder.append(GroupsColumns.groupMemberCount);
        sqlBuilder.append(",");
        sqlBuilder.append(GroupsColumns.groupCreateTime);
        sqlBuilder.append(",");
        sqlBuilder.append(GroupsColumns.groupMasterMemberId);
        sqlBuilder.append(",");
        sqlBuilder.append(GroupsColumns.groupDomainId);
        sqlBuilder.append(",");
        sqlBuilder.append(GroupsColumns.groupMessageNotify);
        sqlBuilder.append(",");
        sqlBuilder.append(GroupsColumns.groupAccountId);

        sqlBuilder.append(", ");
        // Exposes both raw_contacts.account_id and accounts._id, the latter as account_row_id,
        // under names that do not collide with the view's _id.
        sqlBuilder.append(RawContactsColumns.accountIdQualified);
        sqlBuilder.append(" AS " + RawContactsColumns.accountId);
        sqlBuilder.append(",");
        sqlBuilder.append(AccountsColumns.idQualified);
        sqlBuilder.append(" AS " + AccountsColumns.accountRowId);
        sqlBuilder.append(",");
        sqlBuilder.append(AccountsColumns.accountNameQualified);
        sqlBuilder.append(" AS " + AccountsColumns.accountName);
        sqlBuilder.append(",");
        // Every accounts column is qualified and aliased back to its plain name, so the view's
        // column names stay the same as the table's.
        sqlBuilder.append(AccountsColumns.baseNameQualified);
        sqlBuilder.append(" AS " + AccountsColumns.baseName);
        sqlBuilder.append(",");
        sqlBuilder.append(AccountsColumns.accountStatusQualified);
        sqlBuilder.append(" AS " + AccountsColumns.accountStatus);
        sqlBuilder.append(",");
        sqlBuilder.append(AccountsColumns.schoolNameQualified);
        sqlBuilder.append(" AS " + AccountsColumns.schoolName);
        sqlBuilder.append(",");
        sqlBuilder.append(AccountsColumns.accountDisplayNameQualified);
        sqlBuilder.append(" AS " + AccountsColumns.accountDisplayName);
        sqlBuilder.append(",");
        sqlBuilder.append(AccountsColumns.usingStatusQualified);
        sqlBuilder.append(" AS " + AccountsColumns.usingStatus);
        sqlBuilder.append(",");
        sqlBuilder.append(AccountsColumns.accountTypeQualified);
        sqlBuilder.append(" AS " + AccountsColumns.accountType);
        
        // Inner joins with accounts and groups, so a raw contact appears here only when both joins
        // find a match.
        sqlBuilder.append(" FROM ");
        sqlBuilder.append(Tables.rawContactsTable);
        sqlBuilder.append(" JOIN ");
        sqlBuilder.append(Tables.accountsTable);
        sqlBuilder.append(" ON (");
        sqlBuilder.append(RawContactsColumns.accountId);
        sqlBuilder.append("=");
        sqlBuilder.append(AccountsColumns.accountRowId);
        sqlBuilder.append(")");
        sqlBuilder.append(" JOIN ");
        sqlBuilder.append(Tables.groupsTable);
        sqlBuilder.append(" ON (");
        sqlBuilder.append(RawContactsColumns.groupIdQualified);
        sqlBuilder.append("=");
        sqlBuilder.append(GroupsColumns.idQualified);
        sqlBuilder.append(")");
        
        String queryViewRawContacts = sqlBuilder.toString();
        Log.v(TAG, "create view rawcontacts: " + queryViewRawContacts);
        db.execSQL(queryViewRawContacts);
        
        sqlBuilder.setLength(0);
        
        // Lists recent contacts together with an account id, which is exposed under the alias
        // accountId. display_name and email are unqualified; display_name would be ambiguous only
        // if raw_contacts were joined, and it is not.
        sqlBuilder.append("CREATE VIEW " + Views.recentContactsView + " AS ");
        sqlBuilder.append("SELECT ");
        sqlBuilder.append(RecentContactsColumns.recentContactsIdQualified);
        sqlBuilder.append(" AS " + RecentContactsColumns.id);
        sqlBuilder.append(", ");
        sqlBuilder.append(AccountsColumns.idQualified);
        sqlBuilder.append(" AS ");
        sqlBuilder.append("accountId");
        sqlBuilder.append(" , ");
        sqlBuilder.append(RecentContactsColumns.displayName);
        sqlBuilder.append(", ");
        sqlBuilder.append(RecentContactsColumns.lastContactTime);
        sqlBuilder.append(", ");
        sqlBuilder.append(RecentContactsColumns.email);
        sqlBuilder.append(" FROM ");
        sqlBuilder.append(Tables.recentContactsTable);
        sqlBuilder.append(" JOIN ");
        sqlBuilder.append(Tables.accountsTable);
        sqlBuilder.append(" ON (");
        sqlBuilder.append(RecentContactsColumns.accountId);
        sqlBuilder.append("=");
        sqlBuilder.append("accountId");
        sqlBuilder.append(")");
        
        String queryViewRecentcontacts = sqlBuilder.toString();
        Log.v(TAG, "create view recentcontacts: " + queryViewRecentcontacts);
        db.execSQL(queryViewRecentcontacts);
        
        
        sqlBuilder.setLength(0);        

        // One row per pair of raw contact and data row. Because data is left-joined, a raw contact
        // with three data rows gives three rows, and one with no data rows still gives one row
        // with data_id and every data column NULL.
        sqlBuilder.append("CREATE VIEW " + Views.rawEntitiesView + " AS ");
        sqlBuilder.append("SELECT ");

        // Placed first in the select list. deleted is qualified to raw_contacts because groups,
        // which is also joined, has a deleted column too.
        sqlBuilder.append(RawContactsColumns.deletedQualified);
        sqlBuilder.append(" AS deleted,");

        sqlBuilder.append(DataColumns.isPrimary);
        sqlBuilder.append(", ");

        sqlBuilder.append(DataColumns.isSuperPrimary);
        sqlBuilder.append(", ");

        sqlBuilder.append(DataColumns.dataVersion);
        sqlBuilder.append(", ");

        sqlBuilder.append(DataColumns.mimetypeIdQualified);
        sqlBuilder.append(",");

        sqlBuilder.append(MimeTypeColumns.mimetype);

        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.data1);
        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.data2);
        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.data3);
        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.data4);
        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.data5);
        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.data6);
        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.data7);
        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.data8);
        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.data9);
        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.data10);
        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.data11);
        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.data12);
        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.data13);
        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.data14);
        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.data15);
        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.dataSync1);
        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.dataSync2);
        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.dataSync3);
        sqlBuilder.append(", ");
        sqlBuilder.append(DataColumns.dataSync4);

        sqlBuilder.append(", ");
        sqlBuilder.append(RawContactsColumns.accountIdQualified);
        sqlBuilder.append(",");
        sqlBuilder.append(AccountsColumns.accountNameQualified);
        sqlBuilder.append(" AS " + AccountsColumns.accountName);
        sqlBuilder.append(",");
        sqlBuilder.append(AccountsColumns.accountTypeQualified);
        sqlBuilder.append(" AS " + AccountsColumns.accountType);
        sqlBuilder.append(",");
        // data_set comes from the accounts row joined by the raw contact's account_id.
        sqlBuilder.append(AccountsColumns.dataSetQualified);
        sqlBuilder.append(" AS " + AccountsColumns.dataSet);
        sqlBuilder.append(",");
        sqlBuilder.append(RawContactsColumns.sourceidQualified);
        sqlBuilder.append(" AS " + RawContactsColumns.sourceid);
        sqlBuilder.append(",");
        sqlBuilder.append(RawContactsColumns.nameVerifiedQualified);
        sqlBuilder.append(" AS " + RawContactsColumns.nameVerified);
        sqlBuilder.append(",");
        sqlBuilder.append(RawContactsColumns.versionQualified);
        sqlBuilder.append(" AS " + RawContactsColumns.version);
        sqlBuilder.append(",");
        sqlBuilder.append(RawContactsColumns.dirtyQualified);
        sqlBuilder.append(" AS dirty");
        sqlBuilder.append(",");
        // The sync columns are taken from raw_contacts. groups also has columns named sync1 to
        // sync4, so unqualified names would be ambiguous.
        sqlBuilder.append(RawContactsColumns.sync1Qualified);
        sqlBuilder.append(" AS " + SyncColumns.sync1);
        sqlBuilder.append(",");
        sqlBuilder.append(RawContactsColumns.sync2Qualified);
        sqlBuilder.append(" AS " + SyncColumns.sync2);
        sqlBuilder.append(",");
        sqlBuilder.append(RawContactsColumns.sync3Qualified);
        sqlBuilder.append(" AS " + SyncColumns.sync3);
        sqlBuilder.append(",");
        sqlBuilder.append(RawContactsColumns.sync4Qualified);
        sqlBuilder.append(" AS " + SyncColumns.sync4);

        // We need to give some of these columns aliases in order to avoid an
        // ambiguous
        // column error without having to list all the raw_contacts columns
        // explicitly
        sqlBuilder.append(", ").append(RawContactsColumns.idQualified)
                .append(" AS ").append(RawContactsColumns.id);
        sqlBuilder.append(", ").append(DataColumns.idQualified).append(" AS ")
                .append("data_id");
        // rawcontact_domain_id exists only in raw_contacts, so it needs no table prefix.
        sqlBuilder.append(",").append(RawContactsColumns.rawcontactDomainId);
        sqlBuilder.append(",").append(RawContactsColumns.starredQualified)
                .append(" AS ").append(RawContactsColumns.starred);
        // Add a GROUP_SOURCE_ID, pointing at the source id for the group that
        // this data
        // belongs to.
        sqlBuilder.append(",").append(GroupsColumns.groupSourceIdQualified)
                .append(" AS ")
                .append(GroupMembership.GROUP_SOURCE_ID);

        // The join with accounts is an inner join, so raw contacts whose account_id matches no
        // accounts._id are excluded from the entity view.
        sqlBuilder.append(" FROM ").append(Tables.rawContactsTable).append(
                " JOIN ").append(Tables.accountsTable).append(" ON (").append(
                RawContactsColumns.accountIdQualified).append("=").append(
                AccountsColumns.idQualified).append(")");
        // Left outer join so that raw contacts without any data rows are kept, with NULL in every
        // data column.
        sqlBuilder.append(" LEFT OUTER JOIN ").append(Tables.dataTable).append(
                " ON (").append(DataColumns.rawContactIdQualified).append("=")
                .append(
                        RawContactsColumns.idQualified).append(")");
        // Also a left outer join, so data rows whose mimetype_id matches no mimetypes row still
        // appear, with mimetype NULL.
        sqlBuilder.append(" LEFT OUTER JOIN ").append(Tables.mimetypesTable)
                .append(" ON (").append(DataColumns.mimetypeIdQualified)
                .append("=").append(MimeTypeColumns.idQualified).append(")");

        // Join against the groups table so we can provide a GROUP_SOURCE_ID
        // column.
        sqlBuilder.append(" LEFT OUTER JOIN ").append(Tables.groupsTable)
                .append(" ON (").append(MimeTypeColumns.mimetypeQualified)
                .append("='")
                .append(GroupMembership.CONTENT_ITEM_TYPE).append("' AND ")
                .append(GroupsColumns.idQualified).append("=")
                .append(DataColumns.data1Qualified)
                .append(")");

        db.execSQL(sqlBuilder.toString());
    }

    /**
     * One row per album file, paired with its album message. Every column is aliased to its plain
     * name, and the two _id columns become album_message_id and album_file_id. It does not drop
     * the view first; in onCreate, createViews has already dropped any view with this name.
     */
    private void createMessageFileView(SQLiteDatabase db) {
        sqlBuilder.setLength(0);
        sqlBuilder.append("CREATE VIEW " + Views.messageFileView
                + " AS ");
        sqlBuilder.append("SELECT "
                + Tables.albumMessageTable + "." + AlbumMessageColumns.id + " AS "
                + AlbumMessageColumns.albumMessageId)
                .append("," + AlbumMessageColumns.folderServerIdQualified)
                .append(" AS " + AlbumMessageColumns.folderServerId)
                .append("," + AlbumMessageColumns.folderNameQualified)
                .append(" AS " + AlbumMessageColumns.folderName)
                .append("," + AlbumMessageColumns.serverIdQualified)
                .append(" AS " + AlbumMessageColumns.serverId)
                .append("," + AlbumMessageColumns.fileCountQualified)
                .append(" AS " + AlbumMessageColumns.fileCount)
                .append("," + AlbumMessageColumns.descQualified)
                .append(" AS " + AlbumMessageColumns.descFlag)
                .append("," + AlbumMessageColumns.createTimeQualified)
                .append(" AS " + AlbumMessageColumns.createTime)
                .append("," + AlbumMessageColumns.creatorIdQualified)
                .append(" AS " + AlbumMessageColumns.creatorId)
                .append("," + AlbumMessageColumns.creatorNameQualified)
                .append(" AS " + AlbumMessageColumns.creatorName)
                .append("," + AlbumMessageColumns.contentTypeQualified)
                .append(" AS " + AlbumMessageColumns.contentType)
                .append("," + AlbumMessageColumns.messageGroupServerIdQualified)
                .append(" AS " + AlbumMessageColumns.messageGroupServerId)

                .append("," + Tables.albumFileTable + "." + AlbumFileColumns.id + " AS "
                        + AlbumFileColumns.albumFileId)
                .append("," + AlbumFileColumns.messageIdQualified)
                .append(" AS " + AlbumFileColumns.messageId)
                .append("," + AlbumFileColumns.messageServerIdQualified)
                .append(" AS " + AlbumFileColumns.messageServerId)
                .append("," + AlbumFileColumns.fileIdQualified)
                .append(" AS " + AlbumFileColumns.fileId)
                .append("," + AlbumFileColumns.fileNameQualified)
                .append(" AS " + AlbumFileColumns.fileName)
                .append("," + AlbumFileColumns.sizeQualified)
                .append(" AS " + AlbumFileColumns.size)
                .append("," + AlbumFileColumns.mimeTypeQualified)
                .append(" AS " + AlbumFileColumns.mimeType)
                .append("," + AlbumFileColumns.localUrlQualified)
                .append(" AS " + AlbumFileColumns.localUrl)
                .append("," + AlbumFileColumns.localOriginalUrlQualified)
                .append(" AS " + AlbumFileColumns.localOriginalUrl)
                .append("," + AlbumFileColumns.fileGroupServerIdQualified)
                .append(" AS " + AlbumFileColumns.fileGroupServerId)
                .append("," + AlbumFileColumns.fileCreatorIdQualified)
                .append(" AS " + AlbumFileColumns.fileCreatorId)
                .append("," + AlbumFileColumns.createDateQualified)
                .append(" AS " + AlbumFileColumns.createDate)
                .append("," + AlbumFileColumns.fileCreatorNameQualified)
                .append(" AS " + AlbumFileColumns.fileCreatorName);
        // message_id exists only in album_file. It is compared with album_message_id, the alias
        // given to album_message._id in the select list above.
        sqlBuilder.append(" FROM ");
        sqlBuilder.append(Tables.albumFileTable);
        sqlBuilder.append(" JOIN ");
        sqlBuilder.append(Tables.albumMessageTable);
        sqlBuilder.append(" ON (");
        sqlBuilder.append(AlbumFileColumns.messageId);
        sqlBuilder.append("=");
        sqlBuilder.append(AlbumMessageColumns.albumMessageId);
        sqlBuilder.append(")");

        db.execSQL(sqlBuilder.toString());
    }

    /**
     * Each trigger is dropped before it is created, so this method can run both on a new database
     * and on an existing one during onUpgrade.
     */
    private void createTriggers(SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS data_updated;");
        // After any update of a data row, this copies data3 to display_name and data11 to sort_key
        // on the owning raw contact, but only if the row's mimetype_id is the structured-name id.
        // For example, updating raw contact 7's name row sets raw_contacts row 7; updating a phone
        // row changes nothing. The "+" before _id is SQLite's unary plus and does not change the
        // value returned.
        db.execSQL("CREATE TRIGGER data_updated AFTER UPDATE ON "
                + Tables.dataTable + " BEGIN "
                + " UPDATE " + Tables.rawContactsTable + " "
                + " SET " + RawContactsColumns.displayName + "=NEW.data3, "
                + RawContactsColumns.sortKey + "=NEW.data11 "
                + " WHERE " + RawContactsColumns.id + "=NEW.raw_contact_id"
                + " AND NEW.mimetype_id=(SELECT+" + MimeTypeColumns.id
                + " FROM " + Tables.mimetypesTable
                + " WHERE " + MimeTypeColumns.mimetype + "='"
                + StructuredName.CONTENT_ITEM_TYPE + "'); "
                + "END");

        db.execSQL("DROP TRIGGER IF EXISTS data_insert;");
        // Same copy on insert. The raw contact row must already exist when its structured-name
        // data row is inserted; otherwise the UPDATE matches nothing and the name is never copied.
        db.execSQL("CREATE TRIGGER data_insert AFTER INSERT ON "
                + Tables.dataTable + " BEGIN "
                + " UPDATE " + Tables.rawContactsTable + " "
                + " SET " + RawContactsColumns.displayName + "=NEW.data3, "
                + RawContactsColumns.sortKey + "=NEW.data11 "
                + " WHERE " + RawContactsColumns.id + "=NEW.raw_contact_id"
                + " AND NEW.mimetype_id=(SELECT+" + MimeTypeColumns.id
                + " FROM " + Tables.mimetypesTable
                + " WHERE " + MimeTypeColumns.mimetype + "='"
                + StructuredName.CONTENT_ITEM_TYPE + "'); "
                + "END");

        db.execSQL("DROP TRIGGER IF EXISTS raw_contacts_delete;");
        // Fires only on a real DELETE of a raw_contacts row and removes every data row that points
        // to it. Setting the deleted flag is an UPDATE, so it leaves the data rows in place.
        db.execSQL("CREATE TRIGGER raw_contacts_delete AFTER DELETE ON "
                + Tables.rawContactsTable + " BEGIN "
                + " DELETE FROM " + Tables.dataTable
                + " WHERE " + DataColumns.rawContactId + "=OLD." + RawContactsColumns.id + "; "
                + "END");

    }

    /**
     * Opening the readable database runs onCreate or onUpgrade if needed. selectionArgs are bound
     * to the "?" marks in selection, and a null projection returns every view column. No ordering
     * is applied, and the caller owns and must close the cursor.
     */
    public Cursor queryViewData(String[] projection, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getReadableDatabase();
        return db.query(Views.dataView, projection, selection, selectionArgs, null, null, null);
    }

    /**
     * Opens the writable database because the lookup may insert a row. On a fresh database Phone
     * returns 5 without an insert, and a string not seen before is inserted and gets id 14.
     */
    public long getMimeTypeId(String mimetype) {
        return findOrInsertMimeType(mimetype, getWritableDatabase());
    }

    /**
     * Compiles both statements on every call. They are closed in the finally block even when
     * findOrInsertId throws.
     */
    private long findOrInsertMimeType(String mimetype, SQLiteDatabase db) {
        long mimetypeId;
        SQLiteStatement findInsertStatement = db.compileStatement(
                "SELECT " + MimeTypeColumns.id + " FROM " + Tables.mimetypesTable + " WHERE " + MimeTypeColumns.mimetype +
                        "=?");
        SQLiteStatement insertStatement = db.compileStatement(
                "INSERT INTO " + Tables.mimetypesTable + "(" + MimeTypeColumns.mimetype + ") VALUES (?)");
        try {
            mimetypeId = findOrInsertId(findInsertStatement, insertStatement, mimetype,
                    null);
        } finally {
            findInsertStatement.close();
            insertStatement.close();
        }
        return mimetypeId;
    }

    /**
     * simpleQueryForLong returns the first column of the first row and throws SQLiteDoneException
     * when there is no row. That exception is what switches the method to the insert path;
     * executeInsert returns the new row id.
     */
    private long findOrInsertId(SQLiteStatement findInsertStatement,
            SQLiteStatement insertStatement, String key, HashMap<String, Long> cache) {
        long retId;
        try {
            DatabaseUtils.bindObjectToProgram(findInsertStatement, 1, key);
            retId = findInsertStatement.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            DatabaseUtils.bindObjectToProgram(insertStatement, 1, key);
            retId = insertStatement.executeInsert();
        }
        // Reached with -1 only when executeInsert fails. A found or newly inserted AUTOINCREMENT
        // id is at least 1, so any id returned is usable as a key.
        if (retId == -1) {
            throw new IllegalStateException(
                    "Couldn't find or create internal lookup table entry for value " + key);
        }
        return retId;
    }
    
    /**
     * Counts distinct relation_item_id values among raw contacts whose default_email equals any of
     * the given addresses. There is no filter on deleted, so flagged rows count too. NULL
     * relation_item_id values are not counted. A null or empty array returns 0 without querying.
     */
    public int countContactsByEmail(String[] emails) {
        int count = 0; 
        if (emails == null || emails.length == 0) {
            return count;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT COUNT(DISTINCT " + RawContactsColumns.relationItemId + ") FROM " + Tables.rawContactsTable + " WHERE (");
        // Adds one placeholder per address. For example, three emails give "(default_email=? OR
        // default_email=? OR default_email=?)", and duplicate addresses do not change the distinct
        // count.
        for (int i = 0; i < emails.length; i++) {
            sb.append(RawContactsColumns.defaultEmail+ "=?");
            if (i < emails.length - 1) {
                sb.append(" OR ");
            }
        }
        sb.append(")");
        // The addresses are bound as strings and compared with SQLite's default binary collation,
        // so matching is exact and case-sensitive. A null element in the array makes the bind
        // throw, and a very large array can exceed SQLite's limit on bound parameters.
        Cursor cursor = this.getReadableDatabase().rawQuery(sb.toString(), emails);
        if (cursor != null) {
            try {
                // A COUNT query always returns one row, so count is set from that row and stays 0
                // only when nothing matches.
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        return count;  
    }

}
