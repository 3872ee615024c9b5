/*
 * Builds and renders the rows of a notification's reply screen: one notification header row, then
 * one group per person whose replies come from the NotificationModel's conversations. reload()
 * fetches the unread and read conversation lists and passes them to refreshConversations. That
 * method keeps the current first row and appends the groups built by buildUnreadItems and
 * buildReadItems, each of which uses appendExpanded to add the group's extra rows. getView hands
 * each row to one of four cached ItemRenderer subclasses, chosen by the row's viewType. Clicking a
 * group header's toggle calls expandGroup or collapseGroup, and foldedEmails remembers which
 * groups are open so a later rebuild keeps them open. Call setNotificationMessage and
 * setNotificationModel before reload, and call bindViews before setClickListener, attach, detach
 * or getInputTop, because those use the bound views.
 */
package com.alibaba.aliedu.notification.detail;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.aliedu.AliEduController;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.contacts.ContactDetailActivity;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.model.service.ISendMessageCallback;
import com.alibaba.aliedu.modle.Conversation;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.modle.NotificationMessage;
import com.alibaba.aliedu.modle.NotificationModel;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.notification.NotificationMemberListActivity;
import com.alibaba.aliedu.util.TimeUtil;
import com.alibaba.aliedu.view.HorizontalListView;
import com.android.emailcommon.mail.Address;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * 家校通知
 * <p>
 * 家长回复列表中的适配器
 */
public class GroupChatAdapter extends BaseAdapter implements OnClickListener {
    private static final String TAG = "GroupChatAdapter";
    /**
     * Guards the Log.d calls in the touch listener, sendShortMessage and ContentRenderer; because
     * it is a constant true, those calls always log.
     */
    private static final boolean DEBUG = true;
    /** 分隔栏的文字资源 */
    private int separatorTextId = -1;
    /**
     * Holds one renderer per viewType. getRenderer creates it lazily under lock, and every row of
     * that type shares the instance.
     */
    private Hashtable<Integer, ItemRenderer> renderers;

    /**
     * The dimension fields are static and filled once per process by loadDimensions, gated by
     * dimensionsLoaded, so later adapters reuse the first context's values.
     */
    private static int imageHeight;
    private static int imageLayoutWidth;
    private static int imageMargin;
    private static int contentMarginTop;
    private static boolean dimensionsLoaded;
    /**
     * Fetched from NotificationImageLoader.getInstance on every construction through
     * loadDimensions, unlike the static dimensions.
     */
    private NotificationImageLoader imageLoader;
    private Context context;
    // cache color needed for creating view.
    private static int textColorDefault = -1;
    private static int textColorExpire = -1;
    private static int containerColorDefault = -1;
    private static int containerColorExpire = -1;
    private static String unreadMemberFormat = null;
    private static String totalMemberFormat = null;

    private GroupChatListView listView;
    private GroupChatInputView inputView;
    private AliEduController controller;
    private String timeZone;
    /**
     * Supplies mNotificationId to reload, expandGroup and appendExpanded, and attachment data to
     * ContentRenderer, so it must be set before any of them runs.
     */
    private NotificationMessage notificationMessage;
    private NotificationModel notificationModel;

    private LayoutInflater inflater;

    /**
     * The rows in display order. It stays null until refreshConversations or prependNotification
     * runs. getCount tolerates null, but getItemViewType, getItem and addReply index it directly.
     */
    private List<ChatItem> items;
    private ReplyHandler clickListener;
    /**
     * Screen bounds passed to attach. getInputTop subtracts index 3 when the array has at least
     * four entries.
     */
    private int[] windowBounds;

    /**
     * Despite the name, this holds the emails of groups that are currently expanded. The toggle
     * handler adds an email when it expands a group and removes it when it collapses one, and
     * buildUnreadItems and buildReadItems open a group whose email is present.
     */
    private List<String> foldedEmails = new ArrayList<String>();
    /**
     * Monitor used only to serialize the lazy creation and lookup of renderers in getRenderer.
     */
    private Object lock = new Object();

    /**
     * Loads the colors, format strings and dimensions that the renderers read while binding. The
     * views, model and message are supplied later through setters.
     */
    public GroupChatAdapter(Context context) {
        this.context = context;
        this.timeZone = Time.getCurrentTimezone();
        this.controller = AliEduController.getInstance(context);
        textColorDefault = context.getResources().getColor(R.color.aliedu_notification_chat_text_default);
        textColorExpire = context.getResources().getColor(R.color.aliedu_notification_chat_text_expire);
        containerColorDefault = context.getResources().getColor(R.color.aliedu_notification_chat_container_default);
        containerColorExpire = context.getResources().getColor(R.color.aliedu_notification_chat_container_expire);
        unreadMemberFormat = context.getResources().getString(R.string.aliedu_notification_detail_unread_member);
        totalMemberFormat = context.getResources().getString(R.string.aliedu_notification_detail_total_member);
        loadDimensions(context);
    }

    public void setNotificationMessage(NotificationMessage notificationMessage) {
        this.notificationMessage = notificationMessage;
    }

    public void setNotificationModel(NotificationModel notificationModel) {
        this.notificationModel = notificationModel;
    }

    /**
     * Both views are required. Registering this adapter with the list view starts rendering, so
     * the items and the notification fields should be in place first.
     */
    public void bindViews(GroupChatListView listView, GroupChatInputView inputView) {
        if (listView == null) {
            throw new RuntimeException("listview can not be null");
        }
        if (inputView == null) {
            throw new RuntimeException("inputView can not be null");
        }
        this.listView = listView;
        this.listView.setAdapter(this);
        this.inputView = inputView;
    }

    /**
     * Also hands the callback to inputView, so bindViews must already have run. Renderers read
     * clickListener while binding rows, so set it before the rows are drawn.
     */
    public void setClickListener(ReplyHandler callback) {
        if (callback == null) {
            throw new RuntimeException("callback can not be null");
        }
        this.clickListener = callback;
        this.inputView.setSoftInputCallback(clickListener);
    }

    /**
     * Rebuilds the row list from scratch, keeping only the current first row, which
     * prependNotification puts there as the notification header. For example, [header, A, B] with
     * one unread group U and read groups R1 and R2 becomes [header, U..., R1..., R2...]. A null
     * result from either builder adds nothing.
     */
    private void refreshConversations(List<Conversation> unreadList, List<Conversation> readList) {
        List<ChatItem> newItems = new ArrayList<ChatItem>();
        if (items != null && items.size() > 0) {
            newItems.add(items.get(0));
        }
        List<ChatItem> unReadItems = buildUnreadItems(unreadList);
        if (unReadItems != null) {
            newItems.addAll(unReadItems);
        }
        List<ChatItem> readItems = buildReadItems(readList);
        if (readItems != null) {
            newItems.addAll(readItems);
        }
        this.items = newItems;
        notifyDataSetChanged();
    }

