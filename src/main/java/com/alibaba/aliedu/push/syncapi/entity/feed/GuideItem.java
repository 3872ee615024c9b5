/*
 * Carries the picture url of one guide page across an Intent as a Parcelable. describeContents
 * returns 0 because no file descriptors are written, and CREATOR rebuilds items through the empty
 * constructor.
 */
package com.alibaba.aliedu.push.syncapi.entity.feed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 引导页的一页：url is the page's picture. Parcelable, since the pages go to FeedGuideActivity in
 * its intent.
 */
public class GuideItem implements Parcelable {
    private String url;

    public GuideItem() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only url is written, and createFromParcel reads exactly that one string back. Any field
        // added later must be written here and read there in the same order.
        dest.writeString(url);
    }

    public static final Parcelable.Creator<GuideItem> CREATOR = new Parcelable.Creator<GuideItem>() {
        @Override
        public GuideItem createFromParcel(Parcel source) {
            GuideItem item = new GuideItem();
            item.url = source.readString();
            return item;
        }

        @Override
        public GuideItem[] newArray(int size) {
            return new GuideItem[size];
        }
    };
}
