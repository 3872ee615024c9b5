/*
 * Lists the groups of one school domain, passed in as domain id and school name extras. onCreate
 * checks the id, then starts an account sync and a group load through ContactController, and the
 * shared DomainGroupLoadCallback answers both. The callback stores the loaded groups and posts a
 * message, and the handler then builds a new adapter, showing the empty view when no groups came
 * back. When the group sync reports success, the same load runs again.
 */
package com.alibaba.aliedu.activity.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.AliEduActionBarBaseActivity;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.controller.ContactControllerCallback;
import com.alibaba.aliedu.contacts.model.GroupViewModel;
import com.alibaba.aliedu.util.ToastHelper;
import com.alibaba.aliedu.view.ContactListView;
import com.andraskindler.quickscroll.QuickScroll;
import com.andraskindler.quickscroll.Scrollable;

import java.util.ArrayList;

public class DomainGroupListActivity extends AliEduActionBarBaseActivity {
    private static final int MSG_REFRESH_LIST = 102;
    private static final int MSG_EMPTY_LIST = 103;
    private ContactListView contactListView;
    private ListView listView;
    private QuickScroll quickScroll;
    private GroupViewModelAdapter adapter;
    private ArrayList<GroupViewModel> groups;
    private static final String EXTRA_DOMAIN_ID = "domain_id";
    private static final String EXTRA_SCHOOL_NAME = "school_name";
    private String domainId;
    private String schoolName;
    private ContactController contactController;
    /**
     * One callback instance serves both the first calls in onCreate and the reload in
     * syncGroupCompleted.
     */
    private DomainGroupLoadCallback callback = new DomainGroupLoadCallback();

    /**
     * The domain id and school name travel as intent extras that onCreate reads back.
     */
    public static void start(Context context, String domainId, String schoolName) {
        Intent intent = new Intent(context, DomainGroupListActivity.class);
        intent.putExtra(EXTRA_DOMAIN_ID, domainId);
        intent.putExtra(EXTRA_SCHOOL_NAME, schoolName);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setPageName(DomainGroupListActivity.class.getSimpleName());
        setContentView(R.layout.edu_domain_group_list);

        if (getIntent() != null) {
            domainId = getIntent().getStringExtra(EXTRA_DOMAIN_ID);
            schoolName = getIntent().getStringExtra(EXTRA_SCHOOL_NAME);
            // The school name becomes the middle title text, with blank texts on either side.
            setTitleTexts(" ", schoolName, " ");
        }

        contactListView = (ContactListView) findViewById(R.id.contact_listview);
        listView = contactListView.getListView();
        quickScroll = contactListView.getQuickScroll();
        listView.setOnItemClickListener(itemClickListener);

        // A missing or empty domain id shows an error toast and closes the page before any
        // controller call.
        if(TextUtils.isEmpty(domainId)){
            ToastHelper.show("学校信息错误");
            finish();
            return;
        }

        contactController = ContactController.getInstance(this);
        contactController.syncAccount(callback, domainId);
        // The load is issued right after the sync request and is repeated when the group sync
        // reports success.
        contactController.loadGroupsByDomain(callback, domainId, false, false, true);
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            GroupViewModel model = (GroupViewModel) parent.getItemAtPosition(position);
            if (model != null) {
                // Only groups with show type 0 open their member list; taps on other rows are
                // ignored.
                if (model.getGroupShowType() == 0) {
                    CompusContactListActivity.startWithShowGroup(DomainGroupListActivity.this, model.getTitle(), model.getId(), false, false);
                }
            }
        }
    };

    class DomainGroupLoadCallback extends ContactControllerCallback {
        @Override
        public void loadGroupOfTeacher(ArrayList<GroupViewModel> viewModels) {
            super.loadGroupOfTeacher(viewModels);
            groups = viewModels;
            handler.sendEmptyMessage(viewModels == null || viewModels.size() == 0 ? MSG_EMPTY_LIST : MSG_REFRESH_LIST);
        }

        @Override
        public void syncGroupCompleted(boolean bSyncSuccess){
            // A failed sync triggers no reload, so the list already on screen stays.
            super.syncGroupCompleted(bSyncSuccess);
            if(bSyncSuccess){
                contactController.loadGroupsByDomain(callback, domainId, false, false, true);
            }
        }
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_EMPTY_LIST:
                    // groups is replaced by an empty list so the new adapter gets a non-null list
                    // before the empty view is shown.
                    groups = new ArrayList<>();
                    refreshList(true);
                    contactListView.showEmptyView();
                    break;

                case MSG_REFRESH_LIST:
                    contactListView.hideEmptyView();
                    refreshList(true);
                    break;
            }
        }
    };

    /**
     * Builds a new adapter over the current groups on each call. With showNothing true the
     * quick-scroll bar is hidden; otherwise it is set up to show the indicator of each row in
     * groups.
     */
    private void refreshList(boolean showNothing){
        adapter = new GroupViewModelAdapter(this, groups, false);
        listView.setAdapter(adapter);
        if(showNothing){
            contactListView.showQuickScroll(false);
        }else{
            quickScroll.init(3, listView, new Scrollable() {
                @Override
                public int getScrollPosition(int current, int max) {
                    // Scroll positions map one-to-one.
                    return current;
                }

                @Override
                public String getIndicatorForPosition(int childposition, int groupposition) {
                    return groups.get(childposition).getIndicator();
                }
            }, 1);
            quickScroll.setFixedSize(1);
            quickScroll.setTextSize(1, 48);
            contactListView.showQuickScroll(true);
        }
    }
}
