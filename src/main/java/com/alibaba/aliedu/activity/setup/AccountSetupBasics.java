/*
 * Login screen of the setup flow: it collects an account (phone number or email) and a password,
 * and enables the login button only when both are filled and the account looks valid. Login hands
 * the credentials to the account model, and the callback either shows an error by result code or
 * looks up a mail provider for the account's domain and starts a domain sync. The sync result
 * comes back through DomainSyncListener to syncHandler, which fills and saves the Account, then
 * restarts to the welcome screen. The flow mode held in the static SetupData decides in onCreate
 * whether the screen is shown at all.
 */
package com.alibaba.aliedu.activity.setup;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ScrollView;

import com.alibaba.aliedu.BrandConfig;
import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.ActivityStarter;
import com.alibaba.aliedu.activity.AliEduActionBarBaseActivity;
import com.alibaba.aliedu.activity.FileTypeUtils;
import com.alibaba.aliedu.activity.Welcome;
import com.alibaba.aliedu.activity.setup.settings.view.EduSetupEditView;
import com.alibaba.aliedu.contacts.common.ContactsAccountManager;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.controller.ContactControllerCallback;
import com.alibaba.aliedu.modle.AliEduAccountModel;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.util.AsyncTaskCompat;
import com.alibaba.aliedu.util.ToastHelper;
import com.alibaba.aliedu.version.UpdateChecker;
import com.alibaba.aliedu.view.CustomDialog;
import com.alibaba.aliedu.view.DialogUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.google.common.annotations.VisibleForTesting;
import com.taobao.statistic.TBS;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AccountSetupBasics extends AliEduActionBarBaseActivity implements
        View.OnClickListener {

    // Intent extras
    private static final String EXTRA_FLOW_MODE = "FLOW_MODE";
    /**
     * login() only contacts the account model when the current flow is not this mode; in this mode
     * onCreate also picks the mail push title.
     */
    private static final int FLOW_MODE_MAIL_PUSH = 1;

    /**
     * An intent with this action restarts the setup flow as mode 4 in onCreate, unless a FLOW_MODE
     * extra overrides it.
     */
    private static final String ACTION_CREATE_ACCOUNT
            = "com.alibaba.aliedu.CREATE_ACCOUNT";

    private static final int REQUEST_TIMEOUT_SEC = 15;

    // Configuration values.
    private static final int DROPDOWN_PADDING_DP = 16;

    /**
     * When true, onCreate passes this activity to ActivityStarter.start.
     */
    private static final boolean debugEnabled = true;

    /**
     * Set at the end of onCreate's layout path and cleared in finish(), so it stays null when
     * onCreate finished early for flow 5 or 6.
     */
    private static AccountSetupBasics sInstance;

    /**
     * Read from a dimension resource in onCreate and applied as a negative horizontal offset of
     * the suggestion drop-down.
     */
    private static int dropDownOffset = 0;

    /**
     * Known mail domain suffixes.
     */
    private static final String[] DOMAIN_SUFFIXES = new String[]{"@cloudmail.example", "@corp-mail.example",
            "@group-mail.example", "@shop-mail.example", "@mall-mail.example", "@pay-mail.example",};

    /**
     * Key for storing the provider information.
     */
    private static final String KEY_PROVIDER = "AccountSetupBasics.provider";

    private String[] domains = null;
    private EduSetupEditView emailView;
    private EduSetupEditView passwordView;
    /**
     * What DomainSyncListener posts to syncHandler; the handler maps them to success or failure
     * handling.
     */
    private static final int MSG_SYNC_DOMAIN_OK = 111;
    private static final int MSG_SYNC_DOMAIN_FAILED = 112;

    /**
     * Chosen after a successful login from the account's domain, saved under KEY_PROVIDER in
     * onSaveInstanceState and restored in onCreate.
     */
    private ProviderUtil.ProviderInfo provider;
    private View nextButton;
    private View activateButton;
    private View forgetPasswordButton;
    /**
     * onClick only starts login() while this is false; onCreate resets it to false.
     */
    private boolean isLoggingIn;

    /**
     * True when the intent carried an AccountAuthenticatorResponse; finish() then reports a cancel
     * to that response.
     */
    private boolean fromAuthenticator;
    private boolean accountLoaded;
    private boolean ready;
    private AccountAutoCompleteAdapter domainAdapter;

    /**
     * If true, finishing the account setup only opens the welcome activity.
     */
    private boolean openWelcomeOnFinish = false;
    private boolean paused;
    /**
     * When no provider matches the account's domain, the cloud mail provider is used instead.
     */
    private boolean fallbackEnabled = true;

    /**
     * Assigned on the UI thread in showLoading and closed through dismissLoading.
     */
    protected CustomDialog loadingDialog;


    /**
     * Starts the account setup flow.
     *
     * @param parent Parent activity
     * @param title  Title for the back button, used if not empty
     */
    public static void startWithTitle(
            Activity parent,
            String title) {
        Intent i = new Intent(parent, AccountSetupBasics.class);
        // Flow mode 0 makes onCreate call SetupData.restartFlow(0).
        i.putExtra(EXTRA_FLOW_MODE, 0);

        if (!TextUtils.isEmpty(title)) {
            i.putExtra("AccountTitleBarBaseActivity.title_back", title);
        }

        parent.startActivity(i);
        parent.overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_right_exit);
    }


    /**
     * Starts this activity, clearing the activities above it.
     */
    public static void startClearTop(Activity context) {
        Intent i = new Intent(context, AccountSetupBasics.class);
        // No FLOW_MODE extra is set, so onCreate reads flow 5 from SetupData and finishes at once;
        // together with FLAG_ACTIVITY_CLEAR_TOP this closes the activities above this screen
        // without showing a login form.
        SetupData.restartFlow(5);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the parent sets up content, so this comes ahead
        // of super.onCreate.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setPageName(AccountSetupBasics.class.getSimpleName());

        if (debugEnabled) {
            ActivityStarter.start(this);
        }

        // Order matters: the action sets flow 4 first, then an explicit FLOW_MODE extra replaces
        // it; with no extra the stored flow is kept, e.g. CREATE_ACCOUNT without extra leaves mode
        // 4.
        if (ACTION_CREATE_ACCOUNT.equals(getIntent().getAction())) {
            SetupData.restartFlow(4);
        }

        int mode = getIntent().getIntExtra(EXTRA_FLOW_MODE, -1);
        if (mode != -1) {
            SetupData.restartFlow(mode);
        } else {
            mode = SetupData.getFlow();
        }

        // Flow 5 closes the screen without inflating a layout, so none of the views or sInstance
        // below are set.
        if (mode == 5) {
            finish();
        } else {
            // Flow 6 with a stored account whose id is 0 or more skips login and opens Welcome for
            // that account.
            if (mode == 6) {
                Account account = SetupData.getAccount();
                if (account != null && account.mId >= 0) {
                    Welcome.startWithId(this, account.mId);
                    finish();
                    return;
                }
            }

            setContentView(R.layout.edu_account_setup_basics);

            ScrollView scrollView = (ScrollView) findViewById(R.id.alm_login_scroll_view);
            scrollView.setVerticalScrollBarEnabled(false);
            scrollView.setHorizontalScrollBarEnabled(false);

            emailView = FileTypeUtils.findNonNullView(this, R.id.account_email);
            passwordView = FileTypeUtils.findNonNullView(this, R.id.account_password);

            setLabelVisibility(emailView, R.id.label_view, View.GONE);
            setLabelVisibility(passwordView, R.id.label_view, View.GONE);

            // Cached in the static field for updateDropDownLayout, which runs on every layout
            // pass.
            dropDownOffset = getResources().getDimensionPixelSize(R.dimen.alm_login_pop_window_adjust_width_offset);

            domains = DOMAIN_SUFFIXES;

            // Suggestions appear after the first typed character.
            emailView.setThreshold(1);
            // The field's measured width is only known after layout, so the drop-down size is
            // recomputed on each global layout.
            emailView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    updateDropDownLayout();
                }
            });

            emailView.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            emailView.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
            emailView.setTextWatcher(domainWatcher);
            emailView.setPasswordToggleVisibility(View.GONE);

            passwordView.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordView.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
            passwordView.setTextWatcher(passwordWatcher);
            passwordView.setIconResource(R.drawable.edu_login_password_normal);

            // Counts stored accounts off the UI thread; the result hook in AccountCountTask does
            // nothing here.
            AsyncTaskCompat.executeOnThreadPool(new AccountCountTask());

            if (mode == FLOW_MODE_MAIL_PUSH) {
                setTitle(BrandConfig.getInstance(this).useAlternateTitle() ?
                        R.string.account_setup_basics_mailpush_title_alternate :
                        R.string.account_setup_basics_mailpush_title);
            }

            nextButton = FileTypeUtils.findNonNullView(this, R.id.title_next);
            activateButton = FileTypeUtils.findNonNullView(this, R.id.activate_account);
            forgetPasswordButton = FileTypeUtils.findNonNullView(this, R.id.forget_password);

            canRefresh();

            nextButton.setOnClickListener(this);
            activateButton.setOnClickListener(this);
            forgetPasswordButton.setOnClickListener(this);

            // Overrides what canRefresh set above, so the button starts disabled until a text
            // watcher fires.
            setNextEnabled(false);

            isLoggingIn = false;

            AccountAuthenticatorResponse authenticatorResponse =
                    getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
            SetupData.setAuthenticatorResponse(authenticatorResponse);
            if (authenticatorResponse != null) {
                fromAuthenticator = true;
            }

            // Values prefilled in SetupData are moved into the fields and then cleared from the
            // shared state.
            SetupData.setAccountName(null);
            emailView.setText(SetupData.getUsername());

            SetupData.setUsername(null);
            passwordView.setText(SetupData.getPassword());
            SetupData.setPassword(null);

            SetupData.setDescription(null);

            if (SetupData.getFlow() == 4) {
                getIntent().getStringExtra("authorities");
            }

            // Restores the provider found before the activity was recreated.
            if (savedInstanceState != null && savedInstanceState.containsKey(KEY_PROVIDER)) {
                provider = (ProviderUtil.ProviderInfo) savedInstanceState.getSerializable(KEY_PROVIDER);
            }

            // Starts with no items; domainWatcher fills it with matching login history as the user
            // types.
            domainAdapter = new AccountAutoCompleteAdapter(this, null);
            emailView.getEditText().setAdapter(domainAdapter);

            setTitleIds(-1, R.string.edu_account, R.string.edu_login);
            setTitleBarNextVisible(false);
            // Published only after all views and listeners exist, for callers of
            // getCurrentInstance.
            sInstance = this;
        }

    }

    /**
     * Checks only that both fields are non-empty, with no format check; validateEmailInput applies
     * the stricter rule.
     */
    private void canRefresh() {
        if (emailView.getText() != null && !TextUtils.isEmpty(emailView.getText())
                && passwordView.getText() != null && !TextUtils.isEmpty(passwordView.getText())) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }
    }

    /**
     * Sets the visibility of the child view with the given id.
     */
    private void setLabelVisibility(View parent, int labelResId, int visibility) {
        parent.findViewById(labelResId).setVisibility(visibility);
    }

    /**
     * Update the drop down layout so its aligning with the entire email
     * field.
     */
    private void updateDropDownLayout() {
        // The padding in dp to be added.
        final int DROPDOWN_PADDING_DP = 16;
        // Example: density 2.0 gives 32 px of padding, so a 600 px field gets a 632 px drop-down
        // shifted left by dropDownOffset.
        float fDensity  = getResources().getDisplayMetrics().density;
        int paddingPixels = (int) (DROPDOWN_PADDING_DP * fDensity);
        int offsetPixels = dropDownOffset;

        int width = emailView.getMeasuredWidth();
        emailView.getEditText().setDropDownWidth(width + paddingPixels);
        emailView.getEditText().setDropDownHorizontalOffset(-offsetPixels);
        emailView.getEditText().setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        // The flag is reset before the dialog is shown, so each re-login request shows the dialog
        // once.
        if (ContactsAccountManager.isNeedReLogin()) {
            ContactsAccountManager.setNeedReLogin(false);
            DialogUtils.showReLoginDialog(this, null);
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        UpdateChecker.getInstance().release();
    }


    @Override
    public void finish() {
        // Reports a cancel to the authenticator and clears the stored response, so a later finish
        // does not report it again.
        if (fromAuthenticator) {
            AccountAuthenticatorResponse authenticatorResponse =
                    SetupData.getAuthenticatorResponse();
            if (authenticatorResponse != null) {
                authenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
                SetupData.setAuthenticatorResponse(null);
            }
        }

        dismissLoading();

        super.finish();

        // Cleared after the parent finish so getCurrentInstance stops returning a finished screen.
        sInstance = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (provider != null) {
            outState.putSerializable(KEY_PROVIDER, provider);
        }
    }

    @Override
    public boolean canSlide(float x, float y) {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_next:
                if (!isLoggingIn) {
                    login();
                }
                break;
            case R.id.activate_account:
                Intent intent = new Intent();
                // Whatever is in the account field is passed on as the phone number, even an email
                // address.
                String phoneNumber = emailView.getText().toString();
                intent.putExtra("phoneNumber", phoneNumber);
                intent.setClass(this, ActivateAccountActivity.class);
                startActivity(intent);
                break;
            case R.id.forget_password:
                Intent intent2 = new Intent();
                String phoneNumber2 = emailView.getText().toString();
                intent2.putExtra("phoneNumber", phoneNumber2);
                intent2.putExtra("activeCodeType", "CHANGE_PASSWORD");
                intent2.setClass(this, ActivateAccountActivity.class);
                startActivity(intent2);
            // The forget-password case has no break and falls through into default, which only
            // breaks.
            default:
                break;
        }
    }

    private void validateEmailInput() {
        // Example: account "abc" with a password passes canRefresh in onTextChanged, but this
        // check runs afterwards from afterTextChanged and disables the button again because "abc"
        // is neither a phone number nor an email.
        boolean canRefresh = !emailView.isEmpty() && !passwordView.isEmpty() && (SetupUtil.isPhoneNumber(emailView.getText().toString().trim())
                || SetupUtil.isValidEmail(emailView.getText().toString().trim()));
        setNextEnabled(canRefresh);
    }

    /**
     * Expects SetupData to hold an Account; when it is already saved, nothing is done.
     */
    private void finishAccountSetup() {
        Account account = SetupData.getAccount();
        // Nothing happens when account.isSaved() returns true.
        if (!account.isSaved()) {
            if (openWelcomeOnFinish) {
                Welcome.start(this);
                finish();
            } else {
                AliEduAccountModel model = AliEduAccountModel.getInstance();
                model.fillAccount(account);
                SetupUtil.configureAccount(this, account, AliEduAccountModel.getInstance().getMasterMailAccount(),
                        passwordView.getText().toString());
                // Exchange ("eas") accounts get their sync key cleared.
                if ("eas".equals(account.mHostAuthRecv.mProtocol)) {
                    account.setSyncKey(null);
                }

                // Clears bits 0x1 and 0x100, then sets 0x1; e.g. flags 0x105 become 0x004 and then
                // 0x005.
                int flags = account.getFlags() & ~0x101;
                flags |= 1;

                account.setFlags(flags);

                account.setSyncInterval(account.getSyncInterval());
                account.setDeletePolicy(account.getDeletePolicy());
                account.setNewMessageCount(account.getNewMessageCount());
                if (account.mHostAuthRecv == null) {
                    throw new IllegalStateException("in AccountSetupOptions with null mHostAuthRecv");
                }
                account.mFlags |= 0x10;

                // Only an eas account with a policy in SetupData gets bit 0x20 and that policy.
                if ("eas".equals(account.mHostAuthRecv.mProtocol) && SetupData.getPolicy() != null) {
                    account.mFlags |= 0x20;
                    account.mPolicy = SetupData.getPolicy();
                }
                // Only email sync is turned on; contacts and calendar sync are off.
                account.mSyncEmail = 1;
                account.mSyncContacts = 0;
                account.mSyncCalendar = 0;

                account.mFlags |= 0x4000;

                // Marking and saving run on the thread pool so the UI thread is not blocked;
                // account is effectively final, so the task captures it.
                AsyncTaskCompat.executeOnThreadPool(new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        SetupUtil.markAccountForSetup(account, AccountSetupBasics.this);
                        AliEduAccountModel.save();
                        return null;
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Shows the loading dialog and hides the title bar flag; after 5 s the one-shot timer cancels
     * itself and re-runs canRefresh on the UI thread.
     */
    private void login() {
        showLoading();
        setTitleBarVisibleFlag(false);
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                AccountSetupBasics.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        canRefresh();
                    }
                });
            }
        }, 5000L);

        if (SetupData.getFlow() != FLOW_MODE_MAIL_PUSH) {
            AliEduAccountModel model = ModelManager.getInstance(Email.instance).getAccountModel();
            // Clears earlier model data before the new credentials are stored.
            model.cleanModel();
            model.setData("account", emailView.getText().toString().trim());
            model.setData("password", passwordView.getText().toString());
            model.loginAndSaveAccount(new SetupUtil.ActionDoneCallBack() {
                @Override
                public void onActionDone(int callBackType, Bundle data) {
                    // Type -1 carries an error bundle; result code 1101 means wrong account or
                    // password, 1104 wrong account, 1119 opens the lock validation screen, and any
                    // other code only dismisses the loading dialog. A bundle without a result code
                    // goes to checkResultError, and a null bundle is not handled here.
                    if (callBackType == -1) {
                        if (data != null) {
                            dismissLoading();
                            String resultCode = data.getString("resultCode");
                            if (resultCode != null) {
                                if ("1101".equals(resultCode)) {
                                    SetupUtil.showMessageDialog(R.string.edu_login_fail, R.string.edu_login_wrong_account_or_password, AccountSetupBasics.this);
                                }
                                if ("1104".equals(resultCode)) {
                                    SetupUtil.showMessageDialog(R.string.edu_login_fail, R.string.edu_login_wrong_account, AccountSetupBasics.this);
                                }
                                if ("1119".equals(resultCode)) {
                                    startAccountValidation();
                                }
                            } else {
                                SetupUtil.checkResultError(data, AccountSetupBasics.this, "");
                            }
                        }
                    } else {
                        // When relogin is locked: the same account as the last one goes straight
                        // to Welcome with its id; otherwise Welcome opens only if logoutAccount
                        // succeeds.
                        if (AliEduAccountModel.isLockToRelogin()) {
                            AliEduAccountModel.setLockToRelogin(false);
                            String lastAccount = SetupUtil.getLastAccountAddress(AccountSetupBasics.this);
                            if (lastAccount != null && lastAccount.equals(model.getMasterMailAccount())) {
                                Welcome.startWithId(AccountSetupBasics.this, model.getAccount().mId);
                                return;
                            }
                            if (AccountSettingsDialogs.logoutAccount(AccountSetupBasics.this)) {
                                Welcome.start(AccountSetupBasics.this);
                                return;
                            }
                        }
                        final String account = model.getMasterMailAccount();
                        if (account != null) {
                            String domain = account.split("@")[1].trim();
                            provider = ProviderUtil.findProvider(AccountSetupBasics.this, domain, true);
                            if (provider == null && fallbackEnabled) {
                                provider = ProviderUtil.findCloudMailProvider(AccountSetupBasics.this, true);
                            }

                            if (provider != null) {
                                AliEduAccountModel.setDelAccountToReLogin(false);
                                AliEduAccountModel.setLockToRelogin(false);
                                // The sync result arrives in DomainSyncListener, which hands it to
                                // syncHandler.
                                ContactController.getInstance(AccountSetupBasics.this).syncInBackground(new DomainSyncListener(), true);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Does nothing when no dialog was shown yet or it is already dismissed.
     */
    private void dismissLoading() {
        if (loadingDialog != null && !loadingDialog.isDismissed()) {
            loadingDialog.dismiss();
        }
    }

    private void showLoading() {
        // Posted to the UI thread, so loadingDialog is assigned only when the post runs; a dismiss
        // called before then finds nothing to close.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog = DialogUtils.showLoadingDialog(AccountSetupBasics.this,
                        getString(R.string.logining_title),
                        getString(R.string.logining), null, null, new DialogUtils.DialogCallBack() {
                            @Override
                            public void onPositive() {

                            }

                            @Override
                            public void onNegative() {

                            }
                        });
                loadingDialog.setProgressVisible(true);
            }
        });
    }

    private void startAccountValidation() {
        Intent intent = new Intent();
        intent.setClass(this, ValidateAccountLockActivity.class);
        startActivity(intent);
    }

    /**
     * Applies the default settings for the given protocol to the account.
     */
    @VisibleForTesting
    static void applyProtocolSettings(Account account, String protocol) {
        // imap also takes the non-eas defaults from the else branch below, so it gets
        // setSyncInterval(15) and setNewMessageCount(0) as well.
        if ("imap".equals(protocol)) {
            account.setSyncLookback(2);
            account.mFlags |= 0x800;
        }

        if ("eas".equals(protocol)) {
            account.setSyncLookback(2);
            account.setSyncInterval(-2);
            account.setDeletePolicy(4);
            account.setNewMessageCount(0);
        } else {
            account.setSyncInterval(15);
            account.setNewMessageCount(0);
        }
    }

    private void setNextEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
    }

    /**
     * Null before onCreate has built the views, when the flow ended early, or after finish().
     */
    public static AccountSetupBasics getCurrentInstance() {
        return sInstance;
    }

    /**
     * The login history is read once when the activity object is created and not refreshed while
     * typing.
     */
    private TextWatcher domainWatcher = new TextWatcher() {
        List<String> domainList = SetupUtil.getLoginHistoryList();

        @Override
        public void afterTextChanged(Editable s) {
            validateEmailInput();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String text = s.toString();
            List<String> newList = new ArrayList<String>();
            for (String d : domainList) {
                if (d.startsWith(text)) {
                    newList.add(d);
                }
            }

            domainAdapter.setAllItems(newList);
            domainAdapter.notifyDataSetChanged();
            canRefresh();
        }
    };

    /**
     * onTextChanged runs the non-empty check, then afterTextChanged applies the stricter format
     * check to the same edit.
     */
    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            validateEmailInput();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            canRefresh();
        }
    };

    /**
     * Turns sync callbacks into handler messages so the work is done by syncHandler; syncError
     * counts as a failed domain sync.
     */
    class DomainSyncListener extends ContactControllerCallback {
        @Override
        public void syncDomainCompleted(boolean success) {
            super.syncDomainCompleted(success);
            syncHandler.sendEmptyMessage(success ? MSG_SYNC_DOMAIN_OK : MSG_SYNC_DOMAIN_FAILED);
        }

        @Override
        public void syncError() {
            super.syncError();
            syncHandler.sendEmptyMessage(MSG_SYNC_DOMAIN_FAILED);
        }
    }

    /**
     * Created without a Looper argument, so it binds to the thread that builds the activity. On
     * success with a current contacts account it reports the account to statistics, finishes
     * setup, restarts to Welcome and closes this screen; without one it shows the re-login dialog.
     */
    Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SYNC_DOMAIN_OK:
                    if (ContactsAccountManager.getCurrentAccount(AccountSetupBasics.this) != null) {
                        TBS.updateUserAccount(ModelManager.getInstance(AccountSetupBasics.this).getAccountModel().getDataString("account"));
                        finishAccountSetup();
                        SetupUtil.restartToWelcome(AccountSetupBasics.this);
                        AccountSetupBasics.this.finish();
                    } else {
                        dismissLoading();
                        DialogUtils.showReLoginDialog(AccountSetupBasics.this, null);
                    }
                    break;
                // Any failed or errored sync ends with the loading dialog closed and a toast.
                case MSG_SYNC_DOMAIN_FAILED:
                    dismissLoading();
                    ToastHelper.show(getString(R.string.edu_domain_init_error));
            }
        }
    };

    /**
     * Counts rows under Account.CONTENT_URI on a background thread; onCountResult is the hook that
     * receives the count on the UI thread and is empty here.
     */
    private class AccountCountTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            return countAccounts(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onCountResult(result);
        }

        protected Integer countAccounts(Void... params) {
            return EmailContent.count(AccountSetupBasics.this, Account.CONTENT_URI);
        }

        protected void onCountResult(Integer numAccounts) {
        }
    }

}
