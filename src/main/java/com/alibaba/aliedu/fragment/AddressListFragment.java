/*
 * Shows the campus contact groups in a list and opens a different activity for each kind of tapped
 * group. Loading runs through ContactController with one ContactListener: requests start in
 * onCreate, onActivityCreated and onResume, and the listener's completion callbacks chain into
 * further loads. Each loaded list is stored in a field and a message is sent to the handler, which
 * touches the views only once contactListView exists. updateGroupList builds the adapter on first
 * use from the teacher groups and afterwards replaces its items with teacher groups followed by
 * recent groups.
 */
package com.alibaba.aliedu.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.contacts.CompusContactListActivity;
import com.alibaba.aliedu.activity.contacts.ContactDetailActivity;
import com.alibaba.aliedu.activity.contacts.ContactSearchActivity;
import com.alibaba.aliedu.activity.contacts.DomainGroupListActivity;
import com.alibaba.aliedu.activity.contacts.GroupChatListActivity;
import com.alibaba.aliedu.activity.contacts.GroupListAdapter;
import com.alibaba.aliedu.activity.feed.FeedContactActivity;
import com.alibaba.aliedu.connect.NetworkUtils;
import com.alibaba.aliedu.contacts.common.ContactsAccountManager;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.controller.ContactControllerCallback;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.contacts.model.GroupViewModel;
import com.alibaba.aliedu.view.ContactListView;
import com.andraskindler.quickscroll.QuickScroll;
import com.andraskindler.quickscroll.Scrollable;

import java.util.ArrayList;
import java.util.List;

public class AddressListFragment extends HomePageFragment {

    /**
     * Codes ContactListener sends to the handler: teacher groups ready, no teacher groups, recent
     * groups ready.
     */
    private static final int MSG_LOAD_TEACHER = 102;
    private static final int MSG_LOAD_EMPTY = 103;
    private static final int MSG_LOAD_RECENT = 104;

    private ListView listView;

    private GroupListAdapter groupAdapter;

    /**
     * Backing list given to the adapter when it is first built; teacher groups are copied into it
     * only at that point, and the quick-scroll indicator reads from it.
     */
    private ArrayList<GroupViewModel> allGroups;

    /**
     * Last non-empty list passed to loadGroupOfTeacher; an empty result leaves the earlier value
     * in place.
     */
    private ArrayList<GroupViewModel> teacherGroups;

    /**
     * Last non-empty list passed to loadRecentContact; empty results never overwrite it.
     */
    private ArrayList<GroupViewModel> recentGroups;

    private ContactListView contactListView;

    private ContactController contactController;

    private boolean initialized;

    private View rootView;

    private QuickScroll quickScroll;

