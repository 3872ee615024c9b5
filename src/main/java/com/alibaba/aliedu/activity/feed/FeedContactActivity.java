/*
 * Lists the visible assistant-type conversations from ModelManager and opens the chosen one
 * through LaunchFactory. The activity registers itself as a ModelManager callback in onCreate and
 * unregisters in onDestroy; each callback rebuilds the filtered list and hands it to the adapter.
 * The loader also switches the empty view on or off depending on whether any conversation matched.
 */
package com.alibaba.aliedu.activity.feed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.AliEduActionBarBaseActivity;
import com.alibaba.aliedu.message.launch.LaunchFactory;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.modle.model.ICallback;
import com.alibaba.aliedu.modle.model.conversation.AbsConversation;
import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;
import com.alibaba.aliedu.view.ContactListView;

import java.util.ArrayList;
import java.util.List;

public class FeedContactActivity extends AliEduActionBarBaseActivity implements AdapterView.OnItemClickListener, ICallback {
    private ContactListView contactListView;
    private ListView listView;
    private FeedConversationAdapter adapter;

    public static void start(Context context) {
        context.startActivity(new Intent(context, FeedContactActivity.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ModelManager.getInstance(FeedContactActivity.this).unregisterCallback(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edu_compus_contact);

        contactListView = (ContactListView) findViewById(R.id.contact_listview);
        listView = contactListView.getListView();
        // The activity is the item-click listener, and onItemClick launches the tapped
        // conversation.
        listView.setOnItemClickListener(this);

        ModelManager.getInstance(FeedContactActivity.this).registerCallback(this);

        // contactListView must already be set here because the loader toggles its empty view;
        // adapter is still null, so the loader skips its notifyDataSetChanged call.
        adapter = new FeedConversationAdapter(this, loadAssistantConversations());
        listView.setAdapter(adapter);
    }

    private List<AbsConversation> loadAssistantConversations() {
        List<AbsConversation> result = null;
        try {
            // Builds a new list holding only the conversations that are visible and of type
            // Assistant; a null source gives an empty list and shows the empty view.
            List<AbsConversation> conversations = ModelManager.getInstance(FeedContactActivity.this).getAllConversation();
            result = new ArrayList<AbsConversation>();
            if (conversations != null) {

                for (AbsConversation conversation : conversations) {

                    if (conversation.getVisible() && conversation.getType() == ConversationType.Assistant) {
                        result.add(conversation);
                    }
                }
            }

            if (result.size() > 0) {
                contactListView.hideEmptyView();
            } else {
                contactListView.showEmptyView();
            }

            // On refreshes this notify runs before callback passes the new list to replaceData.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

        } catch (Exception e) {
            // Any failure is logged and null is returned instead of a partial list.
            Log.e("aliedu", "catch crash message = " + e.getMessage());
            result = null;
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        setTitleTexts(" ", "公众号", " ");
    }

    @Override
    public void callback() {
        // Called by ModelManager when its data changes; the whole list is rebuilt rather than
        // patched.
        adapter.replaceData(loadAssistantConversations());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter's current list.
        AbsConversation conversation = (AbsConversation) adapter.getItem(position);
        assert(null != conversation);
        // LaunchFactory picks the launcher for this conversation, which then opens it from this
        // activity.
        LaunchFactory.forConversation(conversation).launch(this, conversation);
    }
}
