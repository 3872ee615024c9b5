/*
 * Shows the current user's group chats and opens a chat when one is tapped. On each onResume the
 * screen asks ContactController for the teacher groups, and GroupChatLoadCallback posts the result
 * to the handler. The handler clears groups, refills it with one entry per group mail address, and
 * then either shows the empty view or binds a new adapter. The click listener reads from the same
 * groups list by position, so the list and the adapter must stay in step.
 */
package com.alibaba.aliedu.activity.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.aliedu.AliEduController;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.AliEduActionBarBaseActivity;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.controller.ContactControllerCallback;
import com.alibaba.aliedu.contacts.model.GroupViewModel;
import com.alibaba.aliedu.view.ContactListView;

import java.util.ArrayList;
import java.util.HashSet;

public class GroupChatListActivity extends AliEduActionBarBaseActivity implements View.OnClickListener {
    private static final int MSG_REFRESH_GROUPS = 100;
    private ContactListView contactListView;
    /**
     * Shared by the handler, the adapter and the click listener; each load clears and refills it
     * in place instead of replacing it.
     */
    private ArrayList<GroupViewModel> groups;
    private GroupViewModelAdapter adapter;
    private ListView listView;

    public static void start(Context context) {
        context.startActivity(new Intent(context, GroupChatListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setPageName(GroupChatListActivity.class.getSimpleName());
        setContentView(R.layout.edu_group_chat_list);
        setTitleTexts(" ", "我的群组", " ");
        contactListView = (ContactListView) findViewById(R.id.contact_listview);
        listView = contactListView.getListView();
        listView.setOnItemClickListener(itemClickListener);
        groups = new ArrayList<>();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The load is repeated on every resume, so groups changed while the page was hidden appear
        // on return.
        ContactController.getInstance(this).loadTeacherGroups(new GroupChatLoadCallback(), false);
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions map directly to indices in groups, because the list has no header rows.
            GroupViewModel model = groups.get(position);
            // Groups with show type 1 do not open a chat.
            if(model != null && model.getGroupShowType() != 1){
                AliEduController.getInstance(GroupChatListActivity.this).postEvent(AliEduController.EventType.OPEN_CHAT,
                        null, null, model.getGroupMail(), model.getTitle());
            }
        }
    };

    class GroupChatLoadCallback extends ContactControllerCallback{
        @Override
        public void loadGroupOfTeacher( ArrayList<GroupViewModel> viewModels ){
            super.loadGroupOfTeacher(viewModels);
            // The loaded list travels as the message object and is read back in handleMessage.
            handler.obtainMessage(MSG_REFRESH_GROUPS, viewModels).sendToTarget();
        }
    }

    /**
     * Keeps the first group for each group mail address, in input order; e.g. [A(x), B(y), C(x)]
     * appends A and B. HashSet accepts one null, so groups without a mail address collapse into
     * the first of them.
     */
    void addUniqueGroups(ArrayList<GroupViewModel> newGroups){
        int size = newGroups.size();
        HashSet<String> address = new HashSet<>();
        for(int i = 0; i < size; i++){
            String email = newGroups.get(i).getGroupMail();
            if(!address.contains(email)){
                groups.add(newGroups.get(i));
                address.add(email);
            }
        }
    }

    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case MSG_REFRESH_GROUPS:
                    groups.clear();
                    addUniqueGroups((ArrayList<GroupViewModel>) msg.obj);
                    if(groups == null || groups.size() == 0){
                        contactListView.showEmptyView();
                        // When nothing remains, the existing adapter, which still refers to the
                        // now cleared groups list, is notified so old rows disappear behind the
                        // empty view.
                        if(adapter != null){
                            adapter.notifyDataSetChanged();
                        }
                    }else{
                        contactListView.hideEmptyView();
                        // A non-empty result binds a new adapter each time.
                        adapter = new GroupViewModelAdapter(GroupChatListActivity.this, groups, false);
                        listView.setAdapter(adapter);
                    }
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        // The back view behaves like the hardware back button.
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
        }
    }
}
