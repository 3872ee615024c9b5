/*
 * Renders an outgoing voice message row: the avatar, a duration-sized playback bar with its length
 * label, a speaker icon that differs for the row now playing, progress and failure indicators
 * driven by mMessageStatus, and a download request when no cached file is found. Unlike the
 * incoming renderer, it shows no name or unread marker. It names the cache file from the local
 * content URI when one is set. MessageRenderer.render calls bindView on every bind and calls
 * bindEvents only for freshly inflated rows.
 */
package com.alibaba.aliedu.chat.holder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.adapter.ViewHolder;
import com.alibaba.aliedu.chat.audio.ChatAudioManager;
import com.alibaba.aliedu.chat.util.FileStorage;
import com.alibaba.aliedu.chat.config.ChatType;
import com.alibaba.aliedu.chat.event.AttachmentMenuLongClick;
import com.alibaba.aliedu.chat.event.ContactDetailClick;
import com.alibaba.aliedu.chat.event.LocalAudioClick;
import com.alibaba.aliedu.chat.event.ViewEventBinder;
import com.alibaba.aliedu.chat.event.option.ResendEvent;
import com.alibaba.aliedu.chat.loader.AudioLoader;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.ShortMessageAttachment;
import com.alibaba.aliedu.util.DensityUtil;

import java.io.File;

/**
 * 语音消息to holder
 */
public class AudioToRenderer extends MessageRenderer {

    public static AudioToRenderer GROUP_INSTANCE = new AudioToRenderer(ChatType.GroupChat);

    public static AudioToRenderer SINGLE_INSTANCE = new AudioToRenderer(ChatType.SingleChat);

    public static AudioToRenderer UNKNOWN_INSTANCE = new AudioToRenderer(ChatType.UnkownGroupChat);

    /**
     * The private constructor makes the three shared instances above the only ones.
     */
    private AudioToRenderer(ChatType chatType) {
        super(chatType);
    }

    @Override protected int getLayoutId() {
        return R.layout.edu_audio_chat_to;
    }

    @Override protected void bindView(ViewHolder viewHolder, ShortMessage message) {
        Context context = viewHolder.getContext().getApplicationContext();
        String senderEmailAddr = message.mFromEmail;
        ContactController contactController = ContactController.getInstance(context);
        viewHolder.setImageResource(R.id.contact, R.drawable.edu_default_photo);
        contactController.displayPhoto((ImageView) viewHolder.findView(R.id.contact), senderEmailAddr);

        // Only the first attachment is read, so an empty attachment list would throw here.
        ShortMessageAttachment attachment = message.mAttachments.get(0);
        int recordTime = attachment.mVoiceDuration;
        int width = 80;
        // The sizing matches the incoming row: 80 dp plus 6 dp per second after the first. So 5 s
        // gives 104 dp, and 26 s or more is held at 230 dp.
        if (recordTime > 1) {
            width += (recordTime - 1) * 6;
        }

        int max_width = 230;
        if (width > max_width) {
            width = max_width;
        }
        View animLayout = viewHolder.findView(R.id.anim_layout);
        animLayout.setTag(message);
        // The width is converted from dp to pixels through DensityUtil before it is assigned to
        // the layout params.
        animLayout.getLayoutParams().width = DensityUtil.dpToPx(context,width);

        viewHolder.setText(R.id.record_time, recordTime + "''");

        /**
         * 若当前view与正在播放的view相同，设置animation
         */
        viewHolder.setImageResource(R.id.anim_view,
                ChatAudioManager.getInstance(context).getCurrentPosition() == viewHolder
                        .getPosition()
                        ? R.drawable.audio_list_r : R.drawable.edu_speaker_r3);

        // Statuses 1, 2 and 4 are handled. Any other value hides both views, so a reused row
        // does not keep the state left by its previous message.
        switch (message.mMessageStatus) {
            case 1: // 发送成功
                viewHolder.setVisibility(R.id.progress, View.GONE);
                viewHolder.setVisibility(R.id.send_status, View.GONE);
                break;
            case 2: // 发送中
                viewHolder.setVisibility(R.id.progress, View.VISIBLE);
                viewHolder.setVisibility(R.id.send_status, View.GONE);
                break;
            case 4: // 发送失败
                viewHolder.setVisibility(R.id.progress, View.GONE);
                viewHolder.setVisibility(R.id.send_status, View.VISIBLE);
                break;
            default:
                viewHolder.setVisibility(R.id.progress, View.GONE);
                viewHolder.setVisibility(R.id.send_status, View.GONE);
                break;
        }

        String attachmentId = attachment.mAttachmentId;
        String contentUrl = attachment.mContentUri;
        String attachmentHashId = null;
        // A non-empty mContentUri names the cache file by its hashCode. Otherwise the attachment
        // id's hashCode is used, and attachmentId must then be non-null.
        if (!TextUtils.isEmpty(contentUrl)) {
            attachmentHashId = String.valueOf(contentUrl.hashCode());
        } else {
            attachmentHashId = String.valueOf(attachmentId.hashCode());
        }
        File file = new File(FileStorage.getAudioDir(context), attachmentHashId);
        // The loader is given the attachment id, even when the file name was derived from
        // mContentUri.
        if (!file.exists()) {
            AudioLoader.getInstance(context).load(message.mServerId,
                    attachmentId, attachment.mFileName, null);
        }
    }

    @Override protected void bindEvents(ViewEventBinder binder) {
        // ResendEvent sits on send_status, which the status switch makes visible only for status
        // 4.
        binder.register(R.id.send_status, new ResendEvent());
        binder.register(R.id.anim_layout, new LocalAudioClick());
        binder.register(R.id.contact, new ContactDetailClick());
        binder.register(R.id.anim_layout, new AttachmentMenuLongClick());
    }
}
