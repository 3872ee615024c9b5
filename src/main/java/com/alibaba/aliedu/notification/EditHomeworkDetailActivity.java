/*
 * Sets up the shared EditBaseNHActivity editor for homework: content type 3, message type 7, the
 * homework edit title and the Homework sender.
 */
package com.alibaba.aliedu.notification;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.send.SendType;

public class EditHomeworkDetailActivity extends EditBaseNHActivity {

    @Override
    protected int getContentType() {
        return 3;
    }

    @Override
    protected int getMessageType() {
        return 7;
    }

    @Override
    protected int getTitleResId() {
        return R.string.aliedu_homework_edit_title;
    }

    @Override
    protected SendType getSender() {
        return SendType.Homework;
    }
}
