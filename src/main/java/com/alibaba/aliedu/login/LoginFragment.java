/*
 * Runs the login screen: it takes a phone number of up to 11 characters and a password of up to
 * 16, and enables login only when the account passes SetupUtil.isPhoneNumber and the password is
 * non-empty. A login goes through the shared account model. On success the fragment finds a mail
 * provider, loads guide items in a background task, then starts a contact sync. Each stage posts
 * to messageHandler: 113 when guide items arrive, then 111 or 112 when the sync ends, so account
 * setup and navigation run on the handler's thread. On failure, result codes are turned into error
 * dialogs or the account lock screen. When ApiUrls.IS_LOG_ENABLED is set, a spinner hidden until
 * an icon is tapped five times stores the server environment in preferences.
 */
package com.alibaba.aliedu.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.Welcome;
import com.alibaba.aliedu.activity.feed.FeedGuideActivity;
import com.alibaba.aliedu.activity.setup.AccountAutoCompleteAdapter;
import com.alibaba.aliedu.activity.setup.AccountSettingsDialogs;
import com.alibaba.aliedu.activity.setup.ProviderUtil;
import com.alibaba.aliedu.activity.setup.SetupData;
import com.alibaba.aliedu.activity.setup.SetupUtil;
import com.alibaba.aliedu.activity.setup.ValidateAccountLockActivity;
import com.alibaba.aliedu.activity.setup.settings.SimpleTextWatcher;
import com.alibaba.aliedu.connect.ApiUrls;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.controller.ContactControllerCallback;
import com.alibaba.aliedu.fragment.BaseFragment;
import com.alibaba.aliedu.modle.AliEduAccountModel;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.push.syncapi.entity.feed.GuideItem;
import com.alibaba.aliedu.push.syncapi.entity.feed.GuideResponseEntity;
import com.alibaba.aliedu.push.syncapi.service.FeedService;
import com.alibaba.aliedu.push.syncapi.service.SyncApiManager;
import com.alibaba.aliedu.util.AsyncTaskCompat;
import com.alibaba.aliedu.util.TimeUtil;
import com.alibaba.aliedu.util.ToastHelper;
import com.alibaba.aliedu.view.CustomDialog;
import com.alibaba.aliedu.view.DialogUtils;
import com.android.emailcommon.provider.Account;
import com.taobao.statistic.TBS;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens for focus on both inputs and for selections on the environment spinner. It also takes
 * clicks for every tappable view, through BaseFragment, and onClick tells the sources apart by
 * identity.
 */
public class LoginFragment extends BaseFragment implements View.OnFocusChangeListener, AdapterView.OnItemSelectedListener {
    /**
     * Both inputs are inflated with the same et_edit id inside their own containers, so each is
     * given its own distinct id here.
     */
    private static final int ACCOUNT_VIEW_ID = 10000;
    private static final int PASSWORD_VIEW_ID = 10001;

    public static final String PHONE_NUMBER_KEY = "phoneNumber";
    public static final String PASSWORD_KEY = "password";
    /**
     * Set only when ApiUrls.IS_LOG_ENABLED is on, the same condition under which the spinner that
     * calls onItemSelected is wired up.
     */
    private SharedPreferences prefs;

    private ArrayList<GuideItem> guideItems; // 导航页数据
    /**
     * Set true by message 113 when there are guide items not yet shown today for this account;
     * message 111 reads it to open the guide instead of restarting to the welcome screen.
     */
    private boolean needGuideSync;           // 是否显示导航页

    private Spinner environmentSpinner;
    private ImageView environmentIcon;

    private AccountAutoCompleteAdapter accountAdapter;
    private ImageView accountIcon;
    private ImageView passwordIcon;
    private ImageView accountClearIcon;
    private ImageView passwordClearIcon;
    private AutoCompleteTextView accountInput;
    private EditText passwordInput;
    private View accountContainer;
    private View passwordContainer;
    private Button loginButton;
    private TextView activateText;
    private TextView forgetText;
    /**
     * Counts taps on the environment icon and goes back to zero after the fifth tap.
     */
    private int environmentTapCount = 0;

    private CustomDialog loginDialog;
    /**
     * Provider found for the master mail domain, or the cloud mail provider when no match exists.
     */
    private ProviderUtil.ProviderInfo accountSetupResult;
    private boolean flagEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createPage(LoginFragment.class.getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.aliedu20_login_fragment, null);

