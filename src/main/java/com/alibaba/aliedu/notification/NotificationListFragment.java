/*
 * Shows the notices returned by loadMessages as two-line rows and opens a notice's detail on tap.
 * The fragment registers with NotificationModel in onCreate and unregisters in onDestroy; each
 * model callback, and each onResume, reloads the whole list on the UI thread. Subclasses can
 * override loadMessages and getDetailFrom to list another set of notices.
 */
package com.alibaba.aliedu.notification;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.aliedu.AliEduController;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.modle.Callback;
import com.alibaba.aliedu.modle.NotificationMessage;
import com.alibaba.aliedu.modle.NotificationModel;
import com.alibaba.aliedu.util.TimeUtil;
import com.alibaba.aliedu.view.CommonListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The notices the current role has sent, newest first; a tap opens the notice's detail with its
 * reply threads. It follows the notification model's callbacks.
 */
public class NotificationListFragment extends Fragment implements Callback, AdapterView.OnItemClickListener {

    private CommonListView listView;
    /**
     * Changed only inside the UI-thread Runnable in callback, and read by the adapter and
     * onItemClick, so positions match the shown rows.
     */
    private final List<NotificationMessage> messages = new ArrayList<NotificationMessage>();
    private final NoticeAdapter adapter = new NoticeAdapter();

    public static NotificationListFragment newInstance() {
        return new NotificationListFragment();
    }

    /**
     * The notices of this list from the model.
     */
    protected List<NotificationMessage> loadMessages(NotificationModel model) {
        return model.getCurrentRoleSendNotificationMessage();
    }

    /**
     * NotificationDetailActivity.FROM_SEND or FROM_RECEIVE.
     */
    protected int getDetailFrom() {
        return NotificationDetailActivity.FROM_SEND;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationModel.getInstance(getActivity()).registerCallback(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edu_activity_message_list, null);
        listView = (CommonListView) view.findViewById(R.id.message_list);
        listView.getListView().setAdapter(adapter);
        listView.getListView().setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        callback();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationModel.getInstance(getActivity()).unregisterCallback(this);
    }

    @Override
    public void callback() {
        // Registration happens in onCreate, before onCreateView sets listView, and the fragment
        // may already be detached; both cases skip the reload.
        if (getActivity() == null || listView == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again because the fragment may detach between posting and running the
                // Runnable.
                if (getActivity() == null) {
                    return;
                }
                // The list is rebuilt from scratch each time; a null result from loadMessages
                // leaves it empty and shows the empty view.
                messages.clear();
                List<NotificationMessage> list = loadMessages(NotificationModel.getInstance(getActivity()));
                if (list != null) {
                    messages.addAll(list);
                }
                // Follows the change to messages so the adapter never reports a stale count.
                adapter.notifyDataSetChanged();
                if (messages.isEmpty()) {
                    listView.showEmpty();
                } else {
                    listView.showContent();
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NotificationMessage message = messages.get(position);
        // The detail screen gets only the notice id and getDetailFrom's flag, sent as an
        // OPEN_NOTIFICATION_DETAIL event through the controller rather than by starting an
        // activity here.
        Intent intent = new Intent();
        intent.putExtra(NotificationDetailActivity.EXTRA_ID, message.mNotificationId);
        intent.putExtra(NotificationDetailActivity.EXTRA_FROM, getDetailFrom());
        AliEduController.getInstance(getActivity()).postEvent(AliEduController.EventType.OPEN_NOTIFICATION_DETAIL,
                intent);
    }

    private class NoticeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as id, since rows carry no stable id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new one is inflated only when none is passed in.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        android.R.layout.simple_list_item_2, parent, false);
            }
            NotificationMessage message = messages.get(position);
            TextView title = (TextView) convertView.findViewById(android.R.id.text1);
            TextView subtitle = (TextView) convertView.findViewById(android.R.id.text2);
            // A notice with an empty snippet shows a fixed label in place of text.
            title.setText(TextUtils.isEmpty(message.mSnippet) ? "[附件]" : message.mSnippet);
            // Sender name and relative time are joined by two spaces; a null name prints as
            // "null".
            subtitle.setText(message.mFromName + "  "
                    + TimeUtil.formatRelativeTime(parent.getContext(), -1, message.mTimeStamp, 0));
            return convertView;
        }
    }
}
