/*
 * Shows who has read a sent message, by recipient, in a list. onCreate reads the server id and
 * mode from the intent, then starts LoadMembersTask. The task finds the conversation model that
 * holds the message and builds ReadPersonInfo rows from its unread and read addresses. Back on the
 * main thread it hands them to NotificationSenderAdapter, wrapped in HeaderListAdapter so a header
 * row comes before each group.
 */
package com.alibaba.aliedu.notification;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.modle.model.NHBaseConversationModel;
import com.alibaba.aliedu.modle.model.NHMessage;
import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;
import com.alibaba.aliedu.notification.detail.NotificationSenderAdapter;
import com.android.emailcommon.mail.Address;

import java.util.ArrayList;

/**
 * Who has and who has not read a sent notice (or homework). Mode 0 lists the unread recipients
 * only; mode 1 lists everyone, the unread first, under "未阅" and "已阅" headers. The lists are
 * synced from the server (at most every two minutes, see NHMessage) off the main thread.
 */
public class NotificationMemberListActivity extends BaseFragmentActivity {

    public static final String EXTRA_SERVER_ID = "server_id";
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_SENDER = "sender";

    public static final int MODE_UNREAD = 0;
    public static final int MODE_ALL = 1;

    private String serverId;
    private int mode;
    private ListView listView;
    private TextView emptyView;

    /**
     * Outside an Activity (for example a service or the application context), Android needs
     * FLAG_ACTIVITY_NEW_TASK to start an activity, so it is added only in that case.
     */
    public static void start(Context context, String serverId, int mode, String senderEmail) {
        Intent intent = new Intent(context, NotificationMemberListActivity.class);
        intent.putExtra(EXTRA_SERVER_ID, serverId);
        intent.putExtra(EXTRA_MODE, mode);
        intent.putExtra(EXTRA_SENDER, senderEmail);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageTag(NotificationMemberListActivity.class.getSimpleName());
        setContentView(R.layout.edu_notification_member_list);
        serverId = getIntent().getStringExtra(EXTRA_SERVER_ID);
        // Without the extra, the screen falls back to the full list rather than the unread-only
        // one.
        mode = getIntent().getIntExtra(EXTRA_MODE, MODE_ALL);
        setTitleTexts("返回", mode == MODE_UNREAD ? "未阅人员" : "阅读情况", null);
        listView = (ListView) findViewById(R.id.member_list);
        emptyView = (TextView) findViewById(R.id.member_empty);
        // The list shows emptyView whenever the adapter has no rows, including the case where no
        // model or server id was found.
        listView.setEmptyView(emptyView);
        new LoadMembersTask().execute();
    }

    /**
     * The NH model that holds the message: notices first, then homework.
     */
    private NHBaseConversationModel findModel() {
        ModelManager manager = ModelManager.getInstance(this);
        // The order matters: the first model whose getNHMessage returns non-null wins, so
        // Notification is checked before HomeWork. Any RuntimeException counts as "not found", and
        // the result is null if neither model has the message.
        ConversationType[] types = new ConversationType[] {ConversationType.Notification, ConversationType.HomeWork};
        for (ConversationType type : types) {
            NHBaseConversationModel model = (NHBaseConversationModel) manager.getModel(type);
            try {
                NHMessage message = model.getNHMessage(serverId);
                if (message != null) {
                    return model;
                }
            } catch (RuntimeException e) {
                // not a message of this model
            }
        }
        return null;
    }

    private class LoadMembersTask extends AsyncTask<Void, Void, ArrayList<ReadPersonInfo>> {
        @Override
        protected ArrayList<ReadPersonInfo> doInBackground(Void... params) {
            ArrayList<ReadPersonInfo> persons = new ArrayList<ReadPersonInfo>();
            // A null or empty server id gives an empty list, which shows the empty view.
            if (TextUtils.isEmpty(serverId)) {
                return persons;
            }
            NHBaseConversationModel model = findModel();
            if (model == null) {
                return persons;
            }
            // Unread people are appended before read ones, so in MODE_ALL the list holds every
            // unread person first.
            addPersons(persons, model.getUnreadAddress(serverId), false);
            if (mode != MODE_UNREAD) {
                addPersons(persons, model.getReadAddress(serverId), true);
            }
            return persons;
        }

        @Override
        protected void onPostExecute(ArrayList<ReadPersonInfo> persons) {
            // The task can finish after the activity has started closing; its views are not
            // touched then.
            if (isFinishing()) {
                return;
            }
            emptyView.setText(mode == MODE_UNREAD ? "全部已阅" : "暂无阅读信息");
            listView.setAdapter(new HeaderListAdapter(
                    new NotificationSenderAdapter(NotificationMemberListActivity.this, persons)));
        }
    }

    /**
     * A null array adds nothing. When the address has no personal name (null or empty), the
     * address itself is used as the name; for example personal "" with address "a@b" gives name
     * "a@b".
     */
    private static void addPersons(ArrayList<ReadPersonInfo> persons, Address[] addresses, boolean read) {
        if (addresses == null) {
            return;
        }
        for (Address address : addresses) {
            String name = address.getPersonal();
            persons.add(new ReadPersonInfo(TextUtils.isEmpty(name) ? address.getAddress() : name,
                    address.getAddress(), read));
        }
    }

    /**
     * Lays the rows out with a header row before each run of rows sharing a header id, the way
     * a sticky-header list shows them.
     */
    private static class HeaderListAdapter extends BaseAdapter {
        private final NotificationSenderAdapter inner;
        /** per row of this list: the inner position, negative (-1 - position) for a header */
        private final ArrayList<Integer> rows = new ArrayList<Integer>();

        HeaderListAdapter(NotificationSenderAdapter inner) {
            this.inner = inner;
            // Checking i == 0 forces a header before the first row, even if the first header id
            // happens to equal Long.MIN_VALUE.
            long lastHeader = Long.MIN_VALUE;
            for (int i = 0; i < inner.getCount(); i++) {
                long header = inner.getHeaderId(i);
                if (i == 0 || header != lastHeader) {
                    // A header is stored as -1 - i, where i is the first inner row under it. For
                    // inner header ids [5, 5, 7], rows becomes [-1, 0, 1, -3, 2], giving a count
                    // of 5.
                    rows.add(-1 - i);
                    lastHeader = header;
                }
                rows.add(i);
            }
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            int row = rows.get(position);
            return row < 0 ? null : inner.getItem(row);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position in this combined list, headers included.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Headers (type 1) and person rows (type 0) are separate types, so a recycled
            // convertView is only ever reused for a row of the same kind.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position) < 0 ? 1 : 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // No row, header or person, responds to clicks or shows a selection.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int row = rows.get(position);
            if (row < 0) {
                // Undoes the -1 - i encoding: row -3 becomes inner position 2, and the header view
                // is built from that row.
                return inner.getHeaderView(-1 - row, convertView, parent);
            }
            return inner.getView(row, convertView, parent);
        }
    }
}
