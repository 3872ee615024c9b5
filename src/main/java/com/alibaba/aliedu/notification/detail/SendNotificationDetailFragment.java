/*
 * Shows a sent notification as a chat-like list of replies with an input box for answering.
 * newInstance packs the notification into the arguments, and onAttach fetches the
 * NotificationModel. onActivityCreated wires a GroupChatAdapter to the list, the input view and a
 * ReplyHandler, then puts the notification at the head of the list. While resumed, new-reply
 * events and model callbacks each reload the adapter, and onPause undoes both registrations. Reply
 * clicks place the input at the clicked item; scroll messages shift the list by the input's top.
 */
package com.alibaba.aliedu.notification.detail;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.aliedu.AliEduController;
import com.alibaba.aliedu.ImageLoader2;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.contacts.common.ContactsAccountManager;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.modle.Callback;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.modle.ModelUtilities;
import com.alibaba.aliedu.modle.NotificationMessage;
import com.alibaba.aliedu.modle.NotificationModel;
import com.alibaba.aliedu.newmessage.NotificationController;
import com.alibaba.aliedu.notification.BaseFragment;

public class SendNotificationDetailFragment extends BaseFragment implements Callback,
        GroupChatInputView.OnActionListener {

    private static final String TAG = "SendNotificationDetailFragment";
    private static final boolean DEBUG_LOGS = true;
    public static final String ARG_ID = "id";
    public static final String ARG_INSTANCE = "instance";
    private View rootView;
    private GroupChatListView chatListView;
    private GroupChatAdapter replyAdapter;
    private GroupChatInputView inputView;
    /**
     * The item being answered; a reply click sets it and onSend uses it, so a send before any
     * click targets 0.
     */
    private int replyItemPosition;
    private NotificationModel notificationModel;
    private NotificationMessage notificationMessage;

    public SendNotificationDetailFragment() {
    }

    public static SendNotificationDetailFragment newInstance(
            NotificationMessage notificationMessage) {
        Bundle args = new Bundle();
        args.putString(ARG_ID, notificationMessage.mNotificationId);
        args.putParcelable(ARG_INSTANCE, notificationMessage);
        SendNotificationDetailFragment fragment = new SendNotificationDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public long getEventMask() {
        return AliEduController.EventType.NOTIFICATION_NEW_REPLY;
    }

    @Override
    public void handle(AliEduController.EventArgs args) {
        // flags is compared for equality, so an event whose flags hold other bits besides this one
        // is not handled here.
        if (args.flags == AliEduController.EventType.NOTIFICATION_NEW_REPLY) {
            Log.d(TAG, "handleEvent,NOTIFICATION_NEW_REPLY");
            replyAdapter.reload();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs before onActivityCreated, which hands this model to the adapter.
        notificationModel = ModelManager.getInstance(context).getNotificationModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.aliedu_fragment_send_notification_detail, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        inputView = (GroupChatInputView) rootView.findViewById(R.id.chat_input);
        inputView.setActionListener(this);
        chatListView = (GroupChatListView)rootView.findViewById(R.id.chat_list);
        replyAdapter = new GroupChatAdapter(getActivity());
        replyAdapter.bindViews(chatListView, inputView);
        replyAdapter.setClickListener(callbackHandler);
        Bundle args = getArguments();
        // Set only by newInstance; a fragment built another way has no arguments here.
        notificationMessage = (NotificationMessage) args.getParcelable(ARG_INSTANCE);
        replyAdapter.setNotificationModel(notificationModel);
        replyAdapter.setNotificationMessage(notificationMessage);
        replyAdapter.prependNotification(notificationMessage);
        notificationModel.syncCurrentRoleUnreadPersons(notificationMessage.mNotificationId, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same value is passed to unregisterEvent in onPause, so the two calls must stay
        // paired.
        registerEvent(4);
        notificationModel.registerCallback(this);
        replyAdapter.reload();
        // Runs on the ImageLoader2 executor; it passes this notification's id to
        // suspendNotification while the screen is shown.
        ImageLoader2.getInstance(context).execute(new SuspendCurrentTask());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        notificationModel.unregisterCallback(this);
        unregisterEvent(4);
        ImageLoader2.getInstance(context).execute(new SuspendNoWindowTask());
        // Clears read flags for this notification's conversations for the current role once the
        // screen is left.
        notificationModel.clearCurrentRoleAllConversationsReadFlag(notificationMessage.mNotificationId);
    }

    @Override
    public void onNextClick() {
        refreshReplies();
    }

    private void refreshReplies() {
        replyAdapter.reload();
    }

    @Override
    public void onSend() {
        Log.d("SendNotificationDetailFragment", "send reply");
        String content = inputView.getInputText();
        // Sends to the item picked by the last reply click, then detaches the input, pairing with
        // attach in the click handler.
        replyAdapter.sendReply(replyItemPosition, content);
        replyAdapter.detach();
    }

    @Override
    public void callback() {
        (new Handler(context.getMainLooper())).post(new Runnable() {

            @Override
            public void run() {
                replyAdapter.reload();
            }

        }
        );
    }

    /**
     * Handles only the click and scroll codes; MSG_REPLY_MENU and anything else fall to default.
     */
    private ReplyHandler callbackHandler = new ReplyHandler() {

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case ReplyHandler.MSG_REPLY_CLICK:
                    ReplyInfo info = (ReplyInfo)msg.obj;
                    int[] location = info.location;
                    replyItemPosition = info.replyPosition;

                    if (DEBUG_LOGS) {
                        Log.d("SendNotificationDetailFragment", "MyCallback,reply,clickedViewBottom(x,y):(" + location[0]
                                + "," + location[1] + ")"
                                + ",mReplyItemPosition:" + replyItemPosition);
                    }
                    // location is the left, top, right and bottom screen box built by
                    // ReplyTextView; the adapter receives it to place the input.
                    replyAdapter.attach(location);
                    break;
                case ReplyHandler.MSG_REPLY_SCROLL:
                    int offsetY = replyAdapter.getInputTop();
                    if (DEBUG_LOGS) {
                        Log.d("SendNotificationDetailFragment", "MyCallback,reply,offsetY:" + offsetY);
                    }
                    // The input's top is negated before scrolling, e.g. a top of 120 scrolls the
                    // list by -120.
                    chatListView.scrollByOffset(-offsetY);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onLayoutStateChanged(int state) {
        inputView.setInputMode(state);
    }

    @Override
    public void onKeyboardResized(int h, int delta) {
        inputView.updateEmojiOnScroll(h, delta);
    }

    class SuspendNoWindowTask implements Runnable {
        @Override
        public void run() {
            Account account = ContactsAccountManager.getCurrentAccount(context);
            // The role id is resolved from the current account name for the suspend call.
            long roleId = ModelUtilities.getRoleIdByRoleName(account.getAccountName());
            NotificationController.getInstance(context).suspendNotification(
                    account.getAccountName(), roleId,
                    "suspend_window_no");
        }
    }

    class SuspendCurrentTask implements Runnable {
        @Override
        public void run() {
            Account account = ContactsAccountManager.getCurrentAccount(context);
            long roleId = ModelUtilities.getRoleIdByRoleName(account.getAccountName());
            NotificationController.getInstance(context).suspendNotification(account.getAccountName(), roleId, notificationMessage.mNotificationId);
        }
    }
}
