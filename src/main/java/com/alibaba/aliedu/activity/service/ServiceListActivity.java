/*
 * Shows the short messages of one chat conversation in a ListView through ShortMessageAdapter. The
 * conversation is looked up by the from and to addresses carried in the launch intent. onCreate
 * loads it and leaves the screen when it has no messages. onResume cancels the conversation's
 * notification, clears its reminder flag and reloads the list, and onPause sets the reminder flag
 * again. The activity registers with ModelManager as an ICallback so each callback() reloads the
 * list, and onDestroy clears the unread flag and unregisters.
 */
package com.alibaba.aliedu.activity.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.AliEduActionBarBaseActivity;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.model.AssistantConversationModel;
import com.alibaba.aliedu.modle.model.ChatConversationModel;
import com.alibaba.aliedu.modle.model.ICallback;
import com.alibaba.aliedu.modle.model.conversation.ChatConversation;
import com.alibaba.aliedu.newmessage.NotificationUtilities;
import com.alibaba.aliedu.push.adapter.FeedSyncAdapter;
import com.alibaba.aliedu.push.syncapi.entity.feed.FeedViewModel;
import com.alibaba.aliedu.util.LogUtil;
import com.alibaba.aliedu.util.ToastHelper;
import com.android.emailcommon.utility.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统短信聊天窗口
 */
public class ServiceListActivity extends AliEduActionBarBaseActivity implements ICallback {

    /**
     * what codes that the handler below dispatches on.
     */
    private static final int MSG_LOAD_MORE = 100;
    private static final int MSG_REFRESH = 101;

    private static final String FROM_KEY = "from";
    private static final String TO_KEY = "to";
    private static final String DISPLAY_NAME_KEY = "display_name";

    private ListView listView;

    private ShortMessageAdapter messageAdapter;
    private FeedSyncAdapter messageStore;

    /**
     * Stays true until the first refreshMessages that has an adapter scrolls to the end. Later
     * refreshes leave the list position where the user put it.
     */
    boolean initialScroll = true;
    /**
     * Set to true in onCreate and then overwritten by each load-more result's isMore value.
     */
    private boolean hasMore;

