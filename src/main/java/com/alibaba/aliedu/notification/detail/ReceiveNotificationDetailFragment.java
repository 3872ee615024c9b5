/*
 * Fragment that shows one received notification with its replies and lets the user send a reply.
 * The notification comes from the fragment arguments set by newInstance and is handed to the
 * adapter again on every resume and every model callback. The input bar and list are looked up in
 * the activity's view hierarchy. Touching the list hides the keyboard, and the send action passes
 * the typed text to the adapter's sendReply. The model callback registered in onActivityCreated is
 * unregistered in onDestroyView, and leaving the screen clears the read flag for this
 * notification.
 */
package com.alibaba.aliedu.notification.detail;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.modle.Callback;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.modle.NotificationMessage;
import com.alibaba.aliedu.modle.NotificationModel;
import com.alibaba.aliedu.notification.BaseFragment;

public class ReceiveNotificationDetailFragment extends BaseFragment implements Callback,
        GroupChatInputView.OnActionListener {
    public static final String TAG = "ReceiveNotificationDetailFragment";
    public static final boolean DEBUG = true;

    public static final String ARG_ID = "id";
    public static final String ARG_INSTANCE = "instance";


    private NotificationModel notificationModel;

    private NotificationMessage message;
    private GroupChatInputView inputView;
    private SingleChatListView chatListView;
    private SingleChatAdapter messageAdapter;

    private String timeZone;

    /**
     * Last state passed to onLayoutStateChanged; starts at 1.
     */
    private int inputMode = 1;

    /**
     * Any touch-down on the list hides the soft keyboard.
     */
    private SingleChatListView.OnMyTouchListener touchListener = new SingleChatListView.OnMyTouchListener() {
        @Override
        public void onTouchDown() {
            inputView.hideKeyboard();
        }
    };

    public static ReceiveNotificationDetailFragment newInstance(NotificationMessage message) {
        Bundle bundle = new Bundle();
        // The message is stored both by id and as the full parcelable; refreshMessage reads only
        // the parcelable.
        bundle.putString(ARG_ID, message.mNotificationId);
        bundle.putParcelable(ARG_INSTANCE, message);
        ReceiveNotificationDetailFragment fragment = new ReceiveNotificationDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        notificationModel = ModelManager.getInstance(context).getNotificationModel();
        timeZone = Time.getCurrentTimezone();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the fragment container attaches the returned view.
        return inflater.inflate(R.layout.aliedu_fragment_receive_notification_detail, null, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = getActivity();
        // Looked up through the activity, so these ids must exist in the activity's hierarchy once
        // the fragment view is added.
        inputView = (GroupChatInputView) activity.findViewById(R.id.chat_input);
        inputView.setActionListener(this);

        chatListView = (SingleChatListView) activity.findViewById(R.id.chat_list);
        chatListView.setOnMyTouchListener(touchListener);

        messageAdapter = new SingleChatAdapter(context, timeZone);
        messageAdapter.setNotificationModel(notificationModel);
        messageAdapter.setListView(chatListView);

        ModelManager modelManager = ModelManager.getInstance(context);
        modelManager.getNotificationModel().registerCallback(this);
    }

    @Override
    public void onResume() {

        super.onResume();
        // Sets message before any onPause can run, which relies on it being non-null.
        refreshMessage();
    }

    @Override
    public void onPause() {

        super.onPause();

        // Called on every pause with the notification id and sender.
        notificationModel.clearCurrentRoleAllReceivedConversationsReadFlag(message.mNotificationId, message.mFromEmail);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void refreshMessage() {
        Bundle args = getArguments();
        message = args.getParcelable(ARG_INSTANCE);
        // Re-reads the same argument each time, so the adapter always gets the notification this
        // fragment was created with.
        messageAdapter.setNotification(message);
    }

    @Override
    public void onSend() {
        // An empty string goes as the first argument, the current input text as the second.
        messageAdapter.sendReply("", inputView.getInputText());
        // Clears the text and also hides the keyboard.
        inputView.clearInput(true);
    }

    @Override
    public void callback() {
        // The model may call back off the main thread; the refresh is moved onto the UI thread
        // because it touches the adapter.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshMessage();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ModelManager modelManager = ModelManager.getInstance(context);
        modelManager.getNotificationModel().unregisterCallback(this);
    }

    @Override
    public void onLayoutStateChanged(int state) {
        inputMode = state;
        // The state is kept locally and also forwarded to the input bar.
        inputView.setInputMode(state);
    }

    @Override
    public void onKeyboardResized(int emojiHeight, int messageDifference) {
        inputView.updateEmojiOnScroll(emojiHeight, messageDifference);
    }

    @Override
    public boolean isBackAllowed() {
        // The result of hiding the emoji layout decides whether back navigation proceeds.
        return inputView.hideEmojiLayout();
    }
}
