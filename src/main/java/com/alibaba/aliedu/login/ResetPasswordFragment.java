/*
 * Shows a password screen in one of two modes, chosen by whether the fragment has arguments:
 * changing a known password (old, new and confirm fields) or setting one after verification (new
 * and confirm fields plus a notice with the phone number). Text watchers store a Boolean tag on
 * each field and call pickImageFromGallery, which shows the close button only when all shown
 * fields pass. The new-password watcher also rates strength. onNextClick checks that the two new
 * entries match and are not rated weak. It then either sends old and new passwords through
 * submitPasswordChange, or, in launchCamera, posts the new password with a session ticket, logs
 * in, saves the account, syncs contacts and lets resultHandler finish setup.
 */
package com.alibaba.aliedu.login;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.setup.SetupData;
import com.alibaba.aliedu.activity.setup.SetupUtil;
import com.alibaba.aliedu.activity.setup.settings.SimpleTextWatcher;
import com.alibaba.aliedu.connect.AliEduHttpUtils;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.controller.ContactControllerCallback;
import com.alibaba.aliedu.fragment.BaseSlideFragment;
import com.alibaba.aliedu.message.view.SweetAlertDialog;
import com.alibaba.aliedu.modle.AliEduAccountModel;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.util.AsyncTaskCompat;
import com.alibaba.aliedu.util.ToastHelper;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.taobao.statistic.TBS;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResetPasswordFragment extends BaseSlideFragment {

    /**
     * Each of the three fields keeps a Boolean tag saying whether its text is long enough;
     * pickImageFromGallery reads only these tags, never the text.
     */
    private EditText              oldPasswordEdit;
    private EditText              newPasswordEdit;
    private EditText              confirmPasswordEdit;

    /**
     * Set in syncDomainThenContinue for any verify type other than 1, and read by resultHandler to
     * choose between showing the account head screen and restarting to the welcome screen.
     */
    private boolean               needsRelogin;
    private String                phoneNumber;

    /**
     * Accepts 6 to 16 letters or digits that are neither all digits nor all letters, so "abc123"
     * passes while "abcdef" and "abc!23" do not.
     */
    private static final String passwordRegex = "^(?![0-9]+$)(?![a-zA-Z]+$)" + "[0-9A-Za-z]{6,16}$";

    private TextView passwordStrengthView;

    /**
     * Stays -1 without arguments. Since Bundle.getInt returns 0 for a missing key, any argument
     * bundle makes hasVerifyType true, even one without "verifyType".
     */
    private int mVerifyType = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createPage(ResetPasswordFragment.class.getSimpleName());
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // All three tags start false, so the close button starts hidden until the watchers report
        // valid input.
        setCloseVisible(false);

        View view = inflater.inflate(R.layout.aliedu20_reset_password, null);

        if (getArguments() != null) {
            mVerifyType = getArguments().getInt("verifyType");
        }

        // Without a verify type, the user must prove the old password, so its row is shown and
        // focused. In the other branch, getArguments is known to be non-null because hasVerifyType
        // needs it.
        if (!hasVerifyType()) {
            View oldPasswordLayout = view.findViewById(R.id.vg_old_password);
            oldPasswordLayout.setVisibility(View.VISIBLE);
            oldPasswordEdit = (EditText) oldPasswordLayout.findViewById(R.id.et_edit);
            oldPasswordEdit.setTag(false);
            oldPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            oldPasswordEdit.setHint(R.string.edu_login_old_password);

            oldPasswordEdit.requestFocus();
            showKeyboard(oldPasswordEdit);
            oldPasswordEdit.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    String str = s.toString();
                    // Any non-empty old password counts as filled; length rules apply only to the
                    // new fields.
                    oldPasswordEdit.setTag(str.length() > 0);
                    pickImageFromGallery();
                }
            });
        } else {
            phoneNumber = getArguments().getString("phoneNumber");
            TextView tvNotice = (TextView) view.findViewById(R.id.tv_notice);
            tvNotice.setText("您可以用手机号 " + phoneNumber + " 登录师生家校");
            tvNotice.setVisibility(View.VISIBLE);
        }

        final Pattern specialCharPattern = Pattern.compile("[^A-Za-z0-9]+$");//非字母、非数字 ^A-Za-z0-9
        final Pattern upperCharPattern = Pattern.compile("^[A-Z]+$");  //纯大写字母
        final Pattern lowerCharPattern = Pattern.compile("^[a-z]+$");  //纯小写字母
        final Pattern numCharPattern = Pattern.compile("^\\d{5,}$"); //纯数字
        final Pattern letterNumberCharPattern = Pattern.compile("^[a-zA-Z0-9]+$"); //数字加字母
        final Pattern letterCharPattern = Pattern.compile("^[A-Za-z]+$");//字母：
        final Pattern symbolCharPattern = Pattern.compile("[A-Za-z0-9`~!@#$%^&*()+=|{}':" +
                ";',\\[\\].<>/-_?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]+$");//符号, 包括标点
        final Pattern specialPattern = Pattern.compile("[^0-9]+$");//非数字
        final Pattern specialLetterPattern = Pattern.compile("[^A-Za-z]+$");//非字母

        View passwordLayout = view.findViewById(R.id.vg_new_password);
        passwordStrengthView = (TextView) passwordLayout.findViewById(R.id.password_strength); //密码强度
        newPasswordEdit = (EditText) passwordLayout.findViewById(R.id.et_edit);
        newPasswordEdit.setTag(false);
        newPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        newPasswordEdit.setHint("密码6～16位，数字、字母、符号组合");
        newPasswordEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);

                // The label is hidden for empty text but is still set below, so an empty field
                // leaves it reading the weak rating.
                if (s.length() > 0) {
                    passwordStrengthView.setVisibility(View.VISIBLE);
                } else {
                    passwordStrengthView.setVisibility(View.GONE);
                }

                // Rates strength with whole-string matches(). "abcdef" (all lowercase) and
                // "123456" (all digits) are weak; "abc123" (letters and digits only) and "abc!@#"
                // (no digits) are medium; "abc12!" fits none of the earlier checks and is strong.
                // Five characters or fewer are always weak.
                if (s.length() <= 5) {
                    passwordStrengthView.setText("弱");
                    passwordStrengthView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.password_low), null, null, null);
                } else if (s.length() > 5) {
                    Matcher m1 = specialCharPattern.matcher(s);
                    Matcher m2 = upperCharPattern.matcher(s);
                    Matcher m3 = lowerCharPattern.matcher(s);
                    Matcher m4 = numCharPattern.matcher(s);
                    Matcher m5 = letterNumberCharPattern.matcher(s);
                    Matcher m6 = specialPattern.matcher(s);
                    Matcher m7 = letterCharPattern.matcher(s);
                    Matcher m8 = specialLetterPattern.matcher(s);
                    // Weak when the text is made of a single class: all non-alphanumerics, all
                    // upper case, all lower case, five or more digits, or all letters.
                    if (m1.matches() || m2.matches() || m3.matches() || m4.matches() || m7.matches()) {
                        passwordStrengthView.setText("弱");
                        passwordStrengthView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.password_low), null, null, null);
                    } else if (m5.matches() || m6.matches() || m8.matches()) {
                        passwordStrengthView.setText("中");
                        passwordStrengthView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.password_mid), null, null, null);
                    } else {
                        passwordStrengthView.setText("强");
                        passwordStrengthView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.password_strong), null, null, null);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Removes the character at index 16, so a 17th typed character is dropped.
                // Changing s inside afterTextChanged runs the watcher again, so a longer paste is
                // trimmed one character per pass until 16 remain.
                if (s.toString().length() > 16) {
                    s = s.delete(16, 17);
                }

                String str = s.toString();
                // Six characters is the minimum for both new fields. Together with the
                // 16-character cut this matches the 6 to 16 range in the hint.
                newPasswordEdit.setTag(str.length() >= 6);
                pickImageFromGallery();
            }
        });
        // In verify mode the old-password row stays hidden, so focus starts on the new password
        // and its top divider is shown in place of the row above.
        if (hasVerifyType()) {
            newPasswordEdit.requestFocus();
            showKeyboard(newPasswordEdit);
            View topLineView = passwordLayout.findViewById(R.id.tv_top_line);
            topLineView.setVisibility(View.VISIBLE);
        }

        View secondPasswordLayout = view.findViewById(R.id.vg_new_password_again);
        confirmPasswordEdit = (EditText) secondPasswordLayout.findViewById(R.id.et_edit);
        confirmPasswordEdit.setTag(false);
        confirmPasswordEdit
                .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmPasswordEdit.setHint(R.string.edu_login_confirm_password);
        confirmPasswordEdit.addTextChangedListener(new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Same 16-character trimming as the new-password field, so both new entries are
                // held to the same limit.
                if (s.toString().length() > 16) {
                    s = s.delete(16, 17);
                }
                String str = s.toString();
                confirmPasswordEdit.setTag(str.length() >= 6);
                pickImageFromGallery();
            }
        });
        View bottomLineView = secondPasswordLayout.findViewById(R.id.tv_bottom_line);
        // Sets the bottom divider of the last row to span the full width.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) bottomLineView.getLayoutParams();
        lp.leftMargin = 0;
        bottomLineView.setLayoutParams(lp);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the title changes between the two modes; the cancel and done buttons are the same.
        if (!hasVerifyType()) {
            setTitleBarButtons(R.string.cancel_action,
                    R.string.edu_settings_item_reset_password, R.string.edu_settings_done);
        } else {
            setTitleBarButtons(R.string.cancel_action,
                    R.string.edu_settings_modify_password, R.string.edu_settings_done);
        }
    }

    /**
     * Combines the field tags. In verify mode the old field was never set up, so its part stays
     * true. For example, old "x", new "abcdef" and confirm "abc" keep the button hidden until the
     * confirm field reaches six characters.
     */
    private void pickImageFromGallery() {
        Boolean oldOK = true;
        if (!hasVerifyType()) {
            oldOK = (Boolean) oldPasswordEdit.getTag();
        }
        Boolean newOK = (Boolean) newPasswordEdit.getTag();
        Boolean newOK2 = (Boolean) confirmPasswordEdit.getTag();

        if (oldOK && newOK && newOK2) {
            setCloseVisible(true);
        } else {
            setCloseVisible(false);
        }
    }

    /**
     * Compares the raw texts and shows a toast on mismatch, so callers only have to branch on the
     * result.
     */
    private boolean passwordsMatch() {

        boolean bln = newPasswordEdit.getText().toString()
                .equals(confirmPasswordEdit.getText().toString());

        if (!bln) {
            Toast.makeText(getActivity(), R.string.edu_settings_new_password_disaccord,
                    Toast.LENGTH_SHORT).show();
        }
        return bln;
    }

    @Override
    public void onBackClick(View v) {
        hideKeyboard(v);
        mActivity.onBackPressed();
    }

    @Override
    public void onNextClick(View v) {
        // Order matters: matching is checked first, then the strength label. The label reflects
        // only the new-password field, which at this point equals the confirm field.
        if (passwordsMatch()) {
            hideKeyboard(v);

            // The label text is compared with the weak rating set by the watcher. This blocks, for
            // example, "abcdefgh" even though it is long enough to enable the button.
            if (passwordStrengthView != null && passwordStrengthView.getText().equals("弱")) {
                ToastHelper.show("密码必须为6~16位字符, 并且满足“字母、数字、符号”任意两种或以上组合");
                return;
            }

            if (!hasVerifyType()) {
                // Sends the confirm text as the new password; it has just been shown to equal the
                // new-password text.
                submitPasswordChange(oldPasswordEdit.getText().toString(), confirmPasswordEdit.getText().toString());
            } else {
               launchCamera();
            }
        }
    }

    //修改密码
    private void submitPasswordChange(String oldPassword, String newPassword) {
        toggleProgress(true);
        // The callback's result 1 means success. Otherwise, a "net_error_key" in extra marks a
        // network failure, and any other failure carries a numeric "resultCode" string in extra.
        ModelManager.getInstance(Email.instance).getAccountModel().modifyPassword(oldPassword, newPassword, new SetupUtil.ActionDoneCallBack() {
            @Override
            public void onActionDone(int result, Bundle extra) {
                toggleProgress(false);
                if (result == 1) {
                    // On success the dialog's callback pops back to the previous screen.
                    // runOnUiThread is used because that callback is not assumed to arrive on the
                    // UI thread.
                    SetupUtil.showMessageDialog(R.string.edu_settings_modify_password, R.string.edu_settings_modify_password_ok, getActivity(), new SetupUtil.ActionDoneCallBack() {
                        @Override
                        public void onActionDone(int result, Bundle extra) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.onBackPressed();
                                }
                            });
                        }
                    });
                    SetupUtil.checkResultError(extra, getActivity(), getString(R.string.edu_settings_modify_password));

                } else if (extra.containsKey("net_error_key")) {
                    SetupUtil.checkResultError(extra, getActivity(), getString(R.string.edu_settings_modify_password));

                } else {
                    String resultError = extra.getString("resultCode");
                    // On this code the user is sent back to the old-password field with the
                    // keyboard open to retry. Other codes get a generic failure dialog.
                    if (Integer.valueOf(resultError) == 1112) {   //1112	原密码错误
                        SetupUtil.showMessageDialog(R.string.edu_settings_modify_password, R.string.edu_settings_ori_password_incorrect, getActivity(), new SetupUtil.ActionDoneCallBack() {
                            @Override
                            public void onActionDone(int result, Bundle extra) {
                                oldPasswordEdit.requestFocus();//使第一个如输
                                showKeyboard(oldPasswordEdit);
                            }
                        });
                        return;
                    } else {
                        SetupUtil.showMessageDialog(R.string.edu_settings_modify_password, R.string.edu_settings_modify_password_failed, getActivity());
                    }
                }
            }
        });
    }

    /**
     * Used in verify mode. It reads the ticket stored under "initSessionId" by the earlier
     * verification step and uses the new-password field, not the confirm field.
     */
    public void launchCamera() {

        final AliEduAccountModel aliEduAccountModel = ModelManager.getInstance(Email.instance).getAccountModel();
        final String ticket = aliEduAccountModel.getDataString("initSessionId");
        final String password = newPasswordEdit.getText().toString();

        // A blocking progress dialog without a cancel button. Every path below dismisses it before
        // showing a result dialog.
        final SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
        dialog.setTitleText("设置中,请稍候");
        dialog.setContentText(null);
        dialog.setShowCancelButton(false);
        dialog.show();

        new AsyncTask<Void, Void, Map<String, Object>>() {
            @Override
            protected Map<String, Object> doInBackground(Void... params) {
                // Runs the network call off the UI thread. A null map is treated as a network
                // failure in handleInitResult.
                return AliEduHttpUtils.initPassword(password, ticket);
            }

            @Override
            protected void onPostExecute(final Map<String, Object> map) {
                handleInitResult(map);
            }

            protected void handleInitResult(final Map<String, Object> map) {
                if (map == null) {
                    dialog.dismiss();
                    SetupUtil.showMessageDialog(R.string.edu_login_fail, R.string.edu_net_error_check_and_retry, getActivity());
                    return;
                }

                // Compares with the string "200", so success needs resultCode to be stored as a
                // String in the returned map.
                if ("200".equals(map.get("resultCode"))) {

                    // Cleared as LoginFragment does before signing in, so saving the model does not
                    // write to the unsaved setup account it started with.
                    aliEduAccountModel.cleanModel();
                    // The server's reply is copied into the model and the new password is added,
                    // so loginAndSaveAccount can sign in with them.
                    ModelManager.getInstance(Email.instance).getAccountModel().setData(map);
                    ModelManager.getInstance(Email.instance).getAccountModel().setData("password", password);

                    if (aliEduAccountModel != null) {
                        aliEduAccountModel.loginAndSaveAccount(new SetupUtil.ActionDoneCallBack() {
                            @Override
                            public void onActionDone(int result, Bundle extra) {
                                dialog.dismiss();
                                if (result == 1) {
                                    SetupUtil.showMessageDialog(R.string.edu_settings_modify_password,
                                            R.string.edu_settings_reset_password_ok,
                                            getActivity(), new SetupUtil.ActionDoneCallBack() {
                                                @Override
                                                public void onActionDone(int result, Bundle extra) {
                                                    // Runs on the UI thread, then moves on to the
                                                    // contact and domain sync that ends in
                                                    // resultHandler.
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            EmailContent.count(getActivity(), Account.CONTENT_URI);
                                                            syncDomainThenContinue();
                                                        }
                                                    });
                                                }
                                            });
                                } else {
                                    SetupUtil.showMessageDialog(R.string.edu_settings_modify_password,
                                            R.string.edu_settings_modify_password_failed, getActivity());
                                }
                                // Called after both branches, so any error details in extra are
                                // also reported.
                                SetupUtil.checkResultError(extra, getActivity(),
                                        getString(R.string.edu_settings_modify_password));
                            }
                        });
                    }
                } else {
                    dialog.dismiss();
                    SetupUtil.showMessageDialog(R.string.edu_settings_modify_password,
                            R.string.edu_settings_modify_password_failed, getActivity());
                }
            }
        }.execute();
    }

    /**
     * Starts a background contact sync whose ContactSyncCallback posts message 111 or 112 to
     * resultHandler. Type 1 shows progress and clears both static relogin flags; other types set
     * needsRelogin. The message is queued rather than handled inline, so the flag set after the
     * call is in place when the handler runs.
     */
    final void syncDomainThenContinue() {
        if (mVerifyType == 1) {
            toggleProgress(true);
            AliEduAccountModel.setDelAccountToReLogin(false);
            AliEduAccountModel.setLockToRelogin(false);
            ContactController.getInstance(getActivity()).syncInBackground(new ContactSyncCallback(), true);
        } else {
            ContactController.getInstance(getActivity()).syncInBackground(new ContactSyncCallback(), true);
            needsRelogin = true;
        }
    }

    /**
     * Every message hides the progress shown by syncDomainThenContinue. Message 111 means the sync
     * succeeded and 112 means it failed; any other value is ignored.
     */
    Handler resultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            toggleProgress(false);
            switch (msg.what) {
                case 111:
                    // When a relogin is pending inside LoginActivity, setup continues on the
                    // account head screen and the flag is reset. Otherwise setup is finished here,
                    // the app restarts to the welcome screen and this activity closes.
                    if (needsRelogin && mActivity instanceof LoginActivity) {
                        ((LoginActivity) mActivity).showSetAccountHeadFragment();
                        needsRelogin = false;
                    } else {
                        TBS.updateUserAccount(ModelManager.getInstance(getActivity()).getAccountModel().getDataString("account"));
                        finishAccountSetup();

                        // Reached with needsRelogin set only when the host is not a LoginActivity.
                        if (needsRelogin) {
                            AliEduAccountModel.getInstance().setShowMobile(false);
                        }

                        SetupUtil.restartToWelcome(getActivity());
                        getActivity().finish();
                    }
                    break;
                case 112:
                    ToastHelper.show(getString(R.string.edu_domain_init_error));
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Does nothing once the setup account is saved. Otherwise it fills the account from the model
     * and configures it with the master mail address and the new password. It then sets flags and
     * sync options and saves it on a thread pool.
     */
    private void finishAccountSetup() {

        final Account account = SetupData.getAccount();
        if (!account.isSaved()) {

            AliEduAccountModel.getInstance().fillAccount(account);

            String eMail = AliEduAccountModel.getInstance().getMasterMailAccount();
            SetupUtil.configureAccount(getActivity(), account, eMail, newPasswordEdit.getText().toString());

            // Finally, clear any security flags and write the Account to the database
            if ("eas".equals(account.mHostAuthRecv.mProtocol)) {
                account.setSyncKey(null);
            }
            // The value passed keeps every bit of getFlags() except 0x100 and forces 0x1 on. For example
            // 0x105 becomes 0x005 and 0x100 becomes 0x001.
            account.setFlags((account.getFlags() & ~0x101) | 0x1);
            account.setSyncInterval(account.getSyncInterval());
            account.setDeletePolicy(account.getDeletePolicy());
            account.setNewMessageCount(account.getNewMessageCount());

            if (account.mHostAuthRecv == null) {
                throw new IllegalStateException("in AccountSetupOptions with null mHostAuthRecv");
            }

            // Flag 0x10 is set on every account saved here; 0x20 and the policy are added only for
            // the "eas" protocol with a policy present.
            account.mFlags |= 0x10;
            if ("eas".equals(account.mHostAuthRecv.mProtocol) && SetupData.getPolicy() != null) {
                // If we have a security policy, we know it's exchange
                account.mFlags |= 0x20;
                account.mPolicy = SetupData.getPolicy();
            }
            // Only mail sync is turned on; contact and calendar sync are left off.
            account.mSyncEmail = 1;
            account.mSyncContacts = 0;
            account.mSyncCalendar = 0;

            account.mFlags |= 0x4000;

            // The database work runs on the shared thread pool, so the UI thread only starts it
            // before restarting to the welcome screen.
            AsyncTaskCompat.executeOnThreadPool(new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    saveAccountInBackground(params);
                    return null;
                }

                protected Void saveAccountInBackground(Void... params) {
                    FragmentActivity activity = getActivity();
                    // The account is marked for setup before the model is saved, in that order.
                    SetupUtil.markAccountForSetup(account, activity);
                    AliEduAccountModel.save();

                    return null;
                }
            });
        }
    }

    /**
     * True whenever arguments were supplied; see mVerifyType.
     */
    private boolean hasVerifyType() {
        return mVerifyType != -1;
    }


    @Override
    public boolean canSlide(float downX, float downY) {
        // Allows the slide gesture from any touch point.
        return true;
    }

    /**
     * Maps sync results onto handler messages: success becomes 111, and both a failed completion
     * and syncError become 112, which only shows a toast.
     */
    class ContactSyncCallback extends ContactControllerCallback {
        @Override
        public void syncDomainCompleted(boolean sucess) {
            super.syncDomainCompleted(sucess);
            resultHandler.sendEmptyMessage(sucess ? 111 : 112);
        }

        @Override
        public void syncError() {
            super.syncError();
            resultHandler.sendEmptyMessage(112);
        }
    }
}
