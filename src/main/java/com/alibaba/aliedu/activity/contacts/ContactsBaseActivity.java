/*
 * Base class for the contacts screens: pages slide in from the left on create and out on back, and
 * the page name is reported to TBS on create, enter, leave and destroy.
 */
package com.alibaba.aliedu.activity.contacts;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.util.ComponentNames;
import com.taobao.statistic.TBS;

public class ContactsBaseActivity extends FragmentActivity {
    protected static final int BASE_REQUEST_CODE = 422;

    private String pageName = "";

    /**
     * Subclasses must call this from onCreate, so that onResume, onPause and onDestroy report the
     * simplified name.
     */
    protected void createPage(String aPageName) {
        pageName = ComponentNames.simplifyName(aPageName);
        TBS.Page.create(pageName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_left_enter, R.anim.no_slide);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.no_slide, R.anim.slide_left_exit);
    }

    @Override
    protected void onResume() {
        super.onResume();

        TBS.Page.enter(pageName);
    }

    @Override
    protected void onPause() {
        super.onPause();

        TBS.Page.leave(pageName);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        TBS.Page.destroy(pageName);
    }
}
