/*
 * A stand-in for ImageTagFactory of the outside image-loader library (com.novoda.imageloader), a
 * modified fork no registry serves; the first commit carries a few of its files in src/main/java.
 * Written from how this app calls it.
 */
package com.novoda.imageloader.core.model;

import android.content.Context;

/**
 * Builds ImageTags from its current settings; each build copies them, so changing the factory
 * afterwards does not change tags already built.
 */
public class ImageTagFactory {
    private int width;
    private int height;
    private int defaultImageResId;
    private int errorImageId;
    private boolean saveThumbnail;
    private int animation = -1;

    public static ImageTagFactory newInstance() {
        return new ImageTagFactory();
    }

    private ImageTagFactory() {
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setDefaultImageResId(int defaultImageResId) {
        this.defaultImageResId = defaultImageResId;
    }

    public void setErrorImageId(int errorImageId) {
        this.errorImageId = errorImageId;
    }

    public void setSaveThumbnail(boolean saveThumbnail) {
        this.saveThumbnail = saveThumbnail;
    }

    /**
     * An anim resource run when the image is set; -1 for none.
     */
    public void setAnimation(int animation) {
        this.animation = animation;
    }

    /**
     * A size not set (0) takes the screen's width, so nothing is scaled up.
     */
    public ImageTag build(String url, String key, Context context) {
        int w = width;
        int h = height;
        if (w <= 0 || h <= 0) {
            int screen = context.getResources().getDisplayMetrics().widthPixels;
            if (w <= 0) {
                w = screen;
            }
            if (h <= 0) {
                h = screen;
            }
        }
        return new ImageTag(url, key, w, h, defaultImageResId, errorImageId, saveThumbnail,
                animation);
    }
}
