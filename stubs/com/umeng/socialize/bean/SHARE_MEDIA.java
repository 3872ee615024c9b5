/*
 * A stand-in for the Umeng share SDK (com.umeng.socialize, a closed SDK not on Maven Central),
 * not its code: only the platforms view.SharePopup names.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, QQ, SINA
}
