/*
 * Holds settings for chat images: a server URL prefix, a thumbnail size type, a maximum size and a
 * width and height. buildThumbnailUrl joins the prefix with a small or medium thumbnail path
 * chosen by thumbnailType. getMaxSize reads a dimension resource through the stored Context only
 * when no size was set. Fields are public and also have setters, so both routes change the same
 * state.
 */
package com.alibaba.aliedu.chat.config;

import android.content.Context;

import com.alibaba.aliedu.R;

/**
 * Description:图片配置
 */
public class ImageConfig {

    private Context context;
    //文件的url前缀，请求服务器
    public String urlPrefix;
    public String thumbnailUrl;
    public int maxSize;
    public void setUrlPrefix(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }
    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    //构造方法
    public ImageConfig(Context context) {
        this.context = context;
    }
    public static final int THUMBNAIL_SMALL = 1;
    public static final int THUMBNAIL_MEDIUM = 1 << 1;
    public int thumbnailType = THUMBNAIL_SMALL;
    //构造缩略图地址
    public String buildThumbnailUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(urlPrefix);
        // Any type other than THUMBNAIL_SMALL, not only THUMBNAIL_MEDIUM, selects the medium path;
        // e.g. prefix P gives P/v1/thumbnail/small. A null urlPrefix is appended as the text null.
        if (thumbnailType == THUMBNAIL_SMALL) {
            sb.append("/v1/thumbnail/small");
        } else {
            sb.append("/v1/thumbnail/medium");
        }
        return sb.toString();
    }

    /**
     * 获得最大的图片大小
     * @return 最大的图片大小
     */
    public int getMaxSize() {
        // Lazy default: only for small thumbnails with no positive maxSize is the
        // chat_img_max_size dimension loaded and kept. A medium type with maxSize unset returns 0.
        if (maxSize <= 0 && thumbnailType == THUMBNAIL_SMALL) {
            maxSize = context.getResources().getDimensionPixelSize(R.dimen.chat_img_max_size);
        }
        return maxSize;
    }

    public int width;
    public int height;

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setThumbnailType(int thumbnailType) {
        this.thumbnailType = thumbnailType;
    }
}
