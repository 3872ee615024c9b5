/*
 * Conversation list page that shows only visible conversations through a ConversationPagerAdapter.
 * A tap opens the feed list for assistant conversations, or a chat through AliEduController for
 * the rest. A long press opens a popup whose single delete item, id 4, comes back through the
 * popup's onItemClick. That handler deletes the conversation stored as the popup's tag via
 * ChatSendManager. The list is filled once from ChatConversationModel while the view is built;
 * later data must arrive through setConversations or refreshList.
 */
package com.alibaba.aliedu.chat.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.alibaba.aliedu.AliEduController;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.feed.FeedListActivity;
import com.alibaba.aliedu.chat.ChatSendManager;
import com.alibaba.aliedu.chat.ConversationPagerAdapter;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.modle.model.ChatConversationModel;
import com.alibaba.aliedu.modle.model.conversation.AbsConversation;
import com.alibaba.aliedu.modle.model.conversation.ChatConversation;
import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;
import com.alibaba.aliedu.popup.PopupItem;
import com.alibaba.aliedu.popup.PopupWindowImpl;

import java.util.ArrayList;
import java.util.List;

public class ChatPager extends FrameLayout implements
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        PopupWindowImpl.OnPopupItemClickListener {

    private static final boolean DEBUG = true;
    private static final String LOG_TAG = "ChatPager";

    /**
     * Updated by onScrollStateChanged with the list's latest scroll state.
     */
    private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    private ListView listView;

    private ConversationPagerAdapter adapter;

    private ContactController contactController;

    public ChatPager(Context context) {
        super(context);
        initView(context);
    }

    public ChatPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ChatPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * The adapter must be set before setConversations, which passes the filtered list into it.
     */
    private void initView(Context context) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.edu_chat_pager, this,
                true);

        contactController = ContactController.getInstance(context);

        listView = (ListView) findViewById(R.id.list_view);
        adapter = new ConversationPagerAdapter();
        listView.setAdapter(adapter);
        setConversations(ChatConversationModel.getInstance(getContext())
                .getAllConversation());
        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
    }

    /**
     * Redraws rows from the adapter's current list without refiltering; new or newly hidden
     * conversations need setConversations.
     */
    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Copies into a new list, keeping only conversations whose getVisible is true; a null input
     * gives the adapter an empty list rather than null.
     */
    public void setConversations(List<AbsConversation> conversations) {

        List<AbsConversation> filtered = new ArrayList<AbsConversation>();
        if (conversations != null) {
            for (AbsConversation conversation : conversations) {
                if (conversation.getVisible()) {
                    filtered.add(conversation);
                }
            }
        }

        adapter.setConversations(filtered);
    }

    @Override
    public void onItemClick(PopupWindowImpl popup, int position, int itemId) {
        // The Context comes from the popup, which was built with the application context.
        Context context = popup.getContext();

        // The tag was set in onItemLongClick; the cast assumes the long-pressed conversation is a
        // ChatConversation.
        ChatConversation conversation = (ChatConversation) popup.getTag();
        switch (itemId) {
            // Id 4 matches the only item added in onItemLongClick; other ids do nothing.
            case 4:
                ChatSendManager.getInstance(context).deleteConversation(
                        conversation);
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        // handle item long click

        AbsConversation conversation = (AbsConversation) adapter
                .getItem(position);
        Context context = view.getContext();

        // The popup gets the application context rather than the row's, and the row view is the
        // anchor passed to show.
        Context appContext = context.getApplicationContext();
        Resources resources = appContext.getResources();

        PopupWindowImpl popup = new PopupWindowImpl(appContext);
        popup.setTag(conversation);
        popup.setOnItemClickListener(this);

        PopupItem item;

        // The third argument, 4, is the item id that the popup's onItemClick switches on;
        // dismissOnClick closes the popup after the tap.
        item = new PopupItem(0,resources
                .getString(R.string.aliedu_delete), 4);
        item.setDismissOnClick(true);
        popup.addItem(item);

        popup.setAnimationMode(3);
        popup.show(view);

        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        AbsConversation conversation = (AbsConversation) adapter
                .getItem(position);
        // A null item is ignored.
        if (conversation != null) {
            // Assistant conversations open the feed list for the recipient address. All others
            // post event 4096 with (no sender name,) my address, the peer's address and the title,
            // the four strings openChat reads.
            if (conversation.getType() == ConversationType.Assistant) {
                FeedListActivity.start(getContext(), conversation.getToEmail(), conversation.getTitle());
            } else {
                AliEduController.getInstance(getContext()).postEvent(
                        AliEduController.EventType.OPEN_CHAT, null, conversation.getFromEmail(), conversation.getToEmail(), conversation.getTitle());
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;

    }

}
