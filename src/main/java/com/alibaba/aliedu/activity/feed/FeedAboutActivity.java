/*
 * Shows an about page for the feed account identified by the "from" key: its name, photo,
 * description and a sticky-on-top switch. The description cached in the sp_feed preferences is
 * shown at once, and a background FeedDetailTask is started only when the network is available.
 * That task's result goes through the handler, which runs on the UI thread, updates the summary
 * and re-caches the description. Toggling the switch runs a StickyTopTask that writes the new
 * state to the assistant conversation model.
 */
package com.alibaba.aliedu.activity.feed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.AliEduActionBarWeightActivity;
import com.alibaba.aliedu.activity.setup.settings.view.MailToggleBotton;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.modle.model.AssistantConversationModel;
import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;
import com.alibaba.aliedu.push.syncapi.entity.feed.FeedDetailRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.feed.FeedDetailResponseEntity;
import com.alibaba.aliedu.push.syncapi.helper.HttpHelper;
import com.alibaba.aliedu.push.syncapi.service.FeedService;
import com.alibaba.aliedu.push.syncapi.service.SyncApiManager;

import java.io.IOException;
import java.net.URISyntaxException;

public class FeedAboutActivity extends AliEduActionBarWeightActivity {
    /**
     * Intent extra keys written by start and read back in onCreate.
     */
    private static final String FROM_KEY = "from";
    private static final String DISPLAY_NAME_KEY = "display_name";

    /**
     * Preferences file mapping each fromKey to the last description fetched for it.
     */
    private static final String SP_FEED = "sp_feed";

    private static final int MSG_FEED_DETAIL = 100;
    private String fromKey;
    private String displayName;

    private TextView titleView;
    private TextView summaryView;
    private ImageView photoView;

    private MailToggleBotton stickyToggle;

