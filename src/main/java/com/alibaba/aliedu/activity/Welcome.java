/*
 * Launch screen that decides where the app goes next. onCreate may first check DNS reachability,
 * which can block for about four seconds. On the first launch in the process, or on the first open
 * of a new day for the stored account, it then fetches feed guide items in GuideFetchTask, whose
 * result reaches mHandler as message 113 and opens FeedGuideActivity. Otherwise it starts mail
 * push and sync when EAS is supported, starts the contacts lookup service, and after a one-second
 * pause on first launch calls routeToNextScreen on the UI thread, which opens the home page, guide
 * or login screen and finishes.
 */
package com.alibaba.aliedu.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.alibaba.aliedu.Controller;
import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.ToastUtils;
import com.alibaba.aliedu.activity.feed.FeedGuideActivity;
import com.alibaba.aliedu.activity.setup.ProviderUtil;
import com.alibaba.aliedu.activity.setup.SetupUtil;
import com.alibaba.aliedu.connect.ApiUrls;
import com.alibaba.aliedu.contacts.common.ContactsAccountManager;
import com.alibaba.aliedu.guesturelock.LockManager;
import com.alibaba.aliedu.guide.GuideActivity;
import com.alibaba.aliedu.login.LoginActivity;
import com.alibaba.aliedu.modle.AliEduAccountModel;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.newmessage.CommonInfo;
import com.alibaba.aliedu.push.syncapi.entity.feed.GuideItem;
import com.alibaba.aliedu.push.syncapi.entity.feed.GuideResponseEntity;
import com.alibaba.aliedu.push.syncapi.service.FeedService;
import com.alibaba.aliedu.push.syncapi.service.SyncApiManager;
import com.alibaba.aliedu.service.EmailContactsLookupService;
import com.alibaba.aliedu.service.EmailServiceUtils;
import com.alibaba.aliedu.util.AppForegroundStateManager;
import com.alibaba.aliedu.util.ComponentNames;
import com.alibaba.aliedu.util.TimeUtil;
import com.alibaba.aliedu.version.UpdateManager;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.android.emailcommon.utility.IntentUtilities;
import com.taobao.statistic.TBS;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * app 首页
 */
public class Welcome extends Activity implements LockManager.OnLockListener {
    /**
     * Path of the URI built by buildMailboxIntent and buildMailboxIntentByType.
     */
    public static final String MAILBOX_VIEW_PATH = "/view/mailbox";
    
    private static final String TAG = "Welcome";
    
    /**
     * Sleep step of the polling loop in checkDnsReachable; with the 4000 ms cap the loop sleeps at
     * most 16 times.
     */
    private static final int DNS_POLL_INTERVAL_MS = 250;
    
    /**
     * Static, so it outlives one Welcome instance and holds for the whole process; it is cleared
     * by the one-second delay in onCreate or by GuideFetchTask.onPostExecute, after which the
     * loading layout and the first-launch fetch rule no longer apply.
     */
    private static boolean sFirstLaunch = true;
    
    private static boolean sFirstStart = true;
    
    /**
     * Cancelled in onStop.
     */
    private final EmailAsyncTask.TaskQueue mTaskTracker = new EmailAsyncTask.TaskQueue();
    
    private UpdateManager mUpdateManager = null;
    
    private UpdateManager mPendingUpdateManager = null;
    
    /**
     * Name passed to each TBS.Page call; it is set in onCreate before TBS.Page.create, so the
     * later lifecycle calls report the same page.
     */
    private String mPageName = "";
    
    /**
     * Created on the thread that builds the activity, so handleMessage runs there; only message
     * 113, sent by GuideFetchTask.onPostExecute, is acted on.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 113:
                    try {
                        // The cast is unchecked; a wrong type or any other exception in this block
                        // is caught below and leaves enterFeedFlag false.
                        ArrayList<GuideItem> items = (ArrayList<GuideItem>) msg.obj;
                        mGuideItems = items;
                        if (items != null && items.size() > 0) {
                            // A non-empty list opens the feed guide only once per instance; a
                            // repeated message after enterFeedFlag is true does nothing.
                            if (!enterFeedFlag) {
                                FeedGuideActivity.start(Welcome.this, mGuideItems);
                                enterFeedFlag = true;
                                Welcome.this.finish();
                            }
                        } else {
                            // An empty or null list still opens the feed guide and closes this
                            // screen, but leaves enterFeedFlag false.
                            FeedGuideActivity.start(Welcome.this, mGuideItems);
                            enterFeedFlag = false;
                            Welcome.this.finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        enterFeedFlag = false;
                    }
                    
                    break;
                
                default:
                    break;
            }
        }
    };
    
    /**
     * Message type read from the launching intent in onCreate; openHomePage uses it to choose
     * which extras to forward.
     */
    private int mNewMessageType;
    
