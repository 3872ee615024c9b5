/*
 * Renders an incoming text message row: the mSnippet text tagged with its message, the sender's
 * avatar, and the sender's name unless the chat is a single chat. The text and the avatar each get
 * two handlers. MessageRenderer.render registers them only when the row is newly inflated.
 */
package com.alibaba.aliedu.chat.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.adapter.ViewHolder;
import com.alibaba.aliedu.chat.config.ChatType;
import com.alibaba.aliedu.chat.event.ChatMessageLongClick;
import com.alibaba.aliedu.chat.event.ContactDetailClick;
import com.alibaba.aliedu.chat.event.TextMessageLongClick;
import com.alibaba.aliedu.chat.event.TextPopupDoubleClick;
import com.alibaba.aliedu.chat.event.ViewEventBinder;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.modle.ShortMessage;

public class TextFromRenderer extends MessageRenderer {

    public static TextFromRenderer GROUP_INSTANCE = new TextFromRenderer(ChatType.GroupChat);

    public static TextFromRenderer SINGLE_INSTANCE = new TextFromRenderer(ChatType.SingleChat);

    public static TextFromRenderer UNKNOWN_INSTANCE = new TextFromRenderer(
            ChatType.UnkownGroupChat);

    /**
     * Unlike the shared instances, create returns a new renderer on each call. Since the
     * constructor is private, it is the only way to get one from outside this class.
     */
    public static MessageRenderer create(ChatType chatType){
        return new TextFromRenderer(chatType);
    }

    private TextFromRenderer(ChatType chatType) {
        super(chatType);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.edu_chat_text_from;
    }

    @Override
    protected void bindView(ViewHolder viewHolder, ShortMessage message) {
        /**
         * 设置文本消息内容
         */
        Context context = viewHolder.getContext().getApplicationContext();
        String content = message.mSnippet;
        TextView textView = (TextView) viewHolder.findView(R.id.content);
        textView.setText(content);
        // The tag is replaced on each bind, so a reused TextView carries the message it now shows.
        textView.setTag(message);

        String senderEmailAddr = message.mFromEmail;
        ContactController contactController = ContactController.getInstance(context);

        /**
         * 设置发送人的头像
         */
        viewHolder.setImageResource(R.id.contact, R.drawable.edu_default_photo);
        // The placeholder is set before displayPhoto, so a recycled row does not start with the
        // previous sender's photo.
        contactController.displayPhoto((ImageView) viewHolder.findView(R.id.contact), senderEmailAddr);
        viewHolder.setText(R.id.display_name, message.mFromName);

        /**
         * 设置发送人的名字
         */
        int nameVisible = View.VISIBLE;
        // Only SingleChat hides the name; GroupChat and UnkownGroupChat keep the default VISIBLE.
        switch (chatType) {
            case SingleChat:
                nameVisible = View.GONE;
                break;
            case GroupChat:
                nameVisible = View.VISIBLE;
                break;
            case UnkownGroupChat:
                nameVisible = View.VISIBLE;
                break;
        }
        viewHolder.setVisibility(R.id.display_name, nameVisible);
    }

    @Override
    protected void bindEvents(ViewEventBinder binder) {
        // content gets a long-click and a double-click handler, and contact gets a detail click
        // and a long click.
        binder.register(R.id.content, new TextMessageLongClick());
        binder.register(R.id.contact, new ContactDetailClick());
        binder.register(R.id.contact, new ChatMessageLongClick());
        binder.register(R.id.content, new TextPopupDoubleClick());
    }
}
