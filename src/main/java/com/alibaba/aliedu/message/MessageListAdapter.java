/*
 * Shows the messages of one list screen and routes the taps on each row. Received messages show a
 * comment badge that opens the detail screen; sent messages show a read count, and a failure or
 * sending state with retry and delete actions. Attachments appear in a per-message grid whose
 * adapter is cached by server id. A long press on a row or an attachment opens a delete/copy menu.
 * The row position is stored as the dialog tag and read back in onMenuItemClick. The host Context
 * must be a MessageListActivity, whose model is used for unread syncing and removal.
 */
package com.alibaba.aliedu.message;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Vibrator;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.contacts.ContactDetailActivity;
import com.alibaba.aliedu.chat.ChatSendManager;
import com.alibaba.aliedu.chat.view.ContactView;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.model.AccountSender;
import com.alibaba.aliedu.menu.MenuDialog;
import com.alibaba.aliedu.menu.MenuItem2;
import com.alibaba.aliedu.message.detail.MessageDetailActivity;
import com.alibaba.aliedu.modle.model.NHMessage;
import com.alibaba.aliedu.modle.model.NHBaseConversationModel;
import com.alibaba.aliedu.notification.NotificationMemberListActivity;
import com.alibaba.aliedu.send.SendManagerFactory;
import com.alibaba.aliedu.send.SendType;
import com.alibaba.aliedu.util.StringUtil;
import com.alibaba.aliedu.util.TimeUtil;
import com.alibaba.aliedu.util.ToastHelper;
import com.alibaba.aliedu.view.OperatePopup;
import com.android.emailcommon.mail.Address;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessageListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, MenuDialog.OnMenuItemClickListener {
    private Context context;
    private List<NHMessage> messages;
    /**
     * Shared between onItemClick and onMenuItemClick: set when a row is opened or a menu item is
     * chosen, and read by the avatar branch of onItemClick.
     */
    private NHMessage currentMessage;
    private String accountEmail;
    private String domain;
    /**
     * Chooses between the received and the sent row layout, and is passed on as the "from" extra
     * to the detail screen and to each attachment adapter.
     */
    private boolean received;
    /**
     * One attachment adapter per message server id, kept across rebinds so recycled rows reuse the
     * same adapter for the same message.
     */
    private HashMap<String, AttachmentGridAdapter> attachmentAdapters = new HashMap<String, AttachmentGridAdapter>();
    private NHBaseConversationModel notificationModel;

    /**
     * The cast below throws ClassCastException unless the context is a MessageListActivity.
     */
    public MessageListAdapter(Context context, List<NHMessage> messages, boolean isFrom, String domain) {
        this.messages = messages;
        this.received = isFrom;
        this.context = context;
        this.domain = domain;
        // the list's own model: the domain's notices, or its homework
        notificationModel = ((MessageListActivity) context).getModel();
    }

    /**
     * Does nothing when the constructor got a null list. Otherwise it clears and refills that same
     * list object, so the list the caller handed to the constructor is changed too.
     */
    public void setMessages(List<NHMessage> messages) {
        if (this.messages != null) {
            this.messages.clear();

            if (messages != null)
                this.messages.addAll(messages);

            notifyDataSetChanged();
        }

    }

    @Override
    public int getCount() {
        return messages == null ? 0 : messages.size();
    }

    @Override
    public Object getItem(int position) {
        // With no list, the position itself (boxed) is returned as the item.
        return messages != null ? messages.get(position) : position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Without a list getCount is 0, so this branch is not expected to run during normal
        // binding.
        if (null == messages) {
            return null;
        }

        MessageItemHolder holder;

        if (convertView == null) {
            // 如果转化视图为空，直接通过布局转化来得到convertView
            holder = new MessageItemHolder();
            convertView = View.inflate(context, R.layout.message_item, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.message_list_contact_name);
            holder.dateView = (TextView) convertView.findViewById(R.id.message_list_time);
            holder.summaryView = (TextView) convertView.findViewById(R.id.message_list_content);
            holder.senderView = (TextView) convertView.findViewById(R.id.message_list_new_comments);
            holder.badgeView = (TextView) convertView.findViewById(R.id.message_list_comments_num);
            holder.contactView = (ContactView) convertView.findViewById(R.id.message_list_contact_iv);
            holder.gridView = (NoScrollGridView) convertView.findViewById(R.id.message_list_gridview);
            holder.dividerView = convertView.findViewById(R.id.split_view);
            holder.avatarArea = convertView.findViewById(R.id.last_line);
            holder.statusView = (TextView) convertView.findViewById(R.id.message_user);
            holder.actionArea = convertView.findViewById(R.id.split_view_bottom);
            holder.detailView = (TextView) convertView.findViewById(R.id.message_list_status);
            holder.container = (LinearLayout) convertView.findViewById(R.id.message_container);

            convertView.setTag(holder);
        } else {
            holder = (MessageItemHolder) convertView.getTag();
        }

        final NHMessage message = messages.get(position);

        Log.d("aliedu", "message list " + position + ";;;;token:" + message.getNHToken());

        holder.dividerView.setVisibility(View.VISIBLE);
        // The avatar area and the action area below are both shown only on the last row; e.g. with
        // 5 messages only position 4 shows them.
        holder.avatarArea.setVisibility((position == messages.size() - 1) ? View.VISIBLE : View.GONE);

        {
            // The first packed sender address is decoded and written back into the message, so the
            // click handlers bound below can read mFromEmail and mFromName.
            Address emailAddress = Address.unpackFirst(message.mFromList);
            message.mFromEmail = emailAddress.getAddress();
            message.mFromName = emailAddress.getPersonal();
        }
        holder.titleView.setText(message.mFromName);
        holder.dateView.setText(TimeUtil.formatRelativeTime(context, 0, message.mTimeStamp, 1));

        if (position == getCount() - 1) {
            holder.actionArea.setVisibility(View.VISIBLE);
        } else {
            holder.actionArea.setVisibility(View.GONE);
        }

        // Received messages get a comment badge and hide the read count; sent ones do the
        // opposite.
        if (received) {
            holder.badgeView.setVisibility(View.VISIBLE);
            holder.badgeView.setText("评论");
            holder.statusView.setVisibility(View.GONE);
            // Opens the detail screen with fromComment set, for the message bound in this pass.
            holder.badgeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(context, MessageDetailActivity.class);
                    Log.d("aliedu", "isFromcontent++++");
                    intent.putExtra("domain", domain);
                    intent.putExtra("token", message.getNHToken());
                    intent.putExtra("from", received);
                    intent.putExtra("fromComment", true);
                    context.startActivity(intent);
                }

            });

        } else {
            holder.badgeView.setVisibility(View.GONE);
            holder.statusView.setVisibility(View.VISIBLE);

            // A sync of who has not read this sent message is requested on every bind of the row.
            notificationModel.syncNHMessageUnreadPersons(domain, message.mServerId, false);

            // 4: send failed, 2: sending
            if (message.mMessageStatus == 4) {
                holder.detailView.setVisibility(View.VISIBLE);
                holder.detailView.setText("发送失败");
                holder.detailView.setTextColor(Color.parseColor("#f97664"));
                holder.detailView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        context.getResources().getDrawable(R.drawable.retry_send), null);
                // A final copy of the holder so the nested listeners can update the row they were
                // created for.
                final MessageItemHolder holderCopy = holder;
                holder.detailView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final OperatePopup popup = new OperatePopup(context, holderCopy.gridView);
                        popup.addOperateItem("重新发送", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popup.dismiss();
                                holderCopy.detailView.setText("发送中……");
                                holderCopy.detailView.setTextColor(Color.parseColor("#999999"));
                                SendManagerFactory.getManager(context, SendType.Notification)
                                        .sendMessage(message, null);
                            }
                        });
                        popup.addOperateItem("删除", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popup.dismiss();
                                notificationModel.removeMessage(message, true);
                            }
                        });

                        popup.show();
                    }
                });

            } else if (message.mMessageStatus == 2) {
                holder.detailView.setTextColor(Color.parseColor("#999999"));
                holder.detailView.setText("发送中……");
                holder.detailView.setVisibility(View.VISIBLE);
                holder.detailView.setCompoundDrawables(null, null, null, null);
                holder.detailView.setOnClickListener(null);
                holder.detailView.setClickable(false);
            } else {
                holder.detailView.setVisibility(View.GONE);
            }

            // Read count shown as read/total, e.g. total 10 with 3 unread gives 已阅[7/10].
            holder.statusView.setText("已阅[" + (message.mTotalCount - message.mUnreadCount) + "/" + message.mTotalCount
                    + "]");

        }
        if (!StringUtil.isBlank(message.mSnippet)) {
            holder.summaryView.setVisibility(View.VISIBLE);
            holder.summaryView.setText(message.mSnippet);
        } else {
            holder.summaryView.setVisibility(View.GONE);
        }

        Log.d("aliedu", "message count+++++++++++" + message.getNewReply());
        // A nonzero new-reply count shows a label such as "3新回复" that opens the detail screen with
        // newReply set.
        if (message.getNewReply() != 0) {
            Log.d("aliedu", "message count" + message.getNewReply());
            holder.senderView.setVisibility(View.VISIBLE);
            holder.senderView.setText(message.getNewReply() + "新回复");
            holder.senderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(context, MessageDetailActivity.class);
                    Log.d("aliedu", "isReceived++++" + received);
                    intent.putExtra("domain", domain);
                    intent.putExtra("token", message.getNHToken());
                    intent.putExtra("from", received);
                    intent.putExtra("newReply", true);
                    context.startActivity(intent);
                }

            });
        } else {
            holder.senderView.setVisibility(View.GONE);

        }

        // Tapping the status opens the member list for this message's server id and sender email.
        holder.statusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationMemberListActivity.start(context, message.mServerId, 1, message.mFromEmail);
            }
        });

        holder.contactView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For sent messages the sender's own profile is opened. For received ones, when
                // mToList holds more than one comma-separated entry, the account's own address is
                // looked up among them and nothing opens if none matches. Otherwise the first
                // recipient address is used.
                if (!received) {
                    ContactDetailActivity.startByEmail(context, message.mFromEmail, message.mFromName,
                            message.mFromEmail);
                } else {
                    if (message.mToList.split(",").length > 1) {
                        AccountSender sender = ContactController.getInstance(context).findSenderForAddresses(
                                message.mToList);
                        Address self = sender != null ? sender.getAddress() : null;
                        if (self != null) {
                            ContactDetailActivity.startByEmail(context, message.mFromEmail, message.mFromName,
                                    self.getAddress());
                        }
                    } else {
                        ContactDetailActivity.startByEmail(context, message.mFromEmail, message.mFromName, Address
                                .unpackFirst(message.mToList)
                                .getAddress());
                    }

                }
            }
        });

        ContactController.getInstance(context).displayPhoto(holder.contactView, message.mFromEmail);

        // Attachments
        if (message.mHasAttachment == 1) {
            AttachmentGridAdapter attAdapter;
            if (attachmentAdapters.get(message.mServerId) != null) {
                attAdapter = attachmentAdapters.get(message.mServerId);
            } else {
                attAdapter = new AttachmentGridAdapter(context, message, this.received);
                attachmentAdapters.put(message.mServerId, attAdapter);
            }
            holder.gridView.setAdapter(attAdapter);
            holder.gridView.setSelector(new ColorDrawable(0x00000000));
            holder.gridView.setVisibility(View.VISIBLE);
            holder.gridView.setOnItemClickListener(attAdapter);
            // A long press on an attachment passes the row position, not the attachment index, so
            // the menu acts on the whole message.
            holder.gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> p, View v, int attPosition, long id) {
                    return MessageListAdapter.this.onItemLongClick(p, v, position, id);
                }
            });
            // A touch on an empty part of the grid opens the message detail, as a tap on the row
            // would.
            holder.gridView.setBlankPositionListener(new NoScrollGridView.OnTouchBlankPositionListener() {
                @Override
                public boolean onBlankTouch() {
                    Intent intent = new Intent(context, MessageDetailActivity.class);
                    Log.d("aliedu", "isReceived++++" + received);
                    intent.putExtra("domain", domain);
                    intent.putExtra("token", message.getNHToken());
                    intent.putExtra("from", received);
                    context.startActivity(intent);
                    return true;
                }
            });
            // Exactly four attachments are laid out as a 2×2 grid without stretching; every other
            // count uses three stretched columns.
            if (message.mAttachments.size() == 4) {
                holder.gridView.setNumColumns(2);
                holder.gridView.setStretchMode(GridView.NO_STRETCH);
            } else {
                holder.gridView.setNumColumns(3);
                holder.gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            }
        } else {
            holder.gridView.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Same delete/copy menu as onItemLongClick, but the dialog tag is the view's own tag.
     * onMenuItemClick casts that tag to Integer, so a view using this listener must carry its row
     * position as its tag.
     */
    View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(50);
            MenuDialog menuDialog = new MenuDialog(context);
            Object obj = view.getTag();
            menuDialog.setTag(obj);
            menuDialog.show();
            menuDialog.setHeaderTitle("通知");
            menuDialog.setWindowGravity(Gravity.CENTER);
            menuDialog.setOnMenuItemClickListener(MessageListAdapter.this);
            ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();
            items.add(new MenuItem2(2, "删除", true));
            items.add(new MenuItem2(3, "复制", true));
            menuDialog.setItems(items);
            return true;
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Any exception thrown while opening a screen is caught and logged, so a bad row does not
        // crash the list.
        try {
            Log.d("aliedu", "click id:" + view.getId());
            // The avatar branch uses currentMessage from an earlier row click or menu action, not
            // the message at this position.
            if (view.getId() == R.id.message_list_contact_iv) {
                Log.d("aliedu", "click id:  ininininin" + view.getId());
                if (!received) {
                    ContactDetailActivity.startByEmail(context, currentMessage.mFromEmail, currentMessage.mFromName,
                            currentMessage.mFromEmail);
                } else {
                    if (currentMessage.mToList.split(",").length > 1) {
                        AccountSender sender = ContactController.getInstance(context).findSenderForAddresses(
                                currentMessage.mToList);
                        Address self = sender != null ? sender.getAddress() : null;
                        if (self != null) {
                            ContactDetailActivity.startByEmail(context, currentMessage.mFromEmail,
                                    currentMessage.mFromName, self.getAddress());
                        }
                    } else {
                        ContactDetailActivity.startByEmail(context, currentMessage.mFromEmail,
                                currentMessage.mFromName, Address.unpackFirst(currentMessage.mToList).getAddress());
                    }

                }
            } else {
                Intent intent = new Intent(context, MessageDetailActivity.class);
                // Remembers the tapped message before opening its detail by token.
                currentMessage = messages.get(position);
                Log.d("aliedu", "isReceived++++" + received);
                intent.putExtra("domain", domain);
                intent.putExtra("token", currentMessage.getNHToken());
                intent.putExtra("from", received);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Log.e("aliedu", "item click error", e);
        }

    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onMenuItemClick(MenuItem2 menuItem, MenuDialog menuDialog) {
        int menuId = menuItem.getId();
        // The tag is the row position set by onItemLongClick; the message is looked up again by
        // that position when the item is chosen.
        int position = (Integer) menuDialog.getTag();
        currentMessage = messages.get(position);
        if (currentMessage == null) {
            menuDialog.dismiss();
            return;
        }
        switch (menuId) {
            case 2: {
                // The row is removed from the local list first. The message is then marked hidden
                // and removed from the model, and the list is refreshed.
                messages.remove(position);
                ChatSendManager.getInstance(context).setHidden(currentMessage, 1);
                notificationModel.removeMessage(currentMessage, true);
                notifyDataSetChanged();
                break;
            }
            case 3: {
                // Copies the snippet via the text clipboard service; any failure is caught and
                // reported with a toast.
                try {
                    ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                            .setText(currentMessage.mSnippet);
                    ToastHelper.show("已复制到系统剪贴板");
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.show("复制失败");
                }
                break;
            }
            default:
        }
        // Every path ends with the dialog closed.
        menuDialog.dismiss();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50);
        MenuDialog menuDialog = new MenuDialog(context);
        // Item ids 2 (delete) and 3 (copy) must match the cases in onMenuItemClick.
        menuDialog.setTag(position);
        menuDialog.show();
        menuDialog.setHeaderTitle("通知");
        menuDialog.setWindowGravity(Gravity.CENTER);
        menuDialog.setOnMenuItemClickListener(this);
        ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();
        items.add(new MenuItem2(2, "删除", true));
        items.add(new MenuItem2(3, "复制", true));
        menuDialog.setItems(items);

        return true;
    }
}