    private ArrayList<GuideItem> mGuideItems;
    
    /**
     * Set true once the feed guide is opened from a non-empty list; the delayed routing in
     * onCreate skips routeToNextScreen while it is true.
     */
    private boolean enterFeedFlag;
    
    /**
     * Opens this screen with the restart-app intent that IntentUtilities builds for Welcome.
     */
    public static void start(Activity activity) {
        Intent it = IntentUtilities.createRestartAppIntent(activity, Welcome.class);
        activity.startActivity(it);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so the foreground state manager sees this activity
        // only while it is started.
        AppForegroundStateManager.getInstance().register(this);
    }
    
    /**
     * Builds an intent that opens the mailbox view with the given parameters.
     */
    public static Intent buildMailboxIntent(String fromName, String fromEmail,
            String toName, String toEmail, int newMessageType) {
        // Each setter adds one value to the URI, which is then wrapped in a view intent; these are
        // the values that onCreate and openHomePage read back with the matching IntentUtilities
        // getters.
        Uri.Builder builder = IntentUtilities.createActivityIntentUrlBuilder(MAILBOX_VIEW_PATH);
        IntentUtilities.setChatFromName(builder, fromName);
        IntentUtilities.setChatFromEmail(builder, fromEmail);
        IntentUtilities.setChatToName(builder, toName);
        IntentUtilities.setChatToEmail(builder, toEmail);
        IntentUtilities.setNewMessageType(builder, newMessageType);
        return IntentUtilities.createViewIntent(builder.build());
    }
    
    /**
     * Same URI path, carrying only the domain and the message type; openHomePage reads the domain
     * back for notice messages.
     */
    public static Intent buildMailboxIntentByType(String domain, int newMessageType) {
        Uri.Builder builder = IntentUtilities.createActivityIntentUrlBuilder(MAILBOX_VIEW_PATH);
        IntentUtilities.setDomain(builder, domain);
        IntentUtilities.setNewMessageType(builder, newMessageType);
        return IntentUtilities.createViewIntent(builder.build());
    }
    
    public static void startWithId(Activity activity, long mailboxId) {
        start(activity);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mPageName = ComponentNames.simplifyName(Welcome.class.getSimpleName());
        TBS.Page.create(mPageName);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Email.initialized = false;
        
        // The guide date is kept per account: the key is "guide_data" plus the account string and
        // the value is today's date from TimeUtil, so a stored value that differs from today means
        // the first open of the day for that account.
        String account = ModelManager.getInstance(this).getAccountModel()
                .getDataString("account");
        String currentDate = TimeUtil.formatDateYmd(this, System.currentTimeMillis());
        SharedPreferences preferences = getSharedPreferences("sp_guide", MODE_PRIVATE);
        String oldData = preferences.getString("guide_data" + account, "");
        // First launch in this process: show the loading layout and record today's date, then
        // fetch the guide only if DNS resolves; the date is stored even when it does not, so a
        // later launch the same day skips the fetch.
        if (sFirstLaunch) {
            try {
            	setContentView(R.layout.welcome_loading);
            } catch (Exception e) {
                // continue without the loading layout
            }
            
            if (!currentDate.equals(oldData)) {
                preferences.edit().putString("guide_data" + account, currentDate).apply();
                
            }
            // checkDnsReachable runs on the UI thread and can block it for about four seconds;
            // returning here skips the service start-up and routing below, leaving navigation to
            // mHandler.
            if (checkDnsReachable()) {
                new GuideFetchTask().execute();
                return;
            }
        } else if (!currentDate.equals(oldData) && checkDnsReachable()) {
            new GuideFetchTask().execute();
            preferences.edit().putString("guide_data" + account, currentDate)
                    .apply();
            return;
        }
        
        // Mail push runs on its own thread because it queries the content provider; the sync
        // service is started right away on the UI thread.
        if (ProviderUtil.isEasSupported(this)) {
            // start sync mail push
            new Thread(new Runnable() {
                
                @Override
                public void run() {
                    Log.d(TAG, " -----open sync mailpush----------");
                    // Takes the id of the first mailbox whose type is 68; with no row the id stays
                    // -1 and is still passed to restoreMailboxWithId.
                    Cursor cursor = getContentResolver().query(Mailbox.CONTENT_URI,
                            Mailbox.ID_PROJECTION, "type=68", null,
                            null);
                    long mailbox_id = -1L;
                    try {
                        if (cursor.moveToNext()) {
                            mailbox_id = cursor.getLong(0);
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    Mailbox mailbox = Mailbox.restoreMailboxWithId(Welcome.this, mailbox_id);
                    Controller.getInstance(Welcome.this).startMailPush(mailbox);
                }
            }).start();
            
            EmailServiceUtils.startSyncService(this);
        }
        
        startService(new Intent(this, EmailContactsLookupService.class));
        
        // Read before the delayed routing so openHomePage can forward chat or notice details.
        mNewMessageType = IntentUtilities.getNewMessageType(getIntent());
        
        EmailAsyncTask.runAsyncParallel(new Runnable() {
            
            @Override
            public void run() {
                // Only the first launch waits one second, keeping the loading layout on screen;
                // later launches route at once. An interrupt skips clearing the flag.
                if (sFirstLaunch) {
                    try {
                        Thread.sleep(1000);
                        sFirstLaunch = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Routing touches the UI and starts activities, so it is posted back to the main
                // thread.
                runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        if (!enterFeedFlag) {
                            routeToNextScreen();
                        }
                    }
                });
                
            }
        });
    }
    
    @Override
    protected void onStop() {
        // Tasks queued on mTaskTracker are cancelled here, so they do not outlive the visible
        // activity.
        releaseResources();
        mTaskTracker.cancelAll();
        super.onStop();
        AppForegroundStateManager.getInstance().unregister(this);
    }
    
    @Override
    public void finish() {
        super.finish();
    }
    
    @Override
    protected void onDestroy() {
        if (mUpdateManager != null) {
            mUpdateManager = null;
        }
        
        if (mPendingUpdateManager != null) {
            mPendingUpdateManager = null;
        }
        
        super.onDestroy();
        TBS.Page.destroy(mPageName);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        TBS.Page.enter(mPageName);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        TBS.Page.leave(mPageName);
    }
    
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }
    