    /**
     * One listener instance is passed to every ContactController request, so all results come back
     * through the same overrides.
     */
    ContactControllerCallback contactCallback = new ContactListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createPage(AddressListFragment.class.getSimpleName());
        // Created before any load starts, because updateGroupList adds to it when it builds the
        // adapter.
        allGroups = new ArrayList<GroupViewModel>();
        contactController = ContactController.getInstance(getActivity());
        // Loading starts before any view exists; results that arrive early are kept in fields
        // while the handler skips view work, and onActivityCreated loads from the database again
        // once the views are there.
        loadContacts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reports code 1 and the campus label to the host through the listener that BaseFragment
        // sets in onAttach.
        actionBarListener.onActionBarEvent(1, getString(R.string.alm_compus_label));
        rootView = inflater.inflate(R.layout.edu_compus_contact, null);
        contactListView = (ContactListView) rootView.findViewById(R.id.contact_listview);
        listView = contactListView.getListView();
        quickScroll = contactListView.getQuickScroll();
        listView.setOnItemClickListener(itemClickListener);
        return rootView;
    }

    private void addHeaderView(LayoutInflater inflater) {
        View headerView = inflater.inflate(R.layout.edu_contact_head, null);
        headerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GroupChatListActivity.start(getActivity());
            }
        });
        listView.addHeaderView(headerView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reads the stored groups once the views exist, so the handler's update can reach the
        // list.
        loadGroupsFromDb();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume runs a full sync for the current account when online, or reads recent
        // contacts when offline.
        refreshGroups();
    }

    /**
     * Online, starts a background sync; offline, syncContacts falls through to reading groups from
     * the database. When the sync reports syncDomainCompleted, syncContacts runs again.
     */
    private void loadContacts() {
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            contactController.syncInBackground(contactCallback, false);
        } else {
            syncContacts();
        }
    }

    /**
     * Reached from loadContacts offline and from syncDomainCompleted; online it syncs everything,
     * offline it reads the stored groups.
     */
    private void syncContacts() {
        if(NetworkUtils.isNetworkAvailable(getActivity())) {
            contactController.syncAll(contactCallback);
        }else {
            loadGroupsFromDb();
        }

    }

    @Override
    public boolean onSearchClick(View view) {
        ContactSearchActivity.start(getActivity());
        return super.onSearchClick(view);
    }

    /**
     * The result comes back through ContactListener.loadRecentContact.
     */
    protected void loadCachedGroups() {
        contactController.loadRecentContacts(contactCallback);
    }

    private void refreshGroups() {
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            Account account = ContactsAccountManager.getCurrentAccount(getActivity());
            contactController.fullSync(account, contactCallback);
        } else {
            loadCachedGroups();
        }
    }

    private void loadGroupsFromDb() {
        contactController.loadGroupList(contactCallback, true, true);
    }


    /**
     * Example: teacherGroups holds 3 groups and no adapter exists yet, so those 3 are appended to
     * allGroups and the new adapter shows them. A later call with 2 recent groups replaces the
     * items with the 3 teacher groups followed by the 2 recent ones.
     */
    private void updateGroupList(boolean first, boolean removeAll) {
        if (groupAdapter != null) {
            if (allGroups != null) {
                // A fresh list is built on each update, so the adapter gets only the current
                // teacher and recent groups, not the earlier contents of allGroups.
                List<GroupViewModel> list = new ArrayList<GroupViewModel>();
                if (teacherGroups != null) {
                    list.addAll(teacherGroups);
                }
                if (recentGroups != null) {
                    list.addAll(recentGroups);
                }
                groupAdapter.replaceItems(list);
            }

        } else {
            if (teacherGroups != null) {
                allGroups.addAll(teacherGroups);
            }
            groupAdapter = new GroupListAdapter(getActivity(), allGroups);
            listView.setAdapter(groupAdapter);
        }
        // With first set the quick scroll bar is hidden; otherwise it is set up over listView,
        // taking its indicator text from allGroups at the child position.
        if (first) {
            contactListView.showQuickScroll(false);
        } else {
            quickScroll.init(3, listView, new Scrollable() {

                @Override
                public int getScrollPosition(int scrollY, int itemHeight) {
                    return scrollY;
                }

                @Override
                public String getIndicatorForPosition(int childposition, int groupposition) {
                    return allGroups.get(childposition).getIndicator();
                }

            }, 1);
            quickScroll.setFixedSize(1);
            quickScroll.setTextSize(1, 48);
            contactListView.showQuickScroll(true);
        }

    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item comes through the list's own getItemAtPosition, so any header rows count in
            // the position.
            GroupViewModel item = (GroupViewModel) parent.getItemAtPosition(position);
            if (item != null) {
                // Show types 0, 2, 3 and 4 open their own screens, type 1 opens the domain list
                // only when the controller reports an enabled account in that domain, and any
                // other case does nothing.
                if (item.getGroupShowType() == 0) {
                    CompusContactListActivity.startWithShowGroup(getActivity(), item.getTitle(), item.getId(), false, false);
                } else if (item.getGroupShowType() == 2) {
                    GroupChatListActivity.start(getActivity());
                } else if (item.getGroupShowType() == 1 && ContactController.getInstance(getActivity()).hasEnabledAccountInDomain(item.getDomainId())) {
                    DomainGroupListActivity.start(getActivity(), item.getDomainId(), item.getTitle());
                } else if (item.getGroupShowType() == 3) {
                    FeedContactActivity.start(getActivity());
                } else if (item.getGroupShowType() == 4) {
                    // Opens a contact detail looked up by the group's mail address, using the
                    // first account's name.
                    Account account = ContactController.getInstance(getActivity()).getFirstAccount();
                    ContactDetailActivity.startByEmail(getActivity(), item.getGroupMail(), item.getTitle(), account.getAccountName());
                }
            }

        }
    };

    /**
     * Runs the view updates for messages sent by ContactListener, on the looper of the thread that
     * created the fragment.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_TEACHER:
                    // A message can arrive before onCreateView sets contactListView, since loading
                    // starts in onCreate; it is then dropped, though its list stays stored.
                    if (contactListView != null) {
                        contactListView.hideEmptyView();
                        updateGroupList(true, false);
                    }
                    break;
                case MSG_LOAD_EMPTY:
                    // The list is updated before the empty view is shown, so the adapter exists
                    // even when no teacher groups came back. Both wait for the views.
                    if (contactListView != null) {
                        updateGroupList(true, false);
                        contactListView.showEmptyView();
                    }
                    break;
                // Recent results go through the same update, which appends them after the teacher
                // groups once an adapter exists.
                case MSG_LOAD_RECENT:
                    if (contactListView != null) {
                        contactListView.hideEmptyView();
                        updateGroupList(true,true);
                    }
                    break;
            }
        }
    };

    class ContactListener extends ContactControllerCallback {

        @Override
        public void loadGroupOfTeacher(ArrayList<GroupViewModel> models) {
            super.loadGroupOfTeacher(models);
            // A null or empty result sends MSG_LOAD_EMPTY and keeps any earlier teacherGroups.
            if (models != null && models.size() > 0) {
                teacherGroups = models;
                handler.sendEmptyMessage(MSG_LOAD_TEACHER);
            } else {
                handler.sendEmptyMessage(MSG_LOAD_EMPTY);
            }
        }

        @Override
        public void syncDomainCompleted(boolean isSuccess) {
            super.syncDomainCompleted(isSuccess);
            // A finished domain sync, successful or not, moves on to syncContacts.
            syncContacts();
        }

        @Override
        public void loadRecentContact(ArrayList<GroupViewModel> models) {
            super.loadRecentContact(models);
            // Empty recent results send nothing, so the list stays as it was.
            if (models != null && models.size() > 0) {
                recentGroups = models;
                handler.sendEmptyMessage(MSG_LOAD_RECENT);
            }
        }

        @Override
        public void syncCompleted() {
            super.syncCompleted();
            // A completed full sync is followed by reading recent contacts.
            loadCachedGroups();
        }

        @Override
        public void syncGroupCompleted(boolean isSuccess) {
            super.syncGroupCompleted(isSuccess);
            // The groups are reread from the database whether the group sync succeeded or not.
            loadGroupsFromDb();
        }

        @Override
        public void syncError() {
            super.syncError();
            // On error both stored sources are read, so the list can show what is cached.
            loadGroupsFromDb();
            loadCachedGroups();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
