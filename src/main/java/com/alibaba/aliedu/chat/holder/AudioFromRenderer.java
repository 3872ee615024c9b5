/*
 * Renders an incoming voice message row: the sender's avatar and, outside single chats, the
 * sender's name; a playback bar whose width grows with the clip length; the duration label; an
 * unread marker; a speaker icon that differs for the row now playing; and a download request when
 * the clip is not yet cached. MessageRenderer.render inflates or reuses the row, shows the time
 * header, then calls bindView here. It calls bindEvents only for a freshly inflated row. Three
 * shared instances exist, one per chat type, and chatType is their only state.
 */
package com.alibaba.aliedu.chat.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.adapter.ViewHolder;
import com.alibaba.aliedu.chat.audio.ChatAudioManager;
import com.alibaba.aliedu.chat.util.FileStorage;
import com.alibaba.aliedu.chat.config.ChatType;
import com.alibaba.aliedu.chat.event.AttachmentMenuLongClick;
import com.alibaba.aliedu.chat.event.CachedAudioClick;
import com.alibaba.aliedu.chat.event.ContactDetailClick;
import com.alibaba.aliedu.chat.event.ChatMessageLongClick;
import com.alibaba.aliedu.chat.event.ViewEventBinder;
import com.alibaba.aliedu.chat.loader.AudioLoader;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.ShortMessageAttachment;
import com.alibaba.aliedu.util.DensityUtil;

import java.io.File;

/**
 * 语音消息from holder
 */
public class AudioFromRenderer extends MessageRenderer {

    public static AudioFromRenderer GROUP_INSTANCE = new AudioFromRenderer(ChatType.GroupChat);

    public static AudioFromRenderer SINGLE_INSTANCE = new AudioFromRenderer(ChatType.SingleChat);

    public static AudioFromRenderer UNKNOWN_INSTANCE = new AudioFromRenderer(ChatType.UnkownGroupChat);

    public AudioFromRenderer(ChatType chatType) {
        super(chatType);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.edu_audio_chat_from;
    }

    @Override
    protected void bindView(ViewHolder viewHolder, ShortMessage message) {

        // The application context, not the activity, is handed to the singleton controllers and to
        // the dp conversion below.
        Context context = viewHolder.getContext().getApplicationContext();
        String senderEmailAddr = message.mFromEmail;
        ContactController contactController = ContactController.getInstance(context);

        /**
         * 设置发送人的头像
         */
        viewHolder.setImageResource(R.id.contact, R.drawable.edu_default_photo);
        // The default image is set before displayPhoto, so a reused row starts from the
        // placeholder rather than the previous sender's photo.
        contactController.displayPhoto((ImageView) viewHolder.findView(R.id.contact), senderEmailAddr);
        viewHolder.setText(R.id.display_name, message.mFromName);

        /**
         * 设置发送人的名字
         */
        int nameVisible = View.VISIBLE;
        // Only SingleChat hides the name; GroupChat, UnkownGroupChat and any value no case matches
        // keep the default VISIBLE.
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

        // The message must have at least one attachment. Only the first is read, and its
        // mVoiceDuration drives both the bar width and the label.
        ShortMessageAttachment attachment = message.mAttachments.get(0);
        int recordTime = attachment.mVoiceDuration;
        int width = 80;

        /**
         * 此处根据不同的音频长度设置layout_width值，并用最大不能超过某个值
         */
        if (recordTime > 1) {
            // Width in dp is 80 plus 6 per second beyond the first: 10 s gives 80 + 9*6 = 134,
            // while 0 or 1 s stays at 80.
            width += (recordTime - 1) * 6;
        }
        int max_width = 230;

        // The cap is first reached at 26 s (80 + 25*6 = 230); 27 s would give 236 and is clamped
        // to 230.
        if (width > max_width) {
            width = max_width;
        }
        /**
         * 给AnimLayout打上标签
         */
        View animLayout = viewHolder.findView(R.id.anim_layout);
        // The tag is replaced on every bind, so a recycled view never carries its previous
        // message.
        animLayout.setTag(message);
        /**
         * 设置播放条长度
         */
        animLayout.getLayoutParams().width = DensityUtil.dpToPx(context, width);

        /**
         * 设置录音时间
         */
        viewHolder.setText(R.id.record_time, recordTime + "''");

        // 未读标记
        viewHolder.setVisibility(R.id.unread_token, message.mRead != 1 ? View.VISIBLE : View.GONE);

        /**
         * 若当前view与正在播放的view相同，设置animation
         */
        viewHolder.setImageResource(R.id.anim_view,
                ChatAudioManager.getInstance(context).getCurrentPosition() == viewHolder
                        .getPosition()
                        ? R.drawable.audio_list_l : R.drawable.edu_speaker_l3);

        /**
         * 若未下载过，进行下载
         */
        String attachmentId = attachment.mAttachmentId;
        // The cache file is named by the decimal hashCode of the attachment id inside the audio
        // directory, so attachmentId must be non-null here.
        File file = new File(FileStorage.getAudioDir(context), String.valueOf(attachmentId.hashCode()));
        if (!file.exists()) {
            // As long as the file is absent, each bind of this row calls AudioLoader.load again,
            // with null as the last argument.
            AudioLoader.getInstance(context).load(message.mServerId,
                    attachmentId, attachment.mFileName, null
            );
        }

    }

    @Override
    protected void bindEvents(ViewEventBinder binder) {
        // anim_layout and contact each get two handlers. They are registered once per freshly
        // inflated row, because render skips bindEvents when a convertView is reused.
        binder.register(R.id.anim_layout, new CachedAudioClick());
        binder.register(R.id.contact, new ContactDetailClick());
        binder.register(R.id.contact, new ChatMessageLongClick());
        binder.register(R.id.anim_layout, new AttachmentMenuLongClick());
    }
}
