/*
 * A stand-in for ImageTag of the outside image-loader library (com.novoda.imageloader), a
 * modified fork no registry serves; the first commit carries a few of its files in src/main/java.
 * Written from how this app calls it.
 */
package com.novoda.imageloader.core.model;

/**
 * The request an ImageView carries in its tag for Loader.load: what to load (url and key, see
 * UrlKeyUtil), at which size, the images shown while loading and on failure, whether a thumbnail
 * of a local image is kept in the file cache, and the animation run when the image arrives
 * (-1 or 0 for none). Built by ImageTagFactory.
 */
public class ImageTag {
    private final String url;
    private final String key;
    private final int width;
    private final int height;
    private final int defaultResId;
    private final int errorResId;
    private final boolean saveThumbnail;
    private final int animation;

    ImageTag(String url, String key, int width, int height, int defaultResId, int errorResId,
            boolean saveThumbnail, int animation) {
        this.url = url;
        this.key = key;
        this.width = width;
        this.height = height;
        this.defaultResId = defaultResId;
        this.errorResId = errorResId;
        this.saveThumbnail = saveThumbnail;
        this.animation = animation;
    }

    public String getUrl() {
        return url;
    }

    public String getKey() {
        return key;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getDefaultResId() {
        return defaultResId;
    }

    public int getErrorResId() {
        return errorResId;
    }

    public boolean isSaveThumbnail() {
        return saveThumbnail;
    }

    public int getAnimation() {
        return animation;
    }
}
