/*
 * Lets the user choose a new password after the SMS code step, then logs in with it. Text watchers
 * on the password inputs call updatePasswordState. That method shows the next action only when a
 * non-empty password matches its confirmation, and shows a mismatch label otherwise. onNextClick
 * sends the new password with the initSessionId held in the shared account model on a background
 * AsyncTask. On result code 200 the model is rebuilt from the response plus the password, and
 * loginAndSaveAccount is called. A successful login runs completeSetup: it records the account
 * with TBS, then either completes a password reset or opens the contact info screen as a first
 * configuration, and closes the setup screens.
 */
package com.alibaba.aliedu.activity.setup;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.AliEduActionBarBaseActivity;
import com.alibaba.aliedu.activity.FileTypeUtils;
import com.alibaba.aliedu.activity.contacts.ContactOfMyInfoActivity;
import com.alibaba.aliedu.activity.setup.SetupUtil.ActionDoneCallBack;
import com.alibaba.aliedu.activity.setup.settings.SimpleTextWatcher;
import com.alibaba.aliedu.activity.setup.settings.view.EduSetupEditView;
import com.alibaba.aliedu.connect.AliEduHttpUtils;
import com.alibaba.aliedu.modle.AliEduAccountModel;
import com.alibaba.aliedu.modle.ModelManager;
import com.taobao.statistic.TBS;

import java.util.Map;

public class AliEduSetPasswordActivity extends AliEduActionBarBaseActivity {

    private static final int DEFAULT_FLAG = 0;

    private String password;
    private String confirmPassword;


    private String activeCodeType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName(AliEduSetPasswordActivity.class.getSimpleName());
        setContentView(R.layout.edu_account_set_password_activity);

        activeCodeType = getIntent().getStringExtra(ActivateAccountActivity.EXTRA_ACTIVE_CODE_TYPE);
        // With no code type the activation title is set; a change-password type gets the reset
        // title, and any other type sets no title here.
        if (!TextUtils.isEmpty(activeCodeType)) {
            if (activeCodeType.equals(ActivateAccountActivity.TYPE_CHANGE_PASSWORD)) {
                setTitleIds(-1, R.string.edu_settings_item_reset_password,R.string.edu_actionbar_next);
            }
        } else {
            setTitleIds(-1, R.string.account_login_activate,R.string.edu_actionbar_next);
        }