        // When logging is off, the spinner and icon are never looked up and stay null, so the
        // environment branch in onClick never matches.
        if (ApiUrls.IS_LOG_ENABLED) {
            prefs = getActivity().getSharedPreferences("Email", 0);
            // The stored index, 0 to 2 in the order of the three labels, defaults to 0. It sets
            // both the spinner and Email.setEnvironment, so the chosen server survives restarts.
            int pos = prefs.getInt("environment", 0);
            environmentSpinner = (Spinner) root.findViewById(R.id.sp_environment);
            environmentSpinner.setOnItemSelectedListener(this);
            String[] values = {"正式环境", "预发环境", "测试环境"};
            ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, values);
            environmentSpinner.setAdapter(adapter);
            environmentSpinner.setSelection(pos, true);
            environmentIcon = (ImageView) root.findViewById(R.id.iv_icon);
            environmentIcon.setOnClickListener(this);
            Email.setEnvironment(pos);
        }

        accountContainer = root.findViewById(R.id.vg_account);
        accountInput = (AutoCompleteTextView) accountContainer.findViewById(R.id.et_edit);
        accountInput.setId(ACCOUNT_VIEW_ID);
        // Views read zero bounds before their first layout, so the text watcher below calls this
        // again once real positions exist.
        adjustDropDownPosition(accountContainer, accountInput);
        accountAdapter = new AccountAutoCompleteAdapter(getActivity(), null);
        accountInput.setAdapter(accountAdapter);
        // A threshold of 1 offers history suggestions from the first typed character.
        accountInput.setThreshold(1);
        accountIcon = (ImageView) accountContainer.findViewById(R.id.iv_icon);
        accountIcon.setImageResource(R.drawable.aliedu20_ic_edittext_account_normal);
        accountClearIcon = (ImageView) accountContainer.findViewById(R.id.iv_clear);

        passwordContainer = root.findViewById(R.id.vg_password);
        passwordInput = (EditText) passwordContainer.findViewById(R.id.et_edit);
        passwordInput.setId(PASSWORD_VIEW_ID);
        passwordIcon = (ImageView) passwordContainer.findViewById(R.id.iv_icon);
        passwordIcon.setImageResource(R.drawable.aliedu20_ic_edittext_password_normal);
        passwordClearIcon = (ImageView) passwordContainer.findViewById(R.id.iv_clear);

        // Opens a phone keypad for the account; the password flag combination masks the typed
        // text.
        accountInput.setInputType(InputType.TYPE_CLASS_PHONE);
        passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        accountInput.setHint(R.string.edu_settings_category_account);
        passwordInput.setHint(R.string.account_setup_basics_password_label);

        loginButton = (Button) root.findViewById(R.id.btn_login);
        activateText = (TextView) root.findViewById(R.id.tv_activate);
        forgetText = (TextView) root.findViewById(R.id.tv_forget);

        accountInput.addTextChangedListener(new SimpleTextWatcher() {
            // The history list is read once, when the watcher is built, and handed to the adapter
            // again on every edit.
            List<String> loginHistory = SetupUtil.getLoginHistoryList();

            public void afterTextChanged(Editable s) {
                adjustDropDownPosition(accountContainer, accountInput);

                List<String> data = new ArrayList<String>();
                // The clear icon appears only while the field both has text and has focus.
                if (s.length() > 0 && accountInput.hasFocus()) {
                    setAccountClearVisible(true);
                } else {
                    setAccountClearVisible(false);
                }

                // Deleting a character in afterTextChanged calls this watcher again, so an
                // 13-character paste is cut to 12, then to 11, over two nested calls.
                if (s.toString().length() > 11) {
                    s.delete(11, 12);
                }

                accountAdapter.setAllItems(loginHistory);
                accountAdapter.notifyDataSetChanged();

                // Every edit recomputes whether login is allowed and whether the icons are
                // highlighted.
                updateLoginButton();
                updateIcons();
            }
        });

        passwordInput.addTextChangedListener(new SimpleTextWatcher() {
            public void afterTextChanged(Editable s) {
                if (s.length() > 0 && passwordInput.hasFocus()) {
                    setPasswordClearVisible(true);
                } else {
                    setPasswordClearVisible(false);
                }

                // Same re-entrant trimming as the account field, capping the password at 16
                // characters.
                if (s.toString().length() > 16) {
                    s.delete(16, 17);
                }

                updateLoginButton();
                updateIcons();
            }
        });
        accountInput.setOnFocusChangeListener(this);
        passwordInput.setOnFocusChangeListener(this);

        accountClearIcon.setOnClickListener(this);
        passwordClearIcon.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        activateText.setOnClickListener(this);
        forgetText.setOnClickListener(this);

        // The account container starts highlighted, matching the field expected to receive focus
        // first.
        updateContainerFocus(true);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Exactly one container shows the hover background: the account when the argument is true,
     * otherwise the password.
     */
    private void updateContainerFocus(boolean isAccountFocused) {
        if (isAccountFocused) {
            accountContainer.setBackgroundResource(R.drawable.aliedu20_login_edittext_bg_hover);
            passwordContainer.setBackgroundResource(R.drawable.aliedu20_login_edittext_bg_normal);
        } else {
            accountContainer.setBackgroundResource(R.drawable.aliedu20_login_edittext_bg_normal);
            passwordContainer.setBackgroundResource(R.drawable.aliedu20_login_edittext_bg_hover);
        }
    }

    /**
     * Icons follow whether each field has text, not which field has focus.
     */
    private void updateIcons() {
        String account = accountInput.getText().toString();
        if (account.length() > 0) {
            accountIcon.setImageResource(R.drawable.aliedu20_ic_edittext_account_hover);
        } else {
            accountIcon.setImageResource(R.drawable.aliedu20_ic_edittext_account_normal);
        }

        String password = passwordInput.getText().toString();
        if (password.length() > 0) {
            passwordIcon.setImageResource(R.drawable.aliedu20_ic_edittext_password_hover);
        } else {
            passwordIcon.setImageResource(R.drawable.aliedu20_ic_edittext_password_normal);
        }
    }

    private void setAccountClearVisible(boolean isVisible) {
        accountClearIcon.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    private void setPasswordClearVisible(boolean isVisible) {
        passwordClearIcon.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Runs on every edit and at the start of every handler message, so the button that doLogin
     * disables is re-enabled when any result arrives.
     */
    private void updateLoginButton() {
        boolean accountIsPhone = SetupUtil.isPhoneNumber(accountInput.getText().toString());
        boolean hasPassword = passwordInput.getText().toString().length() > 0;
        loginButton.setEnabled(accountIsPhone && hasPassword);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only the two inputs register this listener, so any view other than accountInput is the
        // password. When the password gains focus, updateContainerFocus gets false and the
        // password container is highlighted. When it loses focus, the account container is
        // highlighted. Only the field just handled may keep its clear icon.
        if (v == accountInput) {
            updateContainerFocus(hasFocus);
            setAccountClearVisible(accountInput.getText().length() > 0);
            setPasswordClearVisible(false);
        } else {
            updateContainerFocus(!hasFocus);
            setPasswordClearVisible(passwordInput.getText().length() > 0);
            setAccountClearVisible(false);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == accountClearIcon) {
            // Clearing the field triggers its text watcher, which hides the clear icon and
            // disables the login button again.
            accountInput.setText("");
            showSoftInput(accountInput);
        } else if (v == passwordClearIcon) {
            passwordInput.setText("");
            showSoftInput(passwordInput);
        } else if (v == loginButton) {
            hideSoftInput(accountInput);
            doLogin();
        } else if (v == activateText) {
            // The typed account is passed on only when it has exactly 11 characters; a
            // 10-character entry becomes null, so the next screen starts without a number.
            String account = accountInput.getText().toString();
            // 激活账号
            if (account.length() != 11) {
                account = null;
            }
            ((LoginActivity) getActivity()).showAltVerifyCodeFragment(account);
        } else if (v == forgetText) {
            String account = accountInput.getText().toString();
            // 忘记密码
            if (account.length() != 11) {
                account = null;
            }
            ((LoginActivity) getActivity()).showVerifyCodeFragment(account);
        } else if (v == environmentIcon) {
            // Five taps reveal the spinner and reset the count; later taps only count again.
            environmentTapCount++;
            if (environmentTapCount == 5) {
                environmentTapCount = 0;
                environmentSpinner.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Built with the fragment, so it handles messages on the looper of the thread that created it.
     * Every login stage ends here: 113 carries guide items, 111 means the contact sync succeeded,
     * and 112 means it failed or hit an error.
     */
    Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            updateLoginButton();
            switch (msg.what) {
                case 111:
                    // Reports the logged-in account to the statistics library before the screen
                    // closes.
                    final String account=ModelManager.getInstance(getActivity()).getAccountModel().getDataString("account");
                    TBS.updateUserAccount(account);
                    dismissLoginDialog();
                    // Runs before finish because it reads the password still held in
                    // passwordInput.
                    completeAccountSetup();
                    if (needGuideSync) {
                        FeedGuideActivity.start(getActivity(), guideItems);
                    } else {
                        SetupUtil.restartToWelcome(getActivity());
                    }
                    // The login activity closes on both paths, after the guide or welcome screen
                    // has been started.
                    getActivity().finish();
                    break;

                case 112:
                    dismissLoginDialog();
                    // The button was already recomputed at the top of handleMessage, so the user
                    // can retry right away.
                    ToastHelper.show(getString(R.string.edu_domain_init_error));
                    break;

                case 113:
                    try {
                        // GuideLoadTask always sends a list, empty on errors, and it is stored
                        // even when empty.
                        ArrayList<GuideItem> result = (ArrayList<GuideItem>) msg.obj;;
                        guideItems = result;
                        if (result != null && result.size() > 0) {
                            String guideAccount = ModelManager.getInstance(getActivity()).getAccountModel()
                                    .getDataString("account");
                            String currentDate = TimeUtil.formatDateYmd(getActivity(), System.currentTimeMillis());
                            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("sp_guide", 0);
                            // The per-account key in the sp_guide preferences holds the last date
                            // the guide was scheduled. Comparing it with today's date limits the
                            // guide to one showing per account per day, and the new date is saved
                            // only when the guide is scheduled.
                            String oldDate = sharedPreferences.getString("guide_data" + guideAccount, "");
                            if (!currentDate.equals(oldDate)) { // 每天只显示一次导航页
                                needGuideSync = true;
                                for (GuideItem item : result) {
                                    if (!TextUtils.isEmpty(item.getUrl())) {
                                        // Images are preloaded so the guide screen can show them;
                                        // blank URLs are skipped and the others trimmed.
                                        ContactController.getInstance(getActivity()).preloadImage(
                                                item.getUrl().trim());
                                    }
                                }
                                sharedPreferences.edit().putString("guide_data" + guideAccount, currentDate).apply();
                            }
                        }
                    } catch (Exception e) {
                        // Any exception in the guide handling is printed and swallowed, so the
                        // contact sync below still starts.
                        e.printStackTrace();
                    }
                    // The sync starts whether or not guide items exist; its listener decides
                    // between messages 111 and 112.
                    ContactController.getInstance(getActivity()).syncInBackground(new ContactSyncListener(), true);
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * 接口同步通讯录
     */
    class ContactSyncListener extends ContactControllerCallback {
        /**
         * Turns sync callbacks into handler messages, so the UI work runs on the handler's thread
         * whatever thread calls back. Both an unsuccessful domain sync and syncError map to 112.
         */
        @Override
        public void syncDomainCompleted(boolean success) {
            super.syncDomainCompleted(success);
            messageHandler.sendEmptyMessage(success ? 111 : 112);
        }

        @Override
        public void syncError() {
            super.syncError();
            messageHandler.sendEmptyMessage(112);
        }
    }

    /**
     * 登录操作
     */
    private void doLogin() {
        // disable任何操作
        loginButton.setEnabled(false);
        // onClick runs on the UI thread, so runOnUiThread runs the dialog code at once and
        // loginDialog is set before the login starts.
        showLoginDialog();

        // flow为1时不在此登录
        if (SetupData.getFlow() == 1) {
            // In flow 1 the dialog stays up and the button stays disabled; nothing in this method
            // changes them afterwards.
            return;
        }
        // The account is trimmed, but the password is sent exactly as typed, so spaces in it
        // count.
        String account = accountInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        final AliEduAccountModel model = ModelManager.getInstance(Email.instance).getAccountModel();
        model.cleanModel();
        model.setData("account", account);
        model.setData("password", password);

        model.loginAndSaveAccount(new SetupUtil.ActionDoneCallBack() {

            @Override
            public void onActionDone(int responseCode, Bundle bundle) {
                // A response code of -1 marks failure; any other code follows the success path.
                if (responseCode != -1) {
                    // The relogin lock flag is cleared first, so this branch runs once. The same
                    // master account as last time returns to the welcome screen for that account's
                    // id. A different account whose logout succeeds gets a fresh welcome screen.
                    // Otherwise the normal setup below continues.
                    if (AliEduAccountModel.isLockToRelogin()) {
                        AliEduAccountModel.setLockToRelogin(false);
                        String lastMasteraccountAdress = SetupUtil
                                .getLastAccountAddress(LoginFragment.this.getActivity());
                        if (lastMasteraccountAdress != null
                                && lastMasteraccountAdress.equals(model.getMasterMailAccount())) {
                            Welcome.startWithId(LoginFragment.this.getActivity(),
                                    model.getAccount().mId);
                            return;
                        }
                        if (AccountSettingsDialogs
                                .logoutAccount(LoginFragment.this.getActivity())) {
                            Welcome.start(LoginFragment.this.getActivity());
                            return;
                        }
                    }

                    String masterAccount = model.getMasterMailAccount();
                    if (masterAccount != null) {
                        // 获取provider信息
                        String domain = masterAccount.split("@")[1].trim();
                        accountSetupResult = ProviderUtil.findProvider(getActivity(), domain, true);
                        if (accountSetupResult == null) {
                            // 未找到该域名的provider
                            accountSetupResult = ProviderUtil.findCloudMailProvider(getActivity(), true);
                        }
                        // Guide loading, and with it the contact sync and message 111, starts only
                        // when a provider was found; the relogin flags are cleared first.
                        if (accountSetupResult != null) {
                            AliEduAccountModel.setDelAccountToReLogin(false);
                            AliEduAccountModel.setLockToRelogin(false);
                            // 加载导航页, 之后同步通讯录
                            GuideLoadTask loadTask = new GuideLoadTask();
                            // executeOnExecutor exists only from API 11, so API 12 and below use
                            // execute(), and newer releases run the task on the shared thread
                            // pool.
                            if (Build.VERSION.SDK_INT <= 12) {
                                loadTask.execute();
                            } else {
                                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    }
                } else {
                    // The login dialog is closed and the button recomputed. Result code 1101 shows
                    // a wrong account or password dialog, 1104 a wrong account dialog, and 1119
                    // opens account lock validation. Any other non-null code shows nothing more.
                    // With no code, checkResultError reports the failure, and a null bundle adds
                    // nothing.
                    updateLoginButton();
                    dismissLoginDialog();
                    if (bundle != null) {
                        String resultcode = bundle.getString("resultCode");
                        if (resultcode != null) {
                            if ("1101".equals(resultcode)) {
                                SetupUtil.showErrorDialog(R.string.edu_login_fail,
                                        R.string.edu_login_wrong_account_or_password, getActivity());
                            }
                            if ("1104".equals(resultcode)) {
                                SetupUtil.showErrorDialog(R.string.edu_login_fail,
                                        R.string.edu_login_wrong_account, getActivity());
                            }
                            if ("1119".equals(resultcode)) {
                                startAccountLockValidation();
                            }
                        } else {
                            SetupUtil.checkResultError(bundle, LoginFragment.this.getActivity(),
                                    LoginFragment.this.getString(R.string.edu_login_fail));
                        }
                    }
                }
            }
        });
    }

    /**
     * Fetches guide items off the UI thread using the account's access token, then hands the list
     * to messageHandler as message 113.
     */
    class GuideLoadTask extends AsyncTask<Void, Void, ArrayList<GuideItem>> {
        @Override
        protected ArrayList<GuideItem> doInBackground(Void... params) {
            return loadGuideItems(params);
        }

        @Override
        protected void onPostExecute(ArrayList<GuideItem> guideItems) {
            deliverGuideItems(guideItems);
        }

        /**
         * 加载导航页的相关内容
         */
        protected ArrayList<GuideItem> loadGuideItems(Void... params) {
            FeedService feedService = SyncApiManager.getInstance().getFeedService();
            ArrayList<GuideItem> items = new ArrayList<GuideItem>();
            try {
                GuideResponseEntity guideResponseEntity =
                        feedService.getGuide(ModelManager.getInstance(Email.instance).getAccountModel()
                                .getAccessToken());
                // The response's list is used only when the response is non-null, its status is 1
                // and the list exists. Otherwise, and after a URI or I/O error, the empty list is
                // returned, so the result is never null.
                items = (guideResponseEntity != null && guideResponseEntity.getStatus() == 1 &&
                        guideResponseEntity.getGuideItems() != null) ?
                        (ArrayList<GuideItem>) guideResponseEntity.getGuideItems() :
                        items;
            } catch (URISyntaxException e1) {
                e1.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            return items;
        }

        /**
         * Wraps the list in a message with what = 113, which leads messageHandler to start the
         * contact sync.
         */
        protected void deliverGuideItems(ArrayList<GuideItem> guideItems) {
            super.onPostExecute(guideItems);
            Message message = new Message();
            message.what = 113;
            message.obj = guideItems;
            messageHandler.sendMessage(message);
        }
    }

    private void dismissLoginDialog() {
        // Guarded so it can be called when no dialog was ever shown or when it was already
        // dismissed.
        if (loginDialog != null && !loginDialog.isDismissed()) {
            loginDialog.dismiss();
        }
    }

    private void showLoginDialog() {
        // When called from the UI thread the runnable runs at once; from any other thread it is
        // posted, and loginDialog is set later.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passes no button labels and empty callbacks; the dialog shows progress and
                // closes through dismissLoginDialog.
                loginDialog = DialogUtils.showDialog(getActivity(), getString(R.string.logining_title), getString(R.string.logining),
                        null, null, new DialogUtils.DialogCallBack() {
                            @Override
                            public void onPositive() {
                            }

                            @Override
                            public void onNegative() {
                            }

                        });
                loginDialog.setProgressVisible(true);
            }
        });
    }

    /**
     * Opened for result code 1119 from the login response.
     */
    private void startAccountLockValidation() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), ValidateAccountLockActivity.class);
        startActivity(intent);
    }

    private void completeAccountSetup() {
        // Reads the account held in the shared SetupData state, which other setup screens also
        // use.
        final Account account = SetupData.getAccount();
        // Setup and the background save run only when account.isSaved() is false.
        if (!account.isSaved()) {
            AliEduAccountModel.getInstance().fillAccount(account);

            // Configured with the model's master mail address and the password as it is currently
            // typed.
            SetupUtil.configureAccount(getActivity(), account,
                    AliEduAccountModel.getInstance().getMasterMailAccount(), passwordInput.getText().toString());

            if ("eas".equals(account.mHostAuthRecv.mProtocol)) {
                account.setSyncKey(null);
            }
            // & binds tighter than |, so bits 0x101 are cleared and then bit 0x1 is set; for
            // example 0x105 becomes 0x004 and then 0x005.
            account.setFlags(
                    account.getFlags() & ~0x101 | 1);
            account.setSyncInterval(account.getSyncInterval());
            account.setDeletePolicy(account.getDeletePolicy());
            account.setNewMessageCount(account.getNewMessageCount());

            if (account.mHostAuthRecv == null) {
                throw new IllegalStateException("in AccountSetupOptions with null mHostAuthRecv");
            }

            // Starts from the account's flags, adds bits, and writes the result back below. Bit
            // 0x20 is added only for "eas" accounts that have a policy.
            int flags = account.mFlags | 0x10;

            if ("eas".equals(account.mHostAuthRecv.mProtocol) && SetupData.getPolicy() != null) {
                flags |= 0x20;
                account.mPolicy = SetupData.getPolicy();
            }

            // Only email sync is turned on; contacts and calendar are turned off for this account.
            account.mSyncEmail = 1;
            account.mSyncContacts = 0;
            account.mSyncCalendar = 0;

            // Together with the earlier steps, a non-eas account whose mFlags is 0x5 ends at 0x5 |
            // 0x10 | 0x4000 = 0x4015.
            flags |= 0x4000;

            account.mFlags = flags;

            // Marking and saving run on a thread pool, so this method returns before they finish,
            // and message 111 navigates without waiting for the save.
            AsyncTaskCompat.executeOnThreadPool(new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    FragmentActivity activity = LoginFragment.this.getActivity();

                    SetupUtil.markAccountForSetup(account, activity);
                    AliEduAccountModel.save();
                    return null;
                }
            });
        }
    }

    /**
     * Public hook that closes the host activity.
     */
    public void finishActivity() {
        getActivity().finish();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // commit writes the index before Email.setEnvironment switches the server, so the choice
        // is already stored.
        prefs.edit().putInt("environment", i).commit();
        Email.setEnvironment(i);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    private void adjustDropDownPosition(View container, AutoCompleteTextView editText) {
        // align the autocomplete dropdown with the input container
        int parentTop = container.getTop();
        int parentLeft = container.getLeft();
        int parentRight = container.getRight();
        Log.e("xxx","parentTop = " + parentTop + " parentLeft = " + parentLeft + " parentRight = " + parentRight + " parentBottom = " + container.getBottom());

        int childTop = editText.getTop();
        int childLeft = editText.getLeft();
        Log.e("xxx","childTop = " + childTop + " childLeft = " + childLeft + " childRight = " + editText.getRight() + " childBottom = " + editText.getBottom());

        editText.setDropDownHorizontalOffset(-childLeft);
        editText.setDropDownVerticalOffset(childTop);
        editText.setDropDownWidth(parentRight - parentLeft);
    }
}
