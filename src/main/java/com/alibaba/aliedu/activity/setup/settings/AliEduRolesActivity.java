/*
 * Lists the user's roles (accounts) and lets the user choose which one is current. onCreate asks
 * ContactController to sync first when a network is available, or to load accounts at once
 * otherwise. RolesCallback reloads accounts after a sync succeeds or fails, stores the list in
 * roles and posts MSG_LOAD_ROLES so that handler fills the list on the main thread. Tapping a role
 * either switches the current account or simply closes, and a role with status 2 is refused with a
 * toast. A RoleDisabledChangeListener, added in onCreate and removed in onDestroy, closes the
 * screen when notified while it is not resumed.
 */
package com.alibaba.aliedu.activity.setup.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.AliEduActionBarBaseActivity;
import com.alibaba.aliedu.activity.contacts.AccountRoleAdapter;
import com.alibaba.aliedu.activity.contacts.RoleDisabledChangeDispatcher;
import com.alibaba.aliedu.activity.contacts.RoleDisabledChangeListener;
import com.alibaba.aliedu.activity.setup.AccountSettingsDialogs;
import com.alibaba.aliedu.connect.NetworkUtils;
import com.alibaba.aliedu.contacts.common.ContactsAccountManager;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.controller.ContactControllerCallback;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.util.ToastHelper;
import com.alibaba.aliedu.view.ContactListView;

import java.util.ArrayList;

/**
 * 此界面列出用户的所有角色
 */
public class AliEduRolesActivity extends AliEduActionBarBaseActivity implements
        View.OnClickListener {

    private ContactListView contactListView;
    private ListView listView;
    private ArrayList<Account> roles;

    private AccountRoleAdapter adapter;

    private static final int MSG_LOAD_ROLES = 100;

    private RoleDisabledChangeListener roleChangeListener;

    private static final String EXTRA_ACCOUNT_DISABLED = "account_disabled";

    /**
     * Opens the screen with startActivity and stores the disabled flag under
     * EXTRA_ACCOUNT_DISABLED.
     */
    public static void start(Context from, boolean account_disabled) {
        Intent i = new Intent(from, AliEduRolesActivity.class);
        i.putExtra(EXTRA_ACCOUNT_DISABLED, account_disabled);
        from.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName(AliEduRolesActivity.class.getSimpleName());
        setContentView(R.layout.edu_roles_activity);
        setTitleIds(-1, R.string.edu_settings_change_role, -1);
        contactListView = (ContactListView) this.findViewById(R.id.contact_listview);
        listView = contactListView.getListView();
        listView.setOnItemClickListener(itemClickListener);

        if (NetworkUtils.isNetworkAvailable(this)) {
            ContactController.getInstance(this).syncInBackground(contactCallback, false);
        } else {
            ContactController.getInstance(this).loadAccounts(contactCallback);
        }

        // On a disabled-role notification the screen only finishes when it is not in the
        // foreground; a resumed screen stays open.
        roleChangeListener = new RoleDisabledChangeListener() {
            @Override
            public void onDisabledChanged() {
                if (!isResumed) {
                    finish();
                }
            }
        };
        RoleDisabledChangeDispatcher.getInstance().addListener(roleChangeListener);
    }

    /**
     * Set in onResume and cleared in onPause; the listener above reads it.
     */
    boolean isResumed;

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RoleDisabledChangeDispatcher.getInstance().removeListener(roleChangeListener);
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * The handler relabels the next button as logout when the current account has status 2.
     * Pressing it opens the relogin dialog.
     */
    @Override
    public void onNextClick(View v) {
        AccountSettingsDialogs.showReloginDialog(this);
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // roles is filled before the adapter exists, so any row that can be tapped has a
            // matching entry.
            Account item = roles.get(position);
            if (item != null) {
                // A role that is not yet in use is switched to; tapping the role already in use
                // just closes, unless it is disabled.
                if (!item.isUsingStatus()) {
                    if (item.getAccountStatus() == 2) {
                        ToastHelper.show(getResources()
                                .getString(R.string.edu_role_status_disabled_tip));
                    } else {
                        ContactsAccountManager.setCurrentAccount(item, AliEduRolesActivity.this.getApplicationContext());
                        // Every role is marked unused first and then only the tapped one is marked
                        // in use, so exactly one entry is flagged.
                        for (Account mRulesItem : roles) {
                            mRulesItem.setUsingStatus(false);
                        }
                        roles.get(position).setUsingStatus(true);
                        // 设置邮箱角色时应该写缓存
                        RoleManager.getInstance().switchRole(item);

                        // RESULT_OK with no data, followed by finish and a custom exit animation.
                        setResult(Activity.RESULT_OK, null);
                        finish();
                        overridePendingTransition(R.anim.no_slide,
                                R.anim.edu_rotate_out);
                    }
                } else {
                    if (item.getAccountStatus() == 2) {
                        ToastHelper.show(getResources()
                                .getString(R.string.edu_role_status_disabled_tip));
                    } else {
                        setResult(Activity.RESULT_OK, null);
                        finish();
                        overridePendingTransition(R.anim.no_slide,
                                R.anim.edu_rotate_out);
                    }
                }
            }
        }
    };

    /**
     * One callback instance is shared by the first request and by the reload calls inside it.
     */
    ContactControllerCallback contactCallback = new RolesCallback();

    class RolesCallback extends ContactControllerCallback {
        @Override
        public void loadRoles(ArrayList<Account> roleList) {
            super.loadRoles(roleList);
            roles = roleList;
            // The list is stored first and the UI work is passed to handler, which was created on
            // the activity's main thread.
            handler.sendEmptyMessage(MSG_LOAD_ROLES);
        }

        @Override
        public void syncDomainCompleted(boolean updateDomain) {
            super.syncDomainCompleted(updateDomain);
            // Success and failure of the sync both end in loadAccounts, so the list still loads
            // when the sync fails.
            ContactController.getInstance(AliEduRolesActivity.this).loadAccounts(contactCallback);
        }

        @Override
        public void syncError() {
            super.syncError();
            ContactController.getInstance(AliEduRolesActivity.this).loadAccounts(contactCallback);
        }
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_LOAD_ROLES:
                    // A null or empty list shows the empty view, and no adapter is set.
                    if (roles == null || roles.size() <= 0) {
                        contactListView.showEmptyView();// 显示空
                    } else {
                        contactListView.hideEmptyView();

                        adapter = new AccountRoleAdapter(AliEduRolesActivity.this, roles);
                        listView.setAdapter(adapter);
                    }
                    // Runs whether or not the list is empty. If the current account has status 2,
                    // the next button is relabelled and listeners are notified, which finishes any
                    // listening screen that is not resumed.
                    Account currentAccount = ContactsAccountManager.getCurrentAccount(AliEduRolesActivity.this);
                    if(currentAccount!=null&&currentAccount.getAccountStatus()==2){
                        setTitleIds(-1, R.string.edu_settings_change_role,R.string.edu_role_logout);
                        RoleDisabledChangeDispatcher.getInstance().notifyListeners();
                    }
                    break;

            }
        }
    };
}
