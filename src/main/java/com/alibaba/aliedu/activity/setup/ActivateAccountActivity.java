/*
 * Collects a phone number and an SMS verification code, asks the server to send the code, then
 * checks it before moving on to password setup. Text watchers on the inputs call updateButtons.
 * That method enables the send button only for a valid phone number, and shows the next action
 * only when a code has also been typed. sendActiveCode runs its request on a background AsyncTask;
 * on success, canRefresh starts a 60-second countdown on the send button and locks the phone
 * field. onNextClick calls checkActivateCode, and its callback opens AliEduSetPasswordActivity
 * when the server answers "200". Every server response is written into the shared account model,
 * together with the phone number under "account" after a check.
 */
package com.alibaba.aliedu.activity.setup;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.AliEduActionBarBaseActivity;
import com.alibaba.aliedu.activity.FileTypeUtils;
import com.alibaba.aliedu.activity.setup.SetupUtil.ActionDoneCallBack;
import com.alibaba.aliedu.activity.setup.settings.SimpleTextWatcher;
import com.alibaba.aliedu.connect.AliEduHttpUtils;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ActivateAccountActivity extends AliEduActionBarBaseActivity implements View.OnClickListener {
    /**
     * Intent extra keys read in onCreate; the code type extra is also forwarded to
     * AliEduSetPasswordActivity.
     */
    public static final String EXTRA_PHONE_NUMBER = "phoneNumber";
    public static final String EXTRA_ACTIVE_CODE_TYPE = "activeCodeType";

    /**
     * Values for the code type extra; the string is sent to the server with each code request, and
     * of the three only TYPE_CHANGE_PASSWORD is compared in this file.
     */
    public static final String TYPE_ACTIVE_ACCOUNT = "ACTIVE_ACCOUNT";
    public static final String TYPE_CHANGE_ACCOUNT = "CHANGE_ACCOUNT";
    public static final String TYPE_CHANGE_PASSWORD = "CHANGE_PASSWORD";

    /**
     * Set at the end of onCreate and cleared in finish, so getInstance returns the live screen, or
     * null once it has started finishing.
     */
    private static ActivateAccountActivity instance;
    private String phoneNumber;
    private String validateCode;

    /**
     * Overwritten in onCreate with the intent extra, which is null when the intent carries none.
     */
    private String activeCodeType = "";

    /**
     * True while the resend countdown runs; clearing it makes the next timer tick end the
     * countdown early.
     */
    protected boolean countingDown;

    /**
     * Most recent countdown timer, kept only so onDestroy can cancel it and stop further ticks.
     */
    private Timer countdownTimer;
    /**
     * Blocks a second code request while one is in flight; it is cleared when the response
     * arrives.
     */
    private boolean requestingCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName(ActivateAccountActivity.class.getSimpleName());
        setContentView(R.layout.edu_activate_account_activity);

        setTitleIds(-1, R.string.activate_account_actionbar_title, R.string.edu_actionbar_next);

        FileTypeUtils.setClickListenerById(this, R.id.activate_account_send_sms, this);
        addTextWatchers();

        // Send starts disabled; the prefilled-number branch below runs updateButtons to
        // re-evaluate it.
        FileTypeUtils.setEnabledById(this, R.id.activate_account_send_sms, false);

        String phoneNum = getIntent().getStringExtra(EXTRA_PHONE_NUMBER);

        if (!TextUtils.isEmpty(phoneNum)) {
            EditText phoneNumberTextView = (EditText) findViewById(R.id.phone_num_text);
            phoneNumberTextView.setText(phoneNum);
            updateButtons();
        }

        activeCodeType = getIntent().getStringExtra(EXTRA_ACTIVE_CODE_TYPE);

        if (activeCodeType != null && activeCodeType.equals(TYPE_CHANGE_PASSWORD)) {
            TextView labelTextView = (TextView) findViewById(R.id.edu_activate_phone_num_label);
            String label = getString(R.string.reset_password_account_phone_num_label);
            labelTextView.setText(label);
        }

        // Gives the second code panel a left padding of 10 scaled by Email.density, truncated to
        // int (10 at 1.0, 15 at 1.5), and sets the first panel's left padding to zero.
        View focusView = FileTypeUtils.findNonNullView(this, R.id.activate_code_panel2);
        focusView.setPadding((int) (10 * Email.density), focusView.getPaddingTop(),
                focusView.getPaddingRight(), focusView.getPaddingBottom());

        focusView = FileTypeUtils.findNonNullView(this, R.id.activate_code_panel1);
        focusView.setPadding(0, focusView.getPaddingTop(),
                focusView.getPaddingRight(), focusView.getPaddingBottom());

        EditText validateTextView = FileTypeUtils.findNonNullView(this, R.id.validate_code_text);
        // Typed codes are capped at five characters.
        validateTextView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });

        // Next is hidden until updateButtons sees both a valid number and a code.
        setTitleBarVisibleFlag(false);

        instance = this;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.activate_account_send_sms:
            sendActiveCode();
            break;
        }
    }

    @Override
    public void onNextClick(final View view) {
    	// Navigation waits for the server to confirm the code; the base onNextClick runs inside
    	// the success callback, not before the request.
    	checkActivateCode(new ActionDoneCallBack() {
            @Override
            public void onActionDone(int status, Bundle info) {
                if (status == 1) {
                    ActivateAccountActivity.super.onNextClick(view);
                    Intent intent = new Intent();
                    if (!TextUtils.isEmpty(activeCodeType)) {
                        intent.putExtra(EXTRA_ACTIVE_CODE_TYPE, activeCodeType);
                    }
                    intent.setClass(ActivateAccountActivity.this, AliEduSetPasswordActivity.class);
                    startActivity(intent);
                } else if (status == -1) {
                    if (info != null) {
                        String resultCode = info.getString("resultCode");
                        if (resultCode != null && "1115".equals(resultCode)) {
                            SetupUtil.showErrorDialog(R.string.edu_login_check_code_error_title,
                                    R.string.edu_login_activate_code_error_message,
                                    ActivateAccountActivity.this);
                        }
                    }
                }
            }
    	});
    }

    /***
     * 获取短信验证码的返回结果
     */
    private void checkActivateCode(final ActionDoneCallBack callback) {
        // Both fields are read on the UI thread before the task starts, so the background request
        // never touches views.
        final String phoneNum = FileTypeUtils.getTextById(this, R.id.phone_num_text);
        final String validateCode = FileTypeUtils.getTextById(this, R.id.validate_code_text);

        showProgress(true);
        // Ensure that the result callback is done in the UI thread
        AsyncTask<Void, Void, Map<String, Object>> task = new AsyncTask<Void, Void, Map<String, Object>>() {
            @Override
            protected Map<String, Object> doInBackground(Void... params) {
                return requestVerify(params);
            }

            protected void onPostExecute(Map<String, Object> resultMap) {
                handleVerifyResult(resultMap);
            };

            protected Map<String, Object> requestVerify(Void... params) {
                Map<String, Object> resultMap = AliEduHttpUtils.checkActiveCode(phoneNum, validateCode);
                return resultMap;
            }

            protected void handleVerifyResult(Map<String, Object> requestResult) {
                // Progress is hidden for every outcome, including a null response.
                showProgress(false);
                // The whole response, then the phone number under "account", go into the shared
                // account model; AliEduSetPasswordActivity later reads "account" from it.
                getAccountModel().setData(requestResult);
                getAccountModel().setData("account", phoneNum);

                // Only resultCode "200" counts as success; a null map or any other code reports
                // status -1 with the response converted to a Bundle.
                if (requestResult != null
                        && "200".equals(requestResult.get("resultCode"))) {
                    if (callback != null) {
                        callback.onActionDone(1, null);
                    }
                } else {
                    if (callback != null) {
                        callback.onActionDone(-1, AliEduHttpUtils.toBundle(requestResult, null));
                    }
                }

                // Runs after the callback for every outcome, so on success the next screen has
                // already been started.
                SetupUtil.checkResultError(AliEduHttpUtils.toBundle(requestResult, null), ActivateAccountActivity.this, "");
            };
        };
        task.execute();
    }

    /**
     * An edit to any of the three watched fields recomputes the button state.
     */
    private void addTextWatchers() {
        EditText phoneEditText = FileTypeUtils.findNonNullView(this, R.id.phone_num_text);
        phoneEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateButtons();
            }
        });

        EditText codeEditText = FileTypeUtils.findNonNullView(this, R.id.validate_code_text);
        codeEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateButtons();
            }
        });

        EditText confirmPasswrodEditText = FileTypeUtils.findNonNullView(this, R.id.edit_view);
        confirmPasswrodEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateButtons();
            }
        });
    }

    /**
     * Verify/Update button state depending on data validity
     */
    protected void updateButtons() {
        // Also caches the current phone number and code in fields.
        phoneNumber = FileTypeUtils.getTextById(this, R.id.phone_num_text);
        boolean valid = SetupUtil.isValidPhoneNumber(phoneNumber);

        // Send depends on phone validity alone, while next also needs a non-empty code; for
        // example, a valid number with an empty code enables send but hides next.
        FileTypeUtils.setEnabledById(this, R.id.activate_account_send_sms, valid);

        validateCode = FileTypeUtils.getTextById(this, R.id.validate_code_text);
        valid = valid && !TextUtils.isEmpty(validateCode);

        setTitleBarVisibleFlag(valid);
    }

    /**
     * when user click the button, send the Active code to their phone
     */
    private void sendActiveCode() {
        // Clicks are ignored while a request is out or the 60-second resend countdown runs.
        if (!countingDown && !requestingCode) {
            final String phoneNum = FileTypeUtils.getTextById(this, R.id.phone_num_text);
            if (phoneNum != null) {
                // Set before the task starts, so a click during the request fails the guard above.
                requestingCode = true;
                AsyncTask<Void, Void, Map<String, Object>> task = new AsyncTask<Void, Void, Map<String, Object>>() {
                    @Override
                    protected Map<String, Object> doInBackground(Void... params) {
                        return requestActiveCode(params);
                    }

                    protected void onPostExecute(Map<String, Object> resultMap) {
                        handleActiveCodeResult(resultMap);
                    };

                    protected Map<String, Object> requestActiveCode(Void... params) {
                        // Passes the current activeCodeType, which may be null.
                        Map<String, Object> result = AliEduHttpUtils.getActiveCodeOfType(phoneNum, activeCodeType);
                        return result;
                    }

                    protected void handleActiveCodeResult(Map<String, Object> resultMap) {
                        // Cleared first so a failed request allows another try at once; only a
                        // successful request starts the countdown.
                        requestingCode = false;
                        getAccountModel().setData(resultMap);

                        boolean success = AliEduHttpUtils.isSuccess(resultMap);
                        if (success) {
                            canRefresh();
                        }

                        // Result code 1114 shows the wrong-account dialog unless the activity is
                        // finishing, and in that case the early return also skips
                        // checkResultError.
                        if (resultMap != null && "1114".equals(resultMap.get("resultCode"))) {
                            if (isFinishing()) return;
                            SetupUtil.showErrorDialog(R.string.edu_login_fail,
                                    R.string.edu_activate_wrong_account,
                                    ActivateAccountActivity.this);
                        }

                        SetupUtil.checkResultError(AliEduHttpUtils.toBundle(resultMap, null), ActivateAccountActivity.this, "");
                    }
                };
                task.execute();
            }
        }
    }

    /**
     * Counts down 60 seconds on the send button; the code cannot be resent meanwhile
     */
    public void canRefresh() {
        // Ticks start at once and repeat every 1000 ms; the timer thread only posts to the UI
        // thread, where all state and view changes happen.
        final Timer timer = new Timer();
        countdownTimer = timer;
        countingDown = true;
        // Locks the phone field so the number cannot change while the countdown runs.
        FileTypeUtils.findNonNullView(this, R.id.phone_num_text).setEnabled(!countingDown);
        timer.schedule(new TimerTask() {
            // Counter private to this task and changed only inside the posted runnables.
            int countdown = 60;

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Ends on the tick after the counter reaches 0, or early once countingDown
                        // is cleared; either way it cancels the timer, unlocks the phone field and
                        // restores the button label.
                        if (countdown < 1 || !countingDown) {
                            timer.cancel();
                            countingDown = false;
                            FileTypeUtils.findNonNullView(ActivateAccountActivity.this, R.id.phone_num_text).setEnabled(!countingDown);
                            FileTypeUtils.setTextById(ActivateAccountActivity.this, R.id.activate_account_send_sms,
                                    getResources().getString(R.string.activate_account_send_sms_button));
                        } else {
                            // Shows the current count before the resend text, then decrements it,
                            // so the labels run 60, 59 … 1 over about 60 seconds before the reset
                            // tick.
                            FileTypeUtils.setTextById(ActivateAccountActivity.this, R.id.activate_account_send_sms,
                                    (countdown--) + getResources().getString(R.string.edu_activate_button_resend_text));
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    @Override
    protected void onDestroy() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Cleared in finish rather than onDestroy, so getInstance stops returning this screen as
        // soon as it starts finishing.
        instance = null;
    }

    public static ActivateAccountActivity getInstance() {
        return instance;
    }
}
