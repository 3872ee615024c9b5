/*
 * Lets the user rename a group chat. The launch method packs the account id, group id and current
 * name into the intent, and onCreate reads them back and pre-fills the input. When Next is tapped,
 * the trimmed input is checked and passed to ContactController.modifyGroupName. Its callback shows
 * the result message and closes the page on success.
 */
package com.alibaba.aliedu.activity.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.AliEduActionBarBaseActivity;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.controller.ContactControllerCallback;
import com.alibaba.aliedu.ToastUtils;

/**
 * ////////////// 修改群名称 /////////////
 */
public class GroupChatNameUpdateActivity extends AliEduActionBarBaseActivity {

    /**
     * Extra keys shared by launch and onCreate, so both sides must use these same constants.
     */
    private static final String groupNameKey = "group_name";
    private static final String groupIdKey = "group_id";
    private static final String accountIdKey = "account_id";

    private EditText nameInput;
    private String groupId;
    private long accountId;
    private String groupName;

    /**
     * 启动Activity
     *
     * @param context   应用上下文
     * @param accountId 当前账户id
     * @param groupName 群名称
     * @param groupId   群id
     */
    public static void launch(Context context, long accountId, String groupName, String groupId) {
        // The current name is also kept as groupName, which the Done handler compares against to
        // reject unchanged edits.
        Intent intent = new Intent(context, GroupChatNameUpdateActivity.class);
        intent.putExtra(groupNameKey, groupName);
        intent.putExtra(groupIdKey, groupId);
        intent.putExtra(accountIdKey, accountId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setPageName(GroupChatNameUpdateActivity.class.getSimpleName());

        setContentView(R.layout.edu_group_chat_name_update);
        setTitleTexts(getString(R.string.cancel_action), getString(R.string.edu_group_name_update), getString(R.string.done_action));
        nameInput = (EditText) findViewById(R.id.group_name);
        // Expects the extras written by launch. The cursor is placed after the last character of
        // the pre-filled name.
        if (getIntent() != null) {
            groupId = getIntent().getStringExtra(groupIdKey);
            groupName = getIntent().getStringExtra(groupNameKey);
            nameInput.setText(groupName);
            nameInput.setSelection(groupName.length());
            // Falls back to 0 when the account extra is absent.
            accountId = getIntent().getLongExtra(accountIdKey, 0L);
        }
    }

    @Override
    public void onNextClick(View v) {
        super.onNextClick(v);
        // Trimming means input of only spaces counts as empty. A name that differs only by
        // surrounding spaces counts as unchanged, unless the stored name itself has such spaces.
        String nameStr = nameInput.getText().toString().trim();

        if (TextUtils.isEmpty(nameStr)) {

            ToastUtils.show(getString(R.string.edu_group_name_null_tip));
            return;
        } else if (nameStr.equals(groupName)) {

            ToastUtils.show(getString(R.string.edu_group_name_update_same_tip));
            return;
        }

        ContactController contactController = ContactController.getInstance(this);
        contactController.modifyGroupName(accountId, groupId, nameStr, new ContactControllerCallback() {
            @Override
            public void operateCompletedToast(final String operate, final String operateResult, final boolean isSucc) {
                super.operateCompletedToast(operate, operateResult, isSucc);
                // UI work is posted through runOnUiThread so it runs on the main thread whichever
                // thread delivers the callback.
                GroupChatNameUpdateActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On success the page closes first, and the result text is then shown in
                        // both cases.
                        if (isSucc) {
                            GroupChatNameUpdateActivity.this.onBackPressed();
                        }
                        ToastUtils.show(operateResult);
                    }
                });
            }
        });
    }
}
