/*
 * Shows one notification thread as a list: a sender header row, the notification body row, then
 * the short-message replies of the matching conversation, plus rows for replies the current user
 * sends from this screen. Callers set the model with setNotificationModel before setNotification,
 * which builds the two fixed rows, asks the model for the conversation and rebuilds dataItems
 * through refreshData. getView maps each row's type to one cached ItemRenderer per type, and each
 * renderer inflates and binds its own view holder. sendReply appends a local row and hands the
 * text to the model, resendMessage retries a failed send, and RefreshTask reloads the conversation
 * off the UI thread and reapplies it.
 */
package com.alibaba.aliedu.notification.detail;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.contacts.ContactDetailActivity;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.model.service.ISendMessageCallback;
import com.alibaba.aliedu.modle.Conversation;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.modle.NotificationMessage;
import com.alibaba.aliedu.modle.NotificationModel;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.ShortMessageAttachment;
import com.alibaba.aliedu.util.TimeUtil;
import com.alibaba.aliedu.view.HorizontalListView;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.utility.AsyncTask;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Row types run from 0 to 3 and double as Android view types, so each value must stay below
 * getViewTypeCount.
 */
public class SingleChatAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private static final String TAG = "SingleChatAdapter";

    private static final boolean LOG_ENABLED = true;

    /**
     * Null until setNotification runs, so getCount reports 0 before then. Once built, it is
     * ordered as header, content, then conversation messages.
     */
    private List<ChatItem> dataItems;
    private LayoutInflater inflater;

    private String fromAddress;

    private NotificationMessage notification;

    private SingleChatListView listView;

    private NotificationModel mNotificationModel;
    private ReplyHandler replyListener;
    /**
     * Holds one renderer per row type, created on first use; guarded by lock.
     */
    private Hashtable<Integer, ItemRenderer> rendererCache;
    private Object lock = new Object();
    private NotificationImageLoader imageLoader;

    /**
     * These static dimensions are shared by every instance and read from the resources of the
     * first context passed to the constructor.
     */
    private static int imageHeight;
    private static int imageLayoutWidth;
    private static int imageMargin;
    private static int contentMarginTop;//内容距离上一条消息内容的顶部距离

    private static boolean dimensionsLoaded = false;

    /**
     * Kept in fields so refreshData can put these two rows back at the top each time the message
     * rows are rebuilt.
     */
    private ChatItem headerItem;
    private ChatItem notificationItem;

    private String fromName;
    private Context context;
    private String account;

    /**
     * 创建一个对话的Adapter
     *
     * @param context 对应的Context
     * @param accountName 账号名
     */
    public SingleChatAdapter(Context context, String accountName) {
        this.context = context;
        this.account = accountName;
        initResources(context);
    }

    /**
     * 设置ListView对象
     */
    public void setListView(SingleChatListView listView) {
        // Also registers this adapter on the list, so callers need not call setAdapter themselves.
        if (listView == null) {
            throw new RuntimeException("listview can not be null");
        }
        this.listView = listView;
        this.listView.setAdapter(this);
    }

    /**
     * 设置notificationModel
     */
    public void setNotificationModel(NotificationModel notificationModel) {
        mNotificationModel = notificationModel;
    }

    /**
     * 设置消息对象
     */
    public void setNotification(NotificationMessage notificationMessage) {
        if (notificationMessage == null) {
            throw new RuntimeException("instance can not be null");
        }
        // The model must be set first, because it is asked for the conversation at the end of this
        // method.
        if (mNotificationModel == null) {
            throw new RuntimeException("mNotificationModel can not be null");
        }
        List<ChatItem> list = new ArrayList<ChatItem>();
        this.notification = notificationMessage;
        // Only the first packed address is used. If it cannot be unpacked, fromAddress and
        // fromName keep their earlier values, and the header gets a null name.
        Address address = Address.unpackFirst(this.notification.mFromList);
        if (address != null) {
            this.fromAddress = address.getAddress();
            this.fromName = address.getPersonal();
        }

        headerItem = new ChatItem();
        // The header row's id is the packed sender list, not a message id.
        headerItem.itemId = notificationMessage.mFromList;
        headerItem.addressList = notificationMessage.mFromList;
        headerItem.senderName = address != null ? address.getPersonal() : null;
        headerItem.timestamp = notificationMessage.mTimeStamp;
        headerItem.type = ChatItem.TYPE_SENDER_INFO;
        list.add(headerItem);

        notificationItem = new ChatItem();
        notificationItem.data = notificationMessage;
        notificationItem.itemId = notificationMessage.mNotificationId;
        notificationItem.type = ChatItem.TYPE_CONTENT;
        // The stored flag counts as true only when it equals 1; any other value means no
        // attachments.
        notificationItem.hasAttachment = notificationMessage.mHasAttachment == 1;
        notificationItem.attachments = notificationMessage.mAttachments;
        notificationItem.serverId = notificationMessage.mServerId;

        list.add(notificationItem);
        final String notificationId = notification.mNotificationId;
        // Looks up the conversation between the current role and this sender for this
        // notification. The result may be null, and buildChatItems deals with that.
        final Conversation conversation = mNotificationModel
                .getCurrentRoleConversationByNotificationIdAndPerson(
                        notificationId, fromAddress);
        // refreshData adds headerItem and notificationItem back at the front, so the local list
        // built above is not the one shown.
        refreshData(conversation);
        notifyDataSetChanged();
    }

    public void setReplyListener(ReplyHandler listener) {
        this.replyListener = listener;
    }

    private void initResources(Context context) {
        // the dimensions are shared by all adapters, so they are loaded only once
        if (!dimensionsLoaded) {
            imageHeight = context.getResources().getDimensionPixelSize(
                    R.dimen.edu_notification_img_height);
            imageLayoutWidth = context.getResources().getDimensionPixelSize(
                    R.dimen.edu_notification_img_layout_width);
            imageMargin = context.getResources().getDimensionPixelSize(
                    R.dimen.edu_notification_img_margin);
            contentMarginTop = context.getResources().getDimensionPixelSize(R.dimen.edu_notification_content_marginTop);
            dimensionsLoaded = true;
        }
        imageLoader = NotificationImageLoader.getInstance(context);
    }

    @Override
    public int getViewTypeCount() {
        // Four view types match the values 0 sender info, 1 content, 2 sender reply and 3 own
        // reply.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // The type stored in the item is used directly as the view type, so recycled convert views
        // always come from a row of the same layout.
        return dataItems.get(position).type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }
        ChatItem data = dataItems.get(position);
        ItemRenderer renderer = getItemRenderer(data);
        // The account is passed to every renderer, but the shown renderers do not read it.
        return renderer.bindView(inflater, data, position, convertView, parent, account);
    }

    private ItemRenderer getItemRenderer(ChatItem data) {
        if (data == null) {
            throw new RuntimeException("data can not be null");
        }
        // Creating and caching a renderer under the lock means at most one renderer exists per
        // type for this adapter. Any type outside 0 to 3 throws instead of returning null.
        synchronized (lock) {
            if (rendererCache == null) {
                rendererCache = new Hashtable<Integer, ItemRenderer>();
            }
            ItemRenderer renderer = null;
            if (rendererCache.containsKey(data.type)) {
                renderer = rendererCache.get(data.type);
            } else {
                if (data.type == ChatItem.TYPE_CONTENT) {
                    renderer = new ContentRenderer();
                } else if (data.type == 3) { // own reply
                    renderer = new ReplyRenderer();
                } else if (data.type == ChatItem.TYPE_SENDER_REPLY) {
                    renderer = new SenderReplyRenderer();
                } else if (data.type == ChatItem.TYPE_SENDER_INFO) {
                    renderer = new SenderInfoRenderer();
                } else {
                    throw new RuntimeException("type:" + data.type
                            + " can not be resolved");
                }
                rendererCache.put(data.type, renderer);
            }
            return renderer;
        }
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids move when rows are inserted ahead of them.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return dataItems.get(position);
    }

    public int getCount() {
        // Returns 0 until setNotification has built the list.
        return dataItems == null ? 0 : dataItems.size();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

    }

    /**
     * Shows the reply at once as an own-reply row with the current time, then sends it. Requires
     * setNotification to have run, because both dataItems and notification are used.
     */
    public void sendReply(String fromEmail, String message) {
        ChatItem item = new ChatItem();
        item.addressList = fromEmail;
        item.content = message;
        item.type = 3; // own reply
        item.timestamp = System.currentTimeMillis();
        addItem(item);
        // The message is sent under the current notification's id, addressed to the notification's
        // sender.
        sendShortMessage(message, notification.mNotificationId);

    }

    private void addItem(ChatItem item) {
        if (item == null) {
            return;
        }
        // Appends at the end, after all loaded messages, and redraws so the new row appears right
        // away.
        dataItems.add(item);
        notifyDataSetChanged();
    }

    private void sendShortMessage(String inputText, String mNotificationId) {
        ShortMessage shortMessage = new ShortMessage();

        shortMessage.mTimeStamp = System.currentTimeMillis();
        // The only recipient is the sender taken from the notification, packed into the same list
        // format as mFromList.
        shortMessage.mToList = Address.pack(new Address[]{new Address(
                fromAddress, fromName)});
        shortMessage.mSnippet = inputText;
        // Marked read and without attachments because the current user wrote it from plain text
        // input.
        shortMessage.mRead = 1;
        shortMessage.mHasAttachment = 0;

        if (LOG_ENABLED) {
            Log.d(TAG, "sendMessage,shortMessage.mToList:"
                    + shortMessage.mToList
                    + ",shortMessage.mFromList:"
                    + shortMessage.mFromList);
        }
        // No callback is passed, so this adapter is not told of the result; send state changes
        // reach the list only when the conversation is reloaded.
        mNotificationModel.sendNotificationShortMessage(shortMessage, mNotificationId, null);
    }

    public void resendMessage(ChatItem item, ISendMessageCallback callback) {
        // Retries by itemId, which for rows built from the conversation is the message's
        // mServerId.
        mNotificationModel.retrySendNotificationShortMessage(item.itemId,
                callback);
        // Setting the state to none hides the resend button; ReplyRenderer shows the
        // resend-message view for this state instead.
        item.sendState = ChatItem.STATE_NONE;
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the whole row list from the conversation. Example: with 3 messages, the content row
     * is inserted at 0 and then the header at 0, giving header, content, then the 3 messages, for
     * 5 rows.
     */
    private void refreshData(Conversation conversationForUser) {
        List<ChatItem> list = buildChatItems(conversationForUser);
        // A null result means no messages, so the screen still shows the header and content rows.
        if (list == null) {
            list = new ArrayList<ChatItem>();
        }
        if (notificationItem != null) {
            list.add(0, notificationItem);
        }
        // Inserted after the content row so that the header ends up first.
        if (headerItem != null) {
            list.add(0, headerItem);
        }
        dataItems = list;
        notifyDataSetChanged();
        Log.d(TAG, "refreshData,dataItems.size:" + list.size());
    }

    private List<ChatItem> buildChatItems(Conversation conversation) {
        List<ShortMessage> shortMessages = null;
        // With no conversation, the model is still asked for messages; an empty or null answer
        // gives null, which refreshData turns into an empty list.
        if (conversation == null) {
            shortMessages = ModelManager.getInstance(context)
                    .getNotificationModel().getAllShortMessagesByConversation(conversation);
            if (shortMessages == null || shortMessages.size() < 1) {
                Log.d(TAG,
                        "buildForChat,conversation is null or size is equal to zero");
                return null;
            }
        }
        shortMessages = ModelManager.getInstance(context)
                .getNotificationModel().getAllShortMessagesByConversation(conversation);
        List<ChatItem> chatItems = new ArrayList<ChatItem>();
        // Each short message becomes one row whose type comes from its owner bits and whose send
        // state comes from its message status.
        for (ShortMessage item : shortMessages) {
            ChatItem chatItem = new ChatItem();
            chatItem.type = getItemTypeForOwner(item.mOwner);
            chatItem.content = item.mSnippet;
            chatItem.itemId = item.mServerId;
            chatItem.timestamp = item.mTimeStamp;
            // The sender name comes from the first address of each message.
            chatItem.senderName = Address.unpackFirst(item.mFromList).getPersonal();
            chatItem.addressList = item.mFromList;
            chatItem.hasAttachment = item.mHasAttachment == 1;
            chatItem.attachments = item.mAttachments;
            chatItem.updateSendState(item);
            chatItems.add(chatItem);
        }
        return chatItems;
    }

    private int getItemTypeForOwner(int owner) {
        // lowest owner bit marks a message written by the current user
        if ((owner & 1) != 0) {
            return 3;
        }
        return ChatItem.TYPE_SENDER_REPLY;
    }

    /**
     * ChatAdapter使用的数据
     */
    public static class ChatItem {

        //所需显示类型 key type

        public static final int TYPE_SENDER_INFO = 0;
        public static final int TYPE_CONTENT = 1;
        public static final int TYPE_SENDER_REPLY = 2; // 对方回复
        /**
         * Not read anywhere in this adapter; type values never include 4.
         */
        public static final int FLAG_REPLY = 4;

        public static final int STATE_NONE = 0;
        public static final int STATE_SENDING = 1; // 正在发送
        public static final int STATE_FAILED = 2;
        /**
         * STATE_SENT is never assigned in this adapter. Both it and STATE_SENDING hide the resend
         * controls in ReplyRenderer.
         */
        public static final int STATE_SENT = 3;

        public int type; // 0 sender info, 1 content, 2 sender reply, 3 own reply
        public int sendState = STATE_NONE;// 发送状态:0,none 1，sending 2，failed 3，sent

        public long timestamp; // timestamp
        public Uri uri;
        /**
         * For the content row this holds the NotificationMessage that ContentRenderer casts it
         * back to.
         */
        public Object data; // pre-object use for special data
        public String senderName; // sender
        public String content; // content: notification, short message content, or reply
        /**
         * For the header row it holds the packed sender list instead of a uuid.
         */
        public String itemId; // item uuid: notification uuid, or short message uuid
        public String addressList; // non-display info fromList or toList
        public String extraInfo;
        public boolean hasAttachment;// 是否有附件
        public List<ShortMessageAttachment> attachments;// 附件列表
        public String serverId; // item uuid : item(mServerId) id of notification

        /**
         * Maps the message status to a send state: 4 becomes failed, 1 becomes sending, and any
         * other status becomes none. A null message leaves the current state unchanged.
         */
        public void updateSendState(ShortMessage inShortMessage) {
            if (inShortMessage == null) {
                return;
            }
            if (inShortMessage.mMessageStatus == 4) {
                this.sendState = STATE_FAILED;
            } else if (inShortMessage.mMessageStatus == 1) {
                this.sendState = STATE_SENDING;
            } else {
                this.sendState = STATE_NONE;
            }
        }
    }

    public class ReplyViewHolder {
        public ReplyRelativeLayout container;
        public TextView content;
        public TextView receiveTime;
        public View resend;
        public View separateLine;
        public View resendMsg;
    }

    /**
     * Draws the current user's own replies and the controls for retrying a failed send.
     */
    public class ReplyRenderer extends ItemRenderer {

        @Override
        public View bindView(LayoutInflater inflater, final ChatItem data, final int position,
                             View convertView, ViewGroup parent, String account) {
            ReplyViewHolder holder;
            if (convertView == null) {
                holder = new ReplyViewHolder();
                convertView = inflater.inflate(
                        R.layout.aliedu_fragment_receive_notification_detail_item_me_reply,
                        parent, false);
                holder.container = (ReplyRelativeLayout) convertView.findViewById(R.id.container);
                holder.content = (TextView) convertView.findViewById(R.id.content);
                holder.receiveTime = (TextView) convertView.findViewById(R.id.receive_time);
                holder.resend = convertView.findViewById(R.id.resend);
                holder.resendMsg = convertView.findViewById(R.id.resend_msg);
                holder.separateLine = convertView.findViewById(R.id.separate_line);
                // The listener is attached once per inflated view and reads the item from the
                // button's tag, which is reset on every bind, so a recycled row resends the item
                // it currently shows.
                holder.resend.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ChatItem item = (ChatItem) v.getTag();
                        resendMessage(item, null);
                    }
                });
                convertView.setTag(holder);

            } else {
                holder = (ReplyViewHolder) convertView.getTag();
            }
            holder.resend.setTag(data);
            // A failed row shows the resend button and connects the container to the reply
            // listener. A row in state none shows the resend-message view instead. Sending and
            // sent rows hide both views and drop the listener.
            if (data.sendState == ChatItem.STATE_FAILED) {
                holder.resendMsg.setVisibility(View.GONE);
                holder.resend.setVisibility(View.VISIBLE);
                holder.container.setPosition(1);
                holder.container.setOnReplyClickListener(replyListener);
            } else if (data.sendState == ChatItem.STATE_NONE) {
                holder.resendMsg.setVisibility(View.VISIBLE);
                holder.resend.setVisibility(View.GONE);
                holder.container.setOnReplyClickListener(null);
            } else {
                holder.resendMsg.setVisibility(View.GONE);
                holder.resend.setVisibility(View.GONE);
                holder.container.setOnReplyClickListener(null);
            }
            String replyStatus = context.getString(R.string.edu_receive_notification_reply);
            // The reply resource string is a format pattern, and the reply text fills its
            // placeholder.
            holder.content.setText(String.format(replyStatus, data.content));
            // The same relative-time call is used for every row type, with -1 and 1 as its fixed
            // extra arguments.
            holder.receiveTime.setText(TimeUtil.formatRelativeTime(context, -1L,
                    data.timestamp, 1));

            return convertView;
        }
    }

    public class SenderReplyViewHolder {
        public ImageView deploy;// deploy
        public ImageView portrait; // portrait
        public TextView content; // content
        public TextView receiveTime;// label: time
        public TextView displayName; //发送者名字
        public View separateLine;
    }

    /**
     * Draws replies from the other side, with a portrait that opens that sender's contact detail.
     */
    public class SenderReplyRenderer extends ItemRenderer {

        @Override
        public View bindView(LayoutInflater inflater, final ChatItem data, final int position,
                             View convertView, ViewGroup parent, String account) {
            // Unlike SenderInfoRenderer, this does not check for null, so the row's addressList
            // must unpack to at least one address.
            final String fromEmail = Address.unpackFirst(data.addressList).getAddress();
            SenderReplyViewHolder holder;
            if (convertView == null) {
                holder = new SenderReplyViewHolder();
                convertView = inflater.inflate(
                        R.layout.aliedu_fragment_receive_notification_detail_item_sender_reply,
                        parent, false);
                holder.portrait = (ImageView) convertView.findViewById(R.id.portrait);
                holder.displayName = (TextView) convertView.findViewById(R.id.display_name);
                holder.deploy = (ImageView) convertView.findViewById(R.id.deploy);
                holder.content = (TextView) convertView.findViewById(R.id.content);
                holder.receiveTime = (TextView) convertView.findViewById(R.id.receive_time);
                holder.separateLine = convertView.findViewById(R.id.old_reply_separate_line1);
                holder.portrait.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ContactDetailActivity.startByEmail(
                                context, fromEmail, data.senderName,
                                "myEmail");
                    }
                });
                convertView.setTag(holder);

            } else {
                holder = (SenderReplyViewHolder) convertView.getTag();
            }
            // Resetting to the default portrait first means a recycled row starts from the
            // placeholder, not from the previous sender's photo.
            holder.portrait.setImageResource(R.drawable.aliedu_notification_portrait_default_48);
            ContactController.getInstance(context).displayPhoto(holder.portrait, fromEmail);
            holder.displayName.setText(data.senderName);
            holder.content.setText(data.content);
            holder.receiveTime.setText(TimeUtil.formatRelativeTime(context, -1L,
                    data.timestamp, 1));

            return convertView;
        }
    }

    public class SenderInfoViewHolder {
        public ImageView portrait; // portrait
        public TextView displayName; // sender name
        public TextView receiveTime; // receive time
    }

    public class SenderInfoRenderer extends ItemRenderer {

        @Override
        public View bindView(LayoutInflater inflater, final ChatItem data, final int position,
                             View convertView, ViewGroup parent, String account) {
            // The header's address list may fail to unpack; in that case the email passed to the
            // photo lookup and to the contact screen is null.
            Address from = Address.unpackFirst(data.addressList);
            final String fromEmail = from != null ? from.getAddress() : null;
            SenderInfoViewHolder holder;
            if (convertView == null) {
                holder = new SenderInfoViewHolder();
                convertView = inflater.inflate(
                        R.layout.aliedu_fragment_receive_notification_detail_item_sender_info,
                        parent, false);
                holder.portrait = (ImageView) convertView.findViewById(R.id.portrait);
                holder.displayName = (TextView) convertView.findViewById(R.id.display_name);
                holder.receiveTime = (TextView) convertView.findViewById(R.id.receive_time);
                holder.portrait.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ContactDetailActivity.startByEmail(context, fromEmail, data.senderName, "myEmail");
                    }
                });
                convertView.setTag(holder);

            } else {
                holder = (SenderInfoViewHolder) convertView.getTag();
            }
            ContactController.getInstance(context).displayPhoto(holder.portrait, fromEmail);
            holder.displayName.setText(data.senderName);
            holder.receiveTime.setText(TimeUtil.formatRelativeTime(context, -1L,
                    data.timestamp, 1));

            return convertView;
        }
    }

    public class ContentViewHolder {
        public TextView content;
        public HorizontalListView imageList;
    }

    /**
     * Draws the notification body and, when it has attachments, a horizontal strip of attachment
     * images. Since renderers are cached per type, this single instance and its imageAdapter serve
     * the content row each time it is bound.
     */
    public class ContentRenderer extends ItemRenderer {

        private ImageAttachmentAdapter imageAdapter;

        @Override
        public View bindView(LayoutInflater inflater,
                             final ChatItem data, final int position, View convertView, ViewGroup parent,
                             String account) {
            ContentViewHolder holder;
            if (convertView == null) {

                holder = new ContentViewHolder();

                // Inflated without a parent, so the image strip may have no layout params yet;
                // that is why AbsListView params are created below when none exist.
                convertView = View.inflate(parent.getContext(),
                        R.layout.aliedu_fragment_receive_notification_detail_item_content, null);

                holder.content = (TextView) convertView.findViewById(R.id.content);
                holder.imageList = (HorizontalListView) convertView.findViewById(R.id.horizon_list);
                if (data.hasAttachment) {
                    holder.imageList.setVisibility(View.VISIBLE);
                    // The adapter is created once, from the attachments of the first item bound
                    // with attachments, and reused after that.
                    if (imageAdapter == null) {
                        imageAdapter = new ImageAttachmentAdapter(
                                context, data.attachments);
                    }
                    holder.imageList.setAdapter(imageAdapter);
                    holder.imageList.setOverScrollMode(View.OVER_SCROLL_NEVER);
                    ViewGroup.LayoutParams layoutParams = holder.imageList.getLayoutParams();
                    final Context appContext = context.getApplicationContext();
                    final int padding_left = appContext.getResources()
                            .getDimensionPixelSize(R.dimen.edu_notification_detail_padding_left);
                    final int padding_right = appContext.getResources()
                            .getDimensionPixelSize(R.dimen.edu_notification_detail_padding_right);
                    // Example: a parent measured at 720 px with 32 px of padding on each side
                    // gives a strip 656 px wide. The parent must already be measured, or the width
                    // comes out zero or negative.
                    final int width = parent.getMeasuredWidth() - padding_left - padding_right;

                    final int partHeight = context.getApplicationContext().getResources()
                            .getDimensionPixelSize(R.dimen.edu_notification_img_height);
                    if (layoutParams == null) {
                        layoutParams = new AbsListView.LayoutParams(width, partHeight);
                        holder.imageList.setLayoutParams(layoutParams);
                    } else {
                        layoutParams.width = width;
                        layoutParams.height = partHeight;
                    }
                    holder.imageList.setOnItemClickListener(imageAdapter);
                }

                convertView.setTag(holder);
                holder.content.setOnLongClickListener(new ReplyLongClickListener());
            } else {
                holder = (ContentViewHolder) convertView.getTag();
            }

            // change view
            final NotificationMessage notify = (NotificationMessage) data.data;
            // The image adapter's config is refreshed on every bind. It takes the row's serverId
            // and the notification's timestamp and sender name.
            if (data.hasAttachment) {
                ImageAttachmentAdapter.ImageAdapterConfig holderConfig = new ImageAttachmentAdapter.ImageAdapterConfig();
                holderConfig.conversationId = data.serverId;
                holderConfig.roleId = notify.mTimeStamp;
                holderConfig.senderName = notify.mFromName;
                imageAdapter.setItemConfig(holderConfig);
            }

            ViewGroup.LayoutParams layoutParams = holder.imageList.getLayoutParams();

            if (notify == null) {
                holder.content.setText(R.string.no_title_label);
            } else {
                // A null or empty snippet falls back to the no-title label, so the text view is
                // never left blank.
                String message = TextUtils.isEmpty(notify.mSnippet) ? context
                        .getString(R.string.no_title_label) : notify.mSnippet;

                holder.content.setText(message);
            }
            // The text actually shown is stored as the content view's tag, so the long-click
            // listener attached at inflation can reach it.
            holder.content.setTag(holder.content.getText().toString());

            return convertView;
        }
    }

    /**
     * Reloads this notification's conversation off the UI thread and rebuilds the rows on it.
     * String[] is only the result type and always comes back null.
     */
    public class RefreshTask extends AsyncTask<Void, Void, String[]> {
        public static final int TASK_TYPE_REFRESH_CHAT = 0;

        private Conversation conversation;

        private int taskType;

        /**
         * The AsyncTask hooks forward to typed methods. The conversation found in the
         * background is kept in a field until applyConversation hands it to refreshData.
         */
        @Override
        protected String[] doInBackground(Void... params) {
            return loadConversation(params);
        }

        @Override
        protected void onPostExecute(String[] result) {
            applyConversation(result);
        }

        public RefreshTask(int taskType) {
            this.taskType = taskType;
        }

        protected String[] loadConversation(Void... unused) {
            if (taskType == TASK_TYPE_REFRESH_CHAT) {
                // Uses the notification and fromAddress set by setNotification, so the task must
                // not run before that call.
                conversation = mNotificationModel.getCurrentRoleConversationByNotificationIdAndPerson(notification.mNotificationId, fromAddress);

                if (LOG_ENABLED) {
                    Log.d(TAG, "MyAsyncTask.doInBackground,TASK_TYPE_REFRESH_CHAT,mNotificationId:" + notification.mNotificationId + ",mFromAddress:" + fromAddress);
                }
            }
            return null;
        }

        public String applyConversation(String[] result) {
            if (taskType == TASK_TYPE_REFRESH_CHAT) {
                // Runs on the UI thread through onPostExecute, so replacing dataItems and calling
                // notifyDataSetChanged happen where the list reads them. Other task types change
                // nothing.
                refreshData(conversation);
            }
            return null;
        }
    }

    /**
     * Base for the per-type row renderers. getView returns whatever bindView returns, so each
     * concrete renderer overrides bindView and returns the view it bound.
     */
    public abstract class ItemRenderer {

        public View bindView(LayoutInflater inflater, ChatItem data, int position, View convertView,
                             ViewGroup parent, String account) {
            return null;
        }
    }
}
