/*
 * Hosts all settings screens in one fragment container. onCreate places SettingFragment as the
 * root screen. Each show method then adds a new fragment on top of the container and pushes that
 * transaction onto the back stack, so Back pops one screen at a time while the screens beneath
 * stay in place. The fragments reach these methods by casting their activity, which ties them to
 * this host. Commits allow state loss, so a transaction made after state is saved may not survive
 * recreation. Only the most recent account fragment is remembered, for getAccountFragment.
 */
package com.alibaba.aliedu.me.setting;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.TimeReduceFragmentActivity;
import com.alibaba.aliedu.login.LoginActivity;
import com.alibaba.aliedu.login.ResetPasswordFragment;
import com.alibaba.aliedu.login.VerifyCodeFragment;

public class SettingActivity extends TimeReduceFragmentActivity {

    /**
     * Set by showAccountFragment and not cleared when that fragment is popped; null until the
     * first call.
     */
    private SettingAccountFragment accountFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.aliedu20_fragment_container);
        setPageName(SettingActivity.class.getSimpleName());
        // The activity slides in from the left while the previous screen stays still;
        // SettingFragment.onBackClick applies the matching exit.
        overridePendingTransition(R.anim.slide_left_enter, R.anim.no_slide);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Fragment mFrag = new SettingFragment();
        // Uses replace with no back stack entry, so the root settings list is never part of the
        // back stack.
        fragmentTransaction.replace(R.id.fragment_container,mFrag);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void showAccountFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        SettingAccountFragment mFrag = new SettingAccountFragment();
        // The arguments are enter slides in, exit holds, pop-enter has no animation, and pop-exit
        // slides out to the left. Every show method in this class uses this same set.
        fragmentTransaction.setCustomAnimations(R.anim.slide_left_in,
            R.anim.no_slide, 0, R.anim.slide_left_exit);
        // Using add rather than replace keeps the settings list under the new screen, so popping
        // returns to it as it was.
        fragmentTransaction.add(R.id.fragment_container, mFrag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();

        // The reference is stored as soon as the transaction is committed. Because commits run
        // later, the fragment's view may not exist yet when getAccountFragment is called.
        accountFragment = mFrag;
    }


    public void showVerifyCodeFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_left_in,
            R.anim.no_slide, 0, R.anim.slide_left_exit);
        Fragment fragment = new VerifyCodeFragment();
        Bundle args = new Bundle();
        args.putInt("verifyType", 0);
        // The arguments are attached before the add, so the fragment sees verifyType when it is
        // created.
        fragment.setArguments(args);
        fragmentTransaction.add(R.id.fragment_container, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void showResetPasswordFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment mFrag = new ResetPasswordFragment();
        fragmentTransaction.setCustomAnimations(R.anim.slide_left_in,
            R.anim.no_slide, 0, R.anim.slide_left_exit);
        fragmentTransaction.add(R.id.fragment_container, mFrag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void showNewMessageFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_left_in, R.anim.no_slide, 0, R.anim.slide_left_exit);
        Fragment mFrag = new SettingNewMessageNotificationFragment();
        fragmentTransaction.add(R.id.fragment_container, mFrag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void showAboutFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_left_in, R.anim.no_slide, 0, R.anim.slide_left_exit);
        Fragment mFrag = new SettingAboutFragment();
        fragmentTransaction.add(R.id.fragment_container, mFrag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void showProtocolFragment(int type){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment mFrag = new SettingProtocolFragment();
        fragmentTransaction.setCustomAnimations(R.anim.slide_left_in, R.anim.no_slide, 0, R.anim.slide_left_exit);

        Bundle args = new Bundle();
        // SettingProtocolFragment falls back to the agreement when the key is absent. A value
        // other than its two constants gives a blank title and loads no page.
        args.putInt(SettingProtocolFragment.ARG_TYPE, type);
        mFrag.setArguments(args);

        fragmentTransaction.add(R.id.fragment_container, mFrag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public SettingAccountFragment getAccountFragment(){
        return accountFragment;
    }
}