    private void releaseResources() {
        
    }
    
    private boolean isGuideNeeded() {
        // Defaults to true, so the guide screen shows until false is stored under isNeedGuide.
        return getSharedPreferences("Email", MODE_PRIVATE).getBoolean("isNeedGuide", true);
    }
    
    private void routeToNextScreen() {
        // The account path needs at least one local account and neither relogin flag set;
        // otherwise the user goes to the guide or the login screen.
        if (EmailContent.count(this, Account.CONTENT_URI) != 0
                && !AliEduAccountModel.isDelAccountToReLogin()
                && !AliEduAccountModel.isLockToRelogin()) {
            // has at least one local account
            com.alibaba.aliedu.contacts.model.Account mAccount = ContactsAccountManager.getCurrentAccount(this);
            // A local account exists but the contacts layer has no current account: flag relogin,
            // tell the user and close.
            if (mAccount == null) {
                // 原来有账号,但是新账号中没有
                AliEduAccountModel.delAccountToReLogin(this);
                ToastUtils.show(R.string.edu_no_account_role_user_reminder);
                this.finish();
            } else {
                // Status 2 goes straight to the home page; other statuses do too unless an account
                // deletion is in progress.
                if (mAccount.getAccountStatus() == 2) {
                    openHomePage();
                } else {
                    if (Controller.getInstance(this).isDeletingAccount()) {
                        Toast.makeText(this,
                                getResources().getString(R.string.deleting_account),
                                Toast.LENGTH_LONG).show();
                        // This Handler binds to the main looper, so the flag is cleared 60 seconds
                        // later even though this activity finishes now; while it stays set, this
                        // branch repeats on each launch.
                        Handler cleanHandler = new Handler();
                        cleanHandler.postDelayed(new Runnable() {
                            
                            @Override
                            public void run() {
                                Controller.getInstance(Welcome.this).setDeletingAccount(false);
                            }
                        }, 60000);
                        finish();
                    } else {
                        openHomePage();
                    }
                }
            }
        } else {
            if (isGuideNeeded()) {
                GuideActivity.start(this);
            } else {
                // Pre-fills login with the last account used.
                LoginActivity.start(this, null, SetupUtil.getLastLoginAccount());
            }
            finish();
        }
    }
    
