/*
 * Drives a phone verification screen used for changing the account phone number, recovering a
 * forgotten password or activating an account, chosen by the verifyType argument. The user enters
 * a phone number, requests a code from the server in a background task, then submits it from the
 * title bar's next action. The result is handed back to the host LoginActivity through
 * onCodeVerified, or, when changing phone, bound to the account. An alternative activation path
 * fetches an activation code, sends it by SMS from the device and polls the server until the
 * account reports as activated. The SMS, the polling task and the shared dialog field tie these
 * steps together, so they run in that order.
 */
package com.alibaba.aliedu.login;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.TimeReduceFragmentActivity;
import com.alibaba.aliedu.activity.setup.SetupUtil;
import com.alibaba.aliedu.activity.setup.settings.SimpleTextWatcher;
import com.alibaba.aliedu.connect.ApiUrls;
import com.alibaba.aliedu.connect.AliEduHttpUtils;
import com.alibaba.aliedu.connect.HttpHelper;
import com.alibaba.aliedu.contacts.common.ContactsAccountManager;
import com.alibaba.aliedu.fragment.BaseSlideFragment;
import com.alibaba.aliedu.gan.GanHttpClient;
import com.alibaba.aliedu.me.setting.SettingActivity;
import com.alibaba.aliedu.message.view.SweetAlertDialog;
import com.alibaba.aliedu.modle.AliEduAccountModel;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.push.syncapi.helper.JsonUtils;
import com.alibaba.aliedu.util.LogUtil;
import com.alibaba.aliedu.util.MultiSimInfo;
import com.alibaba.aliedu.util.SimInfo;
import com.alibaba.aliedu.util.TelephonyUtil;
import com.alibaba.aliedu.util.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取验证码界面
 */
public class VerifyCodeFragment extends BaseSlideFragment implements View.OnClickListener {
    /**
     * Argument keys read in createContentView: the verify type as an int and an optional phone
     * number to prefill.
     */
    public static final String VERIFY_TYPE_KEY = "verifyType";
    public static final String PHONE_NUMBER_KEY = "phoneNumber";

    /**
     * Values stored under VERIFY_TYPE_KEY; any value other than 0 or 1 follows the activation
     * branches, because most checks test only for 0 and 1.
     */
    public static final int TYPE_CHANGE_PHONE = 0;
    public static final int TYPE_FORGET_PASSWORD = 1;
    public static final int TYPE_ACTIVATE = 2;

    /**
     * Code-type strings passed to getActiveCodeOfType in requestVerifyCode: CHANGE_PASSWORD_TYPE
     * for forgotten passwords and ACTIVE_ACCOUNT_TYPE for activation.
     */
    public static final String ACTIVE_CODE_TYPE_KEY = "activeCodeType";

    public static final String ACTIVE_ACCOUNT_TYPE = "ACTIVE_ACCOUNT";
    public static final String CHANGE_ACCOUNT_TYPE = "CHANGE_ACCOUNT";
    public static final String CHANGE_PASSWORD_TYPE = "CHANGE_PASSWORD";
    /**
     * View ids set on the three edit fields, since every input group inflates its field with the
     * shared et_edit id and the fields need distinct ids.
     */
    private static final int ID_PHONE_INPUT = 10000;
    private static final int ID_CODE_INPUT = 10001;
    private static final int ID_PASSWORD_INPUT = 10002;

    /**
     * Broadcast actions carried by the PendingIntents in sendSms and matched by the receivers
     * registered in onResume.
     */
    private static String SMS_SEND_ACTION_NAME = "SMS_SEND_ACTIOIN";
    private static String SMS_DELIVERED_ACTION_NAME = "SMS_DELIVERED_ACTION";
    private Button sendCodeButton;

    /**
     * Overwritten from the arguments in createContentView; it selects the layout, the title, the
     * code request API and the next-step action.
     */
    public int verifyType = TYPE_CHANGE_PHONE;