    /**
     * Filled from the conversation. refreshMessages copies it into a new list before calling the
     * adapter's replaceAll, which clears the adapter's items before adding. Without the copy this
     * list would be emptied whenever the adapter holds this same list.
     */
    List<ShortMessage> messages = null;

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // hasMore is taken from the model before the check below. With a null model the
            // previous value is kept, and the "no more" toast still depends on it. A result code
            // of 1 counts as success here; any other code shows a failure toast.
            if (msg.what == MSG_LOAD_MORE) {
                FeedViewModel model = (FeedViewModel) msg.obj;
                if (model != null) {
                    ServiceListActivity.this.hasMore = model.isMore();
                    if (model.getResult() == 1) {
                        if (model.getShortMessages() != null) {
                            ServiceListActivity.this.messageAdapter.notifyDataSetChanged();
                        }
                    } else {
                        ToastHelper.show("加载失败");
                    }
                }
                if (!ServiceListActivity.this.hasMore) {
                    ToastHelper.show("没有更多消息");
                }
            } else if (msg.what == MSG_REFRESH) {
                FeedViewModel model = (FeedViewModel) msg.obj;
                // A refresh only redraws when the model has result 1 and a non-empty message list;
                // anything else is ignored without a toast.
                if (model != null && model.getResult() == 1 && model.getShortMessages() != null
                        && model.getShortMessages().size() > 0) {
                    ServiceListActivity.this.messageAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    private String fromAddress;
    private String toAddress;

    private ChatConversation conversation;

    /**
     * Puts the two addresses into the intent extras that onCreate reads back.
     */
    public static void launch(Context from, String fromId, String toId) {

        Intent intent = new Intent(from, ServiceListActivity.class);
        intent.putExtra(FROM_KEY, fromId);
        intent.putExtra(TO_KEY, toId);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_list);
        initialScroll = true;
        if (getIntent() != null) {
            this.fromAddress = getIntent().getStringExtra(FROM_KEY);
            this.toAddress = getIntent().getStringExtra(TO_KEY);
        }

        this.listView = (ListView) this.findViewById(R.id.refresh_listview);
        setTitleTexts(" ", "服务提醒", " ");
        this.conversation = (ChatConversation) ChatConversationModel.getInstance(this).getConversation(fromAddress,
                toAddress);
        if (this.conversation != null) {
            this.messages = this.conversation.getMessages();
        }

        // With no messages a toast is shown and the screen backs out. messageAdapter stays null,
        // so refreshMessages later skips both the adapter update and the scroll. onCreate still
        // runs to the end and registers the callback.
        if (this.messages == null || this.messages.size() == 0) {
            ToastHelper.show("暂无信息");
            this.onBackPressed();
        } else {
            this.messageAdapter = new ShortMessageAdapter(this, this.messages);
            this.listView.setAdapter(messageAdapter);
            // Selects the last row so the end of the list is visible when the screen opens.
            this.listView.setSelection(this.messages.size() - 1);
        }
        this.hasMore = true;
        this.setTitleBarLeftResId(this.getApplicationContext().getResources().getColor(R.color.edu_new_msg_color));
        // Pairs with unregisterCallback in onDestroy; until then every ModelManager callback
        // triggers refreshMessages on this activity.
        ModelManager.getInstance(this.getApplicationContext()).registerCallback(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // true cancels the notification; the false passed from onPause does nothing in
        // updateNotification.
        updateNotification(true);
        if (this.conversation != null) {
            this.conversation.setReminder(false);
        }
        refreshMessages();
    }

    @Override
    protected void onPause() {
        super.onPause();
        updateNotification(false);
        if (this.conversation != null) {
            this.conversation.setReminder(true);
        }
    }

    /**
     * 取消当前会话的聊天通知
     * 
     * @param canelNotification
     */
    public void updateNotification(boolean canelNotification) {
        if (canelNotification) {
            // The id is derived from the same address pair, so only this conversation's
            // notification is cancelled.
            int notificationId = NotificationUtilities.getChatNotificationId(fromAddress, toAddress);
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(
                    NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }
    }

    private void initViews() {
    }

    private void canRefresh() {
        // 设置我的消息未读显示
        int unreadCount = ModelManager.getInstance(this.getApplicationContext()).getAllConversationUnreadCount();
        if (unreadCount > 0) {
            String realCountTxt = "99+";
            if (unreadCount < 99) {
                realCountTxt = String.valueOf(unreadCount);
            }
            this.setTitleBarRightText("消息(" + realCountTxt + ")");
        } else {
            this.setTitleBarRightText("消息");
        }

    }

    private void refreshMessages() {
        try {
            canRefresh();
            List<ShortMessage> messagesTmp = new ArrayList<ShortMessage>();

            // Re-reads the message list on every refresh. When the conversation was not found
            // earlier, it tries the lookup again.
            if (conversation != null) {
                this.messages = this.conversation.getMessages();
            } else {
                this.conversation = (ChatConversation) ChatConversationModel.getInstance(this).getConversation(
                        fromAddress, toAddress);
                if (this.conversation != null) {
                    this.messages = this.conversation.getMessages();
                }
            }
            // If neither lookup found a conversation, messages is still null, addAll throws, and
            // the catch below logs it with the list left unchanged.
            messagesTmp.addAll(messages);

            if (this.messageAdapter != null) {
                this.messageAdapter.replaceAll(messagesTmp);
            }
            if (this.listView != null && this.messageAdapter != null) {
                if (initialScroll) {
                    initialScroll = false;
                    // Runs only once, on the first refresh, and uses a smooth scroll to the
                    // adapter's last row.
                    this.listView.smoothScrollToPosition(this.messageAdapter.getCount() - 1);
                }
            }

        } catch (Exception e) {
            LogUtil.log("MessageListFragment", "updateDate Exception=" + e.toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 清除短信session的未读
        if (this.conversation != null) {
            // Clearing the unread flag on destroy marks the conversation as read once the user
            // leaves it.
            AssistantConversationModel.getInstance(this).clearUnreadFlag(this.conversation);
        }
        ModelManager.getInstance(this.getApplicationContext()).unregisterCallback(this);
    }

    /**
     * Pushes the read status of the current messages through a new FeedSyncAdapter in
     * doInBackground. When that returns true, onPostExecute clears the conversation's unread flag.
     */
    class ClearUnreadTask extends AsyncTask<Void, String, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                AssistantConversationModel.getInstance(ServiceListActivity.this).clearUnreadFlag(
                        ServiceListActivity.this.conversation);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            FeedSyncAdapter sysMessageSyncAdapter = new FeedSyncAdapter(ServiceListActivity.this);
            boolean result = sysMessageSyncAdapter.pushReadStatus(messages);
            return result;
        }
    }

    @Override
    public void callback() {
        refreshMessages();
    }
}
