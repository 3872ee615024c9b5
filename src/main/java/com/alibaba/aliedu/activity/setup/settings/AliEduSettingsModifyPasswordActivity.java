/*
 * Changes the signed-in user's password using old, new and confirmation fields. Each field's
 * watcher calls refreshButtons, which copies the three texts into fields. It shows done only when
 * old and new are non-empty and new equals the confirmation, and it shows a mismatch label.
 * onNextClick passes the stored old and new passwords to the account model's modifyPassword. Its
 * callback hides progress, shows a success or failure dialog, then runs checkResultError on the
 * returned extras.
 */
package com.alibaba.aliedu.activity.setup.settings;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.AliEduActionBarBaseActivity;
import com.alibaba.aliedu.activity.FileTypeUtils;
import com.alibaba.aliedu.activity.setup.SetupUtil;
import com.alibaba.aliedu.activity.setup.settings.view.EduSetupEditView;
import com.alibaba.aliedu.modle.ModelManager;

/**
 * modify password activity
 */

public class AliEduSettingsModifyPasswordActivity extends AliEduActionBarBaseActivity {

	private String oldPassword;
	private String newPassword;
	private String confirmPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	setPageName(AliEduSettingsModifyPasswordActivity.class.getSimpleName());
		
		setContentView(R.layout.edu_account_set_password_activity);
		setTitleIds(-1, R.string.edu_settings_modify_password,
				R.string.edu_settings_done);

		FileTypeUtils
				.setVisibleInActivity(
						AliEduSettingsModifyPasswordActivity.this,
						R.id.edu_login_old_password, true);
		((EduSetupEditView) FileTypeUtils.findNonNullView(
				AliEduSettingsModifyPasswordActivity.this,
				R.id.edu_login_old_password)).clearDrawables();
		((EduSetupEditView) FileTypeUtils.findNonNullView(
				AliEduSettingsModifyPasswordActivity.this,
				R.id.edu_login_set_password)).clearDrawables();
		((EduSetupEditView) FileTypeUtils.findNonNullView(
				AliEduSettingsModifyPasswordActivity.this,
				R.id.edu_login_confirm_password)).clearDrawables();

		// Done stays hidden until refreshButtons finds acceptable input.
		setTitleBarVisibleFlag(false);
		bindTextWatchers();
	}

	private void bindTextWatchers() {
		((EduSetupEditView) FileTypeUtils.findNonNullView(
				AliEduSettingsModifyPasswordActivity.this,
				R.id.edu_login_old_password)).setTextWatcher(new SimpleTextWatcher() {

			@Override
			public void afterTextChanged(Editable editable) {
				refreshButtons();
			}
		});

		((EduSetupEditView) FileTypeUtils.findNonNullView(
				AliEduSettingsModifyPasswordActivity.this,
				R.id.edu_login_set_password)).setTextWatcher(new SimpleTextWatcher() {

			@Override
			public void afterTextChanged(Editable editable) {
				refreshButtons();
			}
		});

		((EduSetupEditView) FileTypeUtils.findNonNullView(
				AliEduSettingsModifyPasswordActivity.this,
				R.id.edu_login_confirm_password)).setTextWatcher(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				refreshButtons();
			}
		});
	}

	protected void refreshButtons() {
		oldPassword = ((EduSetupEditView) FileTypeUtils.findNonNullView(
				AliEduSettingsModifyPasswordActivity.this,
				R.id.edu_login_old_password)).getText().toString();
		newPassword = ((EduSetupEditView) FileTypeUtils.findNonNullView(
				AliEduSettingsModifyPasswordActivity.this,
				R.id.edu_login_set_password)).getText().toString();
		confirmPassword = ((EduSetupEditView) FileTypeUtils.findNonNullView(
				AliEduSettingsModifyPasswordActivity.this,
				R.id.edu_login_confirm_password)).getText().toString();

		// password should be confirmed
		boolean isValidate = !TextUtils.isEmpty(oldPassword)
				&& !TextUtils.isEmpty(newPassword)
				&& newPassword.equals(confirmPassword);
		setTitleBarVisibleFlag(isValidate);
        // The mismatch label needs a non-empty new password that differs from the confirmation.
        // New "abc" with confirm "ab" shows the label and hides done; confirm "abc" hides the
        // label, and done appears if the old field is filled.
        FileTypeUtils.setVisibleInActivity(AliEduSettingsModifyPasswordActivity.this, R.id.new_password_disaccord_label, !TextUtils.isEmpty(newPassword) && !newPassword.equals(confirmPassword));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onNextClick(View v) {
		// Uses the values from the last refreshButtons run, which is the state that made done
		// visible.
		modifyPassword(oldPassword, newPassword);
	}

	private void modifyPassword(String pwd_old, String pwd_new) {
		showProgress(true);
		ModelManager.getInstance(Email.instance).getAccountModel().modifyPassword(pwd_old, pwd_new,
				new SetupUtil.ActionDoneCallBack() {
					@Override
					public void onActionDone(int resultCode, Bundle extras) {
						showProgress(false);
						// Only resultCode 1 counts as success; any other value shows the failure
						// dialog.
						if (resultCode == 1) {
							SetupUtil.showMessageDialog(R.string.edu_settings_modify_password,
									R.string.edu_settings_modify_password_ok,
									AliEduSettingsModifyPasswordActivity.this,
									new SetupUtil.ActionDoneCallBack() {
										@Override
										public void onActionDone(int resultCode, Bundle extras) {
											// The back press is posted to the UI thread before the
											// screen is left.
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													AliEduSettingsModifyPasswordActivity.this
															.onBackPressed();
												}
											});
										}
									});
						} else {
							SetupUtil.showMessageDialog(R.string.edu_settings_modify_password,
									R.string.edu_settings_modify_password_failed,
									AliEduSettingsModifyPasswordActivity.this);
						}
                        // Runs after either dialog, with whatever extras the account model
                        // returned.
                        SetupUtil.checkResultError(extras, AliEduSettingsModifyPasswordActivity.this, "");
					}
				});
	}
}
