/*
 * Parcelable holder for one image preview: url, title, description, name, extra text, size and
 * tag, so it can travel in Intents or Bundles. writeToParcel and CREATOR must handle the fields in
 * the same order; the creator builds an empty instance and fills it in that order.
 */
package com.alibaba.aliedu.chat;

import android.os.Parcel;
import android.os.Parcelable;

public class ImagePreviewData implements Parcelable {
    public String url;
    public String title;
    public String description;
    public String name;
    public String extra;
    public long size;

    public String tag;

    /**
     * name and extra stay null and size 0 by Java defaults.
     */
    public ImagePreviewData() {
        url = null;
        title = null;
        description = null;
        tag = null;
    }

    /**
     * extra, size and tag keep their defaults (null, 0, null).
     */
    public ImagePreviewData(String url, String title, String description, String name) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.name = name;
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * The write order is url, title, description, name, extra, size, tag. Any change must be
     * mirrored in createFromParcel, or later fields read the wrong bytes.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(name);
        dest.writeString(extra);
        dest.writeLong(size);
        dest.writeString(tag);
    }

    public static final Creator<ImagePreviewData> CREATOR = new Creator<ImagePreviewData>() {
        @Override
        public ImagePreviewData[] newArray(int size) {
            return new ImagePreviewData[size];
        }

        @Override
        public ImagePreviewData createFromParcel(Parcel source) {
            ImagePreviewData imagePreviewData = new ImagePreviewData();
            imagePreviewData.url = source.readString();
            imagePreviewData.title = source.readString();
            imagePreviewData.description = source.readString();
            imagePreviewData.name = source.readString();
            imagePreviewData.extra = source.readString();
            // Read with readLong to match writeLong; the strings around it must stay in the same
            // positions.
            imagePreviewData.size = source.readLong();
            imagePreviewData.tag = source.readString();

            return imagePreviewData;
        }
    };
}
