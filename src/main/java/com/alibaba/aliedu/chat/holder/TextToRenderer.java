/*
 * Renders an outgoing text message row: the mSnippet text tagged with its message, the avatar, and
 * a progress view or failure marker chosen from mMessageStatus. No sender name is shown. The
 * failure marker send_status is wired to TextResendEvent. All handlers are registered only when
 * MessageRenderer.render inflates a new row.
 */
package com.alibaba.aliedu.chat.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.adapter.ViewHolder;
import com.alibaba.aliedu.chat.config.ChatType;
import com.alibaba.aliedu.chat.event.ContactDetailClick;
import com.alibaba.aliedu.chat.event.TextMessageLongClick;
import com.alibaba.aliedu.chat.event.TextPopupDoubleClick;
import com.alibaba.aliedu.chat.event.ViewEventBinder;
import com.alibaba.aliedu.chat.event.option.TextResendEvent;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.modle.ShortMessage;

public class TextToRenderer extends MessageRenderer {

    public static TextToRenderer GROUP_INSTANCE = new TextToRenderer(ChatType.GroupChat);

    public static TextToRenderer SINGLE_INSTANCE = new TextToRenderer(ChatType.SingleChat);

    public static TextToRenderer UNKNOWN_INSTANCE = new TextToRenderer(ChatType.UnkownGroupChat);

    /**
     * The private constructor limits instances to the three shared ones, one per chat type.
     */
    private TextToRenderer(ChatType chatType) {
        super(chatType);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.edu_chat_text_to;
    }

    @Override
    protected void bindView(ViewHolder viewHolder, ShortMessage message) {
        /**
         * 设置文本消息内容
         */
        Context context = viewHolder.getContext();
        String content = message.mSnippet;
        TextView textView = (TextView) viewHolder.findView(R.id.content);
        textView.setText(content);
        // The message is tagged on each bind, so a recycled TextView points at the message it now
        // shows.
        textView.setTag(message);

        String senderEmailAddr = message.mFromEmail;
        ContactController contactController = ContactController.getInstance(context);

        /**
         * 设置发送人的头像
         */
        viewHolder.setImageResource(R.id.contact, R.drawable.edu_default_photo);
        // The default photo is applied before displayPhoto, so a reused row starts from the
        // placeholder.
        contactController.displayPhoto((ImageView) viewHolder.findView(R.id.contact), senderEmailAddr);

        /**
         * 判断消息发送的状态
         *  SUCCESS  隐藏发送progress View
         *  SENDING 显示发送progress View
         *  FAILED 隐藏发送progress View, 显示“消息发送失败，点击重发”View
         */
        switch (message.mMessageStatus) {
            // Statuses 1, 2 and 4 are handled. Any other value hides both views, so a reused row
            // does not keep the visibility left by its previous message.
            case 1:
                viewHolder.setVisibility(R.id.progress, View.GONE);
                viewHolder.setVisibility(R.id.send_status, View.GONE);
                break;
            // While a message is sending, only the progress view shows; unlike the image row, no
            // percentage is read.
            case 2:
                viewHolder.setVisibility(R.id.progress, View.VISIBLE);
                viewHolder.setVisibility(R.id.send_status, View.GONE);
                break;
            // Status 4 shows send_status, the view whose click TextResendEvent handles.
            case 4:
                viewHolder.setVisibility(R.id.progress, View.GONE);
                viewHolder.setVisibility(R.id.send_status, View.VISIBLE);
                break;
            default:
                viewHolder.setVisibility(R.id.progress, View.GONE);
                viewHolder.setVisibility(R.id.send_status, View.GONE);
                break;
        }
    }

    @Override
    protected void bindEvents(ViewEventBinder binder) {
        // send_status is the only view here with a resend handler, and the status switch keeps it
        // hidden for every status except 4.
        binder.register(R.id.send_status, new TextResendEvent());
        binder.register(R.id.content, new TextMessageLongClick());
        binder.register(R.id.contact, new ContactDetailClick());
        binder.register(R.id.content, new TextPopupDoubleClick());
    }
}