        ((EduSetupEditView)FileTypeUtils.findNonNullView(this, R.id.edu_login_set_password)).clearDrawables();
        ((EduSetupEditView)FileTypeUtils.findNonNullView(this, R.id.edu_login_confirm_password)).clearDrawables();
        // The account heading shows the phone number that ActivateAccountActivity stored under
        // "account".
        FileTypeUtils.setTextById(AliEduSetPasswordActivity.this, R.id.account_name, ModelManager.getInstance(Email.instance).getAccountModel().getDataString("account"));
        // Next stays hidden until the two password fields match.
        setTitleBarVisibleFlag(false);
        canRefresh();
    }

    /**
     * Keeps the next button state in sync with the password inputs
     */
    private void canRefresh() {

        ((EduSetupEditView)FileTypeUtils.findNonNullView(this, R.id.edu_login_old_password)).setTextWatcher(new SimpleTextWatcher() {
            // Edits to the old-password field also re-run the check, though updatePasswordState
            // reads only the new and confirm fields.
            @Override
            public void afterTextChanged(Editable s) {
                updatePasswordState();
            }
        });

        ((EduSetupEditView)FileTypeUtils.findNonNullView(this, R.id.edu_login_set_password)).setTextWatcher(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updatePasswordState();
            }
        });

        ((EduSetupEditView)FileTypeUtils.findNonNullView(this, R.id.edu_login_confirm_password)).setTextWatcher(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updatePasswordState();
            }
        });
    }

    /**
     * Verify/Update button state depending on data validity
     */
    protected void updatePasswordState() {
        password = ((EduSetupEditView)FileTypeUtils.findNonNullView(this, R.id.edu_login_set_password)).getText().toString();
        confirmPassword = ((EduSetupEditView)FileTypeUtils.findNonNullView(this, R.id.edu_login_confirm_password)).getText().toString();

        // For example, "abc" with "abc" shows next and hides the label; "abc" with "ab" hides next
        // and shows the mismatch label; an empty new password hides both.
        setTitleBarVisibleFlag(!TextUtils.isEmpty(password) && password.equals(confirmPassword));

        FileTypeUtils.setVisibleInActivity(this, R.id.new_password_disaccord_label,
                !TextUtils.isEmpty(password) && !password.equals(confirmPassword));
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 点击"下一步"
     */
    @Override
    public void onNextClick(View view) {
        // The base handler runs before the request is sent.
        super.onNextClick(view);

        final AliEduAccountModel accountModel = ModelManager.getInstance(Email.instance).getAccountModel();
        // initSessionId is read here, before the model is cleared on success below.
        final String initSessionId = accountModel.getDataString("initSessionId");
        // Captured on the UI thread for use in the background request.
        final String passwordNew = ((EduSetupEditView)FileTypeUtils.findNonNullView(this, R.id.edu_login_set_password)).getText().toString();

        showProgress(true);
        // Ensure that the result callback is done in the UI thread
        AsyncTask<Void, Void, Map<String, Object>> task = new AsyncTask<Void, Void, Map<String, Object>>() {
            @Override
            protected Map<String, Object> doInBackground(Void... params) {
                return requestSetPassword(params);
            }

            protected void onPostExecute(Map<String, Object> resultMap) {
                handleSetPasswordResult(resultMap);
            };

            protected Map<String, Object> requestSetPassword(Void... params) {
                return AliEduHttpUtils.initPassword(passwordNew,initSessionId);
            }

            protected void handleSetPasswordResult(Map<String, Object> resultMap) {
                // A null map is treated as a network failure.
                if (resultMap == null) {
                    showProgress(false);
                    SetupUtil.showErrorDialog(R.string.edu_login_fail, R.string.edu_net_error_check_and_retry, AliEduSetPasswordActivity.this);
                } else if ("200".equals(resultMap.get("resultCode"))) {

                    // The response and the new password go into the account model before login
                    // starts. Cleared first, as the old login screen does, so saving the model does
                    // not write to the unsaved setup account it started with.
                    accountModel.cleanModel();
                    ModelManager.getInstance(Email.instance).getAccountModel().setData(resultMap);
                    // loginAndSaveAccount then runs with the model holding the response entries
                    // and the new password.
                    ModelManager.getInstance(Email.instance).getAccountModel().setData("password", passwordNew);

                    if (accountModel != null) {
                        accountModel.loginAndSaveAccount(new ActionDoneCallBack() {
                            @Override
                            public void onActionDone(int status, Bundle info) {
                                // Progress stays visible through login and is hidden here for
                                // either outcome; status 1 means login succeeded.
                                showProgress(false);
                                if (status == 1) {
                                    completeSetup();
                                } else {
                                    SetupUtil.showErrorDialog(R.string.edu_settings_modify_password,
                                            R.string.edu_settings_modify_password_failed,
                                            AliEduSetPasswordActivity.this);
                                }
                                // Runs for every login outcome, after the success or failure
                                // handling.
                                SetupUtil.checkResultError(info, AliEduSetPasswordActivity.this, "");

                            }

                        });
                    }
                } else {
                    // Any code other than "200" gets the generic modify-password failure dialog.
                    showProgress(false);
                    SetupUtil.showErrorDialog(R.string.edu_settings_modify_password,
                            R.string.edu_settings_modify_password_failed,
                            AliEduSetPasswordActivity.this);
                }
            };
        };
        task.execute();
    }

    /**
     * 激活完成以后，完成初始化工作
     *
     */
    private void completeSetup() {

        // Both TBS calls use the phone number stored under "account" by the activation screen.
        TBS.userRegister(ModelManager.getInstance(this).getAccountModel().getDataString(
                "account"));
        TBS.updateUserAccount(ModelManager.getInstance(this).getAccountModel().getDataString(
                "account"));

        AliEduAccountModel.setDelAccountToReLogin(false);
        // A password reset is completed by SetupUtil; an activation opens the contact info screen,
        // flagged as a first configuration.
        if (activeCodeType != null && activeCodeType.equals(ActivateAccountActivity.TYPE_CHANGE_PASSWORD)) {
            SetupUtil.completePasswordReset(this);
        } else {
            Intent intent = new Intent(this, ContactOfMyInfoActivity.class);
            intent.putExtra("is_first_config", true);
            startActivity(intent);
        }
        // This screen finishes before SetupUtil closes the remaining setup screens.
        finish();
        SetupUtil.finishSetupActivities();
    }
}
