/*
 * A stand-in for the Umeng share SDK (com.umeng.socialize, a closed SDK not on Maven Central),
 * not its code: only what view.SharePopup calls. There is no share platform here.
 */
package com.umeng.socialize.controller;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

/** The share service of one descriptor. */
public class UMSocialService {

    /** The status a post ends with here: no platform client is installed, nothing is sent. */
    public static final int STATUS_NO_PLATFORM = -1;

    private final SocializeEntity entity = new SocializeEntity();

    UMSocialService() {
    }

    /**
     * Tells the listener the post started and then that it ended; with no platform to post to,
     * it ends with STATUS_NO_PLATFORM (a real post that succeeds ends with 200).
     */
    public void postShare(Activity activity, SHARE_MEDIA platform,
            SocializeListeners.SnsPostListener listener) {
        if (listener == null) {
            return;
        }
        listener.onStart();
        listener.onComplete(platform, STATUS_NO_PLATFORM, entity);
    }
}
