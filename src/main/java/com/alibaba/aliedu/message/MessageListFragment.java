/*
 * Shows one list of notification messages, received or sent as chosen by the flag passed to
 * newInstance, and refreshes it when the notification model reports a change. The flag and the
 * domain travel in the arguments bundle and are read back in onCreate, which also registers this
 * fragment with the notification conversation model; onDestroy unregisters it. setMessages only
 * stores the list. onCreateView builds the adapter when that list has items, and each resume or
 * model callback copies the current list into the adapter, or creates the adapter on the first
 * non-empty refresh.
 */
package com.alibaba.aliedu.message;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.fragment.BaseFragment;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.modle.model.ICallback;
import com.alibaba.aliedu.modle.model.NHMessage;
import com.alibaba.aliedu.modle.model.NotificationConversationModel;
import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;
import com.alibaba.aliedu.notification.NotificationItem;
import com.alibaba.aliedu.util.LogUtil;
import com.alibaba.aliedu.view.CommonListView;

import java.util.ArrayList;
import java.util.List;

public class MessageListFragment extends BaseFragment implements ICallback {
    private boolean received;

    private List<NHMessage> messages;
    private MessageListAdapter listAdapter;

    private NotificationConversationModel notificationModel;
    private String domain;
    private List<NotificationItem> pendingItems = new ArrayList<NotificationItem>();
    

    /**
     * The bundle keeps the flag and domain across a system recreation of the fragment. The message
     * list is not stored there, so a recreated fragment has no list until setMessages is called.
     */
    public static MessageListFragment newInstance(boolean isReceived, String domainStr) {

        MessageListFragment mFragment = new MessageListFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isReceived", isReceived);
        bundle.putString("domain", domainStr);
        mFragment.setArguments(bundle);

        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createPage(MessageListFragment.class.getSimpleName());
        if (getArguments() != null) {
            received = getArguments().getBoolean("isReceived");
            Log.d("aliede", "isReceived:_________________" + received);
            domain = getArguments().getString("domain");
        }
        // The model is looked up by conversation type and cast. Registering makes callback run
        // capturePhoto on each model change until onDestroy unregisters it.
        notificationModel = (NotificationConversationModel) ModelManager.getInstance(getActivity()).getModel(
            ConversationType.Notification);
        notificationModel.registerCallback(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        capturePhoto();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        notificationModel.unregisterCallback(this);
    }

    /**
     * The adapter gets a copy rather than the caller's list. If messages is still null, addAll
     * throws; the exception is logged and swallowed, and the view stays as it was.
     */
    private void capturePhoto() {
        try {
            
            List<NHMessage> list = new ArrayList<NHMessage>();
            list.addAll(messages);
            
            // listAdapter exists once the view has shown a non-empty list. A list that started
            // empty gets its adapter on the first refresh that has messages.
            if(listAdapter != null) {
                listAdapter.setMessages(list);;
            } else if (getView() != null && !list.isEmpty()) {
                CommonListView mCommonListView = (CommonListView) getView().findViewById(R.id.message_list);
                ListView mListView = mCommonListView.getListView();
                mCommonListView.showContent();
                listAdapter = new MessageListAdapter(getActivity(), list, received, domain);
                mListView.setAdapter(listAdapter);
                mListView.setOnItemClickListener(listAdapter);
                mListView.setOnItemLongClickListener(listAdapter);
            }
            
        } catch (Exception ex) {
            LogUtil.log("MessageListFragment", "updateDate Exception=" + ex.toString());
        }

    }

    public void setMessages(List<NHMessage> messages) {
        this.messages = messages;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.edu_activity_message_list, null);
        // content
        CommonListView mCommonListView = (CommonListView) result.findViewById(R.id.message_list);
        ListView mListView = mCommonListView.getListView();

        Log.d("aliede", "isReceived:====================" + received);
        // Clearing listAdapter on the empty path matters when the view is recreated: an adapter
        // left from an earlier view would otherwise take updates in capturePhoto without ever
        // being attached to the new ListView.
        if (null != messages && messages.size() > 0) {
            mCommonListView.showContent();
            // data
            listAdapter = new MessageListAdapter(getActivity(), messages, received, domain);
            // Here the adapter holds the list passed to setMessages itself, not a copy as in
            // capturePhoto.
            mListView.setAdapter(listAdapter);
            mListView.setOnItemClickListener(listAdapter);
            mListView.setOnItemLongClickListener(listAdapter);
        } else {
            // empty list
            listAdapter = null;
            mCommonListView.showEmpty();
        }

        return result;
    }

    @Override
    public void callback() {
        capturePhoto();
    }

}
