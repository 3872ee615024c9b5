/*
 * Lists the accounts (roles) returned by ContactController, lets the user switch the current one,
 * and moves on to AliEduSetPasswordActivity from the action bar's next button. onCreate starts an
 * asynchronous load with rolesLoader. RolesLoadListener stores the result in roles and posts
 * MSG_LOAD_ROLES, and messageHandler then either builds the AccountRoleAdapter or shows the empty
 * view. The roles list and the adapter are shared by the handler and itemClickListener, and the
 * list has no rows to click until the handler has installed the adapter.
 */
package com.alibaba.aliedu.activity.setup;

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
import com.alibaba.aliedu.contacts.common.ContactsAccountManager;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.controller.ContactControllerCallback;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.util.ToastHelper;
import com.alibaba.aliedu.view.ContactListView;

import java.util.ArrayList;

public class LoginAccountRolesActivity extends AliEduActionBarBaseActivity implements View.OnClickListener {
    private ArrayList<Account> roles;
    private static final int MSG_LOAD_ROLES = 100;
    private AccountRoleAdapter adapter = null;
    private ContactListView contactListView;
    private ListView listView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName(LoginAccountRolesActivity.class.getSimpleName());
        setContentView(R.layout.edu_account_roles);
        setTitleIds(-1, R.string.account_roles_actionbar_title, R.string.edu_actionbar_next);
        // itemClickListener and rolesLoader are field initializers, so they already exist when
        // onCreate uses them.
        contactListView = (ContactListView)this.findViewById(R.id.contact_listview);
        listView = contactListView.getListView();
        listView.setOnItemClickListener(itemClickListener);
        ContactController.getInstance(this).loadAccounts(rolesLoader);
    }

    //角色列表点击响应
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
            // pos indexes roles directly, because the adapter is built from that same list.
            Account acct = roles.get(pos);
            Context context =  getApplicationContext();
            if (acct != null) {
                //状态是禁用的，就不能切换
                if (acct.getAccountStatus() == 2) {
                    ToastHelper.show(getString(R.string.edu_role_status_disabled_tip));
                    return;
                }
                // Disabled accounts return above. For any other account, the choice is saved
                // first; then the flag is cleared on every role and set only on the tapped one, so
                // exactly one row shows as in use.
                ContactsAccountManager.setCurrentAccount(acct, context);
                //标记当前使用的账号发生了变化
                for (Account item:roles)
                    item.setUsingStatus(false);
                roles.get(pos).setUsingStatus(true);
                adapter.notifyDataSetChanged();
            }
        }
    };

    ContactControllerCallback rolesLoader = new RolesLoadListener();
    class RolesLoadListener extends ContactControllerCallback {
        @Override
        public void loadRoles(ArrayList<Account> accounts) {
            super.loadRoles(accounts);
            // The list is only stored here. View changes are posted to messageHandler, which is
            // bound to the thread that constructed the activity, so the adapter is set there
            // whichever thread delivers this callback.
            roles = accounts;
            messageHandler.sendEmptyMessage(MSG_LOAD_ROLES);
        }
    }
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_LOAD_ROLES:
                    // A null or empty result shows the empty view and leaves adapter null.
                    if (roles != null && roles.size() > 0) {
                        contactListView.hideEmptyView();
                        adapter = new AccountRoleAdapter(LoginAccountRolesActivity.this, roles);
                        listView.setAdapter(adapter);
                    } else {
                        contactListView.showEmptyView();
                    }
                    break;
            }
        }
    };
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }
    @Override
    public void onNextClick(View v) {
        super.onNextClick(v);
        Intent intent = new Intent();
        intent.setClass(this, AliEduSetPasswordActivity.class);
        startActivity(intent);
    }

}
