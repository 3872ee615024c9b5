package com.alibaba.aliedu.photo;

/**
 * One image of the device's media store, as the photo picker lists it.
 */
public class PhotoItem {

    private String path;

    public PhotoItem(String path) {
        this.path = path;
    }

    /**
     * The image file's path on the device.
     */
    public String getPath() {
        return path;
    }
}
