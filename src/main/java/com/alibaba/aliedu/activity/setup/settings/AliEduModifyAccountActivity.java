/*
 * Lets the user move the account to a new phone number. The user enters the number, requests an
 * SMS code, types the code and a password, then submits. Three text watchers call refreshButtons,
 * which copies the inputs into fields and enables the send-SMS and done buttons; onNextClick
 * submits those stored fields. sendSmsCode and submitChange each run one network call in an
 * AsyncTask and handle the reply on the UI thread. A successful SMS request starts a one-second
 * Timer countdown that locks the phone field and relabels the send button until it ends or
 * onDestroy cancels it.
 */
package com.alibaba.aliedu.activity.setup.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.AliEduActionBarBaseActivity;
import com.alibaba.aliedu.activity.FileTypeUtils;
import com.alibaba.aliedu.activity.setup.SetupUtil;
import com.alibaba.aliedu.activity.setup.settings.view.EduSetupEditView;
import com.alibaba.aliedu.connect.AliEduHttpUtils;
import com.alibaba.aliedu.util.LogUtil;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 设置/修改帐号
 */

public class AliEduModifyAccountActivity extends AliEduActionBarBaseActivity implements
        View.OnClickListener {

    /**
     * True while the resend countdown runs; sendSmsCode refuses to send again while it is set.
     */
    protected boolean sendingCode;
    /**
     * True while an SMS-code request is in flight, so repeated taps do not start a second request.
     */
    private boolean requestingCode;
    /**
     * Holds the latest countdown Timer so onDestroy can stop it.
     */
    private Timer countdownTimer;
    /**
     * These three fields are refreshed by refreshButtons on every edit and read by onNextClick.
     */
    private String phoneNumber;
    private String password;
    private String validateCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName(AliEduModifyAccountActivity.class.getSimpleName());
        setContentView(R.layout.edu_activate_account_activity);
        setTitleIds(-1, R.string.edu_settings_new_account_title, R.string.edu_settings_done);

        FileTypeUtils.setClickListenerById(this, R.id.activate_account_send_sms, this);
        FileTypeUtils.setHintById(this, R.id.phone_num_text, getString(R.string.edu_settings_new_account_hint));
        // The label shows the account value currently stored in the account model under "account".
        FileTypeUtils.setTextById(this, R.id.edu_activate_phone_num_label,
                "\u5f53\u524d\u8d26\u53f7\uff1a" + getAccountModel().getDataString("account"));
        FileTypeUtils.setVisibleInActivity(this, R.id.password_panel, true);

        EduSetupEditView eduSetupEditView = FileTypeUtils.findNonNullView(this, R.id.account_password);
        eduSetupEditView.setIcon(null);
        eduSetupEditView.setVisibility(View.VISIBLE);

        // The done button and the send button both start disabled until refreshButtons finds
        // acceptable input.
        setTitleBarVisibleFlag(false);
        FileTypeUtils.setEnabledById(AliEduModifyAccountActivity.this, R.id.activate_account_send_sms, false);

        bindTextWatchers();
    }

    /**
     * Any edit in the phone, code or password field re-runs refreshButtons, which keeps the stored
     * fields and button states in step with the screen.
     */
    private void bindTextWatchers() {
        EditText phoneNumEditText = (EditText) FileTypeUtils
                .findNonNullView(AliEduModifyAccountActivity.this,
                        R.id.phone_num_text);
        phoneNumEditText.addTextChangedListener(new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                refreshButtons();
            }
        });

        EditText codeEditText = (EditText) FileTypeUtils
                .findNonNullView(AliEduModifyAccountActivity.this,
                        R.id.validate_code_text);
        codeEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                refreshButtons();
            }
        });

        EditText passwordEditText = FileTypeUtils.findNonNullView(AliEduModifyAccountActivity.this, R.id.edit_view);
        passwordEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                refreshButtons();
            }
        });
    }

    /**
     * 刷新按钮状态
     */
    protected void refreshButtons() {
        phoneNumber = FileTypeUtils
                .getTextById(AliEduModifyAccountActivity.this, R.id.phone_num_text);

        boolean phoneNumFormatValidate = SetupUtil.isValidPhoneNumber(phoneNumber);
        // A number that ends with the current account is rejected. For example, with account
        // "13800000000" and input "13800000000", endsWith is true, so the send button stays
        // disabled and done stays hidden.
        if (phoneNumFormatValidate && phoneNumber.endsWith(getAccountModel().getDataString("account"))) {
            phoneNumFormatValidate = false;
        }

        FileTypeUtils.setEnabledById(AliEduModifyAccountActivity.this,
                R.id.activate_account_send_sms, phoneNumFormatValidate);
        validateCode = FileTypeUtils.getTextById(AliEduModifyAccountActivity.this,
                R.id.validate_code_text);
        password = FileTypeUtils.getTextById(AliEduModifyAccountActivity.this,
                R.id.edit_view);
        // Done needs all three: a valid new number, a non-empty code and a non-empty password. A
        // valid number with an empty code keeps done hidden.
        boolean activateEnabled = phoneNumFormatValidate && !TextUtils.isEmpty(validateCode) && !TextUtils.isEmpty(password);
        setTitleBarVisibleFlag(activateEnabled);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activate_account_send_sms:
                sendSmsCode();
                break;
        }
    }

    @Override
    public void onNextClick(View v) {
        // Submits the values captured by the last refreshButtons run, which is the state that made
        // done visible.
        submitChange(phoneNumber, password, validateCode);
    }

    /**
     * 提交修改
     */
    private void submitChange(final String accountName, final String pwd, final String code) {
        new AsyncTask<Void, Void, Map<String, Object>>() {

            @Override
            protected Map<String, Object> doInBackground(Void... params) {
                return requestInBackground(params);
            }

            @Override
            protected void onPostExecute(Map<String, Object> result) {
                handleResult(result);
            }

            protected Map<String, Object> requestInBackground(Void... arg0) {
                return AliEduHttpUtils.changeAccount(accountName, pwd, code);
            }

            protected void handleResult(Map<String, Object> result) {
                try {
                    // Success is the string "200" in resultCode; only then is the reply merged
                    // into the account model and saved.
                    if (result != null
                            && "200".equals(result
                            .get("resultCode"))) {
                        getAccountModel().setData(result);
                        getAccountModel().saveAccount();
                    }

                    // checkResultError runs for every reply, success or not, including a null
                    // result.
                    Bundle resultbBundle = AliEduHttpUtils.toBundle(result, null);
                    SetupUtil.checkResultError(resultbBundle, AliEduModifyAccountActivity.this, "");
                } catch (Exception e) {
                    LogUtil.logException(e);
                }
            }
        }.execute();
    }

    /**
     * 发送验证码
     */
    private void sendSmsCode() {
        // A tap is ignored while a request is pending or the countdown is running.
        if (!sendingCode && !requestingCode) {
            final String phone = FileTypeUtils.getTextById(AliEduModifyAccountActivity.this,
                    R.id.phone_num_text);
            if (phone != null) {
                // Set before the task starts and cleared in handleResult, so only one request is
                // in flight at a time.
                requestingCode = true;
                new AsyncTask<Void, Void, Map<String, Object>>() {
                    @Override
                    protected Map<String, Object> doInBackground(Void... params) {
                        return requestInBackground(params);
                    }

                    @Override
                    protected void onPostExecute(Map<String, Object> result) {
                        handleResult(result);
                    }

                    protected Map<String, Object> requestInBackground(Void... arg0) {
                        return AliEduHttpUtils.getActiveCodeByToken(phone);
                    }

                    protected void handleResult(Map<String, Object> result) {
                        // Cleared first so that any reply, even a failed one, lets the user try
                        // again.
                        requestingCode = false;
                        if (result != null) {
                            // Every non-null reply is stored in the account model before success
                            // is checked.
                            getAccountModel().setData(result);
                            if (AliEduHttpUtils.isSuccess(result)) {
                                // send success
                                startCountdown();
                            }
                            // resultCode "1114" shows the wrong-account dialog and returns early.
                            // This skips the generic error check below, so only one dialog
                            // appears.
                            if ("1114"
                                    .equals(result.get("resultCode"))) {
                                SetupUtil.showMessageDialog(
                                        R.string.edu_change_account_fail,
                                        R.string.edu_login_wrong_account,
                                        AliEduModifyAccountActivity.this);
                                return;

                            }
                        }
                        // 解析Response，如果是鉴权或服务器错误，alert
                        Bundle resultbBundle = AliEduHttpUtils.toBundle(result, null);
                        SetupUtil.checkResultError(resultbBundle, AliEduModifyAccountActivity.this,
                                "");
                    }
                }.execute();
            }
        }
    }

    /**
     * 开始计时 读秒
     */
    public void startCountdown() {
        // Each call makes a new Timer. The field keeps the latest one for onDestroy.
        final Timer timer = new Timer();
        countdownTimer = timer;
        sendingCode = true;
        // The phone field is locked while counting down, so the number cannot change after a code
        // was sent to it.
        FileTypeUtils.findNonNullView(this, R.id.phone_num_text).setEnabled(!sendingCode);
        // With delay 0 and a 1000 ms period, the task fires at once and then every second. It runs
        // on the Timer thread, so all view work is posted with runOnUiThread.
        timer.schedule(new TimerTask() {
            // The counter is only read and decremented inside the UI-thread runnable.
            int i = 60;

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Trace: the first tick shows 60, and the sixtieth tick shows 1 and leaves
                        // i at 0. The sixty-first tick, about 60 seconds in, cancels the timer,
                        // clears sendingCode, unlocks the phone field and restores the button
                        // text.
                        if (i < 1) {
                            timer.cancel();
                            sendingCode = false;
                            FileTypeUtils.findNonNullView(AliEduModifyAccountActivity.this,
                                    R.id.phone_num_text)
                                    .setEnabled(sendingCode ? false : true);
                            FileTypeUtils.setTextById(AliEduModifyAccountActivity.this,
                                    R.id.activate_account_send_sms, getResources().getString(
                                            R.string.activate_account_send_sms_button));
                        } else {
                            FileTypeUtils.setTextById(AliEduModifyAccountActivity.this,
                                    R.id.activate_account_send_sms,
                                    (i--)
                                            + getResources().getString(
                                            R.string.edu_activate_button_resend_text));
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further ticks from posting UI updates after the activity is gone.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        super.onDestroy();
    }

}
