/*
 * Shows the top-level settings list: rows for the account, new-message notifications and About,
 * plus a logout button. Each row click asks the hosting SettingActivity to push the matching
 * screen, so this fragment depends on that host. The logout button opens a confirmation dialog
 * built in launchCamera, whose confirm action removes the account through
 * AliEduAccountModel.delAccountToReLogin. Back adds the exit animation that pairs with the host's
 * entry animation.
 */
package com.alibaba.aliedu.me.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.fragment.BaseSlideFragment;
import com.alibaba.aliedu.message.view.SweetAlertDialog;
import com.alibaba.aliedu.modle.AliEduAccountModel;
import com.alibaba.aliedu.modle.ModelManager;

public class SettingFragment extends BaseSlideFragment implements View.OnClickListener{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createPage(SettingFragment.class.getSimpleName());
    }

    @Override
    public View createContentView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.aliedu20_setting_fragment, null);

        // Rows share one item layout, so their children are looked up inside each row view rather
        // than in rootView.
        View vgAccount = rootView.findViewById(R.id.vg_account);
        TextView tvText1 = (TextView) vgAccount.findViewById(R.id.tv_text1);
        tvText1.setText(R.string.edu_settings_category_account);
        // Only the account row makes its top divider visible.
        View vgAccountTopLine = vgAccount.findViewById(R.id.tv_top_line);
        vgAccountTopLine.setVisibility(View.VISIBLE);

        View vgNewMessage = rootView.findViewById(R.id.vg_new_message_notification);
        TextView tvText = (TextView) vgNewMessage.findViewById(R.id.tv_text1);
        tvText.setText(R.string.edu_group_notification_tip);

        getActivity().getSharedPreferences("Email", Context.MODE_PRIVATE);

        View vgAbout = rootView.findViewById(R.id.vg_about);
        TextView tvAbout = (TextView) vgAbout.findViewById(R.id.tv_text1);
        // Uses the same concatenated label that SettingAboutFragment shows as its title.
        tvAbout.setText(getString(R.string.edu_settings_category_about) + getString(R.string.edu_app_name));

        View vgExit = rootView.findViewById(R.id.btn_exit);
        vgAccount.setOnClickListener(this);
        vgNewMessage.setOnClickListener(this);
        vgAbout.setOnClickListener(this);
        vgExit.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Every branch except logout casts mActivity, so those branches require SettingActivity as
        // the host.
        if(v.getId() == R.id.vg_account){
            ((SettingActivity)mActivity).showAccountFragment();
        }  else if (v.getId() == R.id.vg_new_message_notification) {
            ((SettingActivity)mActivity).showNewMessageFragment();
        } else if (v.getId() == R.id.vg_about) {
            ((SettingActivity)mActivity).showAboutFragment();
        } else if(v.getId() == R.id.btn_exit){
            // The logout button opens the confirmation dialog rather than logging out at once.
            launchCamera();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitleBarTexts(" ", getString(R.string.edu_settings_title), " ");

    }

    /**
     * Builds and shows the logout confirmation, with the stored "account" string from ModelManager
     * embedded in the message. On confirm, the dialog is dismissed first and then
     * delAccountToReLogin runs with the current activity. Cancel only dismisses the dialog.
     */
    public void launchCamera(){
        final SweetAlertDialog logOutDialog = new SweetAlertDialog(getActivity());
        logOutDialog.setTitleText(getString(R.string.alm_settings_log_out));
        logOutDialog.setContentText(getActivity().getString(R.string.edu_settings_confrim_delete_account,
                ModelManager.getInstance(Email.instance).getAccountModel().getDataString("account")));
        logOutDialog.setConfirmText(getString(R.string.okay_action));
        logOutDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                logOutDialog.dismiss();
                AliEduAccountModel.delAccountToReLogin(getActivity());
            }
        });
        logOutDialog.setCancelText(getString(R.string.cancel_action));
        logOutDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                logOutDialog.dismiss();
            }
        });
        logOutDialog.show();
    }

    @Override
    public void onBackClick(View view) {
        super.onBackClick(view);
        // Runs after the base back handling and pairs with the slide_left_enter/no_slide
        // transition that SettingActivity uses when it opens.
        mActivity.overridePendingTransition(R.anim.no_slide, R.anim.slide_left_exit);
    }
}