    private EditText phoneEditText;
    private EditText codeEditText;
    private EditText passwordEditText;
    /**
     * Current polling task; startCodeQuery cancels any earlier one before starting a new task, so
     * at most one is tracked.
     */
    private ActivateCodeTask activateCodeTask;
    private SmsStatusReceiver sendSmsReceiver;
    private SmsStatusReceiver deliveredSmsReceiver;
    /**
     * Set when the send result arrives as RESULT_OK; ActivateCodeTask keeps polling only while
     * less than 5 seconds have passed since this moment.
     */
    private long sendTime;//短信发送时间
    /**
     * One dialog shared by the manual activation flow; the task callbacks and the SMS receiver
     * change its type and texts in place while it is showing.
     */
    private SweetAlertDialog dialog;
    /**
     * Activation code returned by the server in requestActivateCode, later sent with the phone
     * number by ActivateCodeTask to check activation.
     */
    private String activeCode;
    private TextView activateManuallyText;
    /**
     * Checked at the start of requestVerifyCode, which returns at once when it is true.
     */
    private boolean sending;
    private TimeReduceFragmentActivity hostActivity;
    private Timer timer;//倒计时
    /**
     * Cancels the countdown timer when a message with what of 4 or more arrives and a timer
     * exists; smaller values, including -1, cause no action.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what < 4 || timer == null) {
                if (msg.what == -1) {
                }
            } else {
                timer.cancel();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createPage(VerifyCodeFragment.class.getSimpleName());
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The countdown state lives in the host activity, so the fragment reads it only when
        // hosted by a TimeReduceFragmentActivity; otherwise hostActivity stays null and every
        // countdown check is skipped.
        if (getActivity() instanceof TimeReduceFragmentActivity) {
            hostActivity = (TimeReduceFragmentActivity) getActivity();
        }
        setCloseVisible(false);
        // getArguments() must be non-null here; a missing VERIFY_TYPE_KEY yields 0, which is
        // TYPE_CHANGE_PHONE.
        verifyType = getArguments().getInt(VERIFY_TYPE_KEY);
        View rootView = inflater.inflate(R.layout.aliedu20_verify_code_fragment, null);


        View phoneInputVG = rootView.findViewById(R.id.vg_phoneNumber);
        phoneEditText = (EditText) phoneInputVG.findViewById(R.id.et_edit);
        activateManuallyText = (TextView) rootView.findViewById(R.id.activate_manually);
        // The prompt is underlined through HTML so the text reads as a link; clicks go to onClick
        // with the activate_manually id.
        activateManuallyText.setText(Html.fromHtml("<u>无法收到验证码？试试发送短信方式激活</u>"));
        activateManuallyText.setOnClickListener(this);
        phoneEditText.setHint(getString(R.string.activate_account_phone_num_hint));
        phoneEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneEditText.setId(ID_PHONE_INPUT);

        // A prefilled number lets the send button start enabled, checked just below.
        String phoneJ = getArguments().getString(PHONE_NUMBER_KEY);
        if (phoneJ != null) {
            phoneEditText.setText(phoneJ);
        }

        View codeInputVG = rootView.findViewById(R.id.vg_verify_code);
        codeEditText = (EditText) codeInputVG.findViewById(R.id.et_edit);
        codeEditText.setId(ID_CODE_INPUT);
        codeEditText.setHint(getString(R.string.edu_validate_account_lock_hint));
        codeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        sendCodeButton = (Button) codeInputVG.findViewById(R.id.btn_verify_code);
        sendCodeButton.setVisibility(View.VISIBLE);
        // Enables the send button only when the prefilled text is exactly 11 characters; later
        // edits use SetupUtil.isPhoneNumber in the watcher instead.
        boolean sendCodeBtnEnableState = phoneEditText.getText().toString().length() == 11;
        sendCodeButton.setEnabled(sendCodeBtnEnableState);
        sendCodeButton.setOnClickListener(this);

        View passwordVG = rootView.findViewById(R.id.vg_password);
        // Changing phone shows the current mobile in the notice and adds a password field, which
        // onNextClick requires before binding the new number.
        if (verifyType == TYPE_CHANGE_PHONE) {
            View topLineView = phoneInputVG.findViewById(R.id.tv_top_line);
            topLineView.setVisibility(View.VISIBLE);
            TextView tv_notice = (TextView) rootView.findViewById(R.id.tv_notice);
            String changePhoneTv = AliEduAccountModel.getInstance().getAccount().mMobile;
            tv_notice.setText(getString(R.string.edu_settings_new_account_label) + "：" + changePhoneTv);
            tv_notice.setVisibility(View.VISIBLE);

            passwordVG.setVisibility(View.VISIBLE);
            passwordEditText = (EditText) passwordVG.findViewById(R.id.et_edit);
            passwordEditText.setId(ID_PASSWORD_INPUT);
            // Combining TYPE_CLASS_TEXT with the password variation hides the typed characters.
            passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            passwordEditText.setHint(R.string.edu_settings_input_password);

            View passwordBottomLine = passwordVG.findViewById(R.id.tv_bottom_line);
            // Stretches the password row's bottom divider to the left edge because it is the last
            // row in this mode.
            ViewGroup.MarginLayoutParams lp1 = (ViewGroup.MarginLayoutParams) passwordBottomLine.getLayoutParams();
            lp1.leftMargin = 0;
            passwordBottomLine.setLayoutParams(lp1);
        } else if (verifyType == TYPE_ACTIVATE) {
            View topLineView = phoneInputVG.findViewById(R.id.tv_top_line);
            topLineView.setVisibility(View.VISIBLE);
            TextView tv_notice = (TextView) rootView.findViewById(R.id.tv_notice);
            tv_notice.setText(R.string.activate_account_phone_num_label);
            tv_notice.setVisibility(View.VISIBLE);
            LinearLayout ll_protocol = (LinearLayout) rootView.findViewById(R.id.ll_activate_protocol);
            ll_protocol.setVisibility(View.VISIBLE);
            TextView protocal = (TextView) ll_protocol.findViewById(R.id.tv_protocal);
            protocal.setOnClickListener(this);
        }
        // In the other modes the code row is the last row, so its divider is stretched instead.
        if (verifyType != TYPE_CHANGE_PHONE) {
            View codeBottomLine = codeInputVG.findViewById(R.id.tv_bottom_line);
            ViewGroup.MarginLayoutParams lp2 = (ViewGroup.MarginLayoutParams) codeBottomLine.getLayoutParams();
            lp2.leftMargin = 0;
            codeBottomLine.setLayoutParams(lp2);
        }

        // When a countdown from an earlier send is still running, the button shows the remaining
        // seconds and stays disabled; for example 42 remaining seconds gives "42" followed by the
        // resend text.
        if (hostActivity != null) {
            boolean counting = hostActivity.isCountingDown();
            int reduce = hostActivity.getRemainingSeconds();
            if (counting) {
                getOutputUri(reduce);
            }
        }
        //=====================添加监听===============================
        phoneEditText.addTextChangedListener(new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                String phone = s.toString();
                // Keeps the number at 11 characters by deleting the twelfth character, so typing
                // 138001380001 leaves 13800138000.
                if (phone.length() > 11) {
                    s = s.delete(11, 12);
                }
                phone = s.toString();
                boolean validate = SetupUtil.isPhoneNumber(phone);
                // The button stays disabled during a countdown even if the number is valid, which
                // prevents a second request before the wait ends.
                boolean isDown = hostActivity != null ? hostActivity.isCountingDown() : false;
                sendCodeButton.setEnabled(validate && !isDown);
            }
        });
        codeEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Limits the code to 6 characters by removing the seventh.
                if (s.toString().length() > 6) {
                    s = s.delete(6, 7);
                }
                // With 5 or more characters the close control is shown, below 5 it is hidden; 4
                // digits hide it and 5 show it.
                if (s.toString().length() >= 5) {
                    boolean result = true;
                    setCloseVisible(result);
                } else {
                    boolean result = false;
                    setCloseVisible(result);
                }
            }
        });
        // Focus and keyboard start on the phone field; requestVerifyCode later moves them to the
        // code field.
        phoneEditText.requestFocus();
        showKeyboard(phoneEditText);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Receivers are registered in onResume and removed in onPause, so SMS send and delivery
        // results are only handled while the fragment is resumed.
        IntentFilter sendFilter = new IntentFilter(SMS_SEND_ACTION_NAME);
        sendSmsReceiver = new SmsStatusReceiver();
        getActivity().registerReceiver(sendSmsReceiver, sendFilter);

        IntentFilter deliveredFilter = new IntentFilter(SMS_DELIVERED_ACTION_NAME);
        deliveredSmsReceiver = new SmsStatusReceiver();
        getActivity().registerReceiver(deliveredSmsReceiver, deliveredFilter);
        // Registers this fragment with the host while visible and clears it again in onPause.
        if (hostActivity != null) {
            hostActivity.setCurrentFragment(this);
        }
        // Each mode gets its own title; only activation shows the send-by-SMS option.
        if (verifyType == TYPE_CHANGE_PHONE) {
            setTitleBarButtons(R.string.cancel_action, R.string.edu_settings_modify_cell_phone_num, R.string.next_action);
            activateManuallyText.setVisibility(View.GONE);
        } else {
            showTitleBar();
            if (verifyType == TYPE_FORGET_PASSWORD) {
                setTitleBarButtons(R.string.cancel_action, R.string.edu_forget_password, R.string.next_action);
                activateManuallyText.setVisibility(View.GONE);
            } else {
                setTitleBarButtons(R.string.cancel_action, R.string.edu_activate_account, R.string.next_action);
                activateManuallyText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both receivers were created in onResume, so every pause is matched by a preceding
        // registration.
        getActivity().unregisterReceiver(sendSmsReceiver);
        getActivity().unregisterReceiver(deliveredSmsReceiver);
        if (hostActivity != null) {
            hostActivity.setCurrentFragment(null);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_verify_code) {//获取验证码
            String phone = phoneEditText.getText().toString();
            if (verifyType == TYPE_CHANGE_PHONE) {
                // Asking for a code for the number already on the account is refused with a toast
                // and no request is made.
                if (phone.equals(AliEduAccountModel.getInstance().getAccount().mMobile)) {
                    Toast.makeText(getActivity(), "更换的手机号码不能与您现在所登录的手机号相同", Toast.LENGTH_SHORT).show();
                } else {
                    requestVerifyCode();
                }
            } else {
                requestVerifyCode();
            }
        } else if (v.getId() == R.id.tv_protocal) {
            // Protocol link is shown only in activation mode and assumes the host is a
            // LoginActivity.
            hideKeyboard(phoneEditText);
            ((LoginActivity) mActivity).showProtocolFragment(0);
        } else if (v.getId() == R.id.activate_manually) {
            hideKeyboard(phoneEditText);
            //手动激活阿里教育账号
            final String phone = phoneEditText.getText().toString();
            // Manual activation needs a number; an empty field or any length other than 11 stops
            // here with a toast.
            if (TextUtils.isEmpty(phone)) {
                ToastHelper.show("请先填写手机号码");
                return;
            }
            //校验手机号长度
            if (phone.length() != 11) {
                ToastHelper.show("请填写正确的手机号码");
                return;
            }
            // The confirm dialog is kept in the field because the background task, the SMS
            // receiver and ActivateCodeTask all update the same dialog later.
            dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE);
            dialog.setTitleText("发送短信激活");
            dialog.setContentText("点击确定发送一条短信进行激活(费用由运营商收取)");
            dialog.setConfirmText("确定");
            // On confirm, the activation code request starts in the background while the same
            // dialog switches to a progress state.
            dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {

                    // Raw AsyncTask: doInBackground fetches the activation code off the UI thread,
                    // and onPostExecute handles it back on the UI thread.
                    new AsyncTask() {

                        @Override
                        protected Object doInBackground(Object[] params) {
                            return requestActivateCode((Void[]) params);
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                            handleActivateCodeResponse((Map<String, Object>) result);
                        }

                        protected Map<String, Object> requestActivateCode(Void... params) {
                            Map<String, Object> result = null;

                            // Request parameters: fixed appname, app key, app version and a data
                            // field holding a JSON object with loginId set to the phone number.
                            List<NameValuePair> paras = new ArrayList<NameValuePair>();
                            //封装data字段
                            JSONObject jsonData = new JSONObject();
                            try {
                                jsonData.put("loginId", phone);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            paras.add(new BasicNameValuePair("appname", "aliedu_android"));
                            paras.add(new BasicNameValuePair("appkey", ApiUrls.APP_KEY));
                            paras.add(new BasicNameValuePair("appver", SetupUtil.getAppVersion()));
                            paras.add(new BasicNameValuePair("data", jsonData.toString()));
                            // Returns null on no response, which leaves result null and leads to
                            // the generic activation failure message.
                            String returnXml = HttpHelper.get(ApiUrls.getAccountActiveCodeUrl(), paras);
                            if (returnXml != null) {
                                JSONObject returnObj = null;
                                try {
                                    returnObj = new JSONObject(returnXml);
                                    // getString also turns a numeric resultCode into text, so both
                                    // 200 and "200" compare equal to "200" later; missing fields
                                    // become empty strings.
                                    String resultCode = returnObj.has("resultCode") ? returnObj.getString("resultCode") : "";
                                    String activateCode = returnObj.has("data") ? returnObj.getString("data") : "";

                                    result = new HashMap<String, Object>();
                                    result.put("resultCode", resultCode);
                                    result.put("activateCode", activateCode);
                                    // Kept in the field so ActivateCodeTask can send it back when
                                    // checking whether activation succeeded.
                                    activeCode = activateCode;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            return result;
                        }

                        protected void handleActivateCodeResponse(Map<String, Object> result) {
                            if (result != null) {
                                // Only a 200 result leads to sending the SMS; the other known
                                // codes each show their own error text in the dialog.
                                if ("200".equals(result.get("resultCode"))) {//说明能够获取Activateode成功
                                    String simcardNum = "";
                                    // The operator lookup returns an Integer for a single SIM;
                                    // each of the three known values selects its own destination
                                    // number, and any other value leaves it empty.
                                    Object simcardInfo = TelephonyUtil.getSimOperatorTypeAsObject(getActivity());
                                    if (simcardInfo instanceof Integer) {
                                        switch ((Integer) simcardInfo) {
                                            case 1:
                                                Log.d("aliedu", "china mobile");
                                                simcardNum = "106575160704";
                                                break;
                                            case 2:
                                                Log.d("aliedu", "china tele");
                                                simcardNum = "106590256200";
                                                break;
                                            case 3:
                                                Log.d("aliedu", "china union");
                                                simcardNum = "10655059113";
                                                break;
                                        }
                                    } else if (simcardInfo instanceof MultiSimInfo) {
                                        // Multi-SIM results are only logged and leave the
                                        // destination empty, so the empty check below shows the
                                        // unrecognised SIM error.
                                        LogUtil.log("simcardInfo", "双卡手机，可能暂时无法通过发送短信激活");
                                    }  else if (simcardInfo instanceof SimInfo) {
                                        LogUtil.log("simcardInfo", "双卡手机，可能暂时无法通过发送短信激活");
                                    }

                                    // Without a destination no SMS is sent; otherwise the message
                                    // is the prefix jh001, a space, then the activation code.
                                    if (TextUtils.isEmpty(simcardNum)) {
                                        openImageEditor("未识别sim卡");
                                    } else {
                                        sendSms(simcardNum, "jh001" + " " + result.get("activateCode"));
                                    }
                                } else if ("1001".equals(result.get("resultCode"))) {

                                    openImageEditor("参数错误:1001");
                                    return;
                                } else if ("1002".equals(result.get("resultCode"))) {

                                    openImageEditor("系统错误:1002");
                                    return;
                                } else if ("1125".equals(result.get("resultCode"))) {

                                    openImageEditor("账号不存在:1125");
                                    return;
                                } else if ("1407".equals(result.get("resultCode"))) {

                                    // Code 1407 means the account is already active, so the dialog
                                    // turns into a success prompt whose next action goes straight
                                    // to onCodeVerified.
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                                        dialog.setTitleText("账号已经激活");
                                        dialog.setContentText("您已成功激活，点击下一步继续操作");
                                        dialog.setConfirmText("下一步");
                                        dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                ((LoginActivity) mActivity).onCodeVerified(verifyType, phoneEditText.getText().toString());
                                                codeEditText.setText("");
                                                dialog.dismiss();
                                            }
                                        });
                                    }
                                    return;
                                } else {
                                    openImageEditor("未知错误 " + result.get("resultCode"));
                                    return;
                                }
                            } else {

                                // A null result comes from a missing response or a JSON parse
                                // failure in requestActivateCode.
                                openImageEditor("激活失败：未知错误");
                            }
                        }
                    }.execute(new Void[0]);

                    // Runs right after execute on the UI thread, so the progress state is set
                    // before onPostExecute can change the dialog again.
                    dialog.changeAlertType(SweetAlertDialog.PROGRESS_TYPE);
                    dialog.setTitleText("激活中,请稍候");
                    dialog.setContentText(null);
                    dialog.setShowCancelButton(false);

                }
            });
            dialog.setCancelText("取消");
            dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    dialog.dismiss();
                }
            });
            dialog.show();

        }
    }

    /**
     * Turns the shared dialog into an error showing message, with a confirm action that closes it;
     * nothing happens if the dialog is not showing.
     */
    private void openImageEditor(String message) {
        if (dialog != null && dialog.isShowing()) {
            dialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
            dialog.setTitleText(message);
            dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Handles both SMS broadcasts: a successful send records sendTime and starts polling, a
     * generic failure marks the dialog as failed, and delivery results are read but not acted on.
     */
    class SmsStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getResultCode holds the status the SMS service set on the sent PendingIntent
            // broadcast.
            if (intent.getAction().equals(SMS_SEND_ACTION_NAME)) {
                try {

                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            Log.d("aliedu", "remote has received sms");
                            // sendTime must be set before startCodeQuery, because the polling task
                            // compares the current time against it to decide whether to retry.
                            sendTime = System.currentTimeMillis();
                            startCodeQuery();
                            break;
                        // Assumes the dialog exists, which holds when the SMS was sent from the
                        // manual activation flow.
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                            dialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                            dialog.setTitleText("短信发送失败");
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            } else if (intent.getAction().equals(SMS_DELIVERED_ACTION_NAME)) {
                try {

                    // Delivery status is read but every value falls to the default case.
                    switch (getResultCode()) {
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }
    }

    /**
     * Sends message to phoneNumber and asks the SMS service to broadcast the send and delivery
     * status on the two custom actions; any exception is reported with a toast.
     */
    public void sendSms(String phoneNumber, String message) {
        SmsManager smsManager = SmsManager.getDefault();
        try {
            Intent ii = new Intent(SMS_SEND_ACTION_NAME);
            Intent dd = new Intent(SMS_DELIVERED_ACTION_NAME);

            // Both PendingIntents use request code 0 but carry different actions, so they are
            // distinct and the status broadcasts stay apart.
            PendingIntent sentPI = PendingIntent.getBroadcast(getActivity().getApplicationContext(), 0,
                    ii, 0);
            PendingIntent deliveredPI = PendingIntent.getBroadcast(getActivity().getApplicationContext(), 0,
                    dd, 0);
            // No service center address is given, so the default one is used.
            smsManager.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "短信发送失败，请检查是系统否限制本应用发送短信", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    private void noopMessage(String message) {
    }


    /**
     * Requests a code by phone, with the API chosen by verifyType; the send button is disabled
     * until the response arrives.
     */
    private void requestVerifyCode() {
        if (sending) {
            return;
        }
        // Disabling here blocks repeated taps while the request is running;
        // handleVerificationCodeResponse enables it again.
        sendCodeButton.setEnabled(false);

        final String phone = phoneEditText.getText().toString();

        if (phone != null) {


            // Raw AsyncTask: the request runs in the background and handleVerificationCodeResponse
            // runs on the UI thread.
            new AsyncTask() {

                @Override
                protected Object doInBackground(Object[] params) {
                    return requestVerificationCode((Void[]) params);
                }

                @Override
                protected void onPostExecute(Object result) {
                    handleVerificationCodeResponse((Map<String, Object>) result);
                }

                protected Map<String, Object> requestVerificationCode(Void... params) {
                    Map<String, Object> result;
                    // Changing phone uses the token-based request, forgotten password uses
                    // CHANGE_PASSWORD_TYPE and every other type uses ACTIVE_ACCOUNT_TYPE.
                    if (verifyType == TYPE_CHANGE_PHONE) {
                        result = AliEduHttpUtils.getActiveCodeByToken(phone);
                    } else if (verifyType == TYPE_FORGET_PASSWORD) {
                        result = AliEduHttpUtils.getActiveCodeOfType(phone, CHANGE_PASSWORD_TYPE);
                    } else {
                        result = AliEduHttpUtils.getActiveCodeOfType(phone, ACTIVE_ACCOUNT_TYPE);
                    }
                    return result;
                }

                protected void handleVerificationCodeResponse(Map<String, Object> result) {
                    try {
                        // Re-enabled first so every response path, failures included, leaves the
                        // button usable unless a countdown is started.
                        sendCodeButton.setEnabled(true);
                        if (result != null) {

                            // The whole response is stored in the account model before the result
                            // code is checked.
                            AliEduAccountModel.getInstance().setData(result);
                            // A successful send starts the host's countdown, which drives the
                            // button's remaining-seconds text.
                            if (AliEduHttpUtils.isSuccess(result) && hostActivity != null) {
                                hostActivity.startCountdown();
                            }

                            // Code 1114 means a code cannot be sent to this number; a dialog
                            // titled for the current mode is shown and the generic error check is
                            // skipped by returning.
                            if ("1114".equals(result.get("resultCode"))) {
                                String body = "";
                                if (verifyType == TYPE_CHANGE_PHONE) {
                                    body = "无法发送验证码到该手机账号，请联系管理员";
                                    SetupUtil.showMessageDialog(getString(R.string.edu_settings_modify_cell_phone_num), body, getActivity(), null);
                                    return;
                                } else if (verifyType == TYPE_ACTIVATE) {
                                    body = "无法发送验证码到该手机账号，请联系管理员";
                                    SetupUtil.showMessageDialog(getString(R.string.edu_activate_account), body, getActivity(), null);
                                    return;
                                } else if (verifyType == TYPE_FORGET_PASSWORD) {
                                    body = "无法发送验证码到该手机账号，请联系管理员";
                                    SetupUtil.showMessageDialog(getString(R.string.edu_forget_password), body, getActivity(), null);
                                    return;
                                }
                            }
                        }
                        // All other outcomes, including a null result, pass through the shared
                        // error check as a Bundle.
                        SetupUtil.checkResultError(
                                AliEduHttpUtils.toBundle(result, null),
                                getActivity(),
                                getString(R.string.activate_account_send_sms_button));
                    } catch (Exception e) {
                        LogUtil.log("VerifyCodeFragment", "getVerificationCode onPostExecute Exception=" + e.toString());
                    }
                }
            }.execute(new Void[0]);
        }
        // Focus moves to the code field as soon as the request starts, without waiting for the
        // answer.
        codeEditText.requestFocus();
        showKeyboard(codeEditText);
    }

    /**
     * Shows the remaining countdown seconds followed by the resend text and keeps the button
     * disabled, for example "30" plus the suffix at 30 seconds.
     */
    public void getOutputUri(int reduce) {
        //设置验证码按钮剩余时间
        sendCodeButton.setText(reduce + getString(R.string.edu_activate_button_resend_text));
        sendCodeButton.setEnabled(false);
    }

    /**
     * Resets the button to its default send label and enables it.
     */
    public void launchCamera() {
        sendCodeButton.setText(R.string.activate_account_send_sms_button);
        sendCodeButton.setEnabled(true);
    }

    /**
     * Binds the new phone number to the account using the password and code; on a 200 response the
     * local account is updated and a success dialog is shown.
     */
    private void bindPhoneNumber(final String phone, final String password, final String validCode) {

        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return requestChangeAccount((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                handleChangeAccountResponse((Map<String, Object>) result);
            }

            protected Map<String, Object> requestChangeAccount(Void... params) {
                return AliEduHttpUtils.changeAccount(phone, password, validCode);
            }

            protected void handleChangeAccountResponse(Map<String, Object> result) {
                try {
                    // On success the new number is written as both account and mobile before the
                    // model is saved, so saved and displayed data match the new number.
                    if (result != null && "200".equals(result.get("resultCode"))) {
                        result.put("account", phone);
                        result.put("mobile", phone);
                        AliEduAccountModel.getInstance().setData(result);
                        AliEduAccountModel.getInstance().saveAccount();
                        ContactsAccountManager.refreshCurrentAccount(getActivity(), false);
                        SetupUtil.saveLastLoginAccount(phone);
                        // In change-phone mode the host is assumed to be a SettingActivity whose
                        // account fragment receives the new number.
                        if (verifyType == TYPE_CHANGE_PHONE) {
                            ((SettingActivity) getActivity()).getAccountFragment().openImageEditor(phone);
                        }
                        // Confirming the success dialog calls onBackPressed to leave this screen.
                        SetupUtil.showMessageDialog(R.string.edu_settings_modify_cell_phone_num,
                                R.string.edu_set_success,
                                getActivity(),
                                new SetupUtil.ActionDoneCallBack() {
                                    @Override
                                    public void onActionDone(int resultCode, Bundle result) {
                                        getActivity().onBackPressed();
                                    }
                                });
                    }
                    // Runs for every result after the success branch, so failures reach the shared
                    // error handling.
                    SetupUtil.checkResultError(
                            AliEduHttpUtils.toBundle(result, null),
                            getActivity(),
                            getString(R.string.edu_settings_modify_cell_phone_num));
                } catch (Exception e) {
                    LogUtil.logException(e);
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Checks the entered code with the server and reports to callback with 1 for a 200 result or
     * -1 with the response as a Bundle.
     */
    private void checkVerifyCode(final SetupUtil.ActionDoneCallBack callback) {
        final String phone = phoneEditText.getText().toString();
        final String validCode = codeEditText.getText().toString();
        // Progress is shown before the request and hidden first thing in the response handler.
        toggleProgress(true);

        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return requestCheckActiveCode((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                handleCheckActiveCodeResponse((Map<String, Object>) result);
            }

            protected Map<String, Object> requestCheckActiveCode(Void... params) {
                return AliEduHttpUtils.checkActiveCode(phone, validCode);
            }

            protected void handleCheckActiveCodeResponse(Map<String, Object> result) {
                toggleProgress(false);
                // The response and the phone as account are stored in the model whether or not the
                // check succeeded.
                AliEduAccountModel.getInstance().setData(result);
                AliEduAccountModel.getInstance().setData("account", phone);
                // With a callback both branches return, so the shared error check below only runs
                // when callback is null.
                if (result != null && "200".equals(result.get("resultCode"))) {
                    if (callback != null) {
                        callback.onActionDone(1, null);
                        return;
                    }
                } else {
                    if (callback != null) {
                        callback.onActionDone(-1, AliEduHttpUtils.toBundle(result, null));
                        return;
                    }
                }
                SetupUtil.checkResultError(
                        AliEduHttpUtils.toBundle(result, null),
                        getActivity(),
                        getString(R.string.edu_activate_account));
            }
        }.execute(new Void[0]);
    }

    @Override
    public void onBackClick(View v) {
        // Hides the keyboard before leaving so it does not stay open over the previous screen.
        hideKeyboard(phoneEditText);
        mActivity.onBackPressed();
    }

    @Override
    public void onNextClick(View v) {
        hideKeyboard(phoneEditText);
        // Change phone needs a non-empty password before binding; the other modes verify the code
        // and hand the result to the host LoginActivity.
        if (verifyType == TYPE_CHANGE_PHONE) {
            if (passwordEditText.getText().toString().length() == 0) {
                Toast.makeText(getActivity(), getString(R.string.edu_settings_input_password), Toast.LENGTH_SHORT).show();
                return;
            }
            bindPhoneNumber(phoneEditText.getText().toString(), passwordEditText.getText().toString(), codeEditText.getText().toString());
        } else {
            // On success the host moves on and the code field is cleared; on -1 only error code
            // 1115 shows its own dialog.
            checkVerifyCode(new SetupUtil.ActionDoneCallBack() {
                @Override
                public void onActionDone(int resultCode, Bundle result) {
                    if (resultCode == 1) {
                        ((LoginActivity) mActivity).onCodeVerified(verifyType, phoneEditText.getText().toString());
                        codeEditText.setText("");
                    } else if (resultCode == -1 && result != null) {
                        // The key matches the resultCode entry of the response converted by
                        // toBundle.
                        String errorCode = result.getString("resultCode");
                        if (errorCode != null) {
                            if ("1115".equals(errorCode)) {
                                SetupUtil.showMessageDialog(R.string.edu_login_check_code_error_title, R.string.edu_login_activate_code_error_message, getActivity());
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void showKeyboard(final View v) {
        // Waits 200 ms on a worker thread, then shows the keyboard on the UI thread, since
        // InputMethodManager calls for a view must run there.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // An interrupted sleep is only printed and the keyboard is not shown.
                    Thread.sleep(200);

                    mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            InputMethodManager inputManager = (InputMethodManager) mActivity.getApplicationContext()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.showSoftInput(v, 0);
                        }

                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    @Override
    public void hideKeyboard(View view) {
        // Uses the window token of the given view, so any view attached to this window can be
        // passed.
        InputMethodManager inputManager = (InputMethodManager) mActivity.getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(
                view.getApplicationWindowToken(), 0);
    }

    /**
     * Sliding is allowed from any touch point.
     */
    @Override
    public boolean canSlide(float x, float y) {
        return true;
    }

    /**
     * Starts one status check, first cancelling any task still running so only one poll is active.
     */
    private void startCodeQuery() {
        cancelCodeQuery();
        activateCodeTask = new ActivateCodeTask(getActivity());
        activateCodeTask.execute();
    }

    /**
     * Cancels the tracked task and clears the field; with no task it does nothing.
     */
    private void cancelCodeQuery() {
        if (activateCodeTask != null) {
            activateCodeTask.cancel(true);
            activateCodeTask = null;
        }
    }

    /**
     * Polls the server for the account activation status after the SMS was sent; onPostExecute
     * either finishes the dialog or starts a new poll through startCodeQuery.
     */
    private class ActivateCodeTask extends AsyncTask<Object, Integer, Object> {
        private Context context;

        public ActivateCodeTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // An empty or null string comes from a missing response or an exception in
            // doInBackground and goes to the retry branch at the end.
            if (!TextUtils.isEmpty((String) o)) {
                Log.d("aliedu", "code result" + o);

                int code = 0;
                String msg = null;
                String data = null;
                try {
                    JSONObject dataObj = new JSONObject((String) o);
                    // Missing fields default to 0 and empty strings; a parse failure leaves code
                    // at 0, so the response counts as not activated.
                    code = dataObj.has("resultCode") ? dataObj.getInt("resultCode") : 0;
                    msg = dataObj.has("resultMsg") ? dataObj.getString("resultMsg") : "";
                    data = dataObj.has("data") ? dataObj.getString("data") : "";
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // On 200 the data field is stored as initSessionId together with the phone as
                // account, and the dialog offers the next step to onCodeVerified.
                if (200 == code) {
                    AliEduAccountModel model = ModelManager.getInstance(Email.instance).getAccountModel();
                    model.setData("initSessionId", data);
                    model.setData("account", phoneEditText.getText().toString());
                    dialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                    dialog.setTitleText("激活成功");
                    dialog.setContentText("您已成功激活，点击下一步继续操作");
                    dialog.setConfirmText("下一步");
                    dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            ((LoginActivity) mActivity).onCodeVerified(verifyType, phoneEditText.getText().toString());
                            codeEditText.setText("");
                            dialog.dismiss();
                        }
                    });
                } else {
                    // Retries at once while under 5 seconds have passed since the SMS was sent;
                    // for example a reply at 1.2 s polls again, while one at 5.3 s shows the
                    // server message or a generic failure.
                    if (System.currentTimeMillis() - sendTime < 5 * 1000) {//5秒内再轮询一次
                        Log.d("aliedu", "try again");
                        startCodeQuery();
                    } else {
                        dialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                        dialog.setContentText(null);
                        if (TextUtils.isEmpty(msg)) {
                            dialog.setTitleText("激活失败");
                        } else {
                            dialog.setTitleText(msg);
                        }
                        dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                dialog.dismiss();
                            }
                        });
                    }
                }
            } else {
                Log.d("aliedu", "code result is null");
                // Same 5-second window as above for empty responses; after it ends the dialog
                // shows a failure with no confirm action of its own.
                if (System.currentTimeMillis() - sendTime < 5 * 1000) {//5秒内再轮询一次
                    Log.d("aliedu", "try again");
                    startCodeQuery();
                } else {
                    dialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                    dialog.setTitleText("激活失败，请稍候再试");
                    dialog.setContentText(null);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Sends the same fixed app parameters as the code request, with data holding loginId
            // and the stored activeCode as JSON.
            List<NameValuePair> paras = new ArrayList<NameValuePair>();
            String result = "";
            String loginId = phoneEditText.getText().toString();
            Map<String, String> data = new HashMap<String, String>();
            data.put("loginId", loginId);
            // activeCode comes from the earlier requestActivateCode call, so the check has to
            // follow that request.
            data.put("activeCode", activeCode);
            String jsonData = JsonUtils.toJson(data);
            paras.add(new BasicNameValuePair("appname", "aliedu_android"));
            paras.add(new BasicNameValuePair("appkey", ApiUrls.APP_KEY));
            paras.add(new BasicNameValuePair("appver", SetupUtil.getAppVersion()));
            paras.add(new BasicNameValuePair("data", jsonData));
            try {
                HttpResponse response = null;
                // A null response leaves result as an empty string, which onPostExecute treats
                // like a failed check.
                response = GanHttpClient.get(ApiUrls.getCheckAccountActiveUrl(), paras);
                if (response != null) {
                    result = EntityUtils.toString(response.getEntity(), "utf-8");
                    Log.d("aliedu", "result = " + result);

                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including reading the body, returns null, handled the same way as
                // an empty result.
                result = null;
            }
            return result;
        }
    }
}
