package com.alibaba.aliedu.windvane;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Article page of a public account, opened from an article card of the account's feed. It is the
 * H5 container without a web token; the title bar shows the article title, or the account's name
 * when the article has none. The thumbnail key and summary that the feed passes along would serve
 * a share action, which this page does not offer.
 */
public class PublicAccountWebActvivity extends WindvaneActivity {

    public static void launch(Activity activity, String pageUrl, String title, String thumbnailKey,
            String summary, String fromEmail, String fromName) {
        Intent intent = new Intent(activity, PublicAccountWebActvivity.class);
        intent.putExtra("URL", pageUrl);
        intent.putExtra(EXTRA_TITLE, TextUtils.isEmpty(title) ? fromName : title);
        activity.startActivity(intent);
    }
}
