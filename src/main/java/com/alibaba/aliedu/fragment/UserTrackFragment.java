/*
 * Reports page views to TBS user tracking: createPage sets the name and creates the page, then
 * onResume, onPause and onDestroy report entering, leaving and destroying it under that name.
 */
package com.alibaba.aliedu.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.alibaba.aliedu.util.ComponentNames;
import com.taobao.statistic.TBS;

public class UserTrackFragment extends Fragment {

    private String pageName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        TBS.Page.enter(pageName);
    }

    @Override
    public void onPause() {
        super.onPause();
        TBS.Page.leave(pageName);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TBS.Page.destroy(pageName);
    }
    
    /**
     * Subclasses call this in onCreate; until then every event uses the empty pageName.
     */
    public void createPage(String page) {
        pageName = ComponentNames.simplifyName(page);
        TBS.Page.create(pageName);
    }
}
