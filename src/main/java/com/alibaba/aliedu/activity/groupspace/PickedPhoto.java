/*
 * Holds a photo URI with a selection flag that starts unselected when only the URI is given.
 */
package com.alibaba.aliedu.activity.groupspace;

import android.net.Uri;

public class PickedPhoto {
    private Uri uri;
    private boolean selected;

    public PickedPhoto(Uri uri) {
        this(uri, false);
    }

    /**
     * Stores both values as given; neither is checked.
     */
    public PickedPhoto(Uri uri, boolean selected) {
        this.uri = uri;
        this.selected = selected;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
