/*
 * Describes one attachment of a short message, covering file, storage, image size and voice
 * recording data, and can be parceled so it travels inside ShortMessage's typed list. Instances
 * come from an EmailContent.Attachment, from a Parcel, or empty for the cursor reader to fill.
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.alibaba.aliedu.modle;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.emailcommon.provider.EmailContent;

public class ShortMessageAttachment implements Parcelable{
    /**
     * Single wildcard MIME patterns passed as the match list to MimeUtility.mimeTypeMatches;
     * ShortMessage.getContentType uses the audio one to detect voice messages.
     */
    public static final String[] ATTACHMENT_IMAGE_TYPE={"image/*"};
    public static final String[] ATTACHMENT_VIDEO_TYPE={"video/*"};
    public static final String[] ATTACHMENT_AUDIO_TYPE={"audio/*"};

    public String mAttachmentId;
    public String mFileName;
    public String mMineType;
    public long mSize;
    public String mContentUri;
    public String mLocation;
    public int mImageHeight;
    public int mImageWidth;
    public String mTempLocation;// 录音时的临时文件
    public int mVoiceDuration;//语音时长（单位：秒）
    public String mVoiceVolumes;//记录录音时间内的音量，用于语音播放时的动态音量显示，格式：23;34;23;56;(分号分割各个录音片段的音量数值)
    /**
     * Reads in the same order writeToParcel writes, with mMineType last; a change on one side
     * needs the same change on the other.
     */
    ShortMessageAttachment(Parcel in){
        mFileName = in.readString();
        mSize = in.readLong();
        mLocation = in.readString();
        mContentUri = in.readString();
        mAttachmentId = in.readString();
        mImageHeight = in.readInt();
        mImageWidth = in.readInt();
        mTempLocation = in.readString();
        mVoiceDuration = in.readInt();
        mVoiceVolumes = in.readString();
        mMineType = in.readString();
    }
    /**
     * Copies every field of the source attachment, including the temporary recording location,
     * which the cursor path in ShortMessage never fills.
     */
    public ShortMessageAttachment(EmailContent.Attachment attachment){
        mFileName = attachment.mFileName;
        mSize = attachment.mSize;
        mLocation = attachment.mLocation;
        mContentUri = attachment.mContentUri;
        mAttachmentId = attachment.mAttachmentId;
        mImageHeight = attachment.mImageHeight;
        mImageWidth = attachment.mImageWidth;
        mMineType = attachment.mMimeType;
        mTempLocation = attachment.mTempLocation;
        mVoiceDuration = attachment.mVoiceDuration;
        mVoiceVolumes = attachment.mVoiceVolumes;
    }
    public   ShortMessageAttachment(){

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // mTempLocation is parceled too, so a recording still in progress keeps its temporary file
        // path when passed along.
        out.writeString(mFileName);
        out.writeLong(mSize);
        out.writeString(mLocation);
        out.writeString(mContentUri);
        out.writeString(mAttachmentId);
        out.writeInt(mImageHeight);
        out.writeInt(mImageWidth);
        out.writeString(mTempLocation);
        out.writeInt(mVoiceDuration);
        out.writeString(mVoiceVolumes);
        out.writeString(mMineType);



    }

    public static final Parcelable.Creator<ShortMessageAttachment> CREATOR
            = new Parcelable.Creator<ShortMessageAttachment>() {
        public ShortMessageAttachment createFromParcel(Parcel in) {
            return new ShortMessageAttachment(in);
        }

        public ShortMessageAttachment[] newArray(int size) {
            return new ShortMessageAttachment[size];
        }
    };
}
