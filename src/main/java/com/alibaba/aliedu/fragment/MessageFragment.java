/*
 * Shows the message page's conversation list: the conversations from ModelManager whose visible
 * flag is set, reloaded on each resume and whenever the model calls back through ICallback.
 * onCreate registers that callback and a connectivity receiver, which onDestroy unregisters. It
 * also starts a background feed sync when the last one is more than five minutes old. The receiver
 * toggles a network error banner, and a tap on a row launches the screen LaunchFactory picks. The
 * title bar button opens a popup for new notifications or group chats, and capturePhoto scrolls
 * forward to the next conversation needing attention.
 */
package com.alibaba.aliedu.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alibaba.aliedu.AliEduController;
import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.ActionBarListener;
import com.alibaba.aliedu.activity.HomePageActivity;
import com.alibaba.aliedu.activity.contacts.GroupContactSelectionActivity;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.message.LaunchWindow;
import com.alibaba.aliedu.message.ConversationListAdapter;
import com.alibaba.aliedu.message.MessageEntry;
import com.alibaba.aliedu.message.launch.LaunchFactory;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.modle.model.ICallback;
import com.alibaba.aliedu.modle.model.conversation.AbsConversation;
import com.alibaba.aliedu.modle.model.conversation.NotificationConversation;
import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;
import com.alibaba.aliedu.push.adapter.FeedMailSyncAdapter;
import com.alibaba.aliedu.push.adapter.FeedSyncAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageFragment extends HomePageFragment implements AdapterView.OnItemClickListener,
        LaunchWindow.OnLauchItemClickListener, ICallback {

    private static final String TAG = "MessageFragment";

    private ListView listView;

    /**
     * Created in onActivityCreated, which runs after the view exists and before the first onResume
     * fills it.
     */
    private ConversationListAdapter conversationAdapter;

    /**
     * Network error banner, toggled only by connectivityReceiver.
     */
    private View networkErrorTips;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createPage(MessageFragment.class.getSimpleName());
        // Both registrations are undone in onDestroy; the receiver belongs to the activity, so it
        // must be unregistered from the same activity.
        ModelManager.getInstance(getActivity()).registerCallback(this);
        syncPushIfStale();
        getActivity().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the activity does not implement ActionBarListener, the cast fails silently and
            // the field keeps its previous value.
            actionBarListener = (ActionBarListener) activity;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        actionBarListener.onActionBarEvent(0, "消息");
        View view = inflater.inflate(R.layout.edu_chat_pager, null);
        listView = (ListView) view.findViewById(R.id.list_view);
        networkErrorTips = view.findViewById(R.id.net_work_error_tips);

        // Without an enabled account, the title bar's left button gets the add icon and no
        // animation.
        if(!ContactController.getInstance(Email.instance).hasEnabledAccount()){
            ((HomePageActivity) getActivity()).
                    setTitleBarLeftIcon(getResources().getDrawable(R.drawable.edu_add_light_selected));
            ((HomePageActivity)getActivity()).setTitleBarAnimation(null);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        conversationAdapter = new ConversationListAdapter();
        listView.setAdapter(conversationAdapter);
        listView.setOnItemClickListener(this);
        // Long presses are handled by the adapter itself; short taps come to onItemClick.
        listView.setOnItemLongClickListener(conversationAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadConversations();
    }

    @Override
    public void callback() {
        // Called by ModelManager for this registered callback, and rebuilds the list the same way
        // onResume does.
        reloadConversations();
    }

    /**
     * Runs ContactPushSyncTask only after more than 5 * 60 * 1000 = 300000 ms since the stored
     * time, so a stored time four minutes old skips it. The new time is stored before the task
     * runs, so the window restarts even if the sync fails.
     */
    private void syncPushIfStale() {
        long time = new Date().getTime();
        if (time - appContext.getLastPushSyncTime() > 5 * 60 * 1000) {
            appContext.setLastPushSyncTime(time);
            ContactPushSyncTask pushSyncTask = new ContactPushSyncTask();
            // On newer versions plain execute() runs tasks one at a time on a single serial
            // thread, so the thread pool is chosen explicitly there.
            if (Build.VERSION.SDK_INT <= 12) {
                pushSyncTask.execute();
            } else {
                pushSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Keeps only visible conversations, in model order; a null list gives the adapter an empty
     * list. Exceptions are logged and swallowed, leaving the adapter's previous data.
     */
    private void reloadConversations() {
        try {
            List<AbsConversation> dbAllConversations = ModelManager.getInstance(getActivity()).getAllConversation();
            ArrayList<AbsConversation> accountConversations = new ArrayList<AbsConversation>();
            if (dbAllConversations != null) {
                for (AbsConversation absConversation : dbAllConversations) {
                    Log.d(TAG, "conversation = " + absConversation + ", visible = " + absConversation.getVisible() +
                            ", title = " + absConversation.getTitle());
                    if (absConversation.getVisible()) {
                        accountConversations.add(absConversation);
                    }
                }
            }
            conversationAdapter.setConversations(accountConversations);
        } catch (Exception e) {
            Log.e(TAG, "catch crash message = " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ModelManager.getInstance(getActivity()).unregisterCallback(this);
        getActivity().unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AbsConversation conversation = (AbsConversation) conversationAdapter.getItem(position);
        assert conversation != null;
        // LaunchFactory picks the launcher from the conversation itself, so each kind opens its
        // own screen.
        LaunchFactory.forConversation(conversation).launch(getActivity(), conversation);
    }

    @Override
    public boolean onSearchClick(View v) {
        try {
            Application me;
            // With an enabled account, a popup offers two entries whose type codes 1 and 2 reach
            // onLauchItemClick; without one, group contact selection opens directly.
            if (ContactController.getInstance(me = Email.instance).hasEnabledAccount()) {
                LaunchWindow launchW = new LaunchWindow(me);
                MessageEntry notifyBean = new MessageEntry(R.drawable.edu_new_notification_selector, "发送通知", 1);
                MessageEntry groupBean = new MessageEntry(R.drawable.edu_new_chat_selector, "发起群聊", 2);
                launchW.addItem(notifyBean);
                launchW.addItem(groupBean);

                launchW.setOnLauchItemClickListener(this);
                // When the popup closes, the title bar plays the rotate-back animation with
                // fill-after, so it stays in the end state.
                launchW.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        Animation operatingAnim = AnimationUtils.loadAnimation(getActivity(),
                                R.anim.add_button_rotate_back);
                        operatingAnim.setInterpolator(new LinearInterpolator());
                        operatingAnim.setFillAfter(true);
                        ((HomePageActivity) getActivity()).getTitleBar().startAnimation(operatingAnim);
                    }
                });
                launchW.show(v);
            } else {
                GroupContactSelectionActivity.launch(HomePageActivity.getInstance());
            }
        } catch (Exception ex) {

        }
        // Always reports the click as handled, even after a swallowed exception.
        return true;
    }

    @Override
    public void onLauchItemClick(LaunchWindow lauchW, int position, int type) {
        HomePageActivity activity = HomePageActivity.getInstance();
        // Type codes match the MessageEntry values built in onSearchClick; any other value does
        // nothing.
        if (type == 1) {
            AliEduController.getInstance(activity).postEvent(AliEduController.EventType.OPEN_NOTIFICATION_EDITOR);
        } else if (type == 2) {
            GroupContactSelectionActivity.launch(activity);
        }
    }

    // Scrolls to the next conversation below the first visible one that has a new reply or unread messages
    @Override
    public void capturePhoto() {
        if (listView != null) {
            // pos is the adapter position of the first visible row and top is its pixel offset;
            // together they tell whether the list already sits at the top.
            int pos = listView.getFirstVisiblePosition();
            if (pos >= 0) {
                View v = listView.getChildAt(0);
                if (v != null) {
                    int top = v.getTop();
                    // Rebuilds the visible-only list the same way reloadConversations does, so its
                    // indexes line up with adapter positions.
                    List<AbsConversation> conversationList = ModelManager.getInstance(appContext).getAllConversation();
                    if (conversationList != null) {
                        boolean isReminder = false;
                        boolean notify = true;
                        List<AbsConversation> list = new ArrayList<AbsConversation>();
                        try {
                            int size = conversationList.size();
                            for (int i = 0; i < size; i++) {
                                AbsConversation absConversation = conversationList.get(i);
                                if (absConversation.getVisible()) {
                                    list.add(absConversation);
                                }
                            }

                            int totalCount = list.size();
                            int index = pos + 1;
                            if (index >= totalCount) {
                                getMediaUri(0);
                                return;
                            }

                            int targetPos = index;
                            int unreadPos = index;
                            // Walks down from the row after the first visible one. A notification
                            // or homework conversation with a new reply stops the walk, as does
                            // any row with unread messages, while rows with none are skipped. For
                            // example, with pos 2, rows 3 and 4 read and row 5 unread, it stops at
                            // 5.
                            while (true) {
                                if (index >= totalCount) {
                                    notify = false;
                                    break;
                                }
                                AbsConversation con = list.get(index);
                                if ((ConversationType.Notification == con.getType()
                                        || ConversationType.HomeWork == con.getType())
                                        && ((NotificationConversation) con).hasNewReply()) {
                                    break;
                                }

                                if (con.getUnreadCount() <= 0) {
                                    unreadPos++;
                                    index++;
                                    targetPos++;
                                    continue;
                                }
                                // A reminder sets isReminder and clears notify, keeping targetPos
                                // at the found index.
                                if (con.isReminder()) {
                                    isReminder = true;
                                    notify = false;
                                }
                                break;
                            }

                            // No match up to the end: stay put if the list is exactly at the top,
                            // otherwise wrap to position 0.
                            if (!isReminder && !notify) {
                                if (pos <= 0 && top == 0) {
                                    return;
                                } else {
                                    getMediaUri(0);
                                    return;
                                }

                            }

                            // A match was found, so targetPos ends as the index where the walk
                            // stopped, 5 in the example.
                            if (!isReminder) {
                                if (notify) {
                                    targetPos = unreadPos;
                                } else {
                                    targetPos = 0;
                                }
                            }

                            System.out.println("pos = " + targetPos);
                            getMediaUri(targetPos);
                        } catch (Exception ex) {
                            // Any exception falls back to scrolling to the top; the finally block
                            // empties the temporary list in every case.
                            getMediaUri(0);
                        } finally {
                            list.clear();
                        }
                    }
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void getMediaUri(int pos) {
        // From API 11 the list scrolls smoothly over 150 ms, ending with the row 1 pixel above the
        // top edge; older versions jump with setSelection.
        if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
            listView.smoothScrollToPositionFromTop(pos, -1, 150);
        } else {
            listView.setSelection(pos);
        }
    }


    /**
     * Binds the message service and fetches the latest mail feed on a background thread.
     */
    class PushSyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            FeedMailSyncAdapter clientAdapter = new FeedMailSyncAdapter(MessageFragment.this.getActivity());
            clientAdapter.bindMessageService();
            clientAdapter.fetchLatestFeed();
            return null;
        }
    }

    /**
     * Started by syncPushIfStale; binds the message service and syncs the feed off the main
     * thread, taking getActivity() when it runs.
     */
    class ContactPushSyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            FeedSyncAdapter clientAdapter = new FeedSyncAdapter(MessageFragment.this.getActivity());
            clientAdapter.bindMessageService();
            clientAdapter.syncFeed();
            return null;
        }
    }

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the connectivity action is handled, matching the filter registered in onCreate.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Bundle extras = intent.getExtras();
                Log.d(TAG, "network extra = " + extras);
                if (extras != null) {
                    // "networkInfo" is the key under which the connectivity broadcast carries its
                    // NetworkInfo extra.
                    NetworkInfo networkInfo = (NetworkInfo) extras.get("networkInfo");
                    Log.d(TAG, "networkInfo = " + networkInfo);
                    if (networkInfo != null) {
                        final State state = networkInfo.getState();
                        Log.d(TAG, "state = " + state);
                        // The receiver is registered in onCreate, before onCreateView inflates the
                        // banner, so it may not exist yet.
                        if (networkErrorTips != null) {
                            // CONNECTED hides the banner and DISCONNECTED shows it; intermediate
                            // states such as CONNECTING leave it as it is.
                            if (state == State.CONNECTED) {
                                networkErrorTips.setVisibility(View.GONE);
                            } else if (state == State.DISCONNECTED) {
                                networkErrorTips.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

            }
        }
    };
}
