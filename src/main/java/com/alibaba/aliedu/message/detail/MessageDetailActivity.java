package com.alibaba.aliedu.message.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.model.NHBaseConversationModel;
import com.alibaba.aliedu.modle.model.NHMessage;
import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;
import com.alibaba.aliedu.notification.NotificationDetailActivity;

/**
 * Entry from a notice row of the message list (extras domain, token, from = opened from the
 * received tab, fromComment, newReply). It marks the notice read (received) or its new replies
 * seen (sent), then shows it in NotificationDetailActivity, the detail screen with the reply
 * threads, and closes itself.
 */
public class MessageDetailActivity extends Activity {

    public static final String EXTRA_DOMAIN = "domain";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_FROM_COMMENT = "fromComment";
    public static final String EXTRA_NEW_REPLY = "newReply";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String domain = intent.getStringExtra(EXTRA_DOMAIN);
        String token = intent.getStringExtra(EXTRA_TOKEN);
        boolean received = intent.getBooleanExtra(EXTRA_FROM, true);
        if (TextUtils.isEmpty(token)) {
            finish();
            return;
        }

        NHBaseConversationModel model = findModel(domain, token);
        if (model != null) {
            if (received) {
                model.modifyMessageReadFlag(token, ShortMessage.READ, false);
            }
            if (!TextUtils.isEmpty(domain)) {
                model.clearNHMessageReplyFlag(domain, token);
            }
        }

        Intent detail = new Intent();
        detail.putExtra(NotificationDetailActivity.EXTRA_ID, token);
        detail.putExtra(NotificationDetailActivity.EXTRA_FROM,
                received ? NotificationDetailActivity.FROM_RECEIVE : NotificationDetailActivity.FROM_SEND);
        detail.putExtra(EXTRA_FROM_COMMENT, intent.getBooleanExtra(EXTRA_FROM_COMMENT, false));
        NotificationDetailActivity.start(this, detail);
        finish();
    }

    /**
     * The notice model holds the token, or else the homework model.
     */
    private NHBaseConversationModel findModel(String domain, String token) {
        ConversationType[] types = new ConversationType[] {ConversationType.Notification, ConversationType.HomeWork};
        for (ConversationType type : types) {
            NHBaseConversationModel model = (NHBaseConversationModel) ModelManager.getInstance(this).getModel(type);
            if (model == null || model.getConversation(domain) == null) {
                continue;
            }
            NHMessage message = model.getNHMessage(domain, token);
            if (message != null) {
                return model;
            }
        }
        return null;
    }
}
