/*
 * Shows the detail page of a chat conversation: the other party's name and photo, an invite button
 * and a toggle that pins the conversation to the top. start packs the peer address string, the
 * display name and the account's own address into the intent, and onCreate reads them back.
 * onCreate splits the address string on semicolons to find the contact, then sets the toggle from
 * the sticky state stored in ChatConversationModel. Flipping the toggle runs a StickyTask off the
 * main thread, which writes the new value back for the (own address, contact address) pair.
 * Tapping the invite button opens group contact selection with the full address string, and
 * tapping the photo opens the contact's detail page.
 */
package com.alibaba.aliedu.chat.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.AliEduActionBarBaseActivity;
import com.alibaba.aliedu.activity.contacts.ContactDetailActivity;
import com.alibaba.aliedu.activity.contacts.GroupContactSelectionActivity;
import com.alibaba.aliedu.activity.setup.settings.view.MailToggleBotton;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.modle.model.ChatConversationModel;
import com.android.emailcommon.utility.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ChatDetailActivity extends AliEduActionBarBaseActivity implements View.OnClickListener {

    /**
     * Intent extra keys: start writes them and onCreate reads them, so both sides must use these
     * same constants.
     */
    private final static String EXTRA_DISPLAY_NAME = "display_name";
    private final static String EXTRA_EMAIL = "email";
    private final static String EXTRA_MY_EMAIL = "my_email";


    /**
     * 会话显示名称
     */
    private TextView displayNameView;
    private ImageView photoView;

    /**
     * 邀请好友按钮
     */
    private ImageView inviteButton;

    /**
     * 会话置顶开关
     */
    private MailToggleBotton stickToggle;

    private ChatConversationModel conversationModel;

    private String displayName;

    private String myEmail;

    /**
     * Raw semicolon-separated address string from the intent, passed unchanged when launching
     * group chat selection.
     */
    private String emails;

    /**
     * Second part of emails, set only when emails splits into exactly two parts; otherwise it
     * stays null and is used that way for the sticky lookup, the sticky save and the contact
     * detail page.
     */
    private String contactEmail;

    /**
     * Most recently started save; kept so that a save still running can be cancelled when the
     * toggle flips again.
     */
    private StickyTask stickTask;

    /**
     * Static, so saves from every instance of this screen are queued on one background thread in
     * call order.
     */
    private static final Executor STICKY_EXECUTOR = Executors.newSingleThreadExecutor();

    public static void start(Context context, String email, String name, String accountEmail) {
        Intent intent = new Intent(context, ChatDetailActivity.class);
        intent.putExtra(EXTRA_EMAIL, email);
        intent.putExtra(EXTRA_DISPLAY_NAME, name);
        intent.putExtra(EXTRA_MY_EMAIL, accountEmail);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName(ChatDetailActivity.class.getSimpleName());
        setContentView(R.layout.edu_chat_detail_info);

        setTitleTexts(" ", getString(R.string.edu_chat_detail_info_title), " ");

        // initViews must run before the intent handling below, which writes into displayNameView,
        // photoView and stickToggle.
        initViews();
        conversationModel = ChatConversationModel.getInstance(this);

        if (getIntent() != null) {
            displayName = getIntent().getStringExtra(EXTRA_DISPLAY_NAME);
            emails = getIntent().getStringExtra(EXTRA_EMAIL);
            myEmail = getIntent().getStringExtra(EXTRA_MY_EMAIL);

            displayNameView.setText(displayName == null ? "" : displayName);
            String[] addresses = emails.split(";");
            if (addresses != null && addresses.length == 2) {
                contactEmail = addresses[1];
                ContactController.getInstance(this)
                        .displayPhotoWithSize(photoView, addresses[1], 60);
            }

            // 查询置顶值，置开关为该值
            stickToggle.setChecked(conversationModel.getIsConversationStickyOnTop(myEmail,
                    contactEmail));
        }
    }

    private void initViews() {
        inviteButton = (ImageView)findViewById(R.id.invite);
        photoView = (ImageView)findViewById(R.id.photo);
        displayNameView = (TextView)findViewById(R.id.display_name);

        stickToggle = (MailToggleBotton)findViewById(R.id.message_stick_set);

        inviteButton.setOnClickListener(this);
        photoView.setOnClickListener(this);
        // Only a task whose status is RUNNING is cancelled; a task still PENDING in the executor
        // keeps its place and runs later.
        stickToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (stickTask != null && stickTask.getStatus() == AsyncTask.Status.RUNNING) {
                    stickTask.cancel(true);
                }
                stickTask = new StickyTask();
                // At API level 12 and below plain execute() is used; above it the task is handed
                // to a single-thread executor so saves run one after another.
                if (Build.VERSION.SDK_INT <= 12) {
                    stickTask.execute(isChecked);
                } else {
                    stickTask.executeOnExecutor(STICKY_EXECUTOR, isChecked);
                }

            }
        });

    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id, and both targets reuse the values read from the intent in
        // onCreate.
        switch (v.getId()) {
            case R.id.invite:
                GroupContactSelectionActivity.launchGroupChat(this, emails, myEmail);
                break;
            case R.id.photo:
                ContactDetailActivity.startByEmail(this, contactEmail, displayName, myEmail);
                break;

            default:
                break;
        }
    }

    /**
     * Saves the sticky flag in the background; params[0] is the toggle's checked value at the
     * moment it changed.
     */
    class StickyTask extends AsyncTask<Boolean, Void, Void> {

        @Override
        protected Void doInBackground(Boolean... params) {
            return saveStickyOnTop(params);
        }

        /**
         * Reads myEmail and contactEmail from the activity when it runs, not when the task was
         * created.
         */
        protected Void saveStickyOnTop(Boolean... params) {
            conversationModel.setConversationStickyOnTop(myEmail, contactEmail, params[0]);
            return null;
        }
    }

}
