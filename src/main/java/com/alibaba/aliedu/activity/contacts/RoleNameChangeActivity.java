/*
 * Lists parent role names from a string array and marks those contained in the account's display
 * name. Tapping an unmarked one shows a loading dialog and asks ContactController to change the
 * role name. RoleNameCallback turns each outcome into a handler message code. Code 0 restores the
 * marks from the display name, and code 1 schedules code 3 after 300 ms. Code 2 closes the screen
 * without a result, and code 3 returns "role_name" as the result and closes. An account-name extra
 * is required; without a matching account the activity finishes at once.
 */
package com.alibaba.aliedu.activity.contacts;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.AliEduActionBarBaseActivity;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.controller.ContactControllerCallback;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.contacts.model.RoleNameModel;
import com.alibaba.aliedu.util.ToastHelper;
import com.alibaba.aliedu.view.ContactListView;
import com.alibaba.aliedu.view.LoadingDialog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class RoleNameChangeActivity extends AliEduActionBarBaseActivity {
	private ContactListView contactListView;
	private ListView listView;
	private RoleNameAdapter adapter;
	private ArrayList<RoleNameModel> roleNames;
	private Account account;
	private RoleNameCallback callback;
	private String roleName;
	private Dialog progressDialog;
	/**
	 * The extra read in onCreate to look up the account.
	 */
	private static final String EXTRA_ACCOUNT_NAME = "account_name";

	public static void start(Context context) {
		context.startActivity(new Intent(context, RoleNameChangeActivity.class));
	}

	public static Intent createIntent(Context context) {
		return new Intent(context, RoleNameChangeActivity.class);
	}

	public static Intent createIntentWithAccount(Context context,String accountName) {
		Intent intent = new Intent(context, RoleNameChangeActivity.class);
		intent.putExtra(EXTRA_ACCOUNT_NAME,accountName);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName(RoleNameChangeActivity.class.getSimpleName());
		setContentView(R.layout.edu_role_name_change);
		setTitleTexts(" ", "我的家长身份", " ");
		contactListView = (ContactListView) findViewById(R.id.contact_listview);
		listView = contactListView.getListView();
		listView.setOnItemClickListener(itemClickListener);
		String accountName = null;
		if(getIntent()!=null){
			accountName = getIntent().getStringExtra(EXTRA_ACCOUNT_NAME);
		}
		if (!TextUtils.isEmpty(accountName)){
			account = ContactController.getInstance(RoleNameChangeActivity.this).getAccountByName(accountName);
		}
		// Reached when the intent lacks the account-name extra, as with start and createIntent, or
		// when no account matches it.
		if (account == null) {
			ToastHelper.show("角色数据获取失败");
			finish();
			return;
		}
		// One callback instance serves every change request.
		callback=new RoleNameCallback();
		progressDialog = LoadingDialog.createLoadingDialog(this,"家长身份保存中...");
		loadRoleNames();
	}

	private void loadRoleNames() {
		roleNames = new ArrayList<RoleNameModel>();
		String[] strRoleNames = this.getResources().getStringArray(R.array.role_name_list);
		if(strRoleNames!=null) {
			for (String strRoleName : strRoleNames) {
				RoleNameModel model = new RoleNameModel(strRoleName);
				// Marking uses substring containment, so every role name appearing in the display
				// name is marked.
				if(account.getAccountDisplayName().contains(strRoleName)){
					model.setSelect(true);
				}
				roleNames.add(model);
			}
		}
		adapter = new RoleNameAdapter(this);
		adapter.setItems(roleNames);
		listView.setAdapter(adapter);
		contactListView.hideEmptyView();
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			RoleNameModel model = (RoleNameModel) parent.getItemAtPosition(position);
			// Tapping the marked row does nothing; otherwise the single mark moves before the
			// server replies, and a failure puts it back in case 0.
			if(!model.isSelect()){
				for(RoleNameModel item:roleNames){
					item.setSelect(false);
				}
				model.setSelect(true);
				adapter.notifyDataSetChanged();
				if(progressDialog!=null) {
					progressDialog.show();
				}
				ContactController contactController = ContactController.getInstance(RoleNameChangeActivity.this);
				contactController.changeRoleName(account.getAccountName(),model.getRoleName(),callback);
			}
		}
	};

	/**
	 * Forwards each controller outcome to the handler as a message code, so UI work happens on the
	 * handler's thread.
	 */
	class RoleNameCallback extends ContactControllerCallback {

		@Override
		public void roleNameChange(boolean success, String roleName) {
			super.roleNameChange(success, roleName);
			// The raw name is stored before the empty-string substitution, and case 3 reads this
			// field rather than msg.obj.
			RoleNameChangeActivity.this.roleName=roleName;
			Message msg = new Message();
			msg.what=success?1:0;
			if(roleName==null){
				roleName="";
			}
			msg.obj=roleName;
			handler.sendMessage(msg);
		}

		@Override
		public void syncDomainCompleted(boolean hasNewGroup) {
			super.syncDomainCompleted(hasNewGroup);
			// Sync completion closes the screen without setting a result.
			handler.sendEmptyMessage(2);
		}

		@Override
		public void syncError() {
			super.syncError();
			// A sync error takes the same path as a failed change.
			handler.sendEmptyMessage(0);
		}
	}

	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){

				// Dismisses the dialog, rebuilds the marks from the unchanged display name and
				// reports failure.
				case 0:
					canRefresh();
					for(RoleNameModel item:roleNames){
						item.setSelect(account.getAccountDisplayName().contains(item.getRoleName()));
					}
					adapter.notifyDataSetChanged();
					ToastHelper.show("设置失败");
					break;
				case 1:
					// The timer thread posts code 3 after 300 ms and then cancels itself; the
					// loading dialog stays up until then.
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							handler.sendEmptyMessage(3);
							timer.cancel();
						}
					}, 300);

					break;
				case 2:
					canRefresh();
					finish();
					RoleNameChangeActivity.this.overridePendingTransition(R.anim.no_slide,R.anim.edu_rotate_out);
					break;
				// Returns the stored role name as the "role_name" extra with RESULT_OK, then
				// closes with the rotate-out animation.
				case 3:
					Intent returnIntent = new Intent();
					returnIntent.putExtra("role_name",roleName);
					RoleNameChangeActivity.this.setResult(RESULT_OK, returnIntent);
					canRefresh();
					finish();
					RoleNameChangeActivity.this.overridePendingTransition(R.anim.no_slide,R.anim.edu_rotate_out);
					break;
			}
		}
	};
	private void canRefresh(){
		// Dismissal is wrapped so that any exception it throws is only printed.
		try{
			if(progressDialog!=null){
				progressDialog.dismiss();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
