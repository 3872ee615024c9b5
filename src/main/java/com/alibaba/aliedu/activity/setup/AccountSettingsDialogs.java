/*
 * Builds the account settings dialogs and role rows. Logout confirmation deletes the default
 * account on a background task and then closes both the dialog and the calling activity. Re-login
 * confirmation hands off to the account model instead. logoutAccount does the logout and deletion
 * synchronously on the caller's thread. Both dialogs format their message with the "account" value
 * read from the shared ModelManager account model.
 */
package com.alibaba.aliedu.activity.setup;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.aliedu.Controller;
import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.modle.AliEduAccountModel;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.view.CustomDialog;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.utility.EmailAsyncTask;

import java.util.ArrayList;

public class AccountSettingsDialogs {

    /**
     * Appends two school-role blocks to container, each filled with three role item rows by
     * addRoleItems.
     */
    public static void addRoleViews(ViewGroup container) {
        View roleDetail1 = View.inflate(container.getContext(), R.layout.edu_account_school_role, null);
        ArrayList<String> roleList1 = new ArrayList<String>();
        addRoleItems((ViewGroup) roleDetail1.findViewById(R.id.current_account), roleList1);
        container.addView(roleDetail1);

        View roleDetail2 = View.inflate(container.getContext(), R.layout.edu_account_school_role, null);
        ArrayList<String> roleList2 = new ArrayList<String>();
        addRoleItems((ViewGroup) roleDetail2.findViewById(R.id.current_account), roleList2);
        container.addView(roleDetail2);
    }

    private static void addRoleItems(ViewGroup group, ArrayList<String> sessionRoles) {
        // The row count is fixed at three, independent of the list passed in.
        int roleSize = 3;
        for (int i = 0; i < roleSize; i++) {
            View roleItem = View.inflate(group.getContext(), R.layout.edu_account_role_item, null);
            group.addView(roleItem);
        }
    }

    /**
     * Confirming starts the background deletion; cancelling only dismisses, leaving the account
     * and the activity untouched.
     */
    public static void showLogoutDialog(final Activity activity) {
        final CustomDialog dialog = new CustomDialog(activity,true);

        dialog.setTitle(R.string.alm_settings_log_out);
        // The display name comes from the app-wide model through Email.instance, not from the
        // activity passed in.
        String accountName = ModelManager.getInstance(Email.instance).getAccountModel().getDataString("account");

        String message = activity.getString(R.string.edu_settings_confrim_delete_account, accountName);
        dialog.setMessage(message);
        dialog.setPositiveButton(activity.getString(R.string.okay_action), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteAccountAsync(dialog, activity);
            }
        });
        dialog.setNegativeButton(activity.getString(R.string.cancel_action), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * Passes null to the EmailAsyncTask constructor and runs with executeParallel. doInBackground,
     * onSuccess and onCancelled each delegate to the named helpers below.
     */
    private static void deleteAccountAsync(final CustomDialog dialog, final Activity activity) {
        // Delete the account in the background, then close the dialog and the activity
        new EmailAsyncTask<Void, Void, Void>(null) {

            @Override
            protected Void doInBackground(Void... arg0) {
                return deleteAccount(arg0);
            }

            @Override
            protected void onSuccess(Void arg0) {
                onDeleteSuccess(arg0);
            }

            @Override
            protected void onCancelled(Void arg0) {
                onDeleteCancelled(arg0);
            }

            protected Void deleteAccount(Void... arg0) {
                Controller controller = Controller.getInstance(activity);
                // Deletes whichever account Account.getDefaultAccountId reports at run time, on
                // the background thread.
                controller.deleteAccount(Account.getDefaultAccountId(activity));
                return null;
            }

            // Success and cancellation end identically, so the screen closes whether or not the
            // task completed.
            protected void onDeleteSuccess(Void result) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                activity.finish();
            }

            protected void onDeleteCancelled(Void result) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                activity.finish();

            }
        }.executeParallel(new Void[]{});
    }

    /**
     * Always returns false after asking the controller to log out and to delete the signed-out
     * account, so that the next start asks for a login again.
     */
    public static boolean logoutAccount(Context activity) {

        Controller controller = Controller.getInstance(activity);
        controller.logout();
        controller.deleteAccount(Account.getDefaultAccountId(activity));
        return false;
    }

    /**
     * Uses the same title and message as showLogoutDialog, but confirming calls
     * AliEduAccountModel.delAccountToReLogin rather than starting the background delete.
     */
    public static void showReloginDialog(final Activity activity) {
        final CustomDialog dialog = new CustomDialog(activity,true);

        dialog.setTitle(R.string.alm_settings_log_out);
        String accountName = ModelManager.getInstance(Email.instance).getAccountModel().getDataString("account");

        String message = activity.getString(R.string.edu_settings_confrim_delete_account, accountName);
        dialog.setMessage(message);
        dialog.setPositiveButton(activity.getString(R.string.okay_action), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //退出登录
                AliEduAccountModel.delAccountToReLogin(activity);

            }
        });
        dialog.setNegativeButton(activity.getString(R.string.cancel_action), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

}