    public void prependNotification(NotificationMessage message) {
        // Inserts at index 0, so the header stays first and later rows shift down by one. Each
        // call adds another header row.
        getItems().add(0, ChatItem.fromNotification(message));
        notifyDataSetChanged();
    }

    private List<ChatItem> getItems() {
        if (items == null) {
            items = new ArrayList<ChatItem>();
        }
        return items;
    }

    @Override
    public int getViewTypeCount() {
        return ChatItem.VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // The value is 0 to 3, always below VIEW_TYPE_COUNT (4). ListView requires this, and it
        // also means a recycled convertView always comes from a row of the same type.
        return items.get(position).viewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The inflater is created on first use and reused for every row.
        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }
        ChatItem item = items.get(position);
        return getRenderer(item).createView(inflater, item, position, convertView, parent);
    }

    /**
     * A null row is rejected before the lock is taken. Because one instance per type is shared,
     * any state held by a renderer, such as ContentRenderer's attachment adapter, is shared by all
     * its rows.
     */
    private ItemRenderer getRenderer(ChatItem data) {
        if (data == null) {
            throw new RuntimeException("data can not be null");
        }
        synchronized (lock) {
            if (renderers == null) {
                renderers = new Hashtable<Integer, ItemRenderer>();
            }
            ItemRenderer renderer;
            if (this.renderers.containsKey(data.viewType)) {
                renderer = this.renderers.get(data.viewType);
            } else {
                // 创建该item类型对应的渲染器
                if (data.viewType == ChatItem.VIEW_TYPE_GUARDER_INFO) {
                    renderer = new GuarderInfoRenderer();
                } else if (data.viewType == ChatItem.VIEW_TYPE_NOTIFICATION) {
                    renderer = new ContentRenderer();
                } else if (data.viewType == ChatItem.VIEW_TYPE_GUARDER_REPLY) {
                    renderer = new GuarderReplyRenderer();
                } else if (data.viewType == ChatItem.VIEW_TYPE_MY_REPLY) {
                    renderer = new MyReplyRenderer();
                } else {
                    // Only the four VIEW_TYPE_ constants have a renderer, so any other viewType
                    // stops rendering with this exception.
                    throw new RuntimeException("type:" + data.viewType + " can not be resolved");
                }
                this.renderers.put(data.viewType, renderer);
            }
            return renderer;
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change whenever rows are inserted or removed above.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Shows the keyboard and installs touchListener, so that the next touch-down on the list
     * closes the reply input again through detach.
     */
    public void attach(int[] bounds) {
        inputView.showKeyboard();
        listView.setOnMyTouchListener(touchListener);
        windowBounds = bounds;
    }

    /**
     * Reverses attach: it removes the touch listener, restores the list's scroll and hides the
     * input.
     */
    public void detach() {
        listView.setOnMyTouchListener(null);
        listView.restoreScroll();
        inputView.hide();
    }

    /**
     * Effectively one-shot: detach clears this listener, so a second touch does nothing until
     * attach runs again.
     */
    private GroupChatListView.OnMyTouchListener touchListener = new GroupChatListView.OnMyTouchListener() {

        @Override
        public void onTouchDown() {
            if (DEBUG) {
                Log.d(TAG, "mMyTouchListener.onDown");
            }
            detach();
        }
    };

    public int getInputTop() {
        int[] inputLocation = new int[2];
        inputView.getLocationInWindow(inputLocation);
        // Converts the input's window y to a value relative to windowBounds[3]. For example, an
        // input at y=1200 with bounds[3]=50 gives 1150. With null bounds or fewer than four
        // entries, the raw 1200 is returned.
        return inputLocation[1] - (windowBounds == null || windowBounds.length <= 3 ? 0 : windowBounds[3]);
    }

    public void addReply(ChatItem item) {
        if (item == null) {
            throw new RuntimeException("data can not be null");
        }
        // The reply must carry a server id; only the group lookup below uses groupId.
        if (TextUtils.isEmpty(item.serverId)) {
            throw new RuntimeException("data.id can not be empty");
        }
        // findGroupIndex returns the last row with this groupId, so the reply goes after that
        // group's final row. With no match it returns -1, and the reply is inserted at position 0.
        int groupIdx = findGroupIndex(item.groupId);
        this.items.add(groupIdx + 1, item);
        notifyDataSetChanged();
    }

    public void collapseItem(String id) {
        // An unknown or empty id gives -1, which makes items.get throw IndexOutOfBoundsException.
        // A matching row is marked collapsed before its children are removed.
        int idx = findIndexById(id);
        this.items.get(idx).expanded = false;
        removeChildren(id);
    }

    private void removeChildren(String id) {
        // Matches are collected first and removed afterwards, because removing inside the for-each
        // would throw ConcurrentModificationException. Only rows flagged isChild whose groupId
        // equals the id are removed, and the list is redrawn even when nothing matched.
        List<ChatItem> rmChildren = new ArrayList<ChatItem>();
        for (ChatItem item : items) {
            if (item.isChild && id.equals(item.groupId)) {
                rmChildren.add(item);
            }
        }
        if (rmChildren.size() > 0) {
            items.removeAll(rmChildren);
        }
        notifyDataSetChanged();
    }

    private int findIndexById(String id) {
        int index = -1;
        if (!TextUtils.isEmpty(id)) {
            // Scans backwards, so with duplicate server ids the last match wins. An empty id or no
            // match returns -1.
            for (int i = items.size() - 1; i > -1; i--) {
                if (id.equals(items.get(i).serverId)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    private int findGroupIndex(String id) {
        int index = -1;
        if (!TextUtils.isEmpty(id)) {
            // Same backward scan as findIndexById, but on groupId, returning the last row of the
            // group or -1.
            for (int i = items.size() - 1; i > -1; i--) {
                if (id.equals(items.get(i).groupId)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Returns the index of the last row in the run of consecutive rows sharing start's email,
     * compared case-insensitively. For example, with rows 3 to 5 for a@x and row 6 for b@y, start
     * 3 gives 5. A run that reaches the end of the list gives the last index, and an empty email
     * returns start.
     */
    private int findGroupEnd(int start) {
        String email = items.get(start).email;
        int end = start;
        if (!TextUtils.isEmpty(email)) {
            for (int i = start + 1; i < items.size(); i++) {
                if (!email.equalsIgnoreCase(items.get(i).email)) {
                    end = i - 1;
                    break;
                }
                end = i;
            }
        }
        return end;
    }

    /**
     * Returns null rather than an empty list for null or empty input, and callers skip null. Each
     * conversation with unread messages yields a header row followed by its unread messages as
     * reply rows. For example, with 2 read and 3 unread messages, the header shows read[1],
     * read[0] follows only when the group is expanded, and then unread[0..2] follow: 4 or 5 rows.
     */
    public List<ChatItem> buildUnreadItems(List<Conversation> unreadConversations) {
        List<ChatItem> unreadItems = null;
        if (unreadConversations == null || unreadConversations.size() == 0) {
            return unreadItems;
        }
        unreadItems = new ArrayList<ChatItem>();
        for (Conversation conversation : unreadConversations) {
            // Conversations whose unread count is below one are skipped entirely; they belong to
            // the read section.
            if (conversation.getUnreadCount() < 1) {
                continue;
            }
            List<ShortMessage> unreadMsgs = conversation.getUnreadShortMessages();
            List<ShortMessage> readMsgs = conversation.getReadShortMessages();
            int unreadSize = unreadMsgs.size();
            int readSize = readMsgs.size();
            String email = conversation.mToEmail;
            ShortMessage lastMsg = null;
            // The header shows the newest read message. With nothing read, it shows the first
            // unread message instead, which the loop below then skips.
            if (readSize == 0) {
                lastMsg = unreadMsgs.get(0);
            } else {
                lastMsg = readMsgs.get(readSize - 1);
            }
            // 生成一个本次新回复列表中一人对应的view
            ChatItem newItem = new ChatItem();
            newItem.snippet = lastMsg.mSnippet;
            newItem.timestamp = lastMsg.mTimeStamp;
            newItem.displayName = conversation.mConversationDisplayName;
            newItem.serverId = lastMsg.mServerId;
            newItem.viewType = ChatItem.VIEW_TYPE_GUARDER_INFO;
            newItem.email = email;
            newItem.updateSendState(lastMsg);
            // Only a person with more than one read message gets a toggle. Their header is also
            // flagged isChild, which makes the renderer use the expire colors.
            if (readSize > 1) {
                // 此人回复的信息有两条或两条以上
                if (foldedEmails.contains(conversation.mToEmail)) {
                    newItem.expanded = true;
                }else{
                    newItem.expanded = false;
                }
                newItem.hasChildren = true;
                newItem.isChild = true;
            }
            // Adds the header, plus its read messages when expanded, to unreadItems. If the
            // conversation has no messages or the email is empty, no header is added, yet the
            // unread rows below are still appended.
            appendExpanded(unreadItems, newItem, newItem.email);
            for (int i = 0; i < unreadSize; i++) {
                // 第一条作为group展示,已经展示过了
            	if(readSize == 0 && i == 0){
            		continue;
            	}
                ShortMessage message = unreadMsgs.get(i);
                // generate an view for each unread message
                ChatItem item = new ChatItem();
                item.serverId = message.mServerId;
                item.snippet = message.mSnippet;
                item.timestamp = message.mTimeStamp;
                // Bit 0 of mOwner decides whether the row renders as my reply or as the other
                // person's reply. These rows are not flagged isChild, so they use the default
                // colors.
                item.viewType = getMessageViewType(message.mOwner);
                item.ownerSide = getOwnerSide(message.mOwner);
                item.email = email;
                item.updateSendState(message);
                unreadItems.add(item);
            }
        }
        return unreadItems;
    }

    /**
     * Returns null for null or empty input. Each read conversation becomes one header row, flagged
     * isChild so it is drawn with the expire colors, and each conversation must have at least one
     * message.
     */
    public List<ChatItem> buildReadItems(List<Conversation> readConversations) {
        List<ChatItem> readItems = null;
        if (readConversations == null || readConversations.size() == 0) {
            return readItems;
        }
        readItems = new ArrayList<ChatItem>();
        // the first item of read messages shows the separator
        boolean isFirst = true;
        for (Conversation conversation : readConversations) {
            List<ShortMessage> messages = ModelManager.getInstance(context).getNotificationModel()
                    .getAllShortMessagesByConversation(conversation);
            int size = messages.size();
            ShortMessage message;
            // An expanded group's header shows the oldest message, and appendExpanded lists the
            // rest below it. A collapsed group's header shows the newest message.
            if (foldedEmails.contains(conversation.mToEmail)) {
                message = messages.get(0);
            } else {
                message = messages.get(size - 1);
            }
            // generate an view for each conversation
            ChatItem item = new ChatItem();
            item.displayName = conversation.mConversationDisplayName;
            item.serverId = message.mServerId;
            item.viewType = ChatItem.VIEW_TYPE_GUARDER_INFO;
            item.snippet = message.mSnippet;
            item.isChild = true;
            item.ownerSide = getOwnerSide(message.mOwner);
            item.email = conversation.mToEmail;
            item.timestamp = message.mTimeStamp;
            item.updateSendState(message);
            // Only the first read header sets isFirst, which makes GuarderInfoRenderer draw the
            // separator with separatorTextId above it.
            if (isFirst) {
                item.isFirst = true;
                isFirst = false;
            }
            // the read message should show whether it is deployed or folded
            if (size > 1) {
                if (foldedEmails.contains(conversation.mToEmail)) {
                    item.expanded = true;
                }else{
                    item.expanded = false;
                }
                item.hasChildren = true;
            }
            appendExpanded(readItems, item, item.email);
        }
        return readItems;
    }

    /**
     * Replaces the header at index with one row per read message. read[0] becomes the new expanded
     * header, keeping the old header's isFirst, and the rest become reply rows typed by the owner
     * bit. For example, a header at 4 with 3 read messages leaves rows 4, 5 and 6. An empty owner
     * or a conversation without messages returns false and changes nothing.
     */
    private boolean expandGroup(int index, String owner) {
        boolean rst = false;
        if (TextUtils.isEmpty(owner)) {
            return rst;
        }
        Conversation conversation = notificationModel.getCurrentRoleConversationByNotificationIdAndPerson(notificationMessage.mNotificationId, owner);
        List<ShortMessage> msgs = ModelManager.getInstance(context).getNotificationModel()
                .getAllShortMessagesByConversation(conversation);
        if (msgs == null || msgs.size() < 1) {
            return rst;
        }
        ChatItem parent = items.get(index);
        List<ShortMessage> readMessages = conversation.getReadShortMessages();
        List<ChatItem> deployItems = new ArrayList<ChatItem>();
        int size = readMessages.size();
        for (int i = 0; i < size; i++) {
            ShortMessage mg = readMessages.get(i);
            ChatItem chatItem = new ChatItem();
            chatItem.email = parent.email;
            chatItem.isChild = parent.isChild;
            // generate a view for each read message
            chatItem.serverId = mg.mServerId;
            chatItem.displayName = conversation.mConversationDisplayName;
            chatItem.snippet = mg.mSnippet;
            chatItem.timestamp = mg.mTimeStamp;
            chatItem.updateSendState(mg);
            if (i == 0) {
                chatItem.expanded = true;
                chatItem.hasChildren = true;
                chatItem.viewType = ChatItem.VIEW_TYPE_GUARDER_INFO;
                chatItem.ownerSide = getOwnerSide(mg.mOwner);
                chatItem.isFirst = parent.isFirst;
            } else {
                chatItem.ownerSide = getOwnerSide(mg.mOwner);
                chatItem.viewType = getMessageViewType(mg.mOwner);
            }
            deployItems.add(chatItem);
        }
        synchronized (items) {
            items.remove(index);
            items.addAll(index, deployItems);
            // The old header object is removed from the list but still marked expanded, because
            // the click handler holds it and reads expanded to choose the toggle icon.
            parent.expanded = true;
        }
        notifyDataSetChanged();
        rst = true;
        return rst;

    }

    /**
     * The items parameter shadows the field, so rows go into the list being built, not the
     * displayed one. The header is added only when the conversation has messages. Expanded read
     * rows are inserted right after it, and the method returns true only in that case.
     */
    private boolean appendExpanded(List<ChatItem> items, ChatItem parent, String email) {
        boolean rst = false;
        if (TextUtils.isEmpty(email)) {
            return rst;
        }
        Conversation conversation = notificationModel.getCurrentRoleConversationByNotificationIdAndPerson(
                notificationMessage.mNotificationId, email);
        List<ShortMessage> msgs = ModelManager.getInstance(context).getNotificationModel()
                .getAllShortMessagesByConversation(conversation);
        if (msgs == null || msgs.size() < 1) {
            return rst;
        }
        items.add(parent);
        // Size after the add is the index just past the header, so the expanded rows land directly
        // beneath it.
        int parentIndex = items.size();

        if (parent.expanded) {
            List<ShortMessage> readMessages = conversation.getReadShortMessages();
            List<ChatItem> deployItems = new ArrayList<ChatItem>();
            int size = readMessages.size();
            for (int i = 0; i < size; i++) {
                ShortMessage mg = readMessages.get(i);
                // skip the message already shown by the parent
                if (parent.serverId.equals(mg.mServerId)) {
                    continue;
                }
                ChatItem chatItem = new ChatItem();
                chatItem.email = parent.email;
                chatItem.isChild = parent.isChild;
                // generate a view for each read message
                chatItem.serverId = mg.mServerId;
                chatItem.displayName = conversation.mConversationDisplayName;
                chatItem.snippet = mg.mSnippet;
                chatItem.timestamp = mg.mTimeStamp;
                chatItem.updateSendState(mg);
                chatItem.ownerSide = getOwnerSide(mg.mOwner);
                chatItem.viewType = getMessageViewType(mg.mOwner);
                deployItems.add(chatItem);
            }
            synchronized (items) {
                items.addAll(parentIndex, deployItems);
                rst = true;
            }
        }
        return rst;
    }

    private void loadDimensions(Context context) {
        // The static flag means the resources are read once per process, no matter how many
        // adapters are created.
        if (dimensionsLoaded == false) {
            imageHeight = context.getResources().getDimensionPixelSize(R.dimen.edu_notification_img_height);
            imageLayoutWidth = context.getResources().getDimensionPixelSize(R.dimen.edu_notification_img_layout_width);
            imageMargin = context.getResources().getDimensionPixelSize(R.dimen.edu_notification_img_margin);
            contentMarginTop = context.getResources().getDimensionPixelSize(R.dimen.edu_notification_content_marginTop);
            dimensionsLoaded = true;
        }

        imageLoader = NotificationImageLoader.getInstance(context);
    }

    /**
     * 将某一封折叠起来
     * 
     * @param position ListView的ViewList中的位置
     * @param owner 将要被折叠的一组回复对应的邮箱
     * @return 是否已折叠
     */
    private boolean collapseGroup(int position, String owner){
    	// Removes the child rows under the header at position and makes the header show the latest
    	// row of its run. For example, header 2 with rows 3 and 4 of the same email and row 5 of
    	// another: rows 3 and 4 are removed if flagged isChild, and the header takes row 4's
    	// snippet, time, server id and side. An empty owner returns false.
    	boolean rst = false;
        if (TextUtils.isEmpty(owner)) {
            return rst;
        }
        ChatItem parent = items.get(position);
        ChatItem lastItem = null;
        List<ChatItem> removeItems = new ArrayList<ChatItem>();
        int size = items.size();
        for (int i = position + 1; i < size; i++) {
            ChatItem item = items.get(i);
            // Comparison is case-insensitive, and the run ends at the first row of another email.
            // If that is the very next row, lastItem is the header itself and nothing changes.
            if (!owner.equalsIgnoreCase(item.email)) {
                lastItem = items.get(i-1);
                break;
            } else {
                if (item.isChild) {
                    removeItems.add(item);
                }
                // When the run reaches the end of the list, the final row becomes lastItem. If
                // position is already the last row the loop never runs, lastItem stays null and
                // the header keeps its content.
                lastItem = i == size -1 ? items.get(i) : lastItem;
            }
        }
        synchronized (items) {
            items.removeAll(removeItems);
            parent.expanded = false;
        }
        
        if(lastItem != null){
        	parent.ownerSide = lastItem.ownerSide;
        	parent.snippet = lastItem.snippet;
        	parent.timestamp = lastItem.timestamp;
        	parent.serverId = lastItem.serverId;
        }
        notifyDataSetChanged();
        rst = true;
        return rst;
    }

    /**
     * Example: an owner value of 3 has bit 0 set and renders as MY_REPLY, while 2 renders as
     * GUARDER_REPLY.
     */
    private int getMessageViewType(int side) {
        // 最低位表示消息由自己发出
        return (side & 1) != 0 ? ChatItem.VIEW_TYPE_MY_REPLY : ChatItem.VIEW_TYPE_GUARDER_REPLY;
    }

    private int getOwnerSide(int side) {
        // Uses the same bit 0 test as getMessageViewType, so a row's side and its reply type
        // always agree.
        return (side & 1) != 0 ? ChatItem.OWNER_SIDE_ME : ChatItem.OWNER_SIDE_OTHERS;
    }

    /**
     * replyId is a row position, not a server id. The new row goes after the last row of that
     * person's run: for example, replyId 3 with the run ending at 5 inserts at 6. The row starts
     * in SEND_STATE_SENDING with no serverId, and the message is handed to the model after the
     * list is redrawn.
     */
    public void sendReply(int replyId, String content) {
        int end = findGroupEnd(replyId);
        ChatItem item = items.get(replyId);
        ChatItem toAdd = new ChatItem();
        toAdd.viewType = ChatItem.VIEW_TYPE_MY_REPLY;
        toAdd.snippet = content;
        toAdd.email = item.email;
        toAdd.timestamp = System.currentTimeMillis();
        items.add(end + 1, toAdd);
        notifyDataSetChanged();
        sendShortMessage(content, item.email, item.displayName);
    }

    public void reload() {
        // Sync runs before both lists are fetched. unreadList must be non-null, because its size
        // chooses the separator text shown above the first read group.
        notificationModel.syncCurrentRoleTotalPersons(notificationMessage.mNotificationId);
        List<Conversation> unreadList = notificationModel.getCurrentRoleUnreadConversationsByNotificationId(notificationMessage.mNotificationId);
        List<Conversation> readList = notificationModel.getCurrentRoleReadConversationsByNotificationId(notificationMessage.mNotificationId);
        if (unreadList.size() == 0) {
            this.separatorTextId = R.string.aliedu_notification_detail_no_new_reply_separate;
        } else {
            this.separatorTextId = R.string.aliedu_notification_detail_old_reply_separate;
        }
        refreshConversations(unreadList, readList);
    }

    /**
     * Builds a read, attachment-free ShortMessage addressed to a single packed Address and sends
     * it under the current notification id with no callback.
     */
    private void sendShortMessage(String str, String to, String displayName) {
        ShortMessage msg = new ShortMessage();
        msg.mTimeStamp = System.currentTimeMillis();
        Address emailAddress = new Address(to, displayName);
        msg.mToList = Address.pack(new Address[] { emailAddress });
        msg.mSnippet = str;
        msg.mRead = 1;
        msg.mHasAttachment = 0;
        if (DEBUG) {
            Log.d(TAG, "sendMessage,shortMessage.mToList:" + msg.mToList + ",shortMessage.mFromList:" + msg.mFromList);
        }
        notificationModel.sendNotificationShortMessage(msg, notificationMessage.mNotificationId, null);
    }

    /**
     * The rows install their own listeners inside the renderers, so this interface method does
     * nothing.
     */
    @Override
    public void onClick(View view) {
    }

    /**
     * Renders rows for messages the client sent itself. A view is inflated only when nothing is
     * recycled; otherwise its holder is taken from the tag.
     */
    public class MyReplyRenderer extends ItemRenderer {
        @Override
        public View createView(final LayoutInflater inflater, ChatItem data, int position, View convertView,
                ViewGroup parent) {
            MyReplyHolder holder = null;
            if (convertView == null) {
                holder = new MyReplyHolder();
                convertView = inflater.inflate(R.layout.aliedu_fragment_send_notification_detail_item_me_reply, parent,
                        false);
                holder.content = (TextView) convertView.findViewById(R.id.content);
                holder.resendButton = convertView.findViewById(R.id.resend);
                holder.container = (ReplyRelativeLayout) convertView.findViewById(R.id.container);
                holder.container.setOnReplyClickListener(clickListener);
                holder.fromLabel = (TextView) convertView.findViewById(R.id.from_label);
                holder.createTime = (TextView) convertView.findViewById(R.id.create_time);
                holder.dashLine = convertView.findViewById(R.id.dash_line);
                holder.resendMsg = convertView.findViewById(R.id.resend_msg);
                convertView.setTag(holder);
                holder.resendButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        ChatItem item = (ChatItem) v.getTag();
                        retrySend(item, null);
                    }
                });
            } else {
                holder = (MyReplyHolder) convertView.getTag();
            }

            holder.resendButton.setTag(data);
            // Rows flagged isChild get the expire container and text colors; other rows get the
            // defaults.
            if (data.isChild) {
                holder.container.setBackgroundColor(containerColorExpire);
                holder.content.setTextColor(textColorExpire);
                holder.fromLabel.setTextColor(textColorExpire);
            } else {
                holder.container.setBackgroundColor(containerColorDefault);
                holder.content.setTextColor(textColorDefault);
                holder.fromLabel.setTextColor(textColorExpire);
            }
            // The reply listener is restored on every bind because the sent branch below clears
            // it, and a recycled view would otherwise stay without it.
            holder.container.setOnReplyClickListener(clickListener);
            // A failed row shows the resend button, a sending row shows the progress message, and
            // a sent row shows neither and drops the reply click listener.
            if (data.sendState == ChatItem.SEND_STATE_FAILED) {
                holder.resendButton.setVisibility(View.VISIBLE);
                holder.resendMsg.setVisibility(View.GONE);
                holder.container.setPosition(1);
            } else if (data.sendState == ChatItem.SEND_STATE_SENDING) {
                holder.resendButton.setVisibility(View.GONE);
                holder.resendMsg.setVisibility(View.VISIBLE);
                holder.container.setPosition(0);
            } else {
                holder.resendButton.setVisibility(View.GONE);
                holder.resendMsg.setVisibility(View.GONE);
                holder.container.setOnReplyClickListener(null);
            }
            holder.container.setReplyId(position);
            holder.content.setText(data.snippet);
            holder.createTime.setText(TimeUtil.formatRelativeTime(context, -1L, data.timestamp, 1));

            return convertView;
        }
    }

    /**
     * The row is marked sending and redrawn right away, without waiting for the model. The
     * callback may be null, as the resend button passes.
     */
    public void retrySend(ChatItem item, ISendMessageCallback callback) {
        notificationModel.retrySendNotificationShortMessage(item.serverId, callback);
        item.sendState = ChatItem.SEND_STATE_SENDING;
        notifyDataSetChanged();
    }

    /**
     * Renders the notification header row: its text, the attachment strip, and the unread and
     * total member counts with their click targets.
     */
    public class ContentRenderer extends ItemRenderer {

        /**
         * Created once per renderer from the adapter's notificationMessage, and getRenderer keeps
         * a single ContentRenderer, so every header view shares this adapter.
         */
        private ImageAttachmentAdapter attachmentAdapter;

        @Override
        public View createView(final LayoutInflater inflater, final ChatItem data, int position, View convertView,
                ViewGroup parent) {
            // The cast holds for rows from ChatItem.fromNotification, the only place shown that
            // creates VIEW_TYPE_NOTIFICATION rows.
            final NotificationMessage s = (NotificationMessage) data.source;
            ContentHolder holder = null;
            if (convertView == null) {
                holder = new ContentHolder();
                convertView = inflater.inflate(R.layout.aliedu_fragment_send_notification_detail_item_content, parent,
                        false);
                holder.content = (TextView) convertView.findViewById(R.id.content);
                holder.unreadCount = (TextView) convertView.findViewById(R.id.unread_membercount);
                holder.memberCount = (TextView) convertView.findViewById(R.id.membercount);
                holder.imageGroup = (LinearLayout) convertView.findViewById(R.id.image_group);
                holder.attachmentList = (HorizontalListView) convertView.findViewById(R.id.horizon_list);
                // Attachment setup runs only when a view is inflated, so a recycled header keeps
                // whatever layout and config it was first given.
                if (notificationMessage.mHasAttachment == 1) {
                    holder.attachmentList.setVisibility(View.VISIBLE);
                    if (attachmentAdapter == null) {
                        attachmentAdapter = new ImageAttachmentAdapter(context, notificationMessage.mAttachments);
                    }
                    holder.attachmentList.setOverScrollMode(View.OVER_SCROLL_NEVER);
                    holder.attachmentList.setAdapter(attachmentAdapter);
                    ViewGroup.LayoutParams layoutParams = holder.attachmentList.getLayoutParams();

                    Context applicationContext = context.getApplicationContext();
                    int paddingLeft = applicationContext.getResources().getDimensionPixelSize(
                            R.dimen.edu_notification_detail_padding_left);
                    int paddingRight = applicationContext.getResources().getDimensionPixelSize(
                            R.dimen.edu_notification_detail_padding_right);
                    int totalWidth = parent.getMeasuredWidth();
                    // The strip width is the parent's measured width minus both paddings, for
                    // example 1080 - 32 - 32 = 1016. If the parent has not been measured yet, the
                    // result is 0 or less.
                    int width = totalWidth - paddingLeft - paddingRight;
                    int height = context.getApplicationContext().getResources()
                            .getDimensionPixelSize(R.dimen.edu_notification_img_height);

                    // If the strip has no layout params, new ones are created; otherwise the
                    // existing params are changed in place.
                    if (layoutParams == null) {
                        layoutParams = new AbsListView.LayoutParams(width, height);
                        holder.attachmentList.setLayoutParams(layoutParams);
                    } else {
                        layoutParams.width = width;
                        layoutParams.height = height;
                    }
                    holder.attachmentList.setOnItemClickListener(attachmentAdapter);

                    if (DEBUG)
                        Log.d(TAG, "width = " + layoutParams.width + ", height = " + layoutParams.height);

                    ImageAttachmentAdapter.ImageAdapterConfig config = new ImageAttachmentAdapter.ImageAdapterConfig();
                    config.conversationId = notificationMessage.mServerId;
                    config.roleId = s.mTimeStamp;
                    config.senderName = s.mFromName;
                    config.fromSelf = true;// 发件人是否是自己
                    attachmentAdapter.setItemConfig(config);
                }
                holder.content.setOnLongClickListener(new ReplyLongClickListener());
                convertView.setTag(holder);
            } else {
                holder = (ContentHolder) convertView.getTag();
            }
            // The counts come from the model's cache, and -1 means no value. The view is then made
            // INVISIBLE rather than GONE, so the layout keeps its space.
            int unreadSize = notificationModel.getCurrentRoleUnreadPersonsFormCache(s.mNotificationId);
            int totalSize = notificationModel.getCurrentRoleTotalPersonsFromCache(s.mNotificationId);
            holder.content.setText(s.mSnippet);
            if (unreadSize == -1) {
                if (holder.unreadCount.getVisibility() != View.INVISIBLE) {
                    holder.unreadCount.setVisibility(View.INVISIBLE);
                }
            } else {
                // Visibility is changed only when it differs from the wanted value. The count is
                // then formatted into the localized string loaded in the constructor.
                if (holder.unreadCount.getVisibility() != View.VISIBLE) {
                    holder.unreadCount.setVisibility(View.VISIBLE);
                }
                holder.unreadCount.setText(String.format(unreadMemberFormat, unreadSize));
            }
            if (totalSize == -1) {
                if (holder.memberCount.getVisibility() != View.INVISIBLE) {
                    holder.memberCount.setVisibility(View.INVISIBLE);
                }
            } else {
                if (holder.memberCount.getVisibility() != View.VISIBLE) {
                    holder.memberCount.setVisibility(View.VISIBLE);
                }
                holder.memberCount.setText(String.format(totalMemberFormat, totalSize));
            }
            // The listeners are recreated on each bind so they carry the current row's serverId.
            holder.unreadCount.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // data.serverId is the notification id, assigned by fromNotification, so the
                    // member list opens for this notification.
                    controller.postEvent(AliEduController.EventType.OPEN_NOTIFICATION_MEMBERS,
                            NotificationMemberListActivity.MODE_UNREAD, data.serverId);
                }
            });
            holder.memberCount.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    controller.postEvent(AliEduController.EventType.OPEN_NOTIFICATION_MEMBERS,
                            NotificationMemberListActivity.MODE_ALL, data.serverId);
                }
            });
            // The tag is set after setText, so it holds this row's current text even when the view
            // was recycled.
            holder.content.setTag(holder.content.getText().toString());
            return convertView;
        }
    }

    /**
     * Renders a person's group header: portrait, name, latest snippet and time, an optional
     * separator, and a toggle that expands or collapses the group.
     */
    public class GuarderInfoRenderer extends ItemRenderer {

        @Override
        public View createView(final LayoutInflater inflater, final ChatItem data, final int position, View convertView,
                ViewGroup parent) {

            final String email = data.email;
            GuarderInfoHolder holder = null;
            if (convertView == null) {
                holder = new GuarderInfoHolder();
                convertView = inflater.inflate(R.layout.aliedu_fragment_send_notification_detail_item_guarder_info,
                        parent, false);
                holder.content = (ReplyTextView) convertView.findViewById(R.id.content);
                holder.content.setOnReplyListener(clickListener);
                holder.deployIcon = (ImageView) convertView.findViewById(R.id.deploy);
                holder.portrait = (ImageView) convertView.findViewById(R.id.portrait);
                holder.displayName = (TextView) convertView.findViewById(R.id.display_name);
                holder.fromLabel = (TextView) convertView.findViewById(R.id.from_label);
                holder.deployTime = convertView.findViewById(R.id.deploy_time);
                holder.nameContent = convertView.findViewById(R.id.name_content);
                holder.portraitLayout = convertView.findViewById(R.id.portrait_layout);
                holder.createTime = (TextView) convertView.findViewById(R.id.create_time2);
                holder.separatorLine1 = convertView.findViewById(R.id.old_reply_separate_line1);
                holder.separatorLine2 = convertView.findViewById(R.id.old_reply_separate_line2);
                holder.separatorLine3 = convertView.findViewById(R.id.old_reply_separate_line3);
                holder.separatorText = (TextView) convertView.findViewById(R.id.old_reply_separate_text);
                holder.container = convertView.findViewById(R.id.container);
                convertView.setTag(holder);
            } else {
                holder = (GuarderInfoHolder) convertView.getTag();
            }
            // The default portrait is set first so a recycled view does not keep the previous
            // person's image before displayPhoto runs for this email.
            holder.portrait.setImageResource(R.drawable.aliedu_notification_portrait_default_48);
            ContactController.getInstance(context).displayPhoto(holder.portrait, email);
            if (data.isFirst) {
                holder.separatorLine1.setVisibility(View.VISIBLE);
                holder.separatorLine2.setVisibility(View.VISIBLE);
                holder.separatorText.setText(separatorTextId);
                holder.separatorText.setVisibility(View.VISIBLE);
                holder.separatorLine3.setVisibility(View.INVISIBLE);
            } else if (position == 1) {
                holder.separatorLine1.setVisibility(View.VISIBLE);
                holder.separatorLine2.setVisibility(View.GONE);
                holder.separatorText.setVisibility(View.GONE);
                holder.separatorLine3.setVisibility(View.INVISIBLE);
            } else {
                holder.separatorLine1.setVisibility(View.GONE);
                holder.separatorLine2.setVisibility(View.GONE);
                holder.separatorText.setVisibility(View.GONE);
                holder.separatorLine3.setVisibility(View.VISIBLE);
            }

            // The from label appears only when the shown message is the user's own.
            if (!(data.ownerSide == ChatItem.OWNER_SIDE_ME)) {
                holder.fromLabel.setVisibility(View.GONE);
            } else {
                holder.fromLabel.setVisibility(View.VISIBLE);
            }
            holder.deployIcon.setVisibility(View.VISIBLE);

            // The toggle icon is visible only for groups with more than one read message. Its
            // image shows the fold action when the group is open and the deploy action when it is
            // closed.
            if (data.hasChildren) {
                setFoldIcon(holder.deployIcon, data.expanded);
            } else {
                holder.deployIcon.setVisibility(View.GONE);
            }

            holder.createTime.setText(TimeUtil.formatRelativeTime(context, -1L, data.timestamp, 1));
            if (data.isChild) {
                holder.container.setBackgroundColor(containerColorExpire);
                holder.content.setTextColor(textColorExpire);
            } else {
                holder.container.setBackgroundColor(containerColorDefault);
                holder.content.setTextColor(textColorDefault);
            }
            holder.content.setClickedPosition(position);
            holder.content.setText(data.snippet);
            // Falls back to the email when there is no display name.
            if (data.displayName == null || TextUtils.isEmpty(data.displayName)) {
                holder.displayName.setText(data.email);
            } else {
                holder.displayName.setText(data.displayName);
            }
            if (holder.portraitLayout != null) {
                holder.portraitLayout.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // The row is looked up at click time using the position captured at bind.
                        ChatItem dt = items.get(position);
                        if (dt != null) {
                            ContactDetailActivity.startByEmail(context, dt.email, dt.displayName, "myEmail");
                        }

                    }
                });
            }

            // The name-area click is wired only when both the input view and the callback are
            // already set at bind time.
            if (inputView != null && clickListener != null) {
                holder.nameContent.setOnClickListener(new OnClickListener() {
                    public void onClick(View nameContent) {
                        // Builds a screen rectangle [left, top, right, bottom]. For example, a
                        // view at (40, 600) of size 300x60 gives [40, 600, 340, 660]. The
                        // rectangle and the row position go to sendReplyMessage.
                        int[] rightLocation = new int[4];
                        nameContent.getLocationOnScreen(rightLocation);
                        rightLocation[2] = rightLocation[0] + nameContent.getWidth();
                        rightLocation[3] = rightLocation[1] + nameContent.getHeight();
                        ReplyHandler.ReplyInfo info = new ReplyHandler.ReplyInfo();
                        info.view = nameContent;
                        info.replyPosition = position;
                        info.location = rightLocation;
                        clickListener.sendReplyMessage(0, info);
                    }
                });
            }

            // The toggle listener is attached only when the icon was made visible above. Otherwise
            // it is cleared, so a recycled view cannot toggle a row without children.
            if (holder.deployIcon.getVisibility() == View.VISIBLE) {
                final ImageView icon = holder.deployIcon;
                holder.deployTime.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChatItem dt = items.get(position);
                        // An open group is collapsed and its email dropped from foldedEmails. A
                        // closed one is expanded and its email recorded, so a later reload
                        // rebuilds it open.
                        if(dt.expanded){
                        	if(foldedEmails.contains(email)){
                        		foldedEmails.remove(email);
                        	}
                        	collapseGroup(position, email);
                        }else{
                        	if(!foldedEmails.contains(email)){
                        		foldedEmails.add(email);
                        	}
                        	expandGroup(position, email);
                        }
                        // dt is the header object read before the change: collapseGroup clears its
                        // expanded flag, and expandGroup sets it even though dt has been replaced
                        // in the list. If expandGroup returns early, the flag stays false and the
                        // icon stays unchanged.
                        setFoldIcon(icon, dt.expanded);
                    }
                });
            } else {
                holder.deployTime.setOnClickListener(null);
            }
            return convertView;
        }

        /**
         * A null view is ignored.
         */
        public void setFoldIcon(ImageView iconView, boolean expanded) {
            if (iconView != null) {
                if (expanded) {
                    iconView.setImageResource(R.drawable.aliedu_notification_fold);
                } else {
                    iconView.setImageResource(R.drawable.aliedu_notification_deploy);
                }
            }
        }
    }

    /**
     * Renders another person's reply messages, the rows whose owner bit 0 is clear.
     */
    public class GuarderReplyRenderer extends ItemRenderer {
        @Override
        public View createView(LayoutInflater inflater, ChatItem data, int position, View convertView,
                ViewGroup parent) {
            GuarderReplyHolder holder = null;
            if (convertView == null) {
                holder = new GuarderReplyHolder();
                convertView = inflater.inflate(R.layout.aliedu_fragment_send_notification_detail_item_guarder_reply,
                        parent, false);
                holder.container = (ReplyRelativeLayout) convertView.findViewById(R.id.container);
                holder.container.setOnReplyClickListener(clickListener);
                holder.content = (TextView) convertView.findViewById(R.id.content);
                holder.createTime = (TextView) convertView.findViewById(R.id.create_time);
                holder.dashLine = convertView.findViewById(R.id.dash_line);
                convertView.setTag(holder);
            } else {
                holder = (GuarderReplyHolder) convertView.getTag();
            }
            // As in the other renderers, rows flagged isChild use the expire colors.
            if (data.isChild) {
                holder.container.setBackgroundColor(containerColorExpire);
                holder.content.setTextColor(textColorExpire);
            } else {
                holder.container.setBackgroundColor(containerColorDefault);
                holder.content.setTextColor(textColorDefault);
            }
            // The container receives the row position on every bind, so a recycled view reports
            // the row it currently shows.
            holder.container.setReplyId(position);
            holder.content.setText(data.snippet);
            holder.createTime.setText(TimeUtil.formatRelativeTime(context, -1L, data.timestamp, 1));
            return convertView;
        }
    }

    /**
     * The model for one list row. Its viewType picks the renderer, and its flags control colors,
     * toggles and separators.
     */
    public static class ChatItem {
        /** 一张通知消息 */
        public static final int VIEW_TYPE_NOTIFICATION = 0;
        /** 一封被回复邮件的展现 */
        public static final int VIEW_TYPE_GUARDER_INFO = 1;
        /** 家长回复展现的消息的View */
        public static final int VIEW_TYPE_GUARDER_REPLY = 2;
        /** item 大类型 共4大类：通知消息、一封被回复邮件的展现、家长回复展现的消息的View、客户端自身回复的消息 */
        public static final int VIEW_TYPE_COUNT = 4;

        /** 发送中了 */
        public static final int SEND_STATE_SENDING = 0;
        /** 所有者是我 */
        public static final int OWNER_SIDE_ME = 1;
        /** 所有者是他人 */
        public static final int OWNER_SIDE_OTHERS = 2;
        /** 客户端自身回复的消息 */
        public static final int VIEW_TYPE_MY_REPLY = 3;
        /** 发送完成 */
        public static final int SEND_STATE_SENT = 1;
        /** 发送失败，显示重新发送按钮 */
        public static final int SEND_STATE_FAILED = 2;
        /**
         * Must be one of the four VIEW_TYPE_ constants, all below VIEW_TYPE_COUNT, or getRenderer
         * throws.
         */
        public int viewType;
        /** 所有者是我还是他人 1.我 2.他人 */
        public int ownerSide;
        public long timestamp;
        /**
         * Set only by fromNotification, and ContentRenderer casts it back to NotificationMessage.
         */
        public Object source;

        /**
         * Read by addReply and removeChildren to find a group; no code shown here assigns it.
         */
        public String groupId;
        public String serverId; // server ID of specified type of record
        public String email;
        public String displayName;
        public String snippet;

        /** 是否有子 */
        public boolean hasChildren = false;
        /**
         * Selects the expire colors when drawn, and collapseGroup removes only rows with this flag
         * set.
         */
        public boolean isChild = false;
        /** 默认表示没有展开 */
        public boolean expanded = false;

        /**
         * Marks the first read header, the only row that draws the separator text.
         */
        public boolean isFirst = false;
        /** 发送状态，值为 SENDING,FAILED,或一个标识SENT */
        public int sendState = SEND_STATE_SENDING;

        /**
         * Null input throws. The row's serverId is the notification id, which ContentRenderer's
         * member-list clicks send on.
         */
        public static ChatItem fromNotification(NotificationMessage notificationMessage) {
            if (notificationMessage == null) {
                throw new RuntimeException("notificationMessage can not be null");
            }
            ChatItem item = new ChatItem();
            item.source = notificationMessage;
            item.serverId = notificationMessage.mNotificationId;
            item.viewType = VIEW_TYPE_NOTIFICATION;
            return item;
        }

        public void updateSendState(ShortMessage message) {
            if (message != null) {
                // Status 4 maps to FAILED and 1 to SENT, and every other value maps to SENDING. A
                // null message leaves the current state unchanged.
                if (message.mMessageStatus == 4) {
                    this.sendState = ChatItem.SEND_STATE_FAILED;
                } else if (message.mMessageStatus == 1) {
                    this.sendState = ChatItem.SEND_STATE_SENT;
                } else {
                    this.sendState = ChatItem.SEND_STATE_SENDING;
                }

            }
        }
    }

    /**
     * The base createView returns null, so getView would return null for a renderer that does not
     * override it; each of the four renderers here does.
     */
    public abstract class ItemRenderer {

        public View createView(LayoutInflater inflater, ChatItem data, int position, View convertView, ViewGroup parent) {
            return null;
        }
    }

    /**
     * Holders are stored as the convertView tag so rebinding skips findViewById. The cast in each
     * renderer relies on ListView recycling only views of the same view type.
     */
    public class MyReplyHolder {
        public ReplyRelativeLayout container;
        public TextView content;
        public TextView createTime;
        public TextView fromLabel;
        public View resendButton;
        public View dashLine;
        public View resendMsg;
    }

    /**
     * Holder used by GuarderReplyRenderer, cached as the convertView tag.
     */
    public class GuarderReplyHolder {
        public ReplyRelativeLayout container;
        public TextView content;
        public TextView createTime;
        public View dashLine;
    }

    /**
     * Holder used by GuarderInfoRenderer. Its separator views and toggle are reset on every bind
     * because recycled rows may differ.
     */
    public class GuarderInfoHolder {
        public ReplyTextView content;
        public ImageView deployIcon;
        public ImageView portrait;
        public TextView displayName;
        public TextView fromLabel;
        public View deployTime;
        public View nameContent;
        public View portraitLayout;
        public TextView createTime;
        public View separatorLine1;
        public View separatorLine2;
        public View separatorLine3;
        public TextView separatorText;
        public View container;
    }

    /**
     * Holder used by ContentRenderer. Its attachment strip is configured only when the view is
     * first inflated.
     */
    public class ContentHolder {
        public TextView content;
        public TextView unreadCount;
        public TextView memberCount;
        public LinearLayout imageGroup;
        public HorizontalListView attachmentList;
    }

}
