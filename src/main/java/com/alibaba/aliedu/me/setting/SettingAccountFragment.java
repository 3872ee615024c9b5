/*
 * Shows the account settings screen: the bound mobile number, a toggle for sharing that number,
 * rows to change the number or the password, and a logout button. createContentView fills the rows
 * from AliEduAccountModel's cached account. onActivityCreated then requests a profile refresh, and
 * its callback rewrites the number and the share toggle on the UI thread. Toggle changes are
 * written back through setShowMobile on a new background thread. Navigation rows delegate to the
 * hosting SettingActivity, and showLogoutDialog is static so any Activity can show the same
 * confirmation.
 */
package com.alibaba.aliedu.me.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.setup.settings.view.MailToggleBotton;
import com.alibaba.aliedu.fragment.BaseSlideFragment;
import com.alibaba.aliedu.modle.AliEduAccountModel;
import com.alibaba.aliedu.modle.MobileChangeListener;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.view.CustomDialog;

public class SettingAccountFragment extends BaseSlideFragment implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener  {
    /**
     * Written at view creation, by the profile refresh callback and by openImageEditor, so it must
     * be assigned before either of the latter two runs.
     */
    private TextView phoneNumberView;
    /**
     * Starts unchecked in createContentView; only the profile refresh sets it to the account's
     * mIsOpenMobile value.
     */
    private MailToggleBotton shareToggle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createPage(SettingAccountFragment.class.getSimpleName());
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.aliedu20_setting_account_fragment, null);

        View vgPhoneNumber = rootView.findViewById(R.id.rl_change_phoneNumber);
        TextView tvText1 = (TextView) vgPhoneNumber.findViewById(R.id.tv_text1);
        tvText1.setText(R.string.edu_settings_modify_cell_phone_num);
        View vgPhoneTopLine = vgPhoneNumber.findViewById(R.id.tv_top_line);
        vgPhoneTopLine.setVisibility(View.VISIBLE);


        // tv_text2 is the row's second text slot. It receives the number and is made visible right
        // after.
        phoneNumberView = (TextView) vgPhoneNumber.findViewById(R.id.tv_text2);

        AliEduAccountModel accountModel = AliEduAccountModel.getInstance();
        // Shows the cached mobile before any refresh. getAccount() is dereferenced directly, so
        // the model must already hold an account here.
        phoneNumberView.setText(accountModel.getAccount().mMobile);
        phoneNumberView.setVisibility(View.VISIBLE);

        View vgOpenPhoneNumberView = rootView.findViewById(R.id.rl_open_phoneNumber);
        TextView openPhonenumber = (TextView) vgOpenPhoneNumberView.findViewById(R.id.tv_text1);
        openPhonenumber.setText(R.string.edu_settings_item_share_phone_num);

        shareToggle = (MailToggleBotton) vgOpenPhoneNumberView.findViewById(R.id.btn_toggle);
        shareToggle.setVisibility(View.VISIBLE);
        // The unchecked state is set before the listener is attached, so this initial value does
        // not reach setShowMobile.
        shareToggle.setChecked(false);
        shareToggle.setOnCheckedChangeListener(this);
        View arrow = vgOpenPhoneNumberView.findViewById(R.id.iv_arrow);
        arrow.setVisibility(View.GONE);

        View vgChangePassView = rootView.findViewById(R.id.rl_change_password);
        TextView tvChangePass = (TextView) vgChangePassView.findViewById(R.id.tv_text1);
        tvChangePass.setText(R.string.edu_settings_item_reset_password);
        View vgChangePasTopLine = vgChangePassView.findViewById(R.id.tv_top_line);
        vgChangePasTopLine.setVisibility(View.VISIBLE);

        View vgExitView = rootView.findViewById(R.id.btn_exit);
        vgPhoneNumber.setOnClickListener(this);
        vgChangePassView.setOnClickListener(this);
        vgExitView.setOnClickListener(this);

        return rootView;

    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The refresh is requested once the view exists, because the callback writes to
        // phoneNumberView and shareToggle. The callback posts to the UI thread and does nothing if
        // the fragment has no activity by then.
        AliEduAccountModel.updateUserProfile(new MobileChangeListener() {
            @Override
            public void mobileCallback() {
                if(getActivity()!=null){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            phoneNumberView.setText(AliEduAccountModel.getInstance().getAccount().mMobile);
                            phoneNumberView.setVisibility(View.VISIBLE);
                            boolean isShowMobile = AliEduAccountModel.getInstance().getAccount().mIsOpenMobile;
                            // The listener is already attached at this point, so a change of state
                            // here can call onCheckedChanged and send the same value back through
                            // setShowMobile.
                            shareToggle.setChecked(isShowMobile);
                        }
                    });
                }
            }
        });
    }

    /**
     * Refreshes only the number row from the cached account and leaves the share toggle untouched.
     */
    public void openImageEditor(String imagePath) {
        phoneNumberView.setText(AliEduAccountModel.getInstance().getAccount().mMobile);
        phoneNumberView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id; the row branches cast mActivity to SettingActivity.
        if (v.getId() == R.id.rl_change_phoneNumber) {
            ((SettingActivity) mActivity).showVerifyCodeFragment();
        } else if (v.getId() == R.id.rl_change_password) {
            ((SettingActivity) mActivity).showResetPasswordFragment();
        } else if (v.getId() == R.id.btn_exit) {
            showLogoutDialog(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on every resume rather than once at creation.
        setTitleBarTexts(null, getString(R.string.edu_settings_category_account), " ");
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        // Each change starts its own thread that calls setShowMobile with the new state; isChecked
        // is final so the anonymous thread can capture it.
        new Thread(){
            public void run() {
                AliEduAccountModel.getInstance().setShowMobile(isChecked);
            }
        }.start();
    }

    /**
     * Static, so it depends only on the Activity passed in. The message embeds the stored
     * "account" value from ModelManager. The confirm button calls delAccountToReLogin without
     * dismissing the dialog, and the cancel button only dismisses it.
     */
    public static void showLogoutDialog(final Activity activity) {
        final CustomDialog customDialog = new CustomDialog(activity, true);
        customDialog.setTitle(R.string.alm_settings_log_out);
        customDialog.setMessage(activity.getString(R.string.edu_settings_confrim_delete_account,
                ModelManager.getInstance(Email.instance).getAccountModel()
                        .getDataString("account")));
        customDialog.setPositiveButton(activity.getString(R.string.okay_action),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AliEduAccountModel.delAccountToReLogin(activity);
                    }

                });
        customDialog.setNegativeButton(activity
                .getString(R.string.cancel_action), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });
        customDialog.show();
    }

}
