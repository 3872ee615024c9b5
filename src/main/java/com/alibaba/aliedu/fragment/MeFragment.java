/*
 * Builds the home page's "me" page: a header with the first account's avatar, name and phone
 * number, plus three rows that open the roles, help-and-feedback and settings screens. A bitmap
 * arriving in showBitmap is uploaded through ContactController. photoUploadCallback forwards the
 * upload result as a message to handler, which dismisses the loading dialog, shows a toast and
 * refreshes or restores the avatar. initViews must run before any upload, since it sets account
 * and contactController.
 */
package com.alibaba.aliedu.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.HomePageActivity;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.controller.ContactControllerCallback;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.me.help.HelpFeedbackActivity;
import com.alibaba.aliedu.me.role.RolesActivity;
import com.alibaba.aliedu.me.setting.SettingActivity;
import com.alibaba.aliedu.modle.AliEduAccountModel;
import com.alibaba.aliedu.util.ToastHelper;
import com.alibaba.aliedu.view.LoadingDialog;

import java.util.ArrayList;

public class MeFragment extends HomePageFragment {
    public static final String TAG = "MeFragment";

    /**
     * Kept from showBitmap until the success message, which caches it for the account and every
     * other role email.
     */
    private Bitmap photo;
    /**
     * Shown in showBitmap and dismissed by both handler branches.
     */
    private Dialog loadingDialog;

    private static final int MSG_UPLOAD_OK = 101;
    private static final int MSG_UPLOAD_FAILED = 102;

    /**
     * Parallel arrays read by the same index in initViews, so iconResIds, itemTitles and
     * itemViewIds must keep the same length and row order.
     */
    private Integer[] iconResIds = new Integer[]{
            R.drawable.aliedu20_ic_my_role, R.drawable.aliedu20_ic_help, R.drawable.aliedu20_ic_setting
    };
    private String[] itemTitles = new String[]{
            "我的角色", "帮助与反馈", "设置"
    };

    private ImageView headIcon;
    private TextView accountNameView;
    private TextView accountPhoneView;
    private Integer[] itemViewIds = new Integer[]{
            R.id.vg_role, R.id.vg_help_feedback, R.id.vg_setting
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createPage(MeFragment.class.getSimpleName());
    }

    private Account account;
    private ContactController contactController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        actionBarListener.onActionBarEvent(3, "我");

        // Inflated with a null parent, so the root's layout params are not resolved against
        // container.
        View view = inflater.inflate(R.layout.aliedu20_me_fragment, null);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        contactController = ContactController.getInstance(getActivity());
        // The first account feeds the header and is the one whose avatar is later uploaded and
        // cached.
        account = contactController.getFirstAccount();
        headIcon = (ImageView) view.findViewById(R.id.iv_account_headIcon);
        headIcon.setOnClickListener(this);
        ContactController.getInstance(getActivity()).displayPhotoWithAnimation(headIcon,
                account.getAccountName(), 60, -1);

        accountNameView = (TextView) view.findViewById(R.id.tv_account_name);
        accountNameView.setText(account.getData());

        accountPhoneView = (TextView) view.findViewById(R.id.tv_account_phoneNumber);
        // The phone number comes from the separate account model, not from the contact account.
        accountPhoneView.setText(AliEduAccountModel.getInstance().getAccount().mAccountNumber);

