package com.alibaba.aliedu.photo;

import java.util.ArrayList;

/**
 * One folder (media-store bucket) of the photo picker. The picker fills the public fields
 * directly.
 */
public class PhotoFolder {
    /** Whether this folder's photos are the ones shown in the grid. */
    public boolean selected;
    /** The name shown in the folder list. */
    public String name;
    /** The number of photos, as the text shown in the folder list. */
    public String count;
    /** The path of the photo shown as the folder's cover. */
    public String coverPath;
    public ArrayList<PhotoItem> photos;
}