    private StickyTopTask stickyTask;
    private AssistantConversationModel assistantModel;

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the activity, and handleMessage runs on the UI thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_FEED_DETAIL) {
                FeedDetailResponseEntity entity = (FeedDetailResponseEntity) msg.obj;
                // status 1 marks a successful response
                if (entity != null && entity.getStatus() == 1) {
                    // A success without a description shows the fallback text but leaves any
                    // cached description untouched.
                    summaryView.setText(entity.getDesc() != null ? entity.getDesc() : "暂无简介");
                    if (entity.getDesc() != null) {
                        SharedPreferences preferences = getSharedPreferences(SP_FEED, Context.MODE_PRIVATE);
                        preferences.edit().putString(fromKey, entity.getDesc()).commit();
                    }
                }
            }
        }
    };

    public static void start(Context context, String displayName, String from) {
        Intent intent = new Intent(context, FeedAboutActivity.class);
        intent.putExtra(FROM_KEY, from);
        intent.putExtra(DISPLAY_NAME_KEY, displayName);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName(FeedAboutActivity.class.getSimpleName());
        setContentView(R.layout.edu_feed_about);
        if (getIntent() != null) {
            displayName = getIntent().getStringExtra(DISPLAY_NAME_KEY);
            fromKey = getIntent().getStringExtra(FROM_KEY);
        }
        // Single spaces fill the side slots so that only the display name shows as the title.
        setTitleTexts(" ", displayName, " ");
        assistantModel = (AssistantConversationModel) ModelManager.getInstance(this).getModel(ConversationType.Assistant);
        titleView = (TextView) findViewById(R.id.title_tip);
        summaryView = (TextView) findViewById(R.id.summary);
        photoView = (ImageView) findViewById(R.id.photo);
        stickyToggle = (MailToggleBotton) findViewById(R.id.message_stick_set);

        if (displayName != null) {
            titleView.setText(displayName);
        }
        final ContactController contactController = ContactController.getInstance(this);
        int nContactPhotoSize = 60;
        // fromKey is used as the contact address whose photo is loaded into photoView.
        contactController.displayPhotoWithSize(photoView, fromKey, nContactPhotoSize);

        // The stored state is applied before the change listener is attached below, so this
        // setChecked does not start a StickyTopTask that would write the same value back.
        boolean stickyOnTop = assistantModel.getIsConversationStickyOnTop(fromKey);
        stickyToggle.setChecked(stickyOnTop);

        if (!TextUtils.isEmpty(fromKey)) {
            SharedPreferences preferences = getSharedPreferences(SP_FEED, Context.MODE_PRIVATE);
            // The cached value, or an empty summary if nothing was cached yet; a later successful
            // fetch replaces it.
            String desc = preferences.getString(fromKey, "");
            summaryView.setText(desc);
            if (HttpHelper.isNetworkAvailable(this)) {
                FeedDetailTask task = new FeedDetailTask();
                // On releases above 12, execute() runs AsyncTasks one at a time, so the thread
                // pool is requested explicitly to keep the fetch from waiting behind other tasks.
                if (Build.VERSION.SDK_INT <= 12) {
                    task.execute(fromKey);
                } else {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fromKey);
                }
            }
        } else {
            // Without a key there is nothing to look up or fetch, so only the fallback text is
            // shown.
            summaryView.setText("暂无简介");
        }
        stickyToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // A task still running for an earlier toggle is cancelled, and a fresh task
                // carries the latest state.
                if (stickyTask != null && stickyTask.getStatus() == com.android.emailcommon.utility.AsyncTask.Status.RUNNING) {
                    stickyTask.cancel(true);
                }
                stickyTask = new StickyTopTask();
                if (Build.VERSION.SDK_INT <= 12) {
                    stickyTask.execute(isChecked);
                } else {
                    stickyTask.executeOnExecutor(com.android.emailcommon.utility.AsyncTask.THREAD_POOL_EXECUTOR, isChecked);
                }
            }
        });
    }

    class StickyTopTask extends com.android.emailcommon.utility.AsyncTask<Boolean, Void, Void> {

        @Override
        protected Void doInBackground(Boolean... params) {
            return saveStickyTop(params);
        }

        protected Void saveStickyTop(Boolean... params) {
            // params[0] is the switch state passed from onCheckedChanged.
            assistantModel.setConversationStickyOnTop(fromKey, params[0]);
            return null;
        }
    }

    class FeedDetailTask extends AsyncTask<String, Void, FeedDetailResponseEntity> {

        @Override
        protected FeedDetailResponseEntity doInBackground(String... params) {
            return fetchFeedDetail(params);
        }

        @Override
        protected void onPostExecute(FeedDetailResponseEntity entity) {
            deliverResult(entity);
        }

        /**
         * Runs on the worker thread and returns null when the access token is empty or the request
         * throws; otherwise it returns the service's response for the fromKey in params[0].
         */
        protected FeedDetailResponseEntity fetchFeedDetail(String... params) {

            FeedService feedService = SyncApiManager.getInstance().getFeedService();
            FeedDetailResponseEntity responseEntity = null;

            try {
                String accessToken = ModelManager.getInstance(Email.instance).getAccountModel().getAccessToken();
                if (!TextUtils.isEmpty(accessToken)) {
                    responseEntity = feedService.getFeedDetail(accessToken, new FeedDetailRequestEntity(params[0]));
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return responseEntity;
        }

        /**
         * Called from onPostExecute on the UI thread. A null result becomes an entity with status
         * 12, so the handler always receives a non-null object; the handler ignores it because
         * only status 1 updates the screen, and the cached text stays.
         */
        protected void deliverResult(FeedDetailResponseEntity entity) {
            super.onPostExecute(entity);
            final Message msg = new Message();
            msg.what = MSG_FEED_DETAIL;
            if (entity == null) {
                entity = new FeedDetailResponseEntity();
                // no response: mark as failed
                entity.setStatus(12);
            }
            msg.obj = entity;
            handler.sendMessage(msg);
        }
    }
}
