package com.alibaba.aliedu.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.TimeReduceFragmentActivity;
import com.alibaba.aliedu.activity.Welcome;
import com.alibaba.aliedu.activity.setup.SetupData;
import com.alibaba.aliedu.me.setting.SettingProtocolFragment;
import com.android.emailcommon.provider.Account;

public class LoginActivity extends TimeReduceFragmentActivity {

    /**
     * The request codes are consecutive: 111, 112, 113.
     */
    public static final int REQUEST_CODE_LOGIN = 111;
    public static final int REQUEST_CODE_REGISTER = REQUEST_CODE_LOGIN + 1;
    public static final int REQUEST_CODE_RESET_PASSWORD = REQUEST_CODE_REGISTER + 1;

    private static final String EXTRA_FLOW_MODE = "FLOW_MODE";

    private static final String ACTION_CREATE_ACCOUNT = "com.alibaba.aliedu.CREATE_ACCOUNT";

    /**
     * Always passes flow mode 0, so onCreate restarts the flow instead of resuming the stored one.
     * "phoneNumber" must match the key onCreate reads.
     */
    public static void start(Activity fromActivity, String backTitle, String phoneNumber) {
        Intent intent = new Intent(fromActivity, LoginActivity.class);
        intent.putExtra(EXTRA_FLOW_MODE, 0);
        if (!TextUtils.isEmpty(backTitle)) {
            intent.putExtra("AccountTitleBarBaseActivity.title_back", backTitle);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            intent.putExtra("phoneNumber", phoneNumber);
        }
        fromActivity.startActivity(intent);
        // activity切换动画，进入右向左
        fromActivity.overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_right_exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aliedu20_fragment_container);
        setPageName(LoginActivity.class.getSimpleName());

        // This restart to flow 4 is followed by the FLOW_MODE check below. An explicit extra
        // therefore restarts the flow again with its own mode.
        if (ACTION_CREATE_ACCOUNT.equals(getIntent().getAction())) {
            SetupData.restartFlow(4);
        }

        // -1 marks an absent extra. In that case the flow already held by SetupData is used.
        int mode = getIntent().getIntExtra(EXTRA_FLOW_MODE, -1);
        if (mode != -1) {
            SetupData.restartFlow(mode);
        } else {
            mode = SetupData.getFlow();
        }

        // Mode 5 closes the screen without showing any fragment.
        if (mode == 5) {
            finish();
        } else if (mode == 6) {
            Account account = SetupData.getAccount();
            // In mode 6, an account with mId >= 0 goes straight to Welcome. The return keeps the
            // login fragment from being added to a finishing activity.
            if (null != account && account.mId >= 0) {
                Welcome.startWithId(this, account.mId);
                finish();
                return;
            }
            showLoginFragment(false, getIntent().getStringExtra("phoneNumber"), null);
        } else {
            showLoginFragment(false, getIntent().getStringExtra("phoneNumber"), null);
        }
    }

    /**
     * 显示登录界面
     * 
     * @param clearBackStack
     *            是否清空返回栈
     * @param phoneNumber
     *            手机号码
     * @param password
     *            密码
     */
    public void showLoginFragment(boolean clearBackStack, String phoneNumber, String password) {
        FragmentManager manager = getSupportFragmentManager();
        if (clearBackStack) {
            // Pops every entry on the back stack.
            manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction t = manager.beginTransaction();
        Fragment fragment = new LoginFragment();

        Bundle args = new Bundle();
        // Empty values are left out of the arguments, so LoginFragment must handle missing keys.
        if (!TextUtils.isEmpty(phoneNumber)) {
            args.putString("phoneNumber", phoneNumber);
        }
        if (!TextUtils.isEmpty(password)) {
            args.putString("password", password);
        }

        fragment.setArguments(args);
        t.replace(R.id.fragment_container, fragment);

        // Commits even after state has been saved. The change may then be lost if the activity is
        // recreated.
        t.commitAllowingStateLoss();
    }

    /**
     * 显示验证码界面
     */
    public void showVerifyCodeFragment(String phoneNumber) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = new VerifyCodeFragment();
        Bundle bundle = new Bundle();
        // Type 1 and type 2 (in the alternative method) share one fragment class, and this
        // argument tells them apart.
        bundle.putInt("verifyType", 1);
        if (!TextUtils.isEmpty(phoneNumber)) {
            bundle.putString("phoneNumber", phoneNumber);
        }
        fragment.setArguments(bundle);
        // Added over the current fragment rather than replacing it, so Back returns to the screen
        // below. The class-name tag lets the stack be popped by name.
        transaction.add(R.id.fragment_container, fragment);
        transaction.addToBackStack(VerifyCodeFragment.class.getName());
        transaction.commitAllowingStateLoss();
    }


    /**
     * 显示验证码界面
     */
    public void showAltVerifyCodeFragment(String phoneNumber) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = new VerifyCodeFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("verifyType", 2);
        if (!TextUtils.isEmpty(phoneNumber)) {
            bundle.putString("phoneNumber", phoneNumber);
        }
        fragment.setArguments(bundle);
        transaction.add(R.id.fragment_container, fragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * 显示设置密码界面：验证码校验通过后由 VerifyCodeFragment 调用
     */
    public void onCodeVerified(int verifyType, String phoneNumber) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = new ResetPasswordFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("verifyType", verifyType);
        // Stored even when null or empty, unlike the other screens.
        bundle.putString("phoneNumber", phoneNumber);
        fragment.setArguments(bundle);
        transaction.add(R.id.fragment_container, fragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * 展示头像选择界面
     */
    public void showSetAccountHeadFragment() {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        Fragment fragment = new SetAccountHeadFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_first_config", true);
        fragment.setArguments(bundle);
        t.add(R.id.fragment_container, fragment);
        t.addToBackStack(SetAccountHeadFragment.class.getName());
        t.commitAllowingStateLoss();
    }

    /**
     * 服务协议界面
     */
    public void showProtocolFragment(int type) {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        Fragment fragment = new SettingProtocolFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        t.add(R.id.fragment_container, fragment);
        t.addToBackStack(null);
        t.commitAllowingStateLoss();
    }

    public boolean shouldIgnoreTouch(final float x, final float y) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When Back is pressed on the head-picker screen, launchCamera first leaves setup as the
        // screen's own back button does (it opens no camera). The key still goes on to the
        // default handling afterwards.
        if (null != getCurrentFragment() && (getCurrentFragment() instanceof SetAccountHeadFragment)
                && keyCode == KeyEvent.KEYCODE_BACK) {
            ((SetAccountHeadFragment) getCurrentFragment()).launchCamera();
        }
        return super.onKeyDown(keyCode, event);
    }
}
