/*
 * Hosts the role list and a role detail page in one container. onCreate places RolesFragment.
 * showRoleDetail builds a RolesDetailFragment from the given arguments and adds it on top with a
 * back-stack entry, so Back returns to the list. The key constants name the Bundle entries both
 * fragments share, and REQUEST_CODE tags the rename request that the detail page starts.
 */
package com.alibaba.aliedu.me.role;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.BaseFragmentActivity;
import com.alibaba.aliedu.login.LoginActivity;

public class RolesActivity extends BaseFragmentActivity {

    /**
     * RolesDetailFragment uses this both to start the rename activity and to match its result.
     */
    public static final int REQUEST_CODE = 0x03E8;

    public static final String KEY_NAME = "name";
    public static final String KEY_SCHOOL = "school";
    public static final String KEY_CLASS = "class";
    public static final String KEY_RELATION = "relation";
    public static final String KEY_ROLE_TYPE = "roleType";
    public static final String KEY_ROLE_EMAIL = "roleEmail";
    private RolesFragment rolesFragment;
    private RolesDetailFragment detailFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aliedu20_fragment_container);

        setPageName(RolesActivity.class.getSimpleName());
        overridePendingTransition(R.anim.slide_left_enter, R.anim.no_slide);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        rolesFragment = new RolesFragment();
        transaction.replace(R.id.fragment_container, rolesFragment);
        transaction.commitAllowingStateLoss();
    }

    public void showRoleDetail(Bundle arguments) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.no_slide, 0,
                R.anim.slide_left_exit);
        // Each call makes a new instance and overwrites this reference. The arguments must carry
        // every key constant above, because the detail page reads them all.
        detailFragment = new RolesDetailFragment();
        detailFragment.setArguments(arguments);
        transaction.add(R.id.fragment_container, detailFragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }
}
