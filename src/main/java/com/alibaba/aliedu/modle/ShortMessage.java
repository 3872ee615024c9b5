/*
 * Holds one short message as a flat, parcelable record that can be built from a joined
 * message-and-attachment cursor row or from an EmailContent.EmailMessage. Cursor reading works
 * only while the COLUMN_* indices match the positions in MESSAGE_ATTACHMENT_PROJECTION, and each
 * row gives one message with at most one attachment. Parceling writes and reads the fields in one
 * fixed order, shared by writeToParcel and the Parcel constructor, and carries attachments as
 * ShortMessageAttachment entries. getContentType and getFeedContentSummary derive display data
 * from the stored flags, the first attachment and the JSON body.
 */
package com.alibaba.aliedu.modle;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.MimeUtility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShortMessage implements Parcelable{
    private static final String TAG = "ShortMessage";
    /**
     * UNCHANGE is -1, outside the 0/1 flag range, so it cannot be mistaken for a real flag value;
     * NONE and UNREAD share 0, and the ownership-style values are ME=1, OTHER=2, WE=3.
     */
    public static final int UNCHANGE = -1;
    public static final int NONE = 0;
    public static final int UNREAD = 0;
    public static final int READ = 1;
    public static final int UNFAVORITE = 0;
    public static final int FAVORITE = 1;
    public static final int OTHER = 2;
    public static final int ME = 1;
    public static final int WE = 3;
    public static final int FLAG_UNLOAD = 0; //信份列表的摘要没有发链接请求
    public static final int FLAG_LOAD = 1; //发过链接请求
    /**
     * Compared against mHasAttachment in getContentType; the cursor path instead tests the raw
     * column against the literal 1, which is the same value.
     */
    public static final int HAS_ATTACHMENT = 1;
    public static final int NO_ATTACHMENT = 0;


    public long mId;
    public long mMailboxKey;
    public long mAccountKey;
    public int mHasAttachment;
    /**
     * Holds FLAG_UNLOAD or FLAG_LOAD as copied from the source; nothing in this class changes it.
     */
    public int mFlagLoaded;
    public  int mRead;
    public int mFavorite;
    public String mHtml;
    public String mSnippet;
    public String mToList;
    public long mTimeStamp;
    public  int mMessageType;
    public String mMessageTag;
    public  String mServerId;
    public String mMessageId;
    public String mSubject;
    public String mFromName;
    public String mFromEmail;
    public long mFlags;
    public String mFromList;
    public String mReferItemId;
    public String mNoticeMask;  //标记收藏已读等
    public String mReadList; //标记已读的tid邮箱
    /**
     * The field comment lists codes 1 to 4, but getContentType also derives 5 for voice when this
     * stays 0.
     */
    public int mContentType; //tz:1,单文本; tu:2,单附件(图片);tb:3,多项组合;ta:4,多附件;
    public String mBodyJson;


    /**
     * Each COLUMN_* value is the position of the same-named entry in
     * MESSAGE_ATTACHMENT_PROJECTION, for example COLUMN_ATTACHMENT_IMAGE_WIDTH 28 is "image_width"
     * and COLUMN_MESSAGE_NOTICE_COUNT 34 is "noticeReplyCount"; inserting or reordering a
     * projection entry without renumbering shifts every later read.
     */
    public static final int COLUMN_ID = 0;
    public static final int COLUMN_MAILBOX_KEY = 1;
    public static final int COLUMN_ACCOUNT_KEY = 2;
    public static final int COLUMN_SUBJECT = 3;
    public static final int COLUMN_DATE = 4;
    public static final int COLUMN_READ = 5;
    public static final int COLUMN_FAVORITE = 6;
    public static final int COLUMN_ATTACHMENTS = 7;
    public static final int COLUMN_FLAGS = 8;
    public static final int COLUMN_SNIPPET = 9;
    public static final int COLUMN_TOLIST = 10;
    public static final int COLUMN_SERVER_ID = 11;
    public static final int COLUMN_FROMLIST = 12;
    public static final int COLUMN_NOTICE_MASK = 13;
    public static final int COLUMN_MESSAGE_TYPE = 14;
    public static final int COLUMN_MESSAGE_STATUS = 15;
    public static final int COLUMN_MESSAGE_TAG = 16;
    public static final int COLUMN_MESSAGE_READlIST= 17;
    public static final int COLUMN_CONTENT_TYPE = 18;
    public static final int COLUMN_REFER_ITEM_ID = 19;
    public static final int COLUMN_FLAG_LOADED = 20;
    public static final int COLUMN_ATTACHMENT_CONTENT_URI = 21;
    public static final int COLUMN_ATTACHMENT_LOCATION = 22;
    public static final int COLUMN_ATTACHMENT_FILENAME = 23;
    public static final int COLUMN_ATTACHMENT_ATTACHMENT_ID = 24;
    public static final int COLUMN_ATTACHMENT_SIZE = 25;
    public static final int COLUMN_ATTACHMENT_MIME_TYPE = 26;
    public static final int COLUMN_ATTACHMENT_IMAGE_HEIGHT = 27 ;
    public static final int COLUMN_ATTACHMENT_IMAGE_WIDTH = 28;
    public static final int COLUMN_ATTACHMENT_VOICE_DURATION = 29;
    public static final int COLUMN_ATTACHMENT_VOICE_VOLUMES = 30;
    public static final int COLUMN_MESSAGE_ID = 31;
    public static final int COLUMN_MESSAGE_BODYJSON= 32;
    public static final int COLUMN_MESSAGE_ISHIDE = 33;
    public static final int COLUMN_MESSAGE_NOTICE_COUNT = 34;

    /**
     * The message columns are qualified with "Message." where a joined attachment table could also
     * have _id, mailboxKey, accountKey or flags, which keeps the names unambiguous. There are 35
     * entries, indices 0 to 34; the trailing comma is legal in a Java array initializer.
     */
    public static final String[] MESSAGE_ATTACHMENT_PROJECTION={"Message._id",
            "Message.mailboxKey",                             //COLUMN_MAILBOX_KEY
            "Message.accountKey",                             //COLUMN_ACCOUNT_KEY
            "subject",                                        //COLUMN_SUBJECT
            "timeStamp",                                      //COLUMN_DATE
            "flagRead",                                       //COLUMN_READ
            "flagFavorite",                                   //COLUMN_FAVORITE
            "flagAttachment",                                 //COLUMN_ATTACHMENTS
            "Message.flags",                                  //COLUMN_FLAGS
            "snippet",                                        //COLUMN_SNIPPET
            "toList",                                         //COLUMN_TOLIST
            "syncServerId",                                   //COLUMN_SERVER_ID
            "fromList",                                       //COLUMN_FROMLIST
            "noticeMask",                                     //COLUMN_NOTICE_MASK
            "messageType",                                    //COLUMN_MESSAGE_TYPE
            "messageStatus",                                  //COLUMN_MESSAGE_STATUS
            "messageTag",                                     //COLUMN_MESSAGE_TAG
            "readList",                                       //COLUMN_MESSAGE_READlIST
            "contentType",                                    //COLUMN_CONTENT_TYPE
            "referItemId",                                    //COLUMN_REFER_ITEM_ID
            "flagLoaded",                                     //COLUMN_FLAG_LOADED
            "contentUri",                                     //COLUMN_ATTACHMENT_CONTENT_URI
            "location",                                       //COLUMN_ATTACHMENT_LOCATION
            "fileName",                                       //COLUMN_ATTACHMENT_FILENAME
            "attachment_id",                                  //COLUMN_ATTACHMENT_ATTACHMENT_ID
            "size",                                           //COLUMN_ATTACHMENT_SIZE
            "mimeType",                                       //COLUMN_ATTACHMENT_MIME_TYPE
            "image_height",                                   //COLUMN_ATTACHMENT_IMAGE_HEIGHT
            "image_width",
            "duration",
            "volumes",
            "messageId",                                      //COLUMN_MESSAGE_ID
            "bodyJson",                                       //COLUMN_MESSAGE_BODYJSON
            "isHide",                                       //COLUMN_MESSAGE_ISHIDE
            "noticeReplyCount",
            };

    public int mIsHide; //是否隐藏
    public int mNoticeReplyCount; //同类数量

    /**
     * Every constructor creates a fresh empty list, so add methods never see null unless Update or
     * clone later assigns another message's list.
     */
    public ArrayList<ShortMessageAttachment> mAttachments;
    /**
     * Starts at NONE; neither the cursor builder nor the EmailMessage builders set it, so only the
     * parcel, Update and clone paths carry a value.
     */
    public int mOwner = NONE;


    /**
     * On the cursor path, a stored 2 is rewritten to 4 before it reaches this field.
     */
    public int mMessageStatus = 1; //1:已发送，2,发送中，3:草稿

    public ShortMessage(){
        mAttachments = new ArrayList<ShortMessageAttachment>();

    }
    /**
     * Package-private and reached through CREATOR. It reads in exactly the order writeToParcel
     * writes, so a field added to one side must be added to the other at the same position. mHtml
     * is not parceled and stays null after unparceling.
     */
    ShortMessage(Parcel in) {
        mAttachments = new ArrayList<ShortMessageAttachment>();
        mId = in.readLong();
        mMailboxKey = in.readLong();
        mAccountKey = in.readLong();
        mFromName = in.readString();
        mFromEmail = in.readString();
        mFlags = in.readLong();
        mSubject = in.readString();
        mTimeStamp = in.readLong();
        mRead = in.readInt();
        mIsHide = in.readInt();
        mNoticeReplyCount = in.readInt();
        mFavorite = in.readInt();
        mHasAttachment = in.readInt();
        mSnippet = in.readString();
        mToList = in.readString();
        mServerId = in.readString();
        mMessageId = in.readString();
        mFromList = in.readString();
        mMessageType = in.readInt();
        mMessageStatus = in.readInt();
        mMessageTag = in.readString();
        mOwner = in.readInt();
        mReadList = in.readString();
        mNoticeMask = in.readString();
        mContentType = in.readInt();
        mBodyJson = in.readString();
        mReferItemId = in.readString();
        mFlagLoaded = in.readInt();
        // Fills the list created just above rather than replacing it, decoding each entry with the
        // attachment CREATOR.
        in.readTypedList(mAttachments, ShortMessageAttachment.CREATOR);

    }

    /**
     * Copies every field, including mHtml, and turns the boolean flags into 1 or 0. Sender name
     * and email come from the first address in the packed from list.
     */
    public ShortMessage(EmailContent.EmailMessage message){
        mAttachments = new ArrayList<ShortMessageAttachment>();
        mId = message.mId;
        mMailboxKey= message.mMailboxKey;
        mAccountKey = message.mAccountKey;
        mFlags = message.mFlags;
        mSubject = message.mSubject;
        mTimeStamp = message.mTimeStamp;
        mHtml = message.mHtml;
        mIsHide = message.mIsHide?1:0;
        mNoticeReplyCount = message.mNoticeReplyCount;
        mRead = message.mFlagRead?1:0;
        mFavorite = message.mFlagFavorite?1:0;
        mHasAttachment = message.mFlagAttachment?1:0;
        mSnippet = message.mSnippet;
        mToList = message.mTo;
        mServerId = message.mServerId;
        mMessageId = message.mMessageId;
        mFromList = message.mFrom;
        Address address = Address.unpackFirst(mFromList);
        mFromName = address.getName();
        mFromEmail = address.getAddress();
        mMessageType = message.mMessageType;
        mMessageStatus = message.mMessageStatus;
        mMessageTag = message.mMessageTag;
        mReadList = message.mReadList;
        mNoticeMask = message.mNoticeMask;
        mBodyJson = message.mBodyJson;
        mContentType = message.mContentType;
        mReferItemId = message.mReferItemId;
        mFlagLoaded = message.mFlagLoaded;
        List<EmailContent.Attachment> list = message.mAttachments;
        // The list is already empty here; attachments are added only when the source list is
        // non-null and non-empty, so a null source list gives an empty list rather than an error.
        mAttachments.clear();
        if (null != list && !list.isEmpty()) {
            for (EmailContent.Attachment attachment : list) {
                mAttachments.add(new ShortMessageAttachment(attachment));
            }
        }
    }

    /**
     * Overwrites this object's fields from another message in place. mFromList, mFromName,
     * mFromEmail and mHtml are not assigned, so they keep their old values. mAttachments becomes
     * the same list object as the source's, so later adds through either message show in both.
     */
    public void Update(ShortMessage message){
        mAccountKey = message.mAccountKey;
        mHasAttachment = message.mHasAttachment;
        mFavorite = message.mFavorite;
        mFlags = message.mFlags;
        mId = message.mId;
        mMailboxKey = message.mMailboxKey;
        mRead = message.mRead;
        mIsHide = message.mIsHide;
        mNoticeReplyCount = message.mNoticeReplyCount;
        mServerId = message.mServerId;
        mMessageId = message.mMessageId;
        mSnippet = message.mSnippet;
        mSubject = message.mSubject;
        mTimeStamp = message.mTimeStamp;
        mToList = message.mToList;
        mMessageType = message.mMessageType;
        mMessageStatus = message.mMessageStatus;
        mMessageTag = message.mMessageTag;
        mAttachments = message.mAttachments;
        mOwner = message.mOwner;
        mReadList = message.mReadList;
        mNoticeMask = message.mNoticeMask;
        mContentType = message.mContentType;
        mBodyJson = message.mBodyJson;
        mReferItemId = message.mReferItemId;
        mFlagLoaded = message.mFlagLoaded;

    }

    /**
     * Builds a new message through the no-argument constructor and copies the same fields Update
     * copies. mFromList, mFromName, mFromEmail and mHtml are left null. The attachment list is
     * shared with the source, not copied.
     */
    public static ShortMessage clone(ShortMessage source){
        ShortMessage dest = new ShortMessage();
        dest.mAccountKey = source.mAccountKey;
        dest.mHasAttachment = source.mHasAttachment;
        dest.mFavorite = source.mFavorite;
        dest.mFlags = source.mFlags;
        dest.mId = source.mId;
        dest.mMailboxKey = source.mMailboxKey;

        dest.mRead = source.mRead;
        dest.mIsHide = source.mIsHide;
        dest.mNoticeReplyCount = source.mNoticeReplyCount;
        dest.mServerId = source.mServerId;
        dest.mMessageId = source.mMessageId;
        dest.mSnippet = source.mSnippet;
        dest.mSubject = source.mSubject;
        dest.mTimeStamp = source.mTimeStamp;
        dest.mToList = source.mToList;
        dest.mMessageType = source.mMessageType;
        dest.mMessageStatus = source.mMessageStatus;
        dest.mMessageTag = source.mMessageTag;
        dest.mAttachments = source.mAttachments;
        dest.mOwner= source.mOwner;
        dest.mReadList = source.mReadList;
        dest.mNoticeMask = source.mNoticeMask;
        dest.mBodyJson = source.mBodyJson;
        dest.mContentType= source.mContentType;
        dest.mReferItemId = source.mReferItemId;
        dest.mFlagLoaded =source.mFlagLoaded;
        return dest;
    }

    /**
     * Reads from the cursor's current position forward with moveToNext, so rows already passed are
     * skipped. The cursor is neither rewound nor closed here. Rows are not merged by message id,
     * so two joined rows for one message give two entries, each with its own single attachment.
     */
    public static List<ShortMessage> buildMessagesFromCursor(final Cursor cursor){
        List<ShortMessage> list = new ArrayList<ShortMessage>();
        long start = System.currentTimeMillis();
        while (cursor.moveToNext()){
            ShortMessage ms = generateMessageFromCursor(cursor);
            ShortMessageAttachment msa = getShortMessageAttachment(cursor);
            if (msa != null){
                ms.addShortMessageAttahcment(msa);
            }
            list.add(ms);
        }
        // The elapsed time is logged at warning level on every call.
        Log.w(TAG, "spend time = " + (System.currentTimeMillis() - start) + "ms");
        return list;
    }
    /**
     * Returns null unless the flagAttachment column is exactly 1. Otherwise it fills one
     * attachment from the joined columns 21 to 30; mSize is read with getInt and widened to long.
     */
    public static ShortMessageAttachment getShortMessageAttachment(Cursor cursor){
        ShortMessageAttachment msa = null;
        if(cursor.getInt(ShortMessage.COLUMN_ATTACHMENTS) == 1){
            msa = new ShortMessageAttachment();
            msa.mAttachmentId = cursor.getString(ShortMessage.COLUMN_ATTACHMENT_ATTACHMENT_ID);
            msa.mContentUri = cursor.getString(ShortMessage.COLUMN_ATTACHMENT_CONTENT_URI);
            msa.mFileName = cursor.getString(ShortMessage.COLUMN_ATTACHMENT_FILENAME);
            msa.mLocation = cursor.getString(ShortMessage.COLUMN_ATTACHMENT_LOCATION);
            msa.mSize= cursor.getInt(ShortMessage.COLUMN_ATTACHMENT_SIZE);
            msa.mMineType = cursor.getString(ShortMessage.COLUMN_ATTACHMENT_MIME_TYPE);
            msa.mImageHeight = cursor.getInt(ShortMessage.COLUMN_ATTACHMENT_IMAGE_HEIGHT);
            msa.mImageWidth = cursor.getInt(ShortMessage.COLUMN_ATTACHMENT_IMAGE_WIDTH);
            msa.mVoiceDuration = cursor.getInt(ShortMessage.COLUMN_ATTACHMENT_VOICE_DURATION);
            msa.mVoiceVolumes = cursor.getString(ShortMessage.COLUMN_ATTACHMENT_VOICE_VOLUMES);
        }
        return msa;
    }
    /**
     * Copies one row's message columns into a new message without moving the cursor. mFlags is
     * read with getInt, so only the low 32 bits of the stored value are kept, sign-extended into
     * the long.
     */
    public static  ShortMessage generateMessageFromCursor(Cursor cursor){
        ShortMessage ms = new ShortMessage();
        ms.mId = cursor.getLong(ShortMessage.COLUMN_ID);
        ms.mMailboxKey = cursor.getLong(ShortMessage.COLUMN_MAILBOX_KEY);
        ms.mAccountKey = cursor.getLong(ShortMessage.COLUMN_ACCOUNT_KEY);
        ms.mFlags = cursor.getInt(ShortMessage.COLUMN_FLAGS);
        ms.mSubject = cursor.getString(ShortMessage.COLUMN_SUBJECT);
        ms.mTimeStamp = cursor.getLong(ShortMessage.COLUMN_DATE);
        ms.mRead = cursor.getInt(ShortMessage.COLUMN_READ);
        ms.mIsHide = cursor.getInt(ShortMessage.COLUMN_MESSAGE_ISHIDE);
        ms.mNoticeReplyCount = cursor.getInt(ShortMessage.COLUMN_MESSAGE_NOTICE_COUNT);
        ms.mFavorite = cursor.getInt(ShortMessage.COLUMN_FAVORITE);
        ms.mHasAttachment = cursor.getInt(ShortMessage.COLUMN_ATTACHMENTS);
        ms.mSnippet = cursor.getString(ShortMessage.COLUMN_SNIPPET);
        ms.mToList = cursor.getString(ShortMessage.COLUMN_TOLIST);
        ms.mServerId = cursor.getString(ShortMessage.COLUMN_SERVER_ID);
        ms.mMessageId = cursor.getString(ShortMessage.COLUMN_MESSAGE_ID);
        ms.mFromList = cursor.getString(ShortMessage.COLUMN_FROMLIST);
        Address address = Address.unpackFirst(ms.mFromList);
        ms.mFromName = address.getName();
        ms.mFromEmail = address.getAddress();
        ms.mMessageType = cursor.getInt(ShortMessage.COLUMN_MESSAGE_TYPE);
        ms.mMessageStatus = cursor.getInt(ShortMessage.COLUMN_MESSAGE_STATUS);
        ms.mMessageTag = cursor.getString(ShortMessage.COLUMN_MESSAGE_TAG);
        ms.mReadList = cursor.getString(ShortMessage.COLUMN_MESSAGE_READlIST);
        ms.mNoticeMask = cursor.getString(ShortMessage.COLUMN_NOTICE_MASK);
        // Example: a row with messageStatus 2 ends up with mMessageStatus 4, while 1 and 3 pass
        // through unchanged.
        if(ms.mMessageStatus == 2){
            //2 在数据库中表示发送中，在列表中表示存在草稿box中
            ms.mMessageStatus = 4;
        }
        // Unlike the other reads, this one finds the column by name at call time, so it does not
        // depend on bodyJson staying at COLUMN_MESSAGE_BODYJSON.
        ms.mBodyJson = cursor.getString(cursor.getColumnIndex("bodyJson"));
        ms.mContentType = cursor.getInt(ShortMessage.COLUMN_CONTENT_TYPE);
        ms.mReferItemId = cursor.getString(ShortMessage.COLUMN_REFER_ITEM_ID);
        ms.mFlagLoaded =cursor.getInt(ShortMessage.COLUMN_FLAG_LOADED);
        return ms;
    }
    /**
     * Appends in list order without checking for duplicates; a null list throws
     * NullPointerException in the for loop.
     */
    public void addShortMessageAttahcments(ArrayList<ShortMessageAttachment> list){
        for (ShortMessageAttachment attach: list){
            mAttachments.add(attach);
        }
    }
    /**
     * Wraps each EmailContent.Attachment in a new ShortMessageAttachment; the list must be
     * non-null.
     */
    public void addAttachments(List<EmailContent.Attachment> list){
        for (EmailContent.Attachment attach: list){
            addShortMessageAttahcment(new ShortMessageAttachment(attach));
        }
    }
    public void addShortMessageAttahcment(ShortMessageAttachment attachment){
        mAttachments.add(attachment);
    }
    /**
     * Gives the same result as the EmailMessage constructor except that mHtml is not copied, and a
     * null message.mAttachments throws in addAttachments instead of giving an empty list.
     */
    public static ShortMessage generateShortMessageFromMessage(EmailContent.EmailMessage message){
        ShortMessage ms = new ShortMessage();
        ms.mId = message.mId;
        ms.mMailboxKey = message.mMailboxKey;
        ms.mAccountKey = message.mAccountKey;
        ms.mFlags = message.mFlags;
        ms.mSubject = message.mSubject;
        ms.mTimeStamp = message.mTimeStamp;
        ms.mRead = message.mFlagRead?1:0;
        ms.mIsHide = message.mIsHide?1:0;
        ms.mNoticeReplyCount = message.mNoticeReplyCount;
        ms.mFavorite = message.mFlagFavorite?1:0;
        ms.mHasAttachment = message.mFlagAttachment?1:0;
        ms.mSnippet = message.mSnippet;
        ms.mToList = message.mTo;
        ms.mServerId = message.mServerId;
        ms.mMessageId = message.mMessageId;
        ms.mFromList = message.mFrom;
        Address address = Address.unpackFirst(ms.mFromList);
        ms.mFromName = address.getName();
        ms.mFromEmail = address.getAddress();
        ms.mMessageType = message.mMessageType;
        ms.mMessageStatus =message.mMessageStatus;
        ms.mMessageTag = message.mMessageTag;
        ms.mReadList = message.mReadList;
        ms.mNoticeMask = message.mNoticeMask;
        ms.mContentType = message.mContentType;
        ms.mBodyJson = message.mBodyJson;
        ms.mReferItemId = message.mReferItemId;
        ms.mFlagLoaded =message.mFlagLoaded;
        ms.addAttachments(message.mAttachments);
        return ms;
    }


    @Override
    public String toString() {
        // Logging text only, with a subset of fields; mId, mSubject and mBodyJson are left out.
        final StringBuilder sb = new StringBuilder();
        sb.append("mSnippet = ").append(mSnippet)
                .append(" serverId= ").append(mServerId)
                .append(" owner = ").append(mOwner)
                .append(" maiboxKey = ").append(mMailboxKey)
                .append(" messageTag= ").append(mMessageTag)
                .append(" read= "+ mRead)
                .append(" mHasAttachment = ").append(mHasAttachment)
                .append(" tolist +"+ mToList)
                .append(" FromList= ").append(mFromList)
                .append("  messageStatus= ").append(mMessageStatus)
                .append("  messageType= ").append(mMessageType);
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the contract the Parcel constructor reads back; attachments go last
     * as a typed list.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(mId);
        out.writeLong(mMailboxKey);
        out.writeLong(mAccountKey);
        out.writeString(mFromName);
        out.writeString(mFromEmail);
        out.writeLong(mFlags);
        out.writeString(mSubject);
        out.writeLong(mTimeStamp);
        out.writeInt(mRead);
        out.writeInt(mIsHide);
        out.writeInt(mNoticeReplyCount);
        out.writeInt(mFavorite);
        out.writeInt(mHasAttachment);
        out.writeString(mSnippet);
        out.writeString(mToList);
        out.writeString(mServerId);
        out.writeString(mMessageId);
        out.writeString(mFromList);
        out.writeInt(mMessageType);
        out.writeInt(mMessageStatus);
        out.writeString(mMessageTag);
        out.writeInt(mOwner);
        out.writeString(mReadList);
        out.writeString(mNoticeMask);
        out.writeInt(mContentType);
        out.writeString(mBodyJson);
        out.writeString(mReferItemId);
        out.writeInt(mFlagLoaded);
        out.writeTypedList(mAttachments);
    }

    public static final Parcelable.Creator<ShortMessage> CREATOR
            = new Parcelable.Creator<ShortMessage>() {
        public ShortMessage createFromParcel(Parcel in) {
            return new ShortMessage(in);
        }

        public ShortMessage[] newArray(int size) {
            return new ShortMessage[size];
        }
    };
    public int getContentType() {
        if (mContentType == 0) {
            if (mHasAttachment == HAS_ATTACHMENT) {
                if (mAttachments.get(0).mImageHeight > 0
                        || mAttachments.get(0).mImageWidth > 0) {//单附件
                    return 2;
                } else if (MimeUtility.mimeTypeMatches(mAttachments.get(0).mMineType,
                        ShortMessageAttachment.ATTACHMENT_AUDIO_TYPE)) {
                    return 5; //语音
                } else {
                    return 0;
                }
            } else {
                return 1;
            }
        } else {
            return mContentType;
        }
    }

    /**
     * Returns the last item of the "imagetextItemList" array in mBodyJson: its title, or its
     * summary when the title is empty. The result is "" for a null body, unparsable JSON, a
     * missing or empty array, or a last element that is not an object, because the JSONException
     * is caught before content is reassigned.
     */
    public String getFeedContentSummary() {
        //多项组合, 返回最后一项的title，为空时返回summary
        String content = "";
        if (mBodyJson ==null){
            return content;
        }
        try {
            JSONObject root = new JSONObject(mBodyJson);
            if (root!=null){
                JSONArray arr = root.optJSONArray("imagetextItemList");
                if (arr!=null && arr.length()>0){
                    JSONObject obj = arr.getJSONObject(arr.length()-1);
                    if (obj!=null){
                        // optString gives "" for a missing key, so the summary fallback also
                        // covers an item with no title at all.
                        content = obj.optString("title");
                        if (TextUtils.isEmpty(content)){
                            content = obj.optString("summary");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return content;
    }
}
