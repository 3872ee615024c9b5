/*
 * Opens the full-size image preview when an image message is clicked. onItemClick derives a key
 * for the clicked message. buildPreviewList then walks every chat message in ChatDataManager to
 * turn each image into a preview entry and to find the clicked one's index. The list and the index
 * are posted to AliEduController as an OPEN_IMAGE_PREVIEW event.
 */
package com.alibaba.aliedu.chat.event;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.aliedu.AliEduController;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.chat.ImagePreviewData;
import com.alibaba.aliedu.chat.data.ChatDataManager;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.ShortMessageAttachment;
import com.android.emailcommon.mail.Address;

import java.util.ArrayList;
import java.util.List;

/**
 * 点击大图预览事件
 */
public class ImagePreviewClick implements IClick {

    /**
     * @param v 被点击的view
     * @param position 位置
     */
    @Override
    public void onItemClick(View v, int position) {
        //打开大图预览
        List<ShortMessage> data = ChatDataManager.getInstance().getMessages();
        ArrayList<ImagePreviewData> previewList = new ArrayList<ImagePreviewData>();

        ShortMessage message = data.get(position);
        String contentUri = null;
        String attachmentId = null;
        // Any failure reading the first attachment, such as an empty attachment list, ends the
        // click without a preview.
        try {
            contentUri = message.mAttachments.get(0).mContentUri;
            attachmentId = message.mAttachments.get(0).mAttachmentId;
        } catch (Exception e) {
            // discard
            return;
        }
        // The key uses the same rule as buildPreviewList (attachment id when present, else content
        // URI), so the clicked image can be matched.
        String key = !TextUtils.isEmpty(attachmentId) ? attachmentId : contentUri;

        int current = buildPreviewList(v.getContext(), message, data, previewList, key);

        AliEduController.getInstance(v.getContext()).postEvent(AliEduController.EventType.OPEN_IMAGE_PREVIEW,
                current, previewList);
    }


    /**
     * 创建预览的图片列表
     *
     * @param data
     * @param previewList
     * @param current     当前选中图片的attachmentId or contentUri
     * @return 当前图片在列表中的位置
     */
    private int buildPreviewList(Context context, ShortMessage  msg, List<ShortMessage> data, List<ImagePreviewData> previewList, String current) {
        ShortMessageAttachment attachment;
        Context app = context.getApplicationContext();
        // index counts image messages up to and including the match. For [text, image A, image B
        // clicked, image C] it is 0 at A and 1 at B, so 1 is returned while the list holds A, B
        // and C. With no match it ends at the image count minus one.
        int index = -1;
        boolean found = false;
        int size = data.size();
        for (int i = 0; i < size; i++) {
            ShortMessage m = data.get(i);
            // 2: 图片消息
            if (2 == m.mContentType) {
                attachment = m.mAttachments.get(0);
                String key = attachment.mAttachmentId;
                String serverId = m.mServerId;
                String attachmentId = attachment.mAttachmentId;
                String contentUri = attachment.mContentUri;

                if (TextUtils.isEmpty(attachmentId)) {
                    key = attachment.mContentUri;
                }

                if (!found) {
                    index++;
                    // Both the key and the very same message object must match, so messages
                    // sharing a key still resolve to the clicked one.
                    if (key.equals(current) && msg == m) {
                        found = true;
                    }
                }

                ImagePreviewData pd = new ImagePreviewData(key,serverId,attachmentId,contentUri);
                // Owner 2 gets the from-other caption filled with the sender's display name; any
                // other owner gets the from-self caption.
                pd.extra = 2 == m.mOwner ?
                        String.format(app.getResources().getString(R.string.edu_from_other),
                                Address.unpackFirst(m.mFromList).getPersonal()) :
                        app.getResources().getString(R.string.edu_from_self);

                pd.size = m.mTimeStamp;
                previewList.add(pd);
            }
        }
        return index;
    }
}
