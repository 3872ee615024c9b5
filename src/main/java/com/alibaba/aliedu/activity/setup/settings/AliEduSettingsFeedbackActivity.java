/*
 * Collects feedback text and sends it to the server, with an option to attach logs. The attach-log
 * toggle starts on and writes attachLog, and a watcher shows the finish button only for non-blank
 * text. onNextClick sends in an AsyncTask while a progress indicator shows, then removes the
 * temporary zip. On success a dialog leaves the screen; on failure a dialog appears and the text
 * is saved as a draft.
 */
package com.alibaba.aliedu.activity.setup.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.AliEduActionBarBaseActivity;
import com.alibaba.aliedu.activity.FileTypeUtils;
import com.alibaba.aliedu.activity.setup.SetupUtil;
import com.alibaba.aliedu.activity.setup.settings.view.MailToggleBotton;
import com.alibaba.aliedu.connect.AliEduHttpUtils;
import com.alibaba.aliedu.util.StorageUtil;

import java.util.Map;

public class AliEduSettingsFeedbackActivity extends AliEduActionBarBaseActivity {

    /**
     * Read in the background task at send time, so the toggle state when the request runs is what
     * counts.
     */
    boolean attachLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName(AliEduSettingsFeedbackActivity.class.getSimpleName());

        setContentView(R.layout.aliedu_settings_feedback_activity);
        setTitleIds(-1, R.string.send_feedback_action, R.string.finish_action);
        final EditText editText = FileTypeUtils.findNonNullView(AliEduSettingsFeedbackActivity.this, R.id.edit_text);
        final MailToggleBotton toggleBotton = FileTypeUtils.findNonNullView(AliEduSettingsFeedbackActivity.this, R.id.addAttachmentToggle);
        // The toggle and attachLog are set together because the change listener is not attached
        // yet.
        toggleBotton.setChecked(true);
        this.attachLog = true;
        toggleBotton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AliEduSettingsFeedbackActivity.this.attachLog = isChecked;
            }
        });

        setTitleBarVisibleFlag(false);
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // The check trims the text, so input of only spaces keeps finish hidden.
                setTitleBarVisibleFlag(!TextUtils.isEmpty(editText.getText().toString().trim()));
            }
        });
    }

    @Override
    public void onNextClick(View v) {
        super.onNextClick(v);
        // The text is sent exactly as typed; it is trimmed only for the check above.
        final String fb = FileTypeUtils.getTextById(this, R.id.edit_text);
        showProgress(true);

        new AsyncTask<Void, Void, Map<String, Object>>() {
            @Override
            protected Map<String, Object> doInBackground(Void... params) {
                return requestInBackground(params);
            }

            @Override
            protected void onPostExecute(Map<String, Object> result) {
                handleResult(result);
            }

            protected Map<String, Object> requestInBackground(Void... arg0) {
                return AliEduHttpUtils.sendFeedback(fb, attachLog);
            }

            protected void handleResult(Map<String, Object> result) {
                showProgress(false);
                // The temporary zip is removed on both success and failure.
                StorageUtil.deleteTempZip(); // 删除临时压缩文件
                if (AliEduHttpUtils.isSuccess(result)) {
                    SetupUtil.showMessageDialog(R.string.send_feedback_action, R.string.edu_settings_feedback_ok, AliEduSettingsFeedbackActivity.this,
                            new SetupUtil.ActionDoneCallBack() {
                                @Override
                                public void onActionDone(final int resultCode, Bundle extras) {
                                    // Leaving the screen is posted to the UI thread because the
                                    // dialog callback's thread is not fixed here.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AliEduSettingsFeedbackActivity.this.onBackPressed();
                                        }
                                    });
                                }
                            });
                } else {
                    // On failure the dialog is shown and the untrimmed text is cached as a draft.
                    SetupUtil.showMessageDialog(R.string.send_feedback_action, R.string.edu_settings_feedback_failed, AliEduSettingsFeedbackActivity.this);
                    // 保存为草稿
                    SetupUtil.saveFeedbackCache(fb);
                }
            }
        }.execute();
    }
}
