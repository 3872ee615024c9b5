/*
 * Builds the account settings screen from a map of row ids to bit flags, inflating one row per
 * entry, and sends taps and toggle changes on those rows to editor screens, dialogs and stored
 * preferences. Each non-separator row is stored in itemViews under its string resource id and
 * tagged with that id, so onClick, onCheckedChanged and setItemValue all find and identify rows by
 * the same key. bindAccount fills the rows that depend on the current account, and it runs again
 * when a role changes or a role screen returns. A new avatar goes from the base class photo picker
 * into setPhotoBitmap, then to the upload callback, then to messageHandler on the main thread.
 * Do-not-disturb times and the enable switch are kept in the "Email" shared preferences.
 */
package com.alibaba.aliedu.activity.setup;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.AliEduPhotoBaseActivity;
import com.alibaba.aliedu.activity.FileTypeUtils;
import com.alibaba.aliedu.activity.contacts.RoleNameChangeActivity;
import com.alibaba.aliedu.activity.setup.settings.AliEduInputActivity;
import com.alibaba.aliedu.activity.setup.settings.AliEduModifyAccountActivity;
import com.alibaba.aliedu.activity.setup.settings.AliEduRolesActivity;
import com.alibaba.aliedu.activity.setup.settings.AliEduSettingsFeedbackActivity;
import com.alibaba.aliedu.activity.setup.settings.AliEduSettingsModifyPasswordActivity;
import com.alibaba.aliedu.activity.setup.settings.RoleChangeListener;
import com.alibaba.aliedu.activity.setup.settings.RoleManager;
import com.alibaba.aliedu.activity.setup.settings.SettingsAboutAliActivity;
import com.alibaba.aliedu.contacts.common.ContactsAccountManager;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.controller.ContactControllerCallback;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.modle.AliEduAccountModel;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.util.ToastHelper;
import com.alibaba.aliedu.view.LoadingDialog;
import com.alibaba.aliedu.view.OperatePopup;
import com.alibaba.aliedu.view.TimeRangePicker;
import com.android.emailcommon.service.GANServiceProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class AliEduSettings extends AliEduPhotoBaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, RoleChangeListener {
    /**
     * Request codes that onActivityResult uses to tell editor results apart; REQUEST_ROLE_NAME
     * uses its own value of 1000.
     */
    private static final int REQUEST_CELLPHONE = 0;
    private static final int REQUEST_ALIPAY_ACCOUNT = 1;
    private static final int REQUEST_GAN_SETTING = 2;
    private static final int REQUEST_ROLES = 3;
    /**
     * Message codes that photoCallback posts to messageHandler to report the upload outcome.
     */
    private static final int MSG_PHOTO_SAVED = 101;
    private static final int MSG_PHOTO_FAILED = 102;

    private static final int REQUEST_ROLE_NAME = 1000;
    private static final String HOTLINE_NUMBER = "01055500000";
    // 记录添加的XML对象<id,view>
    private Map<Integer, View> itemViews = new HashMap<Integer, View>();
    
    private Dialog progressDialog;
    private ImageView avatarView;
    private Bitmap avatarBitmap;
    /**
     * Only forwards the success flag and title as a Message, so that dismissing the dialog and
     * updating views happen in messageHandler rather than in the callback.
     */
    ContactControllerCallback photoCallback = new ContactControllerCallback(){
        @Override
        public void operateCompletedToast(String title, boolean success) {
            super.operateCompletedToast(title);
            Message msg = new Message();
            msg.what = success ? MSG_PHOTO_SAVED : MSG_PHOTO_FAILED;
            msg.obj = title;
            messageHandler.sendMessage(msg);
        }
    };
    private SharedPreferences preferences;
    
    private ContactController contactController;
    
    private Account currentAccount;
    
    /**
     * Created during activity construction with no Looper argument, so it binds to the main
     * thread's looper and can touch views directly.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
              case MSG_PHOTO_SAVED:
                  progressDialog.dismiss();
                  ToastHelper.show((String)msg.obj);
                  // The uploaded bitmap is cached under the current account name, and the avatar
                  // is then redrawn at size 60.
                  contactController.cacheBitmap(currentAccount.getAccountName(), avatarBitmap);
                  Log.v("photo url", "photo url=" + currentAccount.getAccountName()); 
                  contactController.displayPhotoWithSize(avatarView, currentAccount.getAccountName(), 60);
                  //设置头像，需要同步更新所有对象头像的缓存
                  ArrayList<String> emails = contactController.getRoleEmails();
                  if (emails != null && emails.size() > 0) {
                      // The current account was already cached above, so it is skipped; with roles
                      // a, b and c and a current, only b and c are cached here, and every role
                      // then shows the new avatar.
                      for (String email : emails) {
                          if(!email.equals(currentAccount.getAccountName())) {
                              contactController.cacheBitmap(email, avatarBitmap);
                          }
                      }
                  }
                  break;
              case MSG_PHOTO_FAILED:
                  progressDialog.dismiss();
                  ToastHelper.show((String)msg.obj);
                  // When the upload fails, the avatar view shows the image at the base class
                  // photoUri again.
                  avatarView.setImageURI(photoUri);
                  break;
            }
          }
    };

    public static final String TAG = "AliMeiSettings";
    
    /**
     * Set by onClick for one second to drop repeated taps. It is cleared by the timer task, which
     * runs off the main thread, and also by onResume.
     */
    private boolean isClickBlocked;

    @Override
    protected void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);
        setPageName(AliEduSettings.class.getSimpleName());
        // preferences must be loaded before addItems, because applyItemFlags reads the DND values
        // from it.
        preferences = getSharedPreferences("Email", MODE_PRIVATE);
        setContentView(R.layout.edu_settings_list);
        contactController = ContactController.getInstance(this);
        
        // The delete-account button is matched by view id in the second switch of onClick, not by
        // tag.
        FileTypeUtils.setClickListenerById(this, R.id.edu_settings_delete_account, this);
        setTitleIds(-1, R.string.edu_settings_title, -1);
        setTitleBarNextVisible(false);
        
        // The rows must exist in itemViews before bindAccount runs, because bindAccount looks up
        // the role and avatar rows there.
        addItems((LinearLayout) findViewById(R.id.edu_settings_list), ProviderSettingFlags.settingsFlags);
        
        bindAccount(ContactsAccountManager.getCurrentAccount(this));
        // Registered here for onRoleChanged and removed again in onDestroy.
        RoleManager.getInstance().addListener(this);

    }

    /**
     * Rows are added in the map's key iteration order. Entries already in itemViews are replaced
     * when the same id is inflated again.
     */
    private void addItems(final LinearLayout pList, final Map<Integer, Integer> pFlags) {
        pList.removeAllViews();
        Set<Integer> tFlags = pFlags.keySet();
        for (Integer id : tFlags) {
            addItem(pList, id.intValue(), pFlags.get(id));
        }
    }

    private void addItem(LinearLayout pList, int pId, final Integer pFlag) {
        View item = null;
        // flag标志为分隔符
        if ((pFlag & 0x800000) > 0) {
            // Bit 0x800000 marks a separator. A flag of 0x800000 gives a split row that is neither
            // stored in itemViews nor tagged, so taps on it find no tag and setItemValue cannot
            // reach it.
            item = View.inflate(this, R.layout.edu_settings_split_item, null);
            pList.addView(item);
            return;
        }
        item = View.inflate(this, R.layout.edu_settings_item, null);
        itemViews.put(pId, item);
        applyItemFlags(item, pId, pFlag.intValue());
        pList.addView(item);
    }

    /**
     * Stores the account for later use by the avatar upload and the photo handler. A null account
     * leaves every row as it was.
     */
    private void bindAccount(Account account) {
        currentAccount = account;
            if (currentAccount != null) {
                setItemValue(R.string.edu_settings_item_role, R.id.edu_settings_item_right_text,
                        currentAccount.getAccountDisplayName());
                
                View avatar = itemViews.get(R.string.edu_settings_item_head_icon);
                // The avatar is the badge image of the head-icon row; it is kept in avatarView for
                // the photo menu and the handler.
                avatarView = (ImageView) avatar.findViewById(R.id.edu_settings_item_badge);
                Log.v("photo url", "photo url=" + currentAccount.getAccountName()); 
                contactController.displayPhotoWithAnimation(avatarView, currentAccount.getAccountName(), 60, -1);
                // The role-name row is shown only for parent accounts. For other account types it
                // is GONE, so it takes no space.
                if ( currentAccount.getAccountType() == Account.TYPE_PARENT) {
                    itemViews.get(R.string.edu_settings_category_role).setVisibility(View.VISIBLE);
                    String [] strs =  getResources().getStringArray(R.array.role_name_list);
                    String value = "未设置";
                    if (strs != null) {
                        for (String str : strs) {
                            // The first entry of role_name_list found inside the display name
                            // wins, in array order. If none matches, the fixed fallback label is
                            // shown.
                            if (currentAccount.getAccountDisplayName().contains(str)) {
                                value = str;
                                break;
                            }
                        }
                        setItemValue(R.string.edu_settings_category_role, R.id.edu_settings_item_right_text,
                                value);
                    }
                } else {
                    itemViews.get(R.string.edu_settings_category_role).setVisibility(View.GONE);
                }
            }
    }

    /**
     * Loads all role accounts and sets the badge when any role other than the current one has
     * unread conversations or notices.
     */
    private void refreshUnreadBadge(final View badge) {
        ContactController.getInstance(this).loadAccounts(new ContactControllerCallback()
        {
            final Account currentAccount = ContactsAccountManager.getCurrentAccount(getApplicationContext());

            @Override
            public void loadRoles(ArrayList<Account> accounts)
            {
                boolean shoudShowUnreadFlag = false;
                
                int unreadInboxCount = 0;
                int unreadNotificationCount = 0;
                
                for (Account account : accounts)
                {
                    // Accounts are compared by account name, so the role being viewed never adds
                    // to its own badge.
                    if (account.getAccountName().equals(currentAccount.getAccountName()))
                    {
                        // ignore current account
                        continue;
                    }

                    unreadInboxCount += ModelManager.getInstance(getApplicationContext()).getConversationModel()
                            .getUnreadCountByRole(account.getAccountName());
                    
                    unreadNotificationCount += ModelManager.getInstance(getApplicationContext())
                            .getNotificationModel().getUnreadNoticeCountByRole(account.getAccountName());
                    
                    // The totals are running sums, so the loop stops at the first role that has
                    // anything unread. With counts (0,0) and then (2,1), it stops at the second
                    // role.
                    if (unreadInboxCount + unreadNotificationCount > 0)
                    {
                        //we have the unread message, show flag
                        shoudShowUnreadFlag = true;
                        break;
                    }
                }
                
                final boolean shouldShow = shoudShowUnreadFlag;

                // runOnUiThread posts the visibility change to the main thread, or runs it at once
                // if the caller is already on that thread.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // INVISIBLE rather than GONE keeps the badge's space, so the row layout
                        // does not shift.
                        badge.setVisibility(shouldShow ? View.VISIBLE : View.INVISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Decodes the bit flags for one row: 2 shows the right text, 1 the arrow, 8 the badge and 4
     * the toggle. For example, flags 3 show the text and the arrow but not the badge or the
     * toggle.
     */
    private void applyItemFlags(View item, int resId, int flags) {
        // 对应的ITEM是否显示文字内容
        FileTypeUtils.setVisibleById(item, R.id.edu_settings_item_right_text,
                (flags & 2) > 0);

        // 对应的ITEM是否显示指向箭头
        FileTypeUtils.setVisibleById(item, R.id.edu_settings_item_direction_icon,
                (flags & 1) > 0);

        // 对应的ITEM是否显示头像
        FileTypeUtils.setVisibleById(item, R.id.edu_settings_item_badge,
                (flags & 8) > 0);

        // 对应的ITEM是否显示开关按钮
        FileTypeUtils.setVisibleById(item, R.id.edu_settings_item_toggle,
                (flags & 4) > 0);
        // Bit 0x10 makes the row not clickable as a whole.
        item.setClickable((flags & 0x10) == 0);

        
        // The string resource id becomes the row's tag; onClick switches on it, and
        // onCheckedChanged reads it from the toggle's ancestor.
        item.setTag(Integer.valueOf(resId));

        // Toggle rows take check changes, not row clicks. The DND row also listens on its right
        // text, which the second switch in onClick turns into the time-range picker.
        if ((flags & 4) > 0) {
            FileTypeUtils.setCheckedListener(item, R.id.edu_settings_item_toggle, this);
            if (resId == R.string.edu_settings_item_dnd) {
                View rightTextV = item.findViewById(R.id.edu_settings_item_right_text);
                rightTextV.setOnClickListener(this);
            }
        } else {
           
            item.setOnClickListener(this);
        }

        if (resId == R.string.edu_settings_item_dnd) {
            // With nothing stored, the text reads "08:00 ~ 22:00" and the DND switch starts off.
            String dnd = preferences.getString(
                    "DNDStart", "08:00") + " ~ "
                    + preferences.getString(
                            "DNDEnd", "22:00");
            setItemValue(R.string.edu_settings_item_dnd, R.id.edu_settings_item_right_text, dnd);
            setItemValue(R.string.edu_settings_item_dnd, R.id.edu_settings_item_toggle,
                    Boolean.valueOf(preferences.getBoolean(
                            "isDNDEnable", false)));
        }
        if (resId == R.string.edu_settings_item_share_phone_num) {
            setItemValue(R.string.edu_settings_item_share_phone_num,
                    R.id.edu_settings_item_toggle, getAccountModel().getAccount().mIsOpenMobile);
        }
        if (resId == R.string.edu_settings_item_cellphone) {
            final AliEduAccountModel accountModel = getAccountModel();
            setItemValue(R.string.edu_settings_item_cellphone, R.id.edu_settings_item_right_text,
                    accountModel.getDataString("mobile"));
        }
        if (resId == R.string.edu_settings_item_alipay_account) {
            final AliEduAccountModel accountModel = getAccountModel();
            setItemValue(R.string.edu_settings_item_alipay_account,
                    R.id.edu_settings_item_right_text,
                    accountModel.getDataString("alipayAccount"));
        }
        if (resId == R.string.edu_settings_item_account) {
            final AliEduAccountModel accountModel = getAccountModel();
            setItemValue(R.string.edu_settings_item_account, R.id.edu_settings_item_right_text,
                    accountModel.getDataString("account"));
        }
        if (resId == R.string.edu_settings_category_hotline) {
            // The hotline row shows the same constant that the hotline tap dials.
            setItemValue(R.string.edu_settings_category_hotline, R.id.edu_settings_item_right_text,
                    HOTLINE_NUMBER);
        }
        // 最后一个ITEM
        if ((flags & 0x20) > 0) {
            // Bit 0x20 marks the last row in a group, which gets the background with a bottom
            // line.
            item.setBackgroundResource(R.drawable.edu_settings_item_with_bottom_line_selector);
        }
        // 对应的ITEM显示内容
        FileTypeUtils.setTextFromResource(item, R.id.edu_settings_item_left_text, resId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the tap block, so a tap is accepted at once on return from a screen opened within
        // the last second.
        isClickBlocked = false;
        SetupUtil.flushFeedbackCache();
    }

    @Override
    public void onCheckedChanged(final CompoundButton pButton, final boolean pIsCheck) {
        // The toggle sits three levels below the row view that carries the resource-id tag. This
        // depends on the edu_settings_item layout, and changing its nesting breaks this cast.
        View container = (View) pButton.getParent().getParent().getParent();
        final int tag = (Integer) container.getTag();
        final AliEduAccountModel accountModel = getAccountModel();
        switch (tag) {
            case R.string.edu_settings_item_share_phone_num:
                // The model update runs on a new thread, away from the main thread.
                new Thread() {
                    @Override
                    public void run() {
                        accountModel.setShowMobile(pIsCheck);
                    }
                }.start();
                break;
            case R.string.edu_settings_item_dnd:
                new Thread() {
                    @Override
                    public void run() {
                        // commit() writes synchronously on this worker thread. updateDndTextColor
                        // then posts to the UI thread, so the text color follows the value just
                        // written.
                        preferences.edit().putBoolean(
                                "isDNDEnable", pIsCheck).commit();
                        updateDndTextColor(R.string.edu_settings_item_dnd,
                                R.id.edu_settings_item_right_text);
                    }
                }.start();
            break;
        }
    }

    @Override
    public void onClick(final View pView) {
        if (Email.debugMode) {
            try {
                TextView textV =
                        (TextView) pView.findViewById(R.id.edu_settings_item_left_text);
                textV.getText();
            } catch (Exception e) {
            }
        }

        // Debounce: only the first tap in any one-second window is handled; later taps return here
        // until the timer clears the flag.
        if (isClickBlocked) {
            return;
        } else {
            isClickBlocked = true;

            // Each accepted tap creates its own Timer, and the task cancels that Timer after
            // clearing the flag so that its thread ends.
            final Timer clickTimer = new Timer();
            clickTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    isClickBlocked = false;
                    clickTimer.cancel();
                }
            }, 1000);
        }

        // The first switch routes rows by their resource-id tag. Views without a tag skip it and
        // are matched only by view id below.
        final Object tag = pView.getTag();
        if (tag != null) {
            final int resId = ((Integer) tag).intValue();
            switch (resId) {
                case R.string.edu_settings_category_role:
                    // Both role screens return through onActivityResult, which calls bindAccount
                    // again with the current account.
                    startActivityForResult(RoleNameChangeActivity.createIntent(this), REQUEST_ROLE_NAME);
                    break;
                case R.string.edu_settings_item_role:
                    Intent i = new Intent();
                    i.setClass(this, AliEduRolesActivity.class);
                    startActivityForResult(i, REQUEST_ROLES);
                    
                    break;
                case R.string.edu_settings_item_head_icon:
                    // The base class attachment menu picks the photo, and the chosen bitmap comes
                    // back through setPhotoBitmap.
                    super.showAttachmentMenu(avatarView, false);
                    break;
                case R.string.edu_settings_item_cellphone:
                    // The stored value is passed as the editor's starting text. The edited value
                    // comes back in the "result" extra, read under REQUEST_CELLPHONE or
                    // REQUEST_ALIPAY_ACCOUNT.
                    AliEduInputActivity.start(this, REQUEST_CELLPHONE, 
                                ModelManager.getInstance(Email.instance).getAccountModel()
                                .getDataString("mobile"), null
                              , 3, null
                              , getString(R.string.edu_settings_modify_cell_phone_num), getString(R.string.edu_settings_action_save));
                    break;
                case R.string.edu_settings_item_alipay_account:
                    AliEduInputActivity.start(this, REQUEST_ALIPAY_ACCOUNT, 
                              ModelManager.getInstance(Email.instance).getAccountModel()
                              .getDataString("alipayAccount"), getString(R.string.edu_settings_alipay_account_label)
                      , 32, null
                      , getString(R.string.edu_settings_item_alipay_account), getString(R.string.edu_settings_action_save));
                    break;
                case R.string.edu_settings_item_account:
                    Intent i2 = new Intent();
                    i2.setClass(this, AliEduModifyAccountActivity.class);
                    startActivity(i2);
                    break;
                case R.string.edu_settings_item_reset_password:
                    
                    Intent i3 = new Intent();
                    i3.setClass(this, AliEduSettingsModifyPasswordActivity.class);
                    startActivity(i3);
                    break;
                case R.string.edu_settings_category_about:
                    Intent intent2About = new Intent();
                    intent2About.setClass(this, SettingsAboutAliActivity.class);
                    startActivity(intent2About);
                    
                    break;
                case R.string.edu_settings_category_hotline:
                    Uri number = Uri.parse("tel:" + HOTLINE_NUMBER);
                    // ACTION_CALL starts the call directly, without first showing the dialer.
                    startActivity(new Intent(Intent.ACTION_CALL, number));
                    break;

                case R.string.edu_settings_item_feedback:
                    
                    Intent intent2 = new Intent();
                    intent2.setClass(this, AliEduSettingsFeedbackActivity.class);
                    startActivity(intent2);
              
                default:
                    break;

            }
        }
        // UI 处理 状态+主面板
        switch (pView.getId()) {
            // The second switch matches the tapped view's own id, separate from the tag switch.
            // The DND right text opens the time picker, and the delete button shows the re-login
            // dialog.
            case R.id.edu_settings_item_right_text:
                canRefresh();
                break;
            case R.id.edu_settings_delete_account:
                AccountSettingsDialogs.showReloginDialog(this);

            break;
        }
    }
    
    /**
     * Opens the picker with the saved times or the defaults. On OK it stores both ends and
     * rewrites the DND row text, with getStartTime() supplying the start value.
     */
    private void canRefresh() {
        String dndStart = this.preferences.getString("DNDStart",
                "08:00");
        String dndEnd = this.preferences.getString("DNDEnd",
                "22:00");
        final TimeRangePicker picker = new TimeRangePicker(this, dndStart, dndEnd);
        picker.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both ends are committed before the row text is rebuilt, so the picker opens with
                // these values next time.
                preferences.edit().putString("DNDStart",
                        picker.getStartTime()).commit();
                preferences.edit().putString(
                        "DNDEnd", picker.getEndTime()).commit();
                String dnd = picker.getStartTime() + " ~ " + picker.getEndTime();

                setItemValue(R.string.edu_settings_item_dnd,
                        R.id.edu_settings_item_right_text, dnd);
            }
        });
        picker.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK returns here, and data is read only past this check, so
        // cancelled editors leave values unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CELLPHONE:
                String cellPhoneNumber = data.getStringExtra("result");
                // The model is updated first, and the row is then filled from the model's stored
                // value, not from the raw result string.
                this.getAccountModel().setMobile(cellPhoneNumber);
                setItemValue(R.string.edu_settings_item_cellphone,
                        R.id.edu_settings_item_right_text,
                        this.getAccountModel()
                                .getDataString("mobile"));
                break;
            case REQUEST_ALIPAY_ACCOUNT:
                String alipayAccount = data.getStringExtra("result");
                this.getAccountModel().setAliPayAccount(alipayAccount);
                setItemValue(R.string.edu_settings_item_alipay_account,
                        R.id.edu_settings_item_right_text,
                        this.getAccountModel().getDataString("alipayAccount"));
                break;
            case REQUEST_GAN_SETTING:
                String qingkongFlag = data.getStringExtra("result");
                try {
                    // The result string from the editor is passed to the GAN service. A
                    // RemoteException is only printed.
                    GANServiceProxy.newDefaultService().deleteAccountData(qingkongFlag);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case REQUEST_ROLES:
                // Both role screens can change the current account or its name, so the rows are
                // rebuilt from ContactsAccountManager.
                bindAccount(ContactsAccountManager.getCurrentAccount(this));
                break;
            case REQUEST_ROLE_NAME:
                bindAccount(ContactsAccountManager.getCurrentAccount(this));
                break;
        }
    }

    /**
     * Writes a value into one child of the row stored under pResId. pValue must be a CharSequence
     * for a text child and a Boolean for a toggle.
     */
    private void setItemValue(final int pResId, final int pChildResId, final Object pValue) {
        final View item = itemViews.get(pResId);
        if (pResId == R.string.edu_settings_item_role) {
            // Each time the role row is set, its unread badge is recomputed as well.
            final View unreadFlagView = item.findViewById(R.id.unread_flag_view);
            refreshUnreadBadge(unreadFlagView);
        }

        if (item != null) {
            View child = item.findViewById(pChildResId);
            switch (pChildResId) {
                case R.id.edu_settings_item_right_text:
                // The literals 2 and 4 are handled the same as the text and toggle view ids.
                case 2:
                    final TextView textView = (TextView) child;
                    textView.setText((CharSequence) pValue);
                    break;
                case R.id.edu_settings_item_toggle:
                case 4:
                    final ToggleButton toggleBtn = (ToggleButton) child;
                    toggleBtn.setChecked(((Boolean) pValue).booleanValue());
                    break;
            }
        }
        // Setting the DND time text also reapplies its color and clickability from the stored
        // enable flag.
        if (pResId == R.string.edu_settings_item_dnd
                && pChildResId == R.id.edu_settings_item_right_text) {
            updateDndTextColor(pResId, pChildResId);
        }
    }

    /**
     * Posted with runOnUiThread because onCheckedChanged calls this from a worker thread.
     */
    private void updateDndTextColor(final int pResId, final int pChildResId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View item = itemViews.get(pResId);
                final TextView childTextView = (TextView) item
                        .findViewById(pChildResId);
                // When DND is enabled the time text looks clickable and opens the picker; when
                // disabled it is gray and not clickable, so the range cannot be edited.
                if (preferences.getBoolean(
                        "isDNDEnable", false)) {
                    childTextView.setTextColor(getResources().getColor(
                            R.color.edu_clickable_text_color));
                    childTextView.setClickable(true);
                } else {
                    childTextView.setTextColor(getResources().getColor(
                            R.color.edu_settings_item_text_color_gray_ios));
                    childTextView.setClickable(false);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the addListener call in onCreate.
        RoleManager.getInstance().removeListener(this);
    }

    @Override
    public boolean canSlide(float pX, float pY) {
        return false;
    }

    @Override
    protected void setPhotoBitmap(Bitmap bitmap) {
        super.setPhotoBitmap(bitmap);
        // The dialog is dismissed by messageHandler for either the saved or the failed outcome.
        progressDialog = LoadingDialog.createLoadingDialog(this, getString(R.string.contact_saving_tip));
        progressDialog.show();
        // The bitmap is kept so that messageHandler can cache it for every role after a successful
        // upload.
        avatarBitmap = bitmap;
        
        // Uploads the local file at photoUri under the account's base name; photoCallback reports
        // the result.
        contactController.uploadAvatar(currentAccount.getBaseName(), photoUri.getPath(), photoCallback);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open attachment menu and forgets it, and only a later back leaves
        // the screen.
        OperatePopup tPopupWindow = getAttachmentMenu();
        if (tPopupWindow != null && tPopupWindow.isShowing()) {
            tPopupWindow.dismiss();
            setAttachmentMenu(null);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onRoleChanged(Account account) {
        // Rebinds the account rows whenever RoleManager reports a role change.
        bindAccount(account);
    }
}