        for (int i = 0; i < itemViewIds.length; i++) {
            View itemView = view.findViewById(itemViewIds[i]);
            ImageView icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            icon.setImageResource(iconResIds[i]);
            TextView text1 = (TextView) itemView.findViewById(R.id.tv_text1);
            text1.setText(itemTitles[i]);
            // Row 0 also shows the account type names and both dividers, row 1 its top divider,
            // and row 2 a full-width bottom divider.
            if (i == 0) {
                TextView text2 = (TextView) itemView.findViewById(R.id.tv_text2);
                String accountCountStr = ContactController.getInstance(getActivity()).getAccountTypeNames();
                // Null or empty names become an empty string, so the second line is made visible
                // but stays blank.
                if (TextUtils.isEmpty(accountCountStr)) {
                    accountCountStr = "";
                }
                text2.setText(accountCountStr);
                text2.setVisibility(View.VISIBLE);
                TextView topLineView = (TextView) itemView.findViewById(R.id.tv_top_line);
                topLineView.setVisibility(View.VISIBLE);
                TextView bottomLineView = (TextView) itemView.findViewById(R.id.tv_bottom_line);
                ((ViewGroup.MarginLayoutParams) bottomLineView.getLayoutParams()).leftMargin = 0;
                // Setting leftMargin edits the params object in place; passing it back makes the
                // view re-layout, so the divider runs flush left.
                bottomLineView.setLayoutParams(bottomLineView.getLayoutParams());
            } else if (i == 1) {
                TextView topLineView = (TextView) itemView.findViewById(R.id.tv_top_line);
                topLineView.setVisibility(View.VISIBLE);
            } else if (i == 2) {
                TextView bottomLineView = (TextView) itemView.findViewById(R.id.tv_bottom_line);
                ((ViewGroup.MarginLayoutParams) bottomLineView.getLayoutParams()).leftMargin = 0;
                bottomLineView.setLayoutParams(bottomLineView.getLayoutParams());
            }
            // onClick tells the rows apart by view id.
            itemView.setOnClickListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on each resume so the number follows the account model, not the value captured
        // at view creation.
        accountPhoneView.setText(AliEduAccountModel.getInstance().getAccount().mAccountNumber);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.vg_role) {
            startActivity(new Intent(getActivity(), RolesActivity.class));
        } else if (v.getId() == R.id.vg_setting) {
            startActivity(new Intent(getActivity(), SettingActivity.class));
        } else if (v.getId() == R.id.vg_help_feedback) {
            Intent feedback = new Intent(getActivity(), HelpFeedbackActivity.class);
            getActivity().startActivity(feedback);
        } else if (v.getId() == R.id.iv_account_headIcon) {
            showAttachmentMenu(headIcon, true);
        }
    }

    @Override
    protected void showBitmap(Bitmap bitmap) {
        super.showBitmap(bitmap);
        loadingDialog = LoadingDialog.createLoadingDialog(getActivity(), getString(R.string.contact_saving_tip));
        loadingDialog.show();
        this.photo = bitmap;
        // Uploads the file at photoUri's path under the account's base name; the bitmap itself is
        // only kept for caching.
        contactController.uploadAvatar(account.getBaseName(), photoUri.getPath(), photoUploadCallback);
    }

    //回调
    ContactControllerCallback photoUploadCallback = new ContactControllerCallback() {
        @Override
        public void operateCompletedToast(String msg, boolean result) {
            // Turns the result into a message so the UI work runs on handler's thread, not the
            // callback's.
            super.operateCompletedToast(msg);
            Message message = new Message();
            message.what = result ? MSG_UPLOAD_OK : MSG_UPLOAD_FAILED;
            message.obj = msg;
            handler.sendMessage(message);
        }
    };

    /**
     * Created without a Looper argument, so it is bound to the thread that constructs the
     * fragment.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPLOAD_OK:
                    loadingDialog.dismiss();
                    ToastHelper.show((String) msg.obj);
                    // The new bitmap is cached under the account name before the avatar is
                    // redisplayed.
                    contactController.cacheBitmap(account.getAccountName(), photo);
                    Log.v("photo url", "photo url=" + account.getAccountName());
                    contactController.displayPhotoWithSize(headIcon, account.getAccountName(),
                            60);
                    // Caches the same bitmap for every other role email; a null or empty list
                    // skips this.
                    ArrayList<String> unCachedPhotoUris = contactController.getRoleEmails();
                    if (unCachedPhotoUris != null && unCachedPhotoUris.size() > 0) {
                        for (String email : unCachedPhotoUris) {
                            if (!email.equals(account.getAccountName())) {
                                contactController.cacheBitmap(email, photo);
                            }
                        }
                    }
                    // Asks the home pager's adapter to refresh its pages after the caches change.
                    HomePageActivity.getInstance().getViewPager().getAdapter().notifyDataSetChanged();
                    break;
                case MSG_UPLOAD_FAILED:
                    loadingDialog.dismiss();
                    ToastHelper.show((String) msg.obj);
                    // On failure the avatar is set from photoUri and nothing is cached.
                    headIcon.setImageURI(photoUri);
                    break;
            }
        }
    };
}
