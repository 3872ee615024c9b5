/*
 * Backs a list of conversations: each row is bound with an avatar and an unread badge chosen by
 * the conversation's type, plus title, status icon, HTML preview and relative time. A long press
 * on any type but Notification or HomeWork opens a menu dialog to pin/unpin or delete the
 * conversation. The conversation travels from onItemLongClick to onMenuItemClick as the dialog's
 * tag. onMenuItemClick then sends the action to the model that ModelManager returns for that type.
 */
package com.alibaba.aliedu.message;

import android.content.Context;
import android.os.Vibrator;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.chat.view.ContactView;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.menu.MenuDialog;
import com.alibaba.aliedu.menu.MenuItem2;
import com.alibaba.aliedu.message.avatar.AvatarFactory;
import com.alibaba.aliedu.message.unread.UnreadFactory;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.modle.model.AssistantConversationModel;
import com.alibaba.aliedu.modle.model.ChatConversationModel;
import com.alibaba.aliedu.modle.model.IModel;
import com.alibaba.aliedu.modle.model.conversation.AbsConversation;
import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;
import com.alibaba.aliedu.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class ConversationListAdapter extends BaseAdapter implements AdapterView.OnItemLongClickListener,
        MenuDialog.OnMenuItemClickListener {
    private static final String TAG = "ChatPagerAdapter";

    /**
     * The adapter owns this list: setConversations copies the given entries into it, so later
     * changes to the caller's list are not seen.
     */
    private ArrayList<AbsConversation> conversations = new ArrayList<AbsConversation>();

    /**
     * Appends without calling notifyDataSetChanged, so the caller must trigger the refresh after
     * adding.
     */
    public void addConversation(AbsConversation conversation) {
        conversations.add(conversation);
    }

    /**
     * Replaces all rows and refreshes; a null argument leaves the adapter empty.
     */
    public void setConversations(List<AbsConversation> conversations) {
        this.conversations.clear();

        if (conversations != null) {
            this.conversations.addAll(conversations);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return conversations.size();
    }

    @Override
    public Object getItem(int position) {
        return conversations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        ViewHolder holder = null;

        // Inflation and view lookups happen only for new rows; recycled rows reuse the ViewHolder
        // stored as the view's tag.
        if (null == convertView) {
            convertView = View.inflate(context, R.layout.edu_chat_pager_item, null);
            holder = new ViewHolder();
            holder.avatar = (ContactView) convertView.findViewById(R.id.contact_view);
            holder.sender = (TextView) convertView.findViewById(R.id.sender);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Context appContext = context.getApplicationContext();

        AbsConversation conversation = conversations.get(position);
        // A null entry is logged and the row is returned without being bound.
        if (null == conversation) {
            Log.d(TAG, "ChatPagerAdapter find empty conversation, so return");
            return convertView;
        }

        ConversationType type = conversation.getType();
        // Both factories are keyed by type, so each conversation type can draw its own avatar and
        // unread marker on the same ContactView.
        AvatarFactory.getAvatar(type).showAvatar(context, holder.avatar, conversation);
        UnreadFactory.forType(type).showUnread(holder.avatar, conversation);

        // A chat without a sender email is treated as a group: its title is replaced by the group
        // title looked up from the recipient email. The new title is written into the conversation
        // object itself, so it persists beyond this row.
        if (type == ConversationType.Chat && TextUtils.isEmpty(conversation.getFromEmail())) {
            String temp = ContactController.getInstance(context).getGroupTitle(conversation.getToEmail());

            if (!TextUtils.isEmpty(temp)) {
                conversation.setTitle(temp);
            }
        }

        // Status icon: 0 = send failed, 1 = sending
        int resId = 0;
        // Any other status leaves resId at 0, which clears the left drawable; this matters because
        // a recycled row may still carry an icon from an earlier conversation.
        switch (conversation.getStatus()) {
            case 0:
                resId = R.drawable.edu_conversation_send_fail;

                break;
            case 1:
                resId = R.drawable.edu_conversation_sending;
                break;
            default:
                break;
        }
        holder.content.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        holder.sender.setText(conversation.getTitle());

        String description = conversation.getDescription();
        // The description is rendered as HTML; a null or empty one shows an empty string rather
        // than going through Html.fromHtml.
        holder.content.setText(TextUtils.isEmpty(description) ? "" : Html.fromHtml(description));

        holder.time.setText(TimeUtil.formatRelativeTime(appContext, -1, conversation.getTimeStamp(), 0));

        return convertView;
    }

    private class ViewHolder {
        public ContactView avatar;
        public TextView sender;
        public TextView content;
        public TextView time;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        AbsConversation conversation = (AbsConversation) getItem(position);
        ConversationType type = conversation.getType();
        // Returning false here shows no menu and leaves the long press unconsumed.
        if (ConversationType.Notification == type || ConversationType.HomeWork == type) {
            return false;
        }

        Context context = view.getContext();

        MenuDialog menuDialog = new MenuDialog(context);
        menuDialog.setTag(conversation);
        menuDialog.show();
        menuDialog.setHeaderTitle(conversation.getTitle());
        menuDialog.setWindowGravity(Gravity.CENTER);
        menuDialog.setOnMenuItemClickListener(this);

        // The first item's label reflects the current pin state, so the same menu entry both pins
        // and unpins.
        String title = conversation.isTop() ? "取消置顶" : "置顶聊天";

        ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();
        // Ids 1 (pin toggle) and 2 (delete) must match the cases in onMenuItemClick; both items
        // are created checkable.
        items.add(new MenuItem2(1, title, true));
        items.add(new MenuItem2(2, "删除该聊天", true));
        menuDialog.setItems(items);

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Short 50 ms haptic feedback once the menu is up.
        vibrator.vibrate(50);
        return true;
    }

    // item长按菜单处理
    @Override
    public void onMenuItemClick(MenuItem2 menuItem, MenuDialog menuDialog) {
        AbsConversation conversation = (AbsConversation) menuDialog.getTag();
        ConversationType type = conversation.getType();

        // The model is fetched by the conversation's type; the casts below depend on a Chat type
        // yielding a ChatConversationModel and an Assistant type an AssistantConversationModel.
        IModel model = ModelManager.getInstance(menuDialog.getContext().getApplicationContext()).getModel(type);

        switch (menuItem.getId()) {
            case 2: {
                model.removeConversation(conversation);
                break;
            }
            case 1: {
                boolean isTop = conversation.isTop();

                // The flag passed is the inverse of the current state. Chat conversations are
                // keyed by sender and recipient emails, assistants by recipient email alone, and
                // other types are not pinned at all.
                if (type == ConversationType.Chat) {
                    ((ChatConversationModel) model).setConversationStickyOnTop(conversation.getFromEmail(),
                            conversation.getToEmail(), isTop ? false : true);
                } else if (type == ConversationType.Assistant) {
                    ((AssistantConversationModel) model).setConversationStickyOnTop(conversation.getToEmail(),
                            isTop ? false : true);
                }
                break;
            }
            default:
                break;
        }

        // Both menu items are checkable, so either choice clears the tag and closes the dialog.
        if (menuItem.isCheckable()) {
            menuDialog.setTag(null);
            menuDialog.dismiss();
        }
    }
}
