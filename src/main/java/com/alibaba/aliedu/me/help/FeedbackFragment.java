/*
 * Collects free-text feedback and submits it off the UI thread, together with an attachment flag
 * the user can switch. createContentView ties the toggle to the attachmentEnabled field and keeps
 * the close control hidden until the trimmed text is non-empty. onNextClick reads the text, shows
 * progress and runs an AsyncTask: its background step calls the HTTP helper, and its result step
 * hides progress and deletes the temporary zip. On success it confirms and goes back; on failure
 * it reports the error and caches the text.
 */
package com.alibaba.aliedu.me.help;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.FileTypeUtils;
import com.alibaba.aliedu.activity.setup.SetupUtil;
import com.alibaba.aliedu.activity.setup.settings.SimpleTextWatcher;
import com.alibaba.aliedu.activity.setup.settings.view.MailToggleBotton;
import com.alibaba.aliedu.connect.AliEduHttpUtils;
import com.alibaba.aliedu.fragment.BaseSlideFragment;
import com.alibaba.aliedu.util.StorageUtil;

import java.util.Map;

public class FeedbackFragment extends BaseSlideFragment implements View.OnClickListener {
    /**
     * Mirrors the attachment toggle. The listener writes it on the UI thread, and the background
     * request reads it, so the request uses whatever value it holds when doInBackground runs.
     */
    private boolean attachmentEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createPage(FeedbackFragment.class.getSimpleName());
    }

    @Override
    public View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup,
            Bundle bundle) {
        setTitleBarButtons(R.string.cancel_action, R.string.send_feedback_action,
                R.string.finish_action);
        View contentView = layoutInflater.inflate(R.layout.aliedu20_help_feedback_fragment, null);
        final EditText editText = FileTypeUtils.findChildView(contentView,
                R.id.edit_text);
        MailToggleBotton addAttachmentToggle = FileTypeUtils.findChildView(
                contentView, R.id.addAttachmentToggle);
        // The toggle and the field both start true so they agree from the start, because the
        // listener attached below only fires on later changes.
        addAttachmentToggle.setChecked(true);
        attachmentEnabled=true;
        addAttachmentToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                attachmentEnabled=isChecked;
            }
        });
        // Starts hidden because the text box starts empty. The watcher re-evaluates it after each
        // edit, so input of only whitespace keeps it hidden.
        setCloseVisible(false);
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                setCloseVisible(!TextUtils.isEmpty(editText.getText().toString().trim()));
            }
        });
        return contentView;
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onNextClick(View v) {
        // Read on the UI thread before the task starts, because Android views must not be touched
        // from doInBackground. It is final so the task and the failure cache can capture it.
        final String feedbackText = FileTypeUtils.getTextById(getActivity(), R.id.edit_text);
        // Switched off again in handleFeedbackResult, which runs on the UI thread through
        // onPostExecute.
        toggleProgress(true);
        new AsyncTask<Void, Void, Map<String, Object>>() {

            @Override
            protected Map<String, Object> doInBackground(Void... params) {
                return sendFeedbackRequest(params);
            }

            @Override
            protected void onPostExecute(Map<String, Object> result) {
                handleFeedbackResult(result);
            }

            protected Map<String, Object> sendFeedbackRequest(Void... params) {
                return AliEduHttpUtils.sendFeedback(feedbackText, attachmentEnabled);
            }

            protected void handleFeedbackResult(Map<String, Object> result) {
                toggleProgress(false);
                // The temporary zip is removed on both outcomes, before any dialog is shown.
                StorageUtil.deleteTempZip();
                if (AliEduHttpUtils.isSuccess(result)) {
                    SetupUtil.showMessageDialog(R.string.send_feedback_action,
                            R.string.edu_settings_feedback_ok, getActivity(),
                            new SetupUtil.ActionDoneCallBack() {
                                @Override
                                public void onActionDone(int resultCode, Bundle data) {
                                    // The dialog callback can arrive after the fragment is
                                    // detached, when getActivity returns null; in that case it
                                    // does nothing.
                                    final Activity activity = getActivity();
                                    if (activity == null) {
                                        return;
                                    }
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.onBackPressed();
                                        }
                                    });
                                }
                            });
                } else {
                    SetupUtil.showMessageDialog(R.string.send_feedback_action,
                            R.string.edu_settings_feedback_failed, getActivity());
                    // On failure the fragment stays open and the text is kept through
                    // saveFeedbackCache.
                    SetupUtil.saveFeedbackCache(feedbackText);
                }
            }
        }.execute();
    }

    @Override
    public boolean canSlide(final float downX, final float moveX) {
        // Sliding is allowed whatever the touch positions are.
        return true;
    }
}
