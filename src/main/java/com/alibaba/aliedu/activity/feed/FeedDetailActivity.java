/*
 * start packs the sender key, display name, URL and a long date into the intent that opens this
 * screen; onCreate records the page name and inflates the feed detail layout.
 */
package com.alibaba.aliedu.activity.feed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.AliEduActionBarBaseActivity;

public class FeedDetailActivity extends AliEduActionBarBaseActivity{
    private static final String FROM_KEY = "from";
    private static final String DISPLAY_NAME_KEY = "display_name";
    private static final String URL_KEY = "url";
    private static final String DATE_KEY = "date";

    /**
     * date travels as a long extra, so a reader must fetch it with getLongExtra.
     */
    public static void start(Context context, String displayName, String from, String url, long date){
        Intent intent = new Intent(context, FeedDetailActivity.class);
        intent.putExtra(FROM_KEY, from);
        intent.putExtra(DISPLAY_NAME_KEY, displayName);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(DATE_KEY, date);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName(FeedDetailActivity.class.getSimpleName());
        setContentView(R.layout.edu_feed_detail);
    }
}