    private void openHomePage() {
        // Clears the relogin flag so the next routeToNextScreen does not take the relogin path.
        AliEduAccountModel.setDelAccountToReLogin(false);
        Intent intent = IntentUtilities.createRestartAppIntent(this, HomePageActivity.class);
        
        // Chat and service messages forward the sender and recipient names and emails under plain
        // string keys, notices forward the domain, and other types add nothing.
        if (CommonInfo.TYPE_CHAT == mNewMessageType
                || CommonInfo.TYPE_SERVICE == mNewMessageType) {
            Intent extraIntent = getIntent();
            intent.putExtra(CommonInfo.EXTRA_NEW_MESSAGE_TYPE, mNewMessageType);
            intent.putExtra("chat_from_name",
                    IntentUtilities.getChatFromName(extraIntent));
            intent.putExtra("chat_from_email",
                    IntentUtilities.getChatFromEmail(extraIntent));
            intent.putExtra(
                    "chat_to_name",
                    IntentUtilities.getChatToName(extraIntent));
            intent.putExtra(
                    "chat_to_email",
                    IntentUtilities.getChatToEmail(extraIntent));
        } else if (CommonInfo.TYPE_NOTICE == mNewMessageType) {
            Intent extraIntent = getIntent();
            intent.putExtra(CommonInfo.EXTRA_NEW_MESSAGE_TYPE, mNewMessageType);
            intent.putExtra("domain",
                    IntentUtilities.getDomain(extraIntent));
        }
        startActivity(intent);
        finish();
    }
    
    @Override
    public void onLockStart() {
        Log.d(TAG, "onUnLocked");
        // Starting the lock flow opens the home page directly.
        openHomePage();
    }
    
    @Override
    public void onLockCleared() {
        
    }
    
    @Override
    public void onLockUpdated() {
        
    }
    
    @Override
    public void onLockEnded() {
        
    }
    
    /**
     * Synchronized, so only one caller runs the polling loop at a time. It starts DnsCheckTask,
     * then polls mDnsResolved every 250 ms until it is true or 4000 ms have passed; an interrupt
     * ends the wait early. If it is still unresolved, the task is cancelled with interruption and
     * false is returned.
     */
    private synchronized boolean checkDnsReachable() {
        int waited = 0;
        
        DnsCheckTask RemoteDns = new DnsCheckTask();
        RemoteDns.execute();
        
        try {
            while (!mDnsResolved && (waited < 4000)) {
                Thread.sleep(DNS_POLL_INTERVAL_MS);
                waited += DNS_POLL_INTERVAL_MS;
            }
        } catch (InterruptedException e) {
        }
        
        if (!mDnsResolved) {
            Log.d("resolveDns", "cancelling");
            RemoteDns.cancel(true);
            Log.d("resolveDns", "cancelled");
        }
        
        return mDnsResolved;
    }
    
    /**
     * Volatile because DnsCheckTask writes it on a background thread while checkDnsReachable polls
     * it on the calling thread.
     */
    private volatile boolean mDnsResolved = false;
    
    private class DnsCheckTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                Log.d("RemoteDnsCheck", "starting");
                // Reset at the start of each run so a result from an earlier check does not carry
                // over.
                mDnsResolved = false;
                // An unresolvable name throws UnknownHostException, leaving the flag false. The
                // host looked up is the server of the setting, else the code's own.
                String server = System.getProperty(ApiUrls.SERVER_PROPERTY);
                InetAddress x = InetAddress.getByName(server == null || server.trim().length() == 0
                        ? "www.taobao.com" : Uri.parse(server.trim()).getHost());
                if (x != null) {
                    Log.d("RemoteDnsCheck", "got addr");
                    mDnsResolved = true;
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
    
    /**
     * The result is never null: it is an empty list on an I/O or URI error, a status other than 1,
     * or a missing item list.
     */
    class GuideFetchTask extends AsyncTask<Void, Void, ArrayList<GuideItem>> {
        @Override
        protected ArrayList<GuideItem> doInBackground(Void... unused) {
            FeedService feedService = SyncApiManager.getInstance().getFeedService();
            ArrayList<GuideItem> items = new ArrayList<>();
            try {
                GuideResponseEntity guideResponseEntity = feedService.getGuide(ModelManager.getInstance(
                        Email.instance).getAccountModel().getAccessToken());
                if (guideResponseEntity != null
                        && guideResponseEntity.getStatus() == 1) {
                    if (guideResponseEntity.getGuideItems() != null) {
                        items = (ArrayList<GuideItem>) guideResponseEntity.getGuideItems();
                    }
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            return items;
        }
        
        @Override
        protected void onPostExecute(final ArrayList<GuideItem> items) {
            super.onPostExecute(items);
            // Clears the first-launch flag before handing the items to mHandler as message 113, so
            // the next Welcome in this process applies the once-a-day rule.
            sFirstLaunch = false;
            Message msg = new Message();
            msg.what = 113;
            msg.obj = items;
            mHandler.sendMessage(msg);
            
        }
    }
}
