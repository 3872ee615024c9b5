/*
 * Abstract base for fragments hosted in an action-bar activity. onAttach keeps a typed reference
 * to the host only when it is an AliEduActionBarBaseActivity, and the soft-keyboard overrides
 * forward to that reference. Subclasses must handle the add, search and more clicks, and
 * onBackPressed returns false unless overridden.
 */
package com.alibaba.aliedu.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.alibaba.aliedu.activity.AliEduActionBarBaseActivity;

public abstract class ActionBarBaseFragment extends BaseFragment {

    /**
     * Set in onAttach only for an AliEduActionBarBaseActivity host; otherwise it stays null.
     */
    protected AliEduActionBarBaseActivity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof AliEduActionBarBaseActivity) {
            this.activity = (AliEduActionBarBaseActivity) activity;
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    /**
     * 执行添加动作
     *
     * @param view
     */
    public abstract boolean onAddClick(View view);

    /**
     * 执行搜索动作
     *
     * @param view
     */
    public abstract boolean onSearchClick(View view);

    /**
     * 跳转到更多菜单
     *
     * @param view
     */
    public abstract boolean onMoreClick(View view);

    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void showSoftInput(View view) {
        activity.showSoftInput(view);
    }

    @Override
    public void hideSoftInput(View view) {
        activity.closeSoftInput(view);
    }
}
