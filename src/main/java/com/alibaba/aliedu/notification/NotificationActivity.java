/*
 * Hosts the notification list, choosing on every resume between two fragments:
 * ReceiveNotificationListFragment when ContactsAccountManager.isPrimaryAccountType is true,
 * NotificationListFragment otherwise. The fragment is replaced only when that answer changes or on
 * the first resume. Resume and pause each start a background task that calls
 * NotificationController.suspendNotification for the current account, with "suspend_window_notice"
 * and "suspend_window_no" respectively. The activity listens to TabRefreshManager from onCreate to
 * onDestroy and refreshes Controller on a new thread. Its title button posts
 * OPEN_NOTIFICATION_EDITOR only when teacherMode is false.
 */
package com.alibaba.aliedu.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.alibaba.aliedu.AliEduController;
import com.alibaba.aliedu.Controller;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.TabRefreshManager;
import com.alibaba.aliedu.contacts.common.ContactsAccountManager;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.modle.ModelUtilities;
import com.alibaba.aliedu.newmessage.NotificationController;
import com.android.emailcommon.utility.EmailAsyncTask;

public class NotificationActivity extends BaseFragmentActivity implements TabRefreshManager.OnRefreshListener{

    boolean teacherMode = false;
    private NotificationListFragment listFragment;
    private FragmentManager fragmentManager;
    /**
     * Forces the first switchFragment to install a fragment even though teacherMode starts false
     * and may already match.
     */
    private boolean firstLoad = true;

    public static Intent createIntent(Context context){
        Intent intent = new Intent();
        intent.setClass(context, NotificationActivity.class);
        return intent;
    }

    @Override
    public void canRefresh() {
        // This hook runs before BaseFragmentActivity.onCreate reads animated, so this screen
        // opens, finishes and goes back without those transitions.
        setAnimated(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName(NotificationActivity.class.getSimpleName());
        setContentView(R.layout.simple_frame_layout);
        setTitleIds(-1, R.string.aliedu_notification_list_title, R.string.edu_title_send_notice);
        setTitleBarNextVisible(false);
        TabRefreshManager.getInstance().addListener(this);
    }

    private void switchFragment(){
        boolean teacher = ContactsAccountManager.isPrimaryAccountType();
        // Example: the first resume with isPrimaryAccountType false installs
        // NotificationListFragment because firstLoad is set. A later resume where it returns true
        // swaps in ReceiveNotificationListFragment, and a resume with no change does nothing.
        if(teacherMode != teacher || firstLoad) {
            firstLoad = false;
            teacherMode = teacher;
            // The right-side icon is shown only outside teacherMode, the same case in which
            // onNextClick acts.
            setTitleBarRightResId(teacherMode ? -1 : R.drawable.aliedu_notification_add_selector);
            if (teacherMode) {
                ReceiveNotificationListFragment receiveFragment = ReceiveNotificationListFragment.newInstance();
                fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.main_frame, receiveFragment);
                // The replace is committed from onResume; commitAllowingStateLoss does not throw
                // if the state was already saved, but then the change is not part of the saved
                // state.
                transaction.commitAllowingStateLoss();
            } else {
                listFragment = NotificationListFragment.newInstance();
                fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.main_frame, listFragment);
                transaction.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        switchFragment();
        // On the first resume the id list is empty, so super.onResume registers nothing and this
        // call registers KEY_ZERO. Afterwards super.onResume re-registers it and this call finds
        // it already listed.
        registerEvent(EventHandlerKeys.KEY_ZERO);
        try {
            EmailAsyncTask<Void, Void, Void> helper = new EmailAsyncTask<Void, Void, Void>(null) {
                @Override
                protected Void doInBackground(Void... params) {
                    new SuspendWindowNoticeRunnable().run();
                    return null;
                }
            };
            // Exceptions thrown while starting the task are swallowed; the cast passes a null
            // varargs array, which doInBackground ignores.
            helper.executeParallel((Void[]) null);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            EmailAsyncTask<Void, Void, Void> helper = new EmailAsyncTask<Void, Void, Void>(null) {
                @Override
                protected Void doInBackground(Void... params) {
                    new SuspendWindowNoRunnable().run();
                    return null;
                }
            };
            helper.executeParallel((Void[]) null);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TabRefreshManager.getInstance().removeListener(this);
    }

    @Override
    public long getEventMask() {
        return 0;
    }

    @Override
    public void handle(AliEduController.EventArgs args) {
    }

    @Override
    public void onNextClick(View view) {
        if(!teacherMode) {
            AliEduController.getInstance(this).postEvent(AliEduController.EventType.OPEN_NOTIFICATION_EDITOR);
        }
    }

    @Override
    public boolean canSlide(float x, float y) {
        return false;
    }

    @Override
    public long getRefreshTypes() {
        return 1L;
    }

    @Override
    public void onRefresh(long refreshType) {
        // Controller.refresh runs on its own thread, whatever refreshType was passed.
        new Thread(){
            @Override
            public void run() {
                Controller.getInstance(getApplicationContext()).refresh();
            }
        }.start();
    }

    class SuspendWindowNoticeRunnable implements Runnable {
        @Override
        public void run() {
            try {
                Account account = ContactsAccountManager.getCurrentAccount(getApplicationContext());
                // A null current account makes getAccountName throw NullPointerException, which
                // the catch swallows, so nothing is suspended then.
                long roleId = ModelUtilities.getRoleIdByRoleName(account.getAccountName());
                NotificationController.getInstance(getApplicationContext()).suspendNotification(account.getAccountName(),
                        roleId, "suspend_window_notice");
            } catch (NullPointerException e) {
                // do nothing
            }
        }
    }

    class SuspendWindowNoRunnable implements Runnable {
        @Override
        public void run() {
            try {
                Account account = ContactsAccountManager.getCurrentAccount(getApplicationContext());
                // Same lookup as the other runnable; only the key passed to suspendNotification
                // differs.
                long roleId = ModelUtilities.getRoleIdByRoleName(account.getAccountName());
                NotificationController.getInstance(getApplicationContext()).suspendNotification(account.getAccountName(),
                        roleId, "suspend_window_no");
            } catch (NullPointerException e) {
                // do nothing
            }
        }
    }
}
