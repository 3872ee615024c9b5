/*
 * A stand-in for the Umeng share SDK (com.umeng.socialize, a closed SDK not on Maven Central),
 * not its code: only what view.SharePopup calls.
 */
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

public class SocializeListeners {

    /** Told when a post starts and when it ends, with its status (200 = posted). */
    public interface SnsPostListener {
        void onStart();

        void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity entity);
    }
}
