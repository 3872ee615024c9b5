/*
 * Holds one photo album's display data (name, location, bitmap, position and items) as plain
 * public fields, with no behaviour of its own.
 */
package com.alibaba.aliedu.attachment.photo;

import android.graphics.Bitmap;

import java.util.List;

public class PhotoAlbum {
    public String name;
    public String path;
    public String url;
    public Bitmap bitmap;
    public int position;
    public List items;
}
