package com.alibaba.aliedu.view;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.aliedu.R;

/**
 * Builds and shows the app's CustomDialog for the common cases: a message with up to two buttons,
 * a login progress dialog and the "log in again" notice.
 */
public class DialogUtils {

    /**
     * Told which button closed the dialog.
     */
    public interface DialogCallBack {
        void onPositive();

        void onNegative();
    }

    /**
     * Shows the dialog at once and returns it. A null or empty title hides the title; a button is
     * added only when its text is given. Either button dismisses the dialog before the callback,
     * which may be null.
     */
    public static CustomDialog showDialog(Activity activity, String title, String message,
            String positive, String negative, final DialogCallBack callBack) {
        final CustomDialog dialog = new CustomDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        if (!TextUtils.isEmpty(negative)) {
            dialog.setNegativeButton(negative, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (callBack != null) {
                        callBack.onNegative();
                    }
                }
            });
        }
        if (!TextUtils.isEmpty(positive)) {
            dialog.setPositiveButton(positive, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (callBack != null) {
                        callBack.onPositive();
                    }
                }
            });
        }
        dialog.show();
        return dialog;
    }

    /**
     * As showDialog, but a tap outside does not close it: a loading dialog stays until the work
     * it waits for dismisses it (the back key still cancels it).
     */
    public static CustomDialog showLoadingDialog(Activity activity, String title, String message,
            String positive, String negative, DialogCallBack callBack) {
        CustomDialog dialog = showDialog(activity, title, message, positive, negative, callBack);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Tells the user the saved login is no longer valid (the account was removed on the server or
     * its role is gone) and that they must log in again, on the login screen they are on. One
     * button, which closes the notice.
     */
    public static CustomDialog showReLoginDialog(Activity activity, DialogCallBack callBack) {
        return showDialog(activity, activity.getString(R.string.edu_relogin_title),
                activity.getString(R.string.edu_relogin_message),
                activity.getString(R.string.okay_action), null, callBack);
    }
}
