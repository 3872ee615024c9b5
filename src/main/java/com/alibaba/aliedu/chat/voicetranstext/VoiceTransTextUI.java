/*
 * Shows one voice message's transcription. start() packs the ids into the Intent, and onCreate
 * hands them to VoiceTransLoader with this activity as the listener. The answer arrives through
 * onResult and onStatus: onResult shows non-empty text and sets gotResult. onStatus then hides the
 * progress and shows the failure message unless a result already arrived and the status is not
 * STATUS_FAILED. Tapping the text closes the page.
 */
package com.alibaba.aliedu.chat.voicetranstext;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.chat.loader.VoiceTransLoader;

/**
 * 语音转文字的结果页：打开即向服务器请求转换，转换中显示进度，完成后显示文字，失败时提示。
 */
public class VoiceTransTextUI extends Activity implements VoiceTransLoader.OnTransListener {

    private static final String EXTRA_ATTACHMENT_ID = "attachment_id";
    private static final String EXTRA_SERVER_ID = "server_id";
    private static final String EXTRA_FILE_NAME = "file_name";

    private ProgressBar progressView;
    private TextView textView;
    private boolean gotResult;

    /**
     * @param attachmentId 语音附件id
     * @param serverId 语音消息的服务器id
     * @param fileName 语音文件名
     */
    public static void start(Context context, String attachmentId, String serverId, String fileName) {
        Intent intent = new Intent(context, VoiceTransTextUI.class);
        intent.putExtra(EXTRA_ATTACHMENT_ID, attachmentId);
        intent.putExtra(EXTRA_SERVER_ID, serverId);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        // A context that is not an Activity has no task to start into, so the new-task flag is
        // required.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edu_voice_trans_text);
        progressView = (ProgressBar) findViewById(R.id.voice_trans_progress);
        textView = (TextView) findViewById(R.id.voice_trans_text);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        // The loader gets the application context. Its arguments run serverId, attachmentId,
        // fileName, which is not the order of start's parameters.
        VoiceTransLoader.getInstance(getApplicationContext()).enqueue(
                intent.getStringExtra(EXTRA_SERVER_ID),
                intent.getStringExtra(EXTRA_ATTACHMENT_ID),
                intent.getStringExtra(EXTRA_FILE_NAME), this);
    }

    @Override
    public void onStatus(String mailId, String voiceFileId, int status) {
        // Callbacks that arrive after the page began finishing are ignored.
        if (isFinishing()) {
            return;
        }
        progressView.setVisibility(View.GONE);
        // For example, a status with no earlier result, or STATUS_FAILED even after text was
        // shown, replaces the text with the failure message.
        if (status == STATUS_FAILED || !gotResult) {
            textView.setText(R.string.edu_voice_trans_failed);
        }
    }

    @Override
    public void onResult(String mailId, String voiceFileId, String result) {
        if (isFinishing()) {
            return;
        }
        // An empty result is ignored, which leaves the progress visible and gotResult false for a
        // later onStatus.
        if (TextUtils.isEmpty(result)) {
            return;
        }
        gotResult = true;
        progressView.setVisibility(View.GONE);
        textView.setText(result);
    }
}
