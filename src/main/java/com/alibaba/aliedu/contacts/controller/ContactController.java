package com.alibaba.aliedu.contacts.controller;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.setup.SetupUtil;
import com.alibaba.aliedu.chat.util.FileStorage;
import com.alibaba.aliedu.contacts.common.AvatarBitmapFactory;
import com.alibaba.aliedu.contacts.common.BitmapCompressor;
import com.alibaba.aliedu.contacts.common.ContactHttpHelper;
import com.alibaba.aliedu.contacts.common.ContactsAccountManager;
import com.alibaba.aliedu.contacts.common.ContactsApiConstants;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.contacts.model.AccountSender;
import com.alibaba.aliedu.contacts.model.ContactExtend;
import com.alibaba.aliedu.contacts.model.ContactItemRequest;
import com.alibaba.aliedu.contacts.model.ContactUpdateRequestModel;
import com.alibaba.aliedu.contacts.model.ContactViewModel;
import com.alibaba.aliedu.contacts.model.DownloadAttachmentRequestModel;
import com.alibaba.aliedu.contacts.model.Folder;
import com.alibaba.aliedu.contacts.model.GetMemberRequestModel;
import com.alibaba.aliedu.contacts.model.Group;
import com.alibaba.aliedu.contacts.model.GroupCreateRequestModel;
import com.alibaba.aliedu.contacts.model.GroupInviteRequestModel;
import com.alibaba.aliedu.contacts.model.GroupNameModifyRequestModel;
import com.alibaba.aliedu.contacts.model.GroupOperateBaseRequestModel;
import com.alibaba.aliedu.contacts.model.GroupPushModel;
import com.alibaba.aliedu.contacts.model.GroupRemoveMemberRequestModel;
import com.alibaba.aliedu.contacts.model.GroupViewModel;
import com.alibaba.aliedu.contacts.model.PhotoGetModel;
import com.alibaba.aliedu.contacts.model.PhotoPostModel;
import com.alibaba.aliedu.contacts.model.RelationKeyValue;
import com.alibaba.aliedu.contacts.model.RoleChangeRequestModel;
import com.alibaba.aliedu.contacts.model.RoleModel;
import com.alibaba.aliedu.contacts.model.StudentParentRelation;
import com.alibaba.aliedu.contacts.model.SubscribeModel;
import com.alibaba.aliedu.contacts.model.SyncRequestModel;
import com.alibaba.aliedu.contacts.provider.ContactsDatabaseHelper;
import com.alibaba.aliedu.contacts.provider.ContactsProvider;
import com.alibaba.aliedu.contacts.provider.MimeTypeContract;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.modle.OpenApiInfo;
import com.alibaba.aliedu.push.syncapi.helper.HttpHelper;
import com.alibaba.aliedu.util.LogUtil;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.service.GANServiceProxy;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.novoda.imageloader.core.ImageManager;
import com.novoda.imageloader.core.LoaderSettings;
import com.novoda.imageloader.core.OnBitmapLoadedListener;
import com.novoda.imageloader.core.bitmap.shape.ShapeSquare;
import com.novoda.imageloader.core.cache.LruBitmapCache;
import com.novoda.imageloader.core.file.LimitedSizeFileManager;
import com.novoda.imageloader.core.model.ImageTagFactory;
import com.taobao.statistic.TBS;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Work arrives two ways: prioritized tasks run one at a time by the worker thread in run(), while
 * add, update and upload calls go straight to the executor and may run in parallel with it and
 * with each other.
 *
 * Runs contact and attachment operations against the server and the local contacts provider. Each
 * public method hands its work to the executor and returns at once. Results reach callers through
 * ContactControllerCallback listeners, usually as a toast message.
 *
 * Loads contact photos, album covers and composite group avatars through the shared ImageManager,
 * and downloads or preloads raw images on its own thread pool.
 *
 * Loads contacts, groups and accounts from the content provider and keeps accounts and groups
 * cached in memory. Loaders run on a pool thread and report through ContactControllerCallback,
 * while taskQueue orders PrioritizedTask entries.
 *
 * Holds in-memory lookups keyed by email or account id. Most readers rebuild a cache only when it
 * is empty, so a cache that is already filled is reused until something refills it.
 *
 * Provides an API for sync contacts
 *
 * Singleton-style controller that syncs contact groups with the server and keeps the local
 * provider tables for accounts, groups and members up to date.
 *
 * Manages contact sync and contact detail requests.
 */
public class ContactController implements Runnable {
    public static final int MAX_RETRY_COUNT = 5;
    public final static int MAX_BATCH_SIZE = 40;
    private static final String TAG = "ContactController";
    private static final String SYNC_PREF_NAME = "sp_contact_sync";
    private static final String DOMAIN_KEY_PREF = "sp_domain_key";
    private static final String SP_GROUP_KEY = "sp_group_key";
    private static final String MEMBER_KEY = "sp_member_key";

    private static final int STATUS_UNPROCESSABLE = 422;
    private static final int STATUS_MISDIRECTED_REQUEST = 421;
    /**
     * The singleton ContactController instance.
     */
    private static ContactController instance;
    private Uri accountUri;
    private Uri groupUri;
    private Uri memberUri;
    private Uri contactUri;
    private LoaderSettings loaderSettings;
    private ImageManager imageManager;
    private ImageTagFactory imageTagFactory;
    private int pendingCount;
    private int pendingCount2;
    private HashMap<String, String> accountNameByEmail; // accounts[email]
    private HashMap<Long, String> accountNameById;
    private HashMap<String, RoleModel> roleByEmail; // roles[email]
    /**
     * Each value is a semicolon-separated list of account ids, such as "3;7;", and readers split
     * it on ";".
     */
    private HashMap<String, String> accountIdsByEmail; // accountIds[email]
    private HashMap<String, GroupViewModel> groupByKey; // groups[email + accountId]
    private HashMap<String, Account> accounts;
    private ArrayList<Long> groupIds;
    private HashMap<String, AccountSender> senderCache; // email[AccountSender]
    private Context context; // our parent context
    private Thread workerThread;
    private boolean running;
    /**
     * Copy-on-write lets listeners be added or removed from any thread while another thread
     * iterates the set.
     */
    private Set<ContactControllerCallback> listeners = new CopyOnWriteArraySet<ContactControllerCallback>();
    /**
     * A cached pool starts a new thread whenever none is idle, so concurrent add, update and
     * upload calls are not serialized against each other.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    static AtomicInteger sequenceCounter = new AtomicInteger(0);

    /**
     * Task gets a sequence number so that tasks that are equal in priority can
     * be run in FIFO order
     */
    static class PrioritizedTask implements Comparable {
        /**
         * The sequence is taken when the task is built, not when it is queued, so a failed task
         * put back later keeps its old number and runs ahead of newer tasks of the same priority.
         */
        int sequence = ContactController.sequenceCounter.getAndIncrement();
        public Runnable task;
        public ContactControllerCallback parent;
        public String key;
        boolean highPriority;

        @Override
        public int compareTo(Object another) {
            return comparePriority((PrioritizedTask) another);
        }

        public int comparePriority(PrioritizedTask another) {
            // High-priority tasks sort first; otherwise the lower sequence wins, e.g. two normal
            // tasks with sequence 3 and 7 give 3 - 7 = -4, so 3 runs first.
            return (another.highPriority && !highPriority) ? 1
                    : ((!another.highPriority && highPriority) ? -1 : sequence
                            - another.sequence);
        }
    }

    /**
     * The priority queue uses comparePriority, so take() returns the highest-priority, oldest task
     * rather than the first one put in.
     */
    private BlockingQueue<PrioritizedTask> taskQueue = new PriorityBlockingQueue<PrioritizedTask>();
    private HashMap<String, String> displayNameByEmail = new HashMap<>(); // displayName[email]
    /**
     * Entries can vanish once no strong reference to their URL string remains, so a preloaded
     * image is not guaranteed to be found later.
     */
    private WeakHashMap<String, Bitmap> bitmapCache = new WeakHashMap<String, Bitmap>();
    int pageIndex = 1;
    /**
     * Index 4 must stay default_email, because the loaders read the email by position.
     */
    private String[] contactColumns = {"display_name", "sort_key", "account_type", "group_type", "default_email",
            "mobile_phone", "mobile_visiable", "school_name", "title", "user_type", "display_name_source",
            "account_id", "sourceid"};
    int refCount = 1;
    private static final int FOLDER_TYPE_CODE = 421;
    
    private int retryCount ;
        private Uri dataUri;

    /**
     * The context from the first call is kept for the life of the singleton; later calls get the
     * same instance whatever context they pass.
     */
    public static synchronized ContactController getInstance(Context context) {
        if (instance == null) {
            instance = new ContactController(context);
        }
        return instance;
    }

    public boolean isRunning() {
        return running;
    }

    public Set<ContactControllerCallback> getListeners() {
        return listeners;
    }

    /**
     * Returns a fresh set that is empty for a null listener, so the "for each callback" loops
     * below simply run zero times when no callback was given.
     */
    public Set<ContactControllerCallback> asListenerSet(
            final ContactControllerCallback listener) {
        Set<ContactControllerCallback> set = new HashSet<ContactControllerCallback>();
        if (listener != null) {
            set.add(listener);
        }
        return set;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        while (true) {
            String commandCode = null;
            try {
                // take() blocks until a task is queued, so this loop idles without spinning.
                final PrioritizedTask task = taskQueue.take();
                if (task != null) {
                    commandCode = task.key;
                    Log.v(TAG, "Running "
                            + (task.highPriority ? "Foreground"
                                    : "Background") + " command '"
                            + task.key + "', seq = " + task.sequence);
                    running = true;
                    try {
                        task.task.run();
                    } catch (Exception e) {
                        // Failed task is queued again after 30 seconds
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    sleep(30 * 1000);
                                    taskQueue.put(task);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                    }

                    // Only the task's own parent is told, not the registered listeners, and it is
                    // told even when the task threw; the flag is true while more tasks are
                    // waiting.
                    for (ContactControllerCallback callback : asListenerSet(task.parent)) {
                        callback.controllerCommandCompleted(!taskQueue
                                .isEmpty());
                    }
                }
            } catch (Exception ie) {
                Log.e(TAG, "Error running command " + commandCode + " error="
                        + ie);
            }
        }
    }
    
    private ContactController(Context context) {
        this.context = context;
        // Thumbnail edge of 40 density-independent pixels converted to pixels and truncated, e.g.
        // density 1.5 gives 60 and density 2.75 gives 110.
        pendingCount2 = (int) (40.0F * Email.getDensity());
        accountUri = Uri.withAppendedPath(ContactsProvider.CONTENT_URI,
                "accounts");
        groupUri = Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "groups");
        memberUri = Uri.withAppendedPath(ContactsProvider.CONTENT_URI,
                "raw_contacts");
        contactUri = Uri.withAppendedPath(ContactsProvider.CONTENT_URI,
                "view_raw_contacts");
        loaderSettings = new LoaderSettings.SettingsBuilder()
                .withCacheManager(new LruBitmapCache(context, new ShapeSquare()))
                .withShape(new ShapeSquare()).build(context);
        loaderSettings.setFileManager(new LimitedSizeFileManager(loaderSettings));
        imageManager = new ImageManager(context, loaderSettings);
        imageTagFactory = createImageTagFactory();

        accountNameByEmail = new HashMap<String, String>();
        accountNameById = new HashMap<Long, String>();
        roleByEmail = new HashMap<String, RoleModel>();
        accountIdsByEmail = new HashMap<String, String>();
        groupByKey = new HashMap<String, GroupViewModel>();
        accounts = new HashMap<String, Account>();
        groupIds = new ArrayList<Long>();
        senderCache = new HashMap<String, AccountSender>();
        // syncAll runs on the calling thread, before the worker thread exists to take queued
        // tasks.
        syncAll();
        workerThread = new Thread(this);
        workerThread.start();
    }

    
    private ImageTagFactory createImageTagFactory() {
        final ImageTagFactory imageTagFactory = ImageTagFactory.newInstance();
        // Thumbnails are square, using the density-scaled edge computed in the constructor.
        imageTagFactory.setHeight(pendingCount2);
        imageTagFactory.setWidth(pendingCount2);
        imageTagFactory.setDefaultImageResId(R.drawable.edu_default_photo);
        imageTagFactory.setErrorImageId(R.drawable.edu_default_photo);
        imageTagFactory.setSaveThumbnail(true);

        return imageTagFactory;
    }

    public void addListener(ContactControllerCallback listener) {
        listeners.add(listener);
    }

    public void removeListener(ContactControllerCallback listener) {
        listeners.remove(listener);
    }

    
    /**
     * Returns at once; the insert and the following upload run on an executor thread, and
     * callbacks are invoked from that thread.
     */
    public void addContact(final Account account, final ContentValues contact,
            final ArrayList<ContentValues> values,
            final ContactControllerCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                addContactInternal(account, contact, values, callback);
            }
        });
    }

    public void updateContact(final long accountId, final long contactId,
            final ContentValues contact,
            final ArrayList<ContentValues> values,
            final ContactControllerCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                replaceContactData(accountId, contactId, contact, values,
                        callback);
            }
        });
    }

    private void replaceContactData(long accountId, long contactId,
            ContentValues contact, ArrayList<ContentValues> values,
            ContactControllerCallback callback) {
        // Order matters in this batch: the contact row is updated, every existing data row is
        // deleted, then the new rows are inserted, so the inserts are not removed by the delete.
        ArrayList<ContentProviderOperation> operations = 
                new ArrayList<ContentProviderOperation>();
        operations.add(ContentProviderOperation
                .newUpdate(
                                Uri.withAppendedPath(
                                                ContactsProvider.CONTENT_URI,
                                                "raw_contacts"))
                .withValues(contact)
                .withSelection("_id=" + contactId, null)
                .build());
        Uri dataUri = Uri.withAppendedPath(
                ContactsProvider.CONTENT_URI,
                "data");
        operations.add(ContentProviderOperation.newDelete(dataUri)
                .withSelection("raw_contact_id=" + contactId, null).build());
        for (ContentValues value : values) {
            // The caller's ContentValues are changed in place to point at this contact.
            value.put("raw_contact_id", contactId);
            operations.add(ContentProviderOperation.newInsert(dataUri)
                    .withValues(value).build());
        }
        // Batch failures are only logged; the upload and the completion callback below still run.
        try {
            context.getContentResolver().applyBatch(
                    "com.alibaba.aliedu.provider.contacts", operations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        // The upload and the callback run only when a callback was passed, once for it.
        for (ContactControllerCallback cb : asListenerSet(callback)) {
            uploadDirtyContacts(accountId,null);
            cb.addContactCompleted();
        }
    }

    private void addContactInternal(Account account, ContentValues contact,
            ArrayList<ContentValues> values,
            ContactControllerCallback callback) {
        // Started and completed are both reported on the executor thread, not the caller's.
        for (ContactControllerCallback cb : asListenerSet(callback)) {
            cb.addContactStarted();
        }
        applyContactBatch(account, contact, values);
        for (ContactControllerCallback cb : asListenerSet(callback)) {
            // A null account uploads the dirty rows of account id 0.
            uploadDirtyContacts((account != null ? account.getId() : 0L),null);
            cb.addContactCompleted();
        }
    }

    private void applyContactBatch(Account account, ContentValues contact,
            ArrayList<ContentValues> values) {
        try {
            context.getContentResolver().applyBatch(
                    "com.alibaba.aliedu.provider.contacts",
                    buildContactOperations(account, contact, values, 0));
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * The data inserts back-reference the result at position operateindex of the batch; in this
     * list the raw contact insert is at position 0, so operateindex must be 0, as
     * applyContactBatch passes.
     */
    private ArrayList<ContentProviderOperation> buildContactOperations(
            Account account, ContentValues contact,
            ArrayList<ContentValues> values, int operateindex) {
        Log.v("operateindex", "operateindex=" + operateindex);
        // Derived from operateindex, e.g. 0 gives group 1 and user type 0, 5 gives group 2 and
        // user type 1.
        contact.put("group_id", operateindex % 4 + 1);
        contact.put("user_type", operateindex % 2);
        ArrayList<ContentProviderOperation> operations = 
                new ArrayList<ContentProviderOperation>();

        contact.put("account_id", account == null ? 0L : 1L);
        operations.add(ContentProviderOperation
                .newInsert(
                                Uri.withAppendedPath(
                                                ContactsProvider.CONTENT_URI,
                                                "raw_contacts"))
                .withValues(contact).build());

        for (ContentValues value : values) {
            operations.add(ContentProviderOperation
                    .newInsert(
                                    Uri.withAppendedPath(
                                                    ContactsProvider.CONTENT_URI,
                                                    "data"))
                    .withValueBackReference("raw_contact_id", operateindex)
                    .withValues(value).build());

        }
        return operations;
    }


    public void setContactBlocked(long contactId, boolean isBlocked,
            final ContactControllerCallback callback) {
        ContentValues cv = new ContentValues();
        // 16: blacklisted contact, 14: regular contact
        cv.put("contact_type",(isBlocked ? 16 : 14));
        // Setting dirty queues the change for uploadDirtyContacts, but this method itself runs
        // synchronously on the caller and starts no upload.
        cv.put("dirty", true);
        context.getContentResolver().update(
                        Uri.withAppendedPath(ContactsProvider.CONTENT_URI,
                                        "raw_contacts"), cv,
                        "_id=" + contactId, null);
        for (ContactControllerCallback cb : asListenerSet(callback)) {
            cb.operateCompletedToast((isBlocked ? context
                    .getString(R.string.contact_black_user_ok) : context
                    .getString(R.string.contact_unblack_ok)));
        }
    }

    public void markContactDeleted(long accountId, long contactId,
            final ContactControllerCallback callback) {
        ContentValues cv = new ContentValues();
        // The row is only flagged; uploadDirtyContacts later either removes it locally, if it
        // never reached the server, or sends it as a deletion.
        cv.put("deleted", true);
        cv.put("dirty", true);
        context.getContentResolver().update(Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "raw_contacts"), cv, "_id=" + contactId, null);
        for (ContactControllerCallback cb : asListenerSet(callback)) {
            uploadDirtyContacts(accountId,null);
            cb.operateCompletedToast(context.getString(R.string.contact_delete_ok));
        }
    }

    /**
     * The lock covers only handing the job to the executor; two uploads can still run at the same
     * time and send the same dirty rows.
     */
    public synchronized void uploadDirtyContacts(final long accountId,
            final ContactControllerCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Uri contactUri = Uri.withAppendedPath(
                        ContactsProvider.CONTENT_URI,
                        "raw_contacts");
                Uri dataUri = Uri.withAppendedPath(
                                ContactsProvider.CONTENT_URI,
                                "view_data");
                Cursor cursor = context
                        .getContentResolver()
                        .query(contactUri,
                                        new String[] { "_id", "sort_key",
                                                "deleted", "sourceid" },
                                        "dirty=1 AND account_id=" + accountId,
                                        null, null);

                if (cursor != null && cursor.getCount() > 0) {// 有需要更新的联系人
                    // maps the index of each request entry to its local contact id
                    final HashMap<Integer, Long> contactIdsMap = new HashMap<Integer, Long>();
                    String contactSourceid;
                    ContactUpdateRequestModel requestModel = new ContactUpdateRequestModel();
                    String[] projection = new String[] { "_id",
                            "raw_contact_id", "is_primary", "data_version",
                            "mimetype", "display_name", "has_email_address",
                            "has_phone_number", "data1", "data2", "data3",
                            "data4", "data5", "data6", "data7", "data8",
                            "data9", "data10", "data11", "data12", "data13",
                            "data14", "data15", "sort_key", "is_user_contact",
                            "deleted", "contact_type", "default_email"};
                    // i counts only the requests actually added, so the key is the entry's
                    // position in the request list; rows skipped by continue take no position.
                    int i = 0;
                    while (cursor.moveToNext()) {
                        long contactId = cursor.getLong(cursor.getColumnIndex("_id"));
                        contactSourceid = cursor.getString(cursor.getColumnIndex("sourceid"));
                        boolean deleted = cursor.getInt(cursor.getColumnIndex("deleted")) == 1;
                        Cursor dataCursor = context
                                .getContentResolver()
                                .query(dataUri, projection, "raw_contact_id="
                                        + contactId, null, null);
                        if (dataCursor == null) {
                            continue;
                        }

                        // Operation code follows from sourceid and deleted: no sourceid gives 1, a
                        // sourceid gives 2, or 3 when the row is flagged deleted.
                        int oper;
                        String defaultEmail = null;
                        String nickName = null;
                        String defaultMobile = null;
                        String desc = null;
                        if (TextUtils.isEmpty(contactSourceid)) {
                            // 联系人在服务器上尚不存在
                            if (deleted) {
                                // A contact that never reached the server and is now deleted is
                                // removed locally with no request sent.
                                context.getContentResolver().delete(contactUri, "_id="+ contactId, null);
                                dataCursor.close();
                                continue;
                            } else {
                                oper = 1;
                                contactSourceid = null;
                            }
                        } else {
                            if (deleted) {
                                oper = 3;
                            } else {
                                oper = 2;
                            }
                        }
                        ArrayList<ContactExtend> contactExtend = new ArrayList<ContactExtend>();
                        while (dataCursor.moveToNext()) {
                            String mimeType = dataCursor.getString(dataCursor.getColumnIndex("mimetype"));
                            String data1 = dataCursor.getString(dataCursor.getColumnIndex("data1"));
                            String data2 = dataCursor.getString(dataCursor.getColumnIndex("data2"));
                            String data3 = dataCursor.getString(dataCursor.getColumnIndex("data3"));
                            String data4 = dataCursor.getString(dataCursor.getColumnIndex("data4"));
                            String data5 = dataCursor.getString(dataCursor.getColumnIndex("data5"));
                            boolean is_primary = dataCursor.getInt(dataCursor.getColumnIndex("is_primary")) == 1;
                            // Primary email and phone fill the default fields; other ones go to
                            // the extension list. Integer.parseInt throws on a null or non-numeric
                            // data2, and that exception leaves this runnable.
                            if (mimeType.equals("vnd.android.cursor.item/email_v2")) {
                                if (!is_primary) {
                                    contactExtend.add(new ContactExtend(
                                            mimeType, Integer.parseInt(data2),
                                            data1));
                                } else {
                                    defaultEmail = data1;
                                }
                            } else if (mimeType
                                    .equals("vnd.android.cursor.item/phone_v2")) {
                                if (!is_primary) {
                                    contactExtend.add(new ContactExtend(
                                            mimeType, Integer.parseInt(data2),
                                            data1));
                                } else {
                                    defaultMobile = data1;
                                }
                            } else if (mimeType
                                    .equals("vnd.android.cursor.item/name")) {
                                // For name rows the value sent is data3, not data1.
                                nickName = data3;
                            } else if (mimeType
                                    .equals("vnd.android.cursor.item/note")) {
                                desc = data1;
                            } else if (mimeType
                                    .equals("vnd.android.cursor.item/organization")) {
                                // For organization rows the value sent depends on data2: 4 takes
                                // data5, 5 takes data4, anything else keeps data1; data2 must be
                                // non-null here or equals throws.
                                if (data2.equals(Integer.toString(4))) {
                                    data1 = data5;
                                } else if (data2.equals(Integer.toString(5))) {
                                    data1 = data4;
                                }
                                contactExtend.add(new ContactExtend(mimeType,
                                        Integer.parseInt(data2), data1));
                            } else if (mimeType
                                    .equals("vnd.android.cursor.item/im")
                                    || mimeType
                                            .equals("vnd.android.cursor.item/date")
                                    || mimeType
                                            .equals("vnd.android.cursor.item/website")
                                    || mimeType
                                            .equals("vnd.android.cursor.item/postal-address_v2")
                                    || mimeType
                                            .equals("vnd.android.cursor.item/community")) {
                                // These types all send data5 as the value, with data2 parsed as
                                // the type.
                                contactExtend.add(new ContactExtend(
                                        mimeType, Integer.parseInt(data2),
                                        data5));
                            }
                        }

                        dataCursor.close();

                        // 14 is the same value setContactBlocked writes for a regular contact.
                        ContactItemRequest contact = new ContactItemRequest(oper, 14, contactSourceid, defaultEmail, nickName, defaultMobile, desc);
                        contact.setExtent(contactExtend);
                        if (contact != null) {
                            requestModel.contacts.add(contact);
                            contactIdsMap.put(i, contactId);
                            i++;
                        }
                    }
                    if (requestModel.contacts.size() > 0) {
                        ContactHttpHelper
                                .post(ContactHttpHelper.newTokenParams(requestModel
                                        .ToJson()), ContactsApiConstants
                                        .getConnectBaseUrl() + "/v1/items/update", new JsonHttpResponseHandler() {

                                    @Override
                                    public void onSuccess(int statusCode,
                                            JSONObject response) {
                                        super.onSuccess(statusCode, response);
                                        // Both the HTTP status and the body's resultCode must be
                                        // 200 before any row is updated.
                                        if (statusCode == HttpStatus.SC_OK) {
                                            try {
                                                if (response != null
                                                        && response.getInt("resultCode") == HttpStatus.SC_OK) {
                                                    Log.v("response_update",
                                                            "response_update="
                                                                    + response);
                                                    JSONObject dataObject = response
                                                            .optJSONObject("data");
                                                    if (dataObject != null
                                                            && dataObject
                                                                    .optJSONArray("contacts") != null
                                                            && dataObject
                                                                    .optJSONArray(
                                                                            "contacts")
                                                                    .length() > 0) {
                                                        JSONArray jsondArray = dataObject
                                                                .optJSONArray("contacts");
                                                        ContentValues contact = null;
                                                        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                                                        Uri contactUri = Uri
                                                                .withAppendedPath(
                                                                        ContactsProvider.CONTENT_URI,
                                                                        "raw_contacts");
                                                        for (int i = 0; i < jsondArray
                                                                .length(); i++) {
                                                            JSONObject jsonOject = jsondArray
                                                                    .getJSONObject(i);
                                                            int resultCode = jsonOject
                                                                    .getInt("resultCode");
                                                            if (jsonOject == null) {
                                                                continue;
                                                            }
                                                            // Relies on the response array listing results in
                                                            // the same order as the request, and being no
                                                            // longer, since a missing key unboxes null.
                                                            long contactId = contactIdsMap
                                                                    .get(i);
                                                            // Only entries reported as 200 get dirty cleared;
                                                            // others stay dirty and are sent again next time.
                                                            if (resultCode == HttpStatus.SC_OK) {
                                                                contact = new ContentValues();
                                                                contact.put(
                                                                        "dirty",
                                                                        false);
                                                                // optString yields an empty string for a missing
                                                                // key, so an absent name key is stored as an empty
                                                                // sort key rather than left unchanged.
                                                                contact.put(
                                                                        "short_sort_key",
                                                                        jsonOject
                                                                                .optString(
                                                                                        "nameInJianpin")
                                                                                .trim()
                                                                                .toLowerCase());
                                                                contact.put(
                                                                        "sort_key",
                                                                        jsonOject
                                                                                .optString(
                                                                                        "nameInPinyin")
                                                                                .trim()
                                                                                .toLowerCase());
                                                                // Storing the server's itemId turns a new contact
                                                                // into an update (code 2) on its next upload.
                                                                if (!TextUtils
                                                                        .isEmpty(jsonOject
                                                                                .optString("itemId"))) {
                                                                    contact.put(
                                                                            "sourceid",
                                                                            jsonOject
                                                                                    .optString("itemId"));
                                                                }
                                                                operations
                                                                        .add(ContentProviderOperation
                                                                                .newUpdate(
                                                                                        contactUri)
                                                                                .withValues(
                                                                                        contact)
                                                                                .withSelection(
                                                                                        "_id="
                                                                                                + contactId,
                                                                                        null)
                                                                                .build());
                                                            }
                                                        }
                                                        // The local updates are applied in one batch after
                                                        // the whole response is read; failures are only
                                                        // logged.
                                                        try {
                                                            context.getContentResolver().applyBatch(
                                                                    "com.alibaba.aliedu.provider.contacts",
                                                                    operations);
                                                        } catch (RemoteException e) {
                                                            e.printStackTrace();
                                                        } catch (OperationApplicationException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // Reported for every onSuccess, including a non-200 status
                                        // or a JSON error, so uploadCompleted alone does not mean
                                        // the rows were cleared.
                                        for (ContactControllerCallback cb : asListenerSet(callback)) {
                                            cb.uploadCompleted();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Throwable error,
                                            String content) {
                                        Log.v("response_update",
                                                "response_update error="
                                                        + error);
                                        int statusCode = getHttpStatusCode(error);
                                        // A retryable status refreshes the token and then reruns
                                        // the whole upload, which queries the dirty rows again.
                                        if (isRetryStatus(statusCode)) {
                                            ContactController.this.refreshToken2(new RefreshTokenListener() {

                                                @Override
                                                public void onTokenRefreshed(
                                                        boolean isOk) {
                                                    if(isOk){
                                                        uploadDirtyContacts(accountId, callback);
                                                    }else{
                                                        for (ContactControllerCallback cb : asListenerSet(callback)) {
                                                            cb.syncError();
                                                        }
                                                    }
                                                }

                                            });
                                        }else{
                                            for (ContactControllerCallback cb : asListenerSet(callback)) {
                                                cb.syncError();
                                            }
                                        }
                                    }

                                });
                    }
                } else {
                    // Nothing dirty (or no cursor) counts as a completed upload.
                    for (ContactControllerCallback cb : asListenerSet(callback)) {
                        cb.uploadCompleted();
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }

            }
        });

    }

    /**
     * Each sync runs on a thread from the cached pool. The lock covers only handing the task to
     * the executor.
     */
    public synchronized void fullSync(final Account account, final ContactControllerCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                syncRequest(account, callback, null, false);
            }
        });
    }

    /**
     * The same request path as fullSync, but it sends the stored request from the account instead
     * of building a new one.
     */
    public synchronized void deltaSync(final Account account, final ContactControllerCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                syncRequest(account, callback, account.getDateSet(), false);
            }
        });
    }

    /**
     * 从服务器同步联系人文件夹
     */
    public synchronized void syncRequest(final Account account, final ContactControllerCallback callback, final String
            responseMode, final boolean isRetry) {
        // Both null and "" select the full request. fullSync relies on this by passing null.
        final String model = TextUtils.isEmpty(responseMode) ? buildSyncRequest() : responseMode;
        Log.v("response", "response_model=" + responseMode);
        ContactHttpHelper.get(ContactHttpHelper.newTokenParams(model), ContactsApiConstants.getConnectBaseUrl() + "/v1/items/sync",
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, org.json.JSONObject response) {
                        super.onSuccess(statusCode, response);
                        Log.v("response", "response=" + response + " statuscode=" + statusCode);
                        boolean bSuccess = true;
                        ArrayList<Folder> unCompletedFolders = new ArrayList<Folder>();
                        // Both the HTTP status and resultCode must be 200. A missing or empty
                        // folders array also ends in syncError.
                        if (statusCode == 200 && response != null) {
                            try {
                                if (response.getInt("resultCode") == 200 && response.getJSONObject("data") != null
                                        && response.getJSONObject("data").getJSONArray("folders") != null
                                        && response.getJSONObject("data").getJSONArray("folders").length() > 0) {
                                    Map<Integer, String> folderSyncMap = new HashMap<Integer, String>();
                                    JSONObject cloudFolder = null;
                                    ArrayList<Folder> folders = new ArrayList<Folder>();
                                    int contactCount = 0;
                                    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                                    // A retry continues into rows written by an earlier pass, so
                                    // it must not wipe them. The wipe also occupies index 0, which
                                    // is why offsets start at 1 instead of 0 when it is present.
                                    if (!isRetry) {
                                        // Clears the local rows for folders 15, 16 and 17 so they
                                        // are rebuilt in full. Cloud contacts (type 14) are kept
                                        // here and reconciled item by item in parseFolderItems.
                                        operations.add(ContentProviderOperation.newDelete(Uri
                                                        .withAppendedPath(ContactsProvider.CONTENT_URI, "raw_contacts"))
                                                        .withSelection("account_id=1 AND (contact_type=16 OR contact_type=17 OR contact_type=15)"
                                                        , null).build());
                                    }
                                    JSONArray folders_array = response.getJSONObject("data").getJSONArray("folders");
                                    for (int i = 0; i < folders_array.length(); i++) {
                                        JSONObject sub = folders_array.getJSONObject(i);
                                        int contactType = sub.getInt("folderType");
                                        String syncKey = sub.optString("syncKey");
                                        boolean more = sub.optBoolean("more");
                                        // Folder 14 is not expanded here. Its items need an
                                        // insert-or-update check against local rows, which
                                        // parseFolderItems does once all other folders are queued.
                                        if (contactType != 14) {
                                            JSONArray items = sub.getJSONArray("items");
                                            if (items != null && items.length() > 0) {
                                                for (int j = 0; j < items.length(); j++) {
                                                    sub = items.getJSONObject(j);
                                                    ContentValues values = new ContentValues();
                                                    String contactName = sub.optString("name");
                                                    if (TextUtils.isEmpty(contactName)) {
                                                        // If name is empty, the display name falls back to
                                                        // the email. getString throws when email is missing,
                                                        // which sends the whole response to syncError and
                                                        // applies nothing.
                                                        contactName = sub.getString("email");
                                                    }
                                                    values.put("display_name",
                                                            contactName);
                                                    values.put("contact_type", contactType);
                                                    values.put("default_email", sub.getString
                                                            ("email"));

                                                    //初始化photo
                                                    String avatarAddr = sub.optString("avatarAddr");
                                                    //设置别名
                                                    if (contactType == 17) {
                                                        StringBuilder aliases = new StringBuilder();
                                                        JSONArray sub_aliases = sub.optJSONArray
                                                                ("aliases");
                                                        if (sub_aliases != null && sub_aliases.length() > 0) {
                                                            for (int ia = 0; ia < sub_aliases.length(); ia++) {
                                                                // Aliases are joined with ";" and no trailing
                                                                // separator. For example, ["a", "b"] becomes "a;b".
                                                                // An empty or missing list leaves alias_email unset.
                                                                aliases.append(sub_aliases.get(ia)
                                                                        .toString());
                                                                if (ia < sub_aliases.length() - 1) {
                                                                    aliases.append(";");
                                                                }
                                                            }
                                                            values.put("alias_email", aliases.toString());
                                                        }
                                                    }

                                                    if (!TextUtils.isEmpty(avatarAddr)) {
                                                        values.put("photo_file_id", avatarAddr);
                                                    }

                                                    ArrayList<ContentValues> dataValues = new ArrayList<ContentValues>();

                                                    ContentValues emailMimeValues = new ContentValues();
                                                    emailMimeValues.put("mimetype", "vnd.android.cursor.item/email_v2");
                                                    emailMimeValues.put("data1", sub.getString("email"));
                                                    emailMimeValues.put("data4", sub.getString("email"));
                                                    emailMimeValues.put("data2", 2);

                                                    ContentValues nameMimeValues = new ContentValues();
                                                    nameMimeValues.put("mimetype", "vnd.android.cursor.item/name");
                                                    nameMimeValues.put("data3", contactName);

                                                    // Only folder 15 contacts get data11 set to "$" on
                                                    // their name row.
                                                    if (contactType == 15) {
                                                        nameMimeValues.put("data11", "$");
                                                    }

                                                    dataValues.add(nameMimeValues);
                                                    dataValues.add(emailMimeValues);

                                                    // Back-reference offset for this contact's raw
                                                    // insert. Index 0 holds the wipe delete unless this
                                                    // is a retry, and every earlier contact added 3
                                                    // operations: a raw insert, a name row and an email
                                                    // row. For example, with no retry and 2 contacts
                                                    // already queued, the offset is 1 + 3 * 2 = 7.
                                                    // Adding or removing a data row here means changing
                                                    // the 3.
                                                    ArrayList<ContentProviderOperation> params = buildContactOperations(account, values, dataValues, (isRetry ? 0 : 1) + 3 * contactCount);
                                                    boolean isSuccess = operations.addAll(params);
                                                    contactCount++;
                                                    String operateInfo = "operateadd displayname=" + contactName + " , itemCounts=" + params.size() + " , add success=" + isSuccess + " , contactType=" + contactType;
                                                    Log.v("operateadd", operateInfo);
                                                }
                                            }
                                        }
                                        // Every folder in the response is recorded, including 14.
                                        // The checks below use this map to tell which folders came
                                        // back.
                                        folderSyncMap.put(contactType, syncKey);
                                        if (contactType == 15) {
                                            folders.add(new Folder(contactType, 10));
                                        } else if (contactType == 16) {
                                            folders.add(new Folder(contactType, 500));
                                        } else if (contactType == 17) {
                                            folders.add(new Folder(contactType));
                                        } else if (contactType == 14) {
                                            Folder folder = new Folder(syncKey, contactType, 50);
                                            folders.add(folder);
                                            if (more) {
                                                unCompletedFolders.add(folder);
                                            }
                                            // For type 14, the item loop above is skipped, so sub
                                            // still holds the folder object rather than its last
                                            // item.
                                            cloudFolder = sub;
                                        }
                                    }
                                    if (cloudFolder != null) {
                                        // The cloud folder's operations are appended after every
                                        // other folder's operations, so its offsets continue from
                                        // the same count. For example, with a retry and 4 earlier
                                        // contacts, the offset is 0 + 3 * 4 = 12.
                                        int beginNum = (isRetry ? 0 : 1) + 3 * contactCount;
                                        operations.addAll(parseFolderItems(cloudFolder, account, beginNum));
                                    }
                                    // With no retry, index 0 is always the wipe. Requiring more
                                    // than one operation keeps local contacts from being wiped
                                    // when the response produced nothing to write.
                                    if (operations.size() > 1) {
                                        try {
                                            // Folders absent from the response are re-added with
                                            // the default limits from buildSyncRequest. This keeps
                                            // the stored request listing all four folders, so the
                                            // limits in both places must stay in step.
                                            if (!folderSyncMap.containsKey(16)) {
                                                folders.add(new Folder(16, 500));
                                            }

                                            if (!folderSyncMap.containsKey(17)) {
                                                folders.add(new Folder(17));
                                            }

                                            if (!folderSyncMap.containsKey(15)) {
                                                folders.add(new Folder(15,
                                                        10));
                                            }

                                            // The request is saved only when the cloud folder came
                                            // back. It carries that folder's syncKey, and
                                            // deltaSync later sends account.getDateSet() as the
                                            // request body.
                                            if (folderSyncMap.containsKey(14)) {
                                                SyncRequestModel content = new SyncRequestModel();
                                                content.folders = folders;
                                                String sync_json = content.ToJson();
                                                operations.add(ContentProviderOperation.newUpdate(Uri
                                                                .withAppendedPath(ContactsProvider.CONTENT_URI,
                                                                        "accounts")).withValue("data_set", sync_json)
                                                        .withSelection("_id=1", null).build());
                                            }
                                            // A RemoteException or OperationApplicationException
                                            // from the batch turns this pass into syncError.
                                            context.getContentResolver()
                                                    .applyBatch("com.alibaba.aliedu.provider.contacts", operations);
                                        } catch (RemoteException e) {
                                            bSuccess = false;
                                            e.printStackTrace();
                                        } catch (OperationApplicationException e) {
                                            bSuccess = false;
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    bSuccess = false;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                bSuccess = false;
                            }
                        } else {
                            bSuccess = false;
                        }

                        // Only folder 14 can be marked unfinished. Once any page reports more,
                        // listeners get the follow-up request JSON instead of syncCompleted or
                        // syncError, even if this pass failed.
                        if (unCompletedFolders.size() > 0) {
                            SyncRequestModel syncRequestContent = new SyncRequestModel();
                            syncRequestContent.folders = unCompletedFolders;
                            for (ContactControllerCallback listener : asListenerSet(callback)) {
                                listener.syncUnCompleted(syncRequestContent.ToJson());
                            }

                        } else {
                            for (ContactControllerCallback listener : asListenerSet(callback)) {
                                if (bSuccess) {
                                    listener.syncCompleted();
                                } else {
                                    listener.syncError();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        Log.v("response", "response_error=" + error);
                        // Only statuses accepted by isRetryStatus lead to a token refresh. After a
                        // successful refresh, the call is repeated with the same mode and retry
                        // flag, so a continuation stays a continuation.
                        if (isRetryStatus(getHttpStatusCode(error))) {
                            refreshToken2(new RefreshTokenListener() {
                                @Override
                                public void onTokenRefreshed(boolean bResult) {
                                    if (bResult) {
                                        syncRequest(account, callback, responseMode, isRetry);
                                    } else {
                                        for (ContactControllerCallback listener : asListenerSet(callback)) {
                                            listener.syncError();
                                        }
                                    }
                                }
                            });
                        } else {
                            for (ContactControllerCallback listener : asListenerSet(callback)) {
                                listener.syncError();
                            }
                        }
                    }
                });
    }

    /**
     * This is the default full-sync request with per-folder limits: 15 gets 10, 16 gets 500, 17
     * gets no limit and 14 gets 50. The same limits are reused when missing folders are filled in
     * during syncRequest.
     */
    public String buildSyncRequest() {
        SyncRequestModel syncModel = new SyncRequestModel();
        Folder enterpriseFolder = new Folder(15, 10);
        Folder blackFolder = new Folder(16, 500);
        Folder commerFolder = new Folder(17);
        Folder cloudFolder = new Folder(14, 50);
        syncModel.folders.add(blackFolder);
        syncModel.folders.add(enterpriseFolder);
        syncModel.folders.add(commerFolder);
        syncModel.folders.add(cloudFolder);

        return syncModel.ToJson();
    }


    /**
     * 解析文件夹内容
     */
    private ArrayList<ContentProviderOperation> parseFolderItems(JSONObject folder, final Account account, int beginNum) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        try {
            JSONArray items = folder.getJSONArray("items");
            JSONObject fileItem;
            if (items != null && items.length() > 0) {
                Uri rawUri = Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "raw_contacts");
                //先查询本地云联系人
                String selection = "contact_type=14 AND deleted=0 AND dirty=0";

                Cursor clounds = context.getContentResolver().query(rawUri,
                        new String[]{"_id", "sourceid"}, selection, null, null);
                // Maps sourceid to the local _id, but only for cloud rows that are neither deleted
                // nor dirty. An item whose local row is dirty or deleted finds no match and is
                // inserted as a new row. When two rows share a sourceid, the first one returned
                // wins. Rows with an empty sourceid are ignored.
                Map<String, Long> cloudContacts = new HashMap<String, Long>();
                if (clounds != null) {
                    while (clounds.moveToNext()) {
                        long id = clounds.getLong(clounds.getColumnIndex("_id"));
                        String sourceid = clounds.getString(clounds.getColumnIndex("sourceid"));
                        if (!TextUtils.isEmpty(sourceid) && !cloudContacts.containsKey(sourceid)) {
                            cloudContacts.put(sourceid, id);
                        }
                    }
                    clounds.close();
                }

                long rowId;
                for (int i = 0; i < items.length(); i++) {
                    fileItem = items.getJSONObject(i);
                    String itemId = fileItem.optString("itemId");

                    int action = fileItem.optInt("action");
                    if (action == 3) {
                        //删除
                        ContentResolver resolver = context.getContentResolver();
                        String[] projection = {"_id"};
                        // An empty or missing itemId is bound as "". The query has no contact_type
                        // filter, and only the first matching row is deleted.
                        String[] bindArgs = {(TextUtils.isEmpty(itemId) ? "" : itemId)};
                        Cursor c = resolver.query(rawUri, projection, "sourceid=?",
                                bindArgs, null);
                        if (c != null && c.moveToFirst()) {
                            long contactId = c.getLong(0);
                            String selectionaa = "_id=" + contactId;
                            operations.add(ContentProviderOperation.newDelete(rawUri).withSelection(selectionaa, null).build());
                            // Only a matched delete adds an operation, so only a matched delete
                            // moves the offset.
                            ++beginNum;
                        }
                        if (c != null) {
                            c.close();
                        }
                    } else {
                        ContentValues values = new ContentValues();
                        String displayName = fileItem.optString("name");
                        if (TextUtils.isEmpty(displayName)) {
                            displayName = fileItem.optString("email");
                        }
                        values.put("display_name", displayName);
                        // optString returns "" rather than null for a missing key, so trim and
                        // toLowerCase are always safe here.
                        values.put("sort_key", fileItem.optString("nameInPinyin").trim().toLowerCase());

                        //云联系人type设置为14
                        values.put("contact_type", 14);
                        values.put("default_email", fileItem.optString("email"));
                        values.put("short_sort_key", fileItem.optString("nameInJianpin").trim().toLowerCase());

                        //只有sourceid不包括在内的，才插入
                        values.put("sourceid", itemId);

                        String avatarAddr = fileItem.optString("avatarAddr");
                        if (!TextUtils.isEmpty(avatarAddr)) {
                            values.put("photo_file_id", avatarAddr);
                        }

                        ArrayList<ContentValues> dataValues = new ArrayList<ContentValues>();
                        //Name
                        ContentValues nameMimeValues = new ContentValues();
                        nameMimeValues.put("mimetype", "vnd.android.cursor.item/name");
                        nameMimeValues.put("data3", displayName);
                        dataValues.add(nameMimeValues);

                        //Email
                        String email = fileItem.optString("email");
                        if (!TextUtils.isEmpty(email)) {
                            ContentValues emailMimeValues = new ContentValues();
                            emailMimeValues.put("mimetype", "vnd.android.cursor.item/email_v2");
                            emailMimeValues.put("data1", email);
                            emailMimeValues.put("data4", email);
                            emailMimeValues.put("data2", 2);
                            emailMimeValues.put("is_primary", true);
                            dataValues.add(emailMimeValues);
                        }
                        //Mobile_phone
                        String mobile = fileItem.optString("mobile");
                        if (!TextUtils.isEmpty(mobile)) {
                            ContentValues mobileMimeValue = new ContentValues();
                            mobileMimeValue.put("mimetype", "vnd.android.cursor.item/phone_v2");
                            mobileMimeValue.put("data1", mobile);
                            mobileMimeValue.put("data2", 2);
                            mobileMimeValue.put("data4", mobile);
                            mobileMimeValue.put("is_primary", true);
                            // The mobile number is also stored on the raw contact row itself, not
                            // only as a phone data row.
                            values.put("mobile_phone", mobile);
                            dataValues.add(mobileMimeValue);
                        }

                        //Note
                        String remark = fileItem.optString("remark");
                        if (!TextUtils.isEmpty(remark)) {
                            ContentValues noteMimeValue = new ContentValues();
                            noteMimeValue.put("mimetype", "vnd.android.cursor.item/note");
                            noteMimeValue.put("data1", remark);
                            dataValues.add(noteMimeValue);
                        }

                        JSONArray extend = fileItem.optJSONArray("extend");
                        if (extend != null && extend.length() > 0) {
                            for (int m = 0; m < extend.length(); m++) {
                                JSONObject itemExtend = extend.getJSONObject(m);
                                int flag = itemExtend.optInt("flag");
                                String tempvalue = itemExtend.optString("value");
                                String type = itemExtend.optString("name");
                                // Unknown flags are skipped without adding a data row.
                                switch (flag) {
                                    case 1:
                                        //email address
                                        ContentValues emailValues = new ContentValues();
                                        emailValues.put("mimetype", "vnd.android.cursor.item/email_v2");
                                        emailValues.put("data1", tempvalue);
                                        emailValues.put("data4", tempvalue);
                                        emailValues.put("data2", MimeTypeContract.EmailType.typeOf(type));
                                        dataValues.add(emailValues);
                                        break;

                                    case 2:
                                        //phone number
                                        ContentValues phoneValues = new ContentValues();
                                        phoneValues.put("mimetype", "vnd.android.cursor.item/phone_v2");
                                        phoneValues.put("data1", tempvalue);
                                        phoneValues.put("data2", MimeTypeContract.PhoneType.typeOf(type));
                                        phoneValues.put("data4", tempvalue);
                                        dataValues.add(phoneValues);
                                        break;
                                    case 3:
                                        //postal address
                                        ContentValues postaddrValues = new ContentValues();
                                        postaddrValues.put("mimetype", "vnd.android.cursor.item/postal-address_v2");
                                        postaddrValues.put("data1", tempvalue);
                                        postaddrValues.put("data2", MimeTypeContract.PostalType.typeOf(type));
                                        dataValues.add(postaddrValues);
                                        break;
                                    case 4:
                                        //联系人时间信息
                                        ContentValues dateValues = new ContentValues();
                                        dateValues.put("mimetype", "vnd.android.cursor.item/date");
                                        dateValues.put("data1", tempvalue);
                                        dateValues.put("data2", MimeTypeContract.DateType.typeOf(type));
                                        dataValues.add(dateValues);
                                        break;
                                    case 5:
                                        ContentValues organValues = new ContentValues();
                                        organValues.put("mimetype", "vnd.android.cursor.item/organization");
                                        // Each extend entry becomes its own organization row
                                        // holding only one field. A type other than the three
                                        // names gives a row with only data2 set. type is never
                                        // null because optString returns "".
                                        if (type.equals("companyName")) {
                                            organValues.put("data1", tempvalue);
                                        } else if (type.equals("department")) {
                                            organValues.put("data5", tempvalue);
                                        } else if (type.equals("title")) {
                                            organValues.put("data4", tempvalue);
                                        }
                                        organValues.put("data2", MimeTypeContract.OrganizationType.typeOf(type));
                                        dataValues.add(organValues);
                                        break;

                                    case 6:
                                        ContentValues imValues = new ContentValues();
                                        imValues.put("mimetype", "vnd.android.cursor.item/im");
                                        imValues.put("data5", tempvalue);
                                        imValues.put("data2", MimeTypeContract.ImType.typeOf(type));
                                        dataValues.add(imValues);
                                        break;

                                    case 7:
                                        ContentValues communityValues = new ContentValues();
                                        communityValues.put("mimetype", "vnd.android.cursor.item/community");
                                        communityValues.put("data1", tempvalue);
                                        communityValues.put("data2", MimeTypeContract.CommunityType.typeOf(type));
                                        dataValues.add(communityValues);
                                        break;
                                    case 8:
                                        ContentValues blogValues = new ContentValues();
                                        blogValues.put("mimetype", "vnd.android.cursor.item/website");
                                        blogValues.put("data1", tempvalue);
                                        blogValues.put("data2", MimeTypeContract.WebsiteType.typeOf(type));
                                        dataValues.add(blogValues);
                                        break;
                                }
                            }
                        }

                        //这是云联系人没有在本地存在
                        if (!cloudContacts.containsKey(itemId)) {
                            ArrayList<ContentProviderOperation> params = buildContactOperations(account, values, dataValues, beginNum);
                            operations.addAll(params);
                            // A new contact takes one raw insert plus one insert per data row. The
                            // offset arithmetic assumes buildContactOperations returns exactly
                            // that many operations in that order.
                            beginNum = beginNum + 1 + dataValues.size();
                        } else {
                            //本地云联系人已经存在，进行更新操作（删除原有相关联系人信息，重新插入数据）
                            rowId = cloudContacts.get(itemId);
                            // The existing row is updated in place. Its data rows are then all
                            // deleted and written again, so no stale rows from an earlier sync
                            // survive.
                            operations.add(ContentProviderOperation.newUpdate(rawUri).withValues(values).withSelection("_id=" + rowId, null).build());

                            //data values
                            Uri dataUri = Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "data");
                            operations.add(ContentProviderOperation.newDelete(dataUri).withSelection("raw_contact_id=" + rowId, null).build());

                            for (ContentValues value : dataValues) {
                                // This row already has a real _id, so it is referenced directly
                                // and needs no back-reference.
                                value.put("raw_contact_id", rowId);
                                operations.add(ContentProviderOperation.newInsert(dataUri).withValues(value).build());
                            }
                            // An existing contact takes one update, one delete and one insert per
                            // data row. That is 2 more than the row count, and the next offset
                            // must skip all of them.
                            beginNum = beginNum + 2 + dataValues.size();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed item stops parsing. The operations built so far are still returned and
            // applied by the caller.
            e.printStackTrace();
        }
        return operations;
    }


    /**
     * 发送更新联系人请求
     */
    public void updateItems(final Account account, final ArrayList<String> emails, final int action, final
    ContactControllerCallback callback) {
        // Runs postUpdate off the caller's thread, like the sync entry points.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                postUpdate(account, emails, action, callback);
            }
        });
    }

    private void postUpdate(final Account account, final ArrayList<String> emails, final int action, final
    ContactControllerCallback callback) {
        // Whatever the action, the outcome is always reported as a blacklist (folder 16) change.
        ContactUpdateRequestModel model = new ContactUpdateRequestModel(emails, 1, action);
        ContactHttpHelper.post(ContactHttpHelper.newTokenParams(model.ToJson()), ContactsApiConstants.getConnectBaseUrl() + "/v1/items/update", new
                JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, org.json.JSONObject response) {
                        super.onSuccess(statusCode, response);
                        // A 200 status alone is not enough: resultCode must also be 200. A parse
                        // error counts as a failure.
                        boolean occurErr = true;
                        if (statusCode == 200 && response != null) {
                            try {
                                if (response.getInt("resultCode") == 200) {
                                    occurErr = false;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        saveBlockedContacts(account, emails, 16, occurErr, callback);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // After a successful token refresh, the same update is posted again. A
                        // failed refresh, or a status that is not retried, reports an error
                        // through saveBlockedContacts.
                        if (isRetryStatus(getHttpStatusCode(error))) {
                            refreshToken2(new RefreshTokenListener() {
                                @Override
                                public void onTokenRefreshed(boolean bReuslt) {
                                    if (bReuslt) {
                                        postUpdate(account, emails, action, callback);
                                    } else {
                                        saveBlockedContacts(account, emails, 16, true, callback);
                                    }
                                }
                            });
                        } else {
                            saveBlockedContacts(account, emails, 16, true, callback);
                        }
                    }
                });
    }

    /**
     * Inserts the given emails as contacts of the given type, or only reports the error when {@code failed} is set.
     */
    private void saveBlockedContacts(Account account, ArrayList<String> emailArray, int contactType, boolean failed,
            ContactControllerCallback callbackInterface) {
        // When failed is set, nothing is written; listeners only get the block-error message.
        if (failed) {
            for (ContactControllerCallback item : asListenerSet(callbackInterface)) {
                item.operateCompletedToast(context.getString(R.string.contact_black_user_error));
            }
        } else {
            ArrayList<ContentProviderOperation> edits = new ArrayList<ContentProviderOperation>();
            int index = 0;
            for (String email : emailArray) {
                ContentValues values = new ContentValues();
                values.put("display_name", email);
                values.put("contact_type", Integer.valueOf(contactType));
                values.put("default_email", email);

                ArrayList<ContentValues> dataValues = new ArrayList<ContentValues>();
                ContentValues contentValues = new ContentValues();
                contentValues.put("mimetype", "vnd.android.cursor.item/email_v2");
                contentValues.put("data1", email);
                contentValues.put("data4", email);
                contentValues.put("data2", Integer.valueOf(2));
                Log.v("displayname", "displayname=" + email);

                ContentValues contentName = new ContentValues();
                contentName.put("mimetype", "vnd.android.cursor.item/name");
                contentName.put("data3", email);
                dataValues.add(contentName);
                dataValues.add(contentValues);

                // offset of this contact's operations within the batch
                edits.addAll(buildContactOperations(account, values, dataValues, index * 3));
                // Offsets grow by 3 per email: 0, 3 and 6 for the first three. The multiplier
                // assumes each email adds three operations to the batch, so adding or removing a
                // data row above changes it.
                index++;
            }

            // An empty email list yields no operations, so no batch is applied.
            if (edits.size() > 0) {
                try {
                    context.getContentResolver().applyBatch("com.alibaba.aliedu.provider.contacts", edits);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
            }

            for (ContactControllerCallback item : asListenerSet(callbackInterface)) {
                item.operateCompletedToast(context.getString(R.string.contact_black_user_ok));
            }
        }
    }

    /**
     * Use a asynchronous http request to delete contacts that have been inserted into contents as black contacts.
     *
     * @param emailArray   : contain one or more emails to be deleted.
     * @param contactType  : the contact type sent with the update request.
     * @param accountId    : the account id is system.
     * @param callbackInterface: the callback interface is used for refreshing UI when operation is done.
     */
    public void unblockContacts(final ArrayList<String> emailArray, final int contactType, final long accountId, final ContactControllerCallback callbackInterface) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final RequestParams params = ContactHttpHelper.newTokenParams((new ContactUpdateRequestModel(emailArray, 3, contactType).ToJson()));

                ContactHttpHelper.post(params, ContactsApiConstants.getConnectBaseUrl() + "/v1/items/update", new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        super.onSuccess(statusCode, response);
                        Log.v("response", "response_upate=" + response);

                        if(statusCode == 200 && response != null){
                            try {
                                int resultCode = response.getInt("resultCode");

                                if(resultCode == 200){
                                    String arg = "";
                                    for(int i = 0; i < emailArray.size(); i++) {
                                        // Adds one "default_email=?" placeholder per email, joined
                                        // with OR, so the placeholder count always equals the
                                        // number of selection args passed below. For three emails
                                        // the result is "default_email=? OR default_email=? OR
                                        // default_email=?".
                                        arg += "default_email=?";
                                        if (i != emailArray.size()-1) {
                                            arg += " OR ";
                                        }
                                    }
                                    // The emails are bound as selection arguments. The delete only
                                    // touches rows with contact_type 16 under the given account,
                                    // so the same address stored with another type or account is
                                    // kept.
                                    context.getContentResolver().delete(Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "raw_contacts"), 
                                                                            "contact_type=16 AND (" +arg+ ") AND account_id="+accountId, 
                                                                            emailArray.toArray(new String[emailArray.size()]));
                                    
                                    for (ContactControllerCallback item : asListenerSet(callbackInterface)) {
                                        item.operateCompletedToast(context.getString(R.string.contact_unblack_ok));
                                    }
                                }
                            } catch (JSONException e) {
                                // A response without an integer resultCode is reported to
                                // listeners as an unblock error.
                                e.printStackTrace();

                                for (ContactControllerCallback item : asListenerSet(callbackInterface)) {
                                    item.operateCompletedToast(context.getString(R.string.contact_unblack_error));
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        // A failure with a retry status triggers a token refresh. If the refresh
                        // succeeds, the whole unblock runs again as a fresh executor task with the
                        // same arguments.
                        if(isRetryStatus(getHttpStatusCode(e))) {
                            refreshToken2(new RefreshTokenListener() {
                                @Override
                                public void onTokenRefreshed(boolean isOkay) {
                                    if (isOkay) {
                                        unblockContacts(emailArray, contactType, accountId, callbackInterface);
                                    } else {
                                        for (ContactControllerCallback item : asListenerSet(callbackInterface)) {
                                            item.operateCompletedToast(context.getString(R.string.contact_unblack_error));
                                        }
                                    }
                                }
                            });
                        } else {
                            for (ContactControllerCallback item : asListenerSet(callbackInterface)) {
                                item.operateCompletedToast(context.getString(R.string.contact_unblack_error));
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Use a asynchronous http request to update the contact info.
     *
     * @param email     : the mail address of contact you would like to selected.
     * @param filePath  : the avatar of contact.
     * @param newName   : new name to be updated.
     * @param callbackInterface: the callback interface is used for refreshing UI when operation is done.
     */
    public void updateContactInfo(final long contactId,
                                  final String email,
                                  final Account account,
                                  final String filePath,
                                  final boolean updateAvatar,
                                  final String newName,
                                  final boolean updateName,
                                  final ContactControllerCallback callbackInterface) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The name and avatar updates are independent; either flag may be set on its own.
                if (updateName) {
                    final RequestParams nameParams = ContactHttpHelper.newTokenParams((new ContactUpdateRequestModel(2, 17, newName).ToJson()));
                    ContactHttpHelper.post(nameParams, ContactsApiConstants.getConnectBaseUrl() + "/v1/items/update", new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, JSONObject response) {
                            super.onSuccess(statusCode, response);

                            boolean result = false;
                            Log.v("response_upload_photo", "response_upload_photo=" + response);

                            if(statusCode == 200 && response != null){
                                try {
                                    int resultCode = response.getInt("resultCode");
                                    if(resultCode == 200){
                                        // A positive contactId means a local raw contact exists
                                        // and is edited in place. Otherwise a new contact of type
                                        // 17 is inserted in the else branch.
                                        if (contactId > 0) {
                                            ContentResolver resolver = context.getContentResolver();
                                            ArrayList<ContentProviderOperation> edits = new ArrayList<ContentProviderOperation>();

                                            // The name data row is matched by the numeric mimetype
                                            // id from the database helper, because the data table
                                            // selection uses mimetype_id rather than the mimetype
                                            // string.
                                            long mimeTypeId = ContactsDatabaseHelper.getInstance(context).getMimeTypeId("vnd.android.cursor.item/name");

                                            // Update contact name to data
                                            edits.add(ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "data"))
                                                            .withValue("data1", newName)
                                                            .withSelection("raw_contact_id=" + contactId 
                                                                            + " AND mimetype_id=" + mimeTypeId, null)
                                                            .build());

                                            // Update contact name to raw_contacts
                                            edits.add(ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "raw_contacts"))
                                                            .withValue("display_name", newName)
                                                            .withSelection("_id=" + contactId, null)
                                                            .build());

                                            if (edits.size() > 0) {
                                                result = true;
                                                try {
                                                    resolver.applyBatch("com.alibaba.aliedu.provider.contacts", edits);
                                                } catch (RemoteException e) {
                                                    result = false;
                                                    e.printStackTrace();
                                                } catch (OperationApplicationException e) {
                                                    result = false;
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                result = false;
                                            }
                                        } else { // contact is't exist.
                                            ArrayList<ContentProviderOperation> edits = new ArrayList<ContentProviderOperation>();

                                            ContentValues values = new ContentValues();
                                            values.put("display_name", newName);
                                            values.put("contact_type", Integer.valueOf(17));
                                            values.put("default_email", email);

                                            ArrayList<ContentValues> dataValues = new ArrayList<ContentValues>();
                                            ContentValues contentValues = new ContentValues();
                                            contentValues.put("mimetype", "vnd.android.cursor.item/email_v2");
                                            contentValues.put("data1", email);
                                            contentValues.put("data4", email);
                                            contentValues.put("data2", Integer.valueOf(2));

                                            ContentValues contentName = new ContentValues();
                                            contentName.put("mimetype", "vnd.android.cursor.item/name");
                                            contentName.put("data3", newName);
                                            dataValues.add(contentName);
                                            dataValues.add(contentValues);

                                            // The offset is 0 because this batch holds a single
                                            // contact.
                                            edits.addAll(buildContactOperations(account, values, dataValues, 0));   
                                            result = true;
                                            
                                            if (edits.size() > 0) {
                                                try {
                                                    context.getContentResolver().applyBatch("com.alibaba.aliedu.provider.contacts", edits);
                                                } catch (RemoteException e) {
                                                    e.printStackTrace();
                                                } catch (OperationApplicationException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    } else {
                                        result = false;
                                    }
                                } catch (JSONException e) {
                                    result = false;
                                    e.printStackTrace();
                                }
                            } else {
                                result = false;
                            }

                            // When an avatar upload is also requested, the name handler stays
                            // silent and the avatar handler sends the only result message.
                            // Listeners then hear once per call, and the outcome of the name
                            // update is not reported separately.
                            if (!updateAvatar) {
                                for (ContactControllerCallback item : asListenerSet(callbackInterface)) {
                                    item.operateCompletedToast(result ? context.getString(R.string.contact_update_user_ok) : context.getString(R.string.contact_update_user_error), result);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            Log.v("response_error", "response_error=" + e);
                            if(isRetryStatus(getHttpStatusCode(e))) {
                                refreshToken2(new RefreshTokenListener() {
                                    @Override
                                    public void onTokenRefreshed(boolean isOkay) {
                                        if (isOkay) {
                                            // A successful refresh re-runs the whole
                                            // updateContactInfo with the same arguments. The
                                            // avatar is uploaded again when updateAvatar is set,
                                            // even though only the name request failed.
                                            updateContactInfo(contactId, email, account, filePath, updateAvatar, newName, updateName, callbackInterface);
                                        } else {
                                            if (!updateAvatar) {
                                                for (ContactControllerCallback item : asListenerSet(callbackInterface)) {
                                                    item.operateCompletedToast(context.getString(R.string.contact_update_user_error), false);
                                                }
                                            }
                                        }
                                    }
                                });
                            } else {
                                if (!updateAvatar) {
                                    for (ContactControllerCallback item : asListenerSet(callbackInterface)) {
                                        item.operateCompletedToast(context.getString(R.string.contact_update_user_error), false);
                                    }
                                }
                            }
                        }
                    });
                }

                // The avatar request is posted without waiting for the name request. The two can
                // finish in either order, and each runs its own token-refresh retry.
                if (updateAvatar) {
                    final PhotoPostModel photoPostModel = new PhotoPostModel();
                    RequestParams photoParams = ContactHttpHelper.newTokenParams(photoPostModel.ToJson());
                    try {
                        photoParams.put("avatar", new File(filePath));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    
                    ContactHttpHelper.post(photoParams, ContactsApiConstants.getConnectAppKey() + "/v1/avatar", new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, JSONObject response) {
                            super.onSuccess(statusCode, response);
                            boolean result = false;
                            Log.v("Response", "response_photo=" + response);

                            if(statusCode == 200 && response != null){
                                try {
                                    int resultCode = response.getInt("resultCode");

                                    if(resultCode == 200){
                                        if (contactId > 0) {
                                            // org.json's getJSONObject throws JSONException when
                                            // "data" is absent instead of returning null. A
                                            // missing object therefore ends in the catch, and
                                            // result stays false.
                                            if (response.getJSONObject("data") != null) {
                                                String imageId = response.getJSONObject("data").getString("fileId");
                                                ContentResolver resolver = context.getContentResolver();
                                                ContentValues values = new ContentValues();
                                                Log.v("Response", "response_photo=" + imageId);
                                                // Only the server's fileId is stored, in
                                                // photo_file_id of the matching raw contact. The
                                                // image bytes are not written locally here.
                                                values.put("photo_file_id", imageId);
                                                resolver.update(Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "raw_contacts"), values, "_id=" + contactId, null);
                                                result = true;
                                            }
                                        } else {
                                            // With no local contact there is nothing to update,
                                            // yet the upload still counts as success.
                                            result = true;
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            for (ContactControllerCallback item : asListenerSet(callbackInterface)) {
                                item.operateCompletedToast(result ? context.getString(R.string.contact_update_user_ok) : context.getString(R.string.contact_update_user_error), result);
                            }
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            Log.v("response_error", "response_error=" + e);
                            if(isRetryStatus(getHttpStatusCode(e))) {
                                refreshToken2(new RefreshTokenListener() {
                                    @Override
                                    public void onTokenRefreshed(boolean isOkay) {
                                        if (isOkay) {
                                            // The whole call is retried here as well, so the name
                                            // is sent again when updateName is set.
                                            updateContactInfo(contactId, email, account, filePath, updateAvatar, newName, updateName, callbackInterface);
                                        } else {
                                            for (ContactControllerCallback item : asListenerSet(callbackInterface)) {
                                                item.operateCompletedToast(context.getString(R.string.contact_update_user_error), false);
                                            }
                                        }
                                    }
                                });
                            } else {
                                for (ContactControllerCallback item : asListenerSet(callbackInterface)) {
                                    item.operateCompletedToast(context.getString(R.string.contact_update_user_error), false);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Use a asynchronous http request to upload the avatar of contact.
     *
     * @param email    : the mail address of contact you would like to selected.
     * @param filePath  : the avatar of contact.
     * @param callbackInterface: the callback interface is used for refreshing UI when operation is done.
     */
    public void uploadAvatar(final String email, final String filePath, final ContactControllerCallback callbackInterface) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final PhotoPostModel photoPostModel = new PhotoPostModel();
                RequestParams photoParams = ContactHttpHelper.newTokenParams(photoPostModel.ToJson());

                try {
                    photoParams.put("avatar", new File(filePath));

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                ContactHttpHelper.post(photoParams, ContactsApiConstants.getConnectAppKey() + "/v1/avatar", new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        super.onSuccess(statusCode, response);
                        boolean result = false;
                        Log.v("Response", "response_photo=" + response);

                        if(statusCode == 200 && response != null){
                            try {
                                int resultCode = response.getInt("resultCode");

                                // Only resultCode 200 counts as success. Unlike updateContactInfo,
                                // this method stores nothing in the local contacts provider.
                                if(resultCode == 200){
                                    result = true;
                                }
                            } catch (JSONException e) {
                                result = false;
                                e.printStackTrace();
                            }
                        } else {
                            result = false;
                        }

                        for (ContactControllerCallback item : asListenerSet(callbackInterface)) {
                            item.operateCompletedToast(result ? context.getString(R.string.contact_update_user_ok) : context.getString(R.string.contact_update_user_error), result);
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        Log.v("response_error", "response_error=" + e);
                        if(isRetryStatus(getHttpStatusCode(e))) {
                            refreshToken2(new RefreshTokenListener() {
                                @Override
                                public void onTokenRefreshed(boolean isOkay) {
                                    if (isOkay) {
                                        uploadAvatar(email, filePath, callbackInterface);
                                    } else {
                                        for (ContactControllerCallback item : asListenerSet(callbackInterface)) {
                                            item.operateCompletedToast(context.getString(R.string.contact_update_user_error), false);
                                        }
                                    }
                                }
                            });
                        } else {
                            for (ContactControllerCallback item : asListenerSet(callbackInterface)) {
                                item.operateCompletedToast(context.getString(R.string.contact_update_user_error), false);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Uploads a file as an attachment and reports the server's temporary location through
     * uploadAttachComplete. A null callbackInterface is allowed, and then no one is told of the
     * result.
     */
    public void uploadAttachment(final String filePath, final ContactControllerCallback callbackInterface) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                RequestParams params = ContactHttpHelper.newTokenOnlyParams();

                try {
                    params.put("attachment", new File(filePath));

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                ContactHttpHelper.post(params, OpenApiInfo.getApiAttachment(), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        super.onSuccess(statusCode, response);
                        boolean result = false;
                        String url = null;
                        Log.v("Response", "response_photo=" + response);

                        if(statusCode == 200 && response != null){
                            try {
                                int resultCode = response.getInt("resultCode");

                                if(resultCode == 200){
                                    result = true;
                                    if(response.getJSONObject("data") != null) {
                                        // result is already true at this point. If "data" is
                                        // missing, the JSONException still reports success with a
                                        // null url. A data object without tempLocation gives an
                                        // empty string, because optString returns an empty string
                                        // for absent keys.
                                        url = response.getJSONObject("data").optString("tempLocation");
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if (callbackInterface != null) {
                            callbackInterface.uploadAttachComplete(result, filePath, url);
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        Log.v("response_error", "response_error=" + e);
                        if(isRetryStatus(getHttpStatusCode(e))) {
                            refreshToken2(new RefreshTokenListener() {
                                @Override
                                public void onTokenRefreshed(boolean isOkay) {
                                    if (isOkay) {
                                        uploadAttachment(filePath, callbackInterface);
                                    } else {
                                        if(callbackInterface != null) {
                                            // On failure the third argument carries a localized
                                            // error message instead of a URL. Listeners must check
                                            // the flag before treating it as a location.
                                            callbackInterface.uploadAttachComplete(false, filePath, context.getString(R.string.contact_update_user_error));
                                        }
                                    }
                                }
                            });
                        } else {
                            if(callbackInterface != null) {
                                callbackInterface.uploadAttachComplete(false, filePath, context.getString(R.string.contact_update_user_error));
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Downloads an attachment's bytes, saves them under the large-file directory, and records the
     * local path in the album model. A null callbackInterface is allowed.
     */
    public void downloadAttachment(final DownloadAttachmentRequestModel attachmentModel , final ContactControllerCallback callbackInterface) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ContactHttpHelper.get(ContactHttpHelper.newTokenDataParams(attachmentModel.ToJson()), OpenApiInfo.getApiAttachment(), new BinaryHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, byte[] responseData) {
                        super.onSuccess(statusCode, responseData);
                        Log.v("attachmentdownload", "attachmentdownload response=" + statusCode + " data=" + responseData);

                        // The file name is the hash of fileId inside the large-file directory.
                        // Downloading the same id again overwrites the earlier copy.
                        File targetFile = new File(FileStorage.getLargeDir(context), String.valueOf(attachmentModel.getFileId().hashCode()));
                        FileStorage.writeBytes(targetFile, responseData);
                        if (callbackInterface != null) {
                            // Listeners receive the path before the album model records it as the
                            // file's local URL.
                            callbackInterface.downloadAttachComplete(true, attachmentModel.getFileId(), targetFile.getPath());
                        }

                        AlbumDataModel.getInstance(context).updateFileLocalUrl(attachmentModel.getFileId(),  attachmentModel.getMailId(), targetFile.getPath());
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        // Downloads attempt no token refresh. Every failure goes straight to the
                        // listener with a null path.
                        super.onFailure(e);
                        Log.v("attachmentdownload", "attachmentdownload response=" + getHttpStatusCode(e) + " error=" + e);
                        if (callbackInterface != null) {
                            callbackInterface.downloadAttachComplete(false, attachmentModel.getFileId(), null);
                        }
                    }
                });
            }
        });
    }

    public void downloadAvatar(final String url, final ImageView imageView,
                               final ContactControllerCallback callback){
        executor.execute(new Runnable() {
            public void run() {
                // The requested photo edge is 60 dp in pixels, e.g. 120 at density 2.0.
                RequestParams requestParams = ContactHttpHelper.newTokenDataParams(new PhotoGetModel(url, (int) (60 * Email.getDensity())).ToJson());
                Header[] headers = new Header[1];
                headers[0] = new BasicHeader("Content-Type", "image/jpeg");

                ContactHttpHelper.getWithContext(context, requestParams,
                        ContactsApiConstants.getApiBaseUrl()
                        + "/v1/avatar", headers, new BinaryHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, byte[] binaryData) {
                                super.onSuccess(statusCode, binaryData);
                                // Only status 200 reaches the callbacks; other success codes are
                                // dropped silently.
                                if (statusCode == HttpStatus.SC_OK) {
                                    for (ContactControllerCallback listener : asListenerSet(callback)) {
                                        listener.showPhoto(binaryData);
                                    }
                                }

                            }

                            @Override
                            public void onFailure(Throwable error) {
                                Log.v("response_error", "response_error=" + error);
                                // Only status codes accepted by isRetryStatus lead to a token
                                // refresh and a repeat download; other failures end here.
                                if (isRetryStatus(getHttpStatusCode(error))) {
                                    refreshToken2(new RefreshTokenListener() {
                                        @Override
                                        public void onTokenRefreshed(boolean isSuccess) {
                                            // Retries only if the refresh succeeded. The retry
                                            // goes through downloadAvatar again, so it is queued
                                            // on the executor as a new request.
                                            if(isSuccess)
                                                downloadAvatar(url, imageView, callback);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailure(Throwable error, byte[] binaryData) {
                                Log.v("response_error", "response_binaryData=" + binaryData);
                                if (isRetryStatus(getHttpStatusCode(error))) {
                                    refreshToken2(new RefreshTokenListener() {
                                        @Override
                                        public void onTokenRefreshed(boolean isSuccess) {
                                            if(isSuccess)
                                                downloadAvatar(url, imageView, callback);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailure(Throwable error, String content) {
                                Log.v("response_error", "response_content=" + content);
                                // Unlike the other two failure overloads, this one refreshes the
                                // token for any error without checking isRetryStatus.
                                refreshToken2(new RefreshTokenListener() {
                                    @Override
                                    public void onTokenRefreshed(boolean isSuccess) {
                                        if(isSuccess)
                                            downloadAvatar(url, imageView, callback);
                                        
                                    }
                                });
                                
                            }
                        });

            }
        });
    }

    public void preloadImage(final String url) {
        // Skipped only when a non-null bitmap is already cached for this URL.
        if (!bitmapCache.containsKey(url) || bitmapCache.get(url) == null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    HttpGet request = new HttpGet(url);
                    HttpClient client = new DefaultHttpClient();
                    try {
                        HttpResponse response = client.execute(request);
                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            InputStream content = response.getEntity().getContent();
                            Bitmap bitmap = BitmapFactory.decodeStream(content);
                            content.close();
                            if (bitmap != null) {
                                Log.v("imageurl", "imageurl init url=" + url);
                                // Stored only on status 200 and a successful decode. An
                                // IOException or an undecodable body leaves the cache unchanged,
                                // so a later preloadImage downloads again.
                                bitmapCache.put(url, bitmap);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Returns null when no bitmap is cached, including while a preload for this URL is still
     * running.
     */
    public Bitmap getPreloadedImage(String url) {
        Log.v("imageurl", "imageurl get url=" + url);
        Bitmap bitmap;
        if (bitmapCache.containsKey(url)) {
            Log.v("imageurl", "imageurl get contain url=" + url);
            bitmap = bitmapCache.get(url);
        } else {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Shows the photo at MAX_BATCH_SIZE (40) dp with no animation (-1).
     */
    public void displayPhoto(ImageView imageView, String key) {
        displayPhotoWithAnimation(imageView, key, MAX_BATCH_SIZE, -1);
    }

    public void displayPhotoWithKey(ImageView imageView, String key, String filePath) {
        loadPhotoIntoView(imageView, key, filePath, MAX_BATCH_SIZE, -1);
    }

    public void displayPhotoWithFlag(ImageView imageView, String key, String filePath, int imageSize,
            boolean needCut) {
        loadPhotoIntoView(imageView, key, filePath, imageSize, -1);
    }

    public void displayPhotoSized(ImageView imageView, String key, String filePath, int imageSize) {
        loadPhotoIntoView(imageView, key, filePath, imageSize, -1);
    }

    public void displayPhotoWithSize(ImageView imageView, String key, int imageSize) {
        displayPhotoWithAnimation(imageView, key, imageSize, -1);
    }

    public void displayPhotoWithAnimation(ImageView imageView, String key, int imageSize,
            int animationType) {
        loadPhotoIntoView(imageView, key, null, imageSize, animationType);
    }

    public void loadPhotoIntoView(ImageView imageView, String key, String filePath, int imageSize,
            int animationType) {

        // With an empty or null key nothing is loaded, and the view keeps its current image and
        // tag.
        if (!TextUtils.isEmpty(key)) {
            // Converts dp to pixels, e.g. 40 at density 1.5 gives 60.
            int size = (int)(imageSize*Email.getDensity());
            // imageTagFactory is shared. Every setting is applied before build, so this call does
            // not inherit values from earlier calls.
            imageTagFactory.setHeight(size);
            imageTagFactory.setWidth(size);
            imageTagFactory.setAnimation(animationType);
            imageTagFactory.setDefaultImageResId(R.drawable.edu_default_photo);
            imageTagFactory.setErrorImageId(R.drawable.edu_default_photo);
            // The loader reads its request from the view's tag, so the tag must be set before
            // load.
            imageView.setTag(imageTagFactory.build(ContactsApiConstants.getAvatarUrl(), key, context));
            imageManager.getLoader().load(imageView);
        } 
    }

    /**
     * Builds a group avatar and hands it to loadedListener, possibly several times as member
     * photos arrive. A null listener makes this do nothing.
     */
    public void getGroupAvatarByEmail(final String email, final OnBitmapLoadedListener loadedListener, final boolean messageClass){
        if(loadedListener != null){
            try {
                int memberSize = 5;
                // Composite edge in pixels is 40 dp times the screen density, e.g. 80 at density
                // 2.0. The same size is used for every cache get and put below.
                final int loadSize = (int)(Email.density * MAX_BATCH_SIZE);

                final GroupViewModel group = getGroupByEmail(email, false);
                // Group type 2 is never served from this cache. Its icon depends on messageClass,
                // but the entry is keyed only by the email, so it is decoded and stored again on
                // every call.
                if(imageManager.getCacheManager().get(null, email, loadSize, loadSize) != null
                        && group != null && group.getGroupType() != 2){
                    loadedListener.onBitmapLoaded(imageManager.getCacheManager().get(null, email, loadSize, loadSize));
                }else if(group == null){
                    // Reached when no group is found; the listener is
                    // given null.
                    loadedListener.onBitmapLoaded(null);
                }else{
                    Bitmap bitmap;
                    int flag ;
                    // Fixed icon for type 2; messageClass picks between the message and contact
                    // drawables.
                    if(group.getGroupType() == 2){// fixed class icon
                        flag = pendingCount++ % 2;

                        if(messageClass){
                            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.message_class);
                        }else{
                            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.contact_class);
                        }
                        imageManager.getCacheManager().put(null, email, bitmap, loadSize, loadSize);
                        loadedListener.onBitmapLoaded(bitmap);

                    }
                    // Type 1 is drawn from the group title and cached under the email at loadSize.
                    if(group.getGroupType() == 1){// avatar drawn from the group title

                        bitmap = AvatarBitmapFactory.createLetterAvatar(context, group.getTitle(), loadSize);
                        imageManager.getCacheManager().put(null, email, bitmap, loadSize, loadSize);
                        loadedListener.onBitmapLoaded(bitmap);

                    }else if(group.getGroupType() == 4){// avatar composed of the members' photos
                        if(imageManager.getCacheManager().get(null, email, loadSize, loadSize) != null){
                            loadedListener.onBitmapLoaded(imageManager.getCacheManager().get(null, email, loadSize, loadSize));
                        }else{
                            // Up to memberSize addresses are requested, and the count returned
                            // selects the layout below.
                            final ArrayList<String> allEmails = getTopGroupEmails(group.getId(), memberSize);

                            // Blank square of loadSize pixels per side. Every placeholder and
                            // photo is drawn into this one bitmap, which is what the listener and
                            // the cache receive.
                            final Bitmap finalBitmap  = Bitmap.createBitmap(loadSize, loadSize, Bitmap.Config.ARGB_8888);
                            final Canvas canvas = new Canvas(finalBitmap);
                            if(allEmails.size() >= memberSize){
                                //加载默认的5个照片的图片
                                final Bitmap defaultbitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.edu_photo_default_small3);
                                final int bitmapsize = defaultbitmap.getWidth();
                                Log.v("bitmapsize", "bitmapsize width=" + defaultbitmap.getWidth() + " height=" + defaultbitmap.getHeight());
                                // Five-slot layout: top centre, left and right at 40% of the free
                                // height, and bottom at 25% and 75% of the free width. With
                                // loadSize 80 and a 30-pixel tile the free space is 50, so the top
                                // tile sits at x=25, the side tiles at y=20, and the bottom tiles
                                // at x=12 and x=37 with y=50.
                                canvas.drawBitmap(defaultbitmap, (loadSize - bitmapsize)/2, 0, null);
                                canvas.drawBitmap(defaultbitmap, 0, (int)((loadSize - bitmapsize) * 0.4), null);

                                canvas.drawBitmap(defaultbitmap, loadSize - bitmapsize, (int)((loadSize - bitmapsize) * 0.4), null);
                                canvas.drawBitmap(defaultbitmap, (int)((loadSize - bitmapsize) * 0.25), loadSize - bitmapsize, null);
                                canvas.drawBitmap(defaultbitmap, (int)((loadSize - bitmapsize) * 0.75), loadSize - bitmapsize, null);
                                canvas.save(Canvas.ALL_SAVE_FLAG);
                                canvas.restore();
                                // The listener first gets the composite with placeholders only. It
                                // gets the same finalBitmap again after each member photo is
                                // drawn, so it can be called up to six times and must redraw each
                                // time. This placeholder-only version is not cached; the entry is
                                // written only after a member photo arrives.
                                loadedListener.onBitmapLoaded(finalBitmap);

                                // Member i's photo is drawn over the placeholder in slot i above,
                                // so the order of allEmails decides who appears where.
                                loadBitmap(allEmails.get(0), 20, new OnBitmapLoadedListener() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap) {
                                        // Scaled so its width equals the placeholder tile width.
                                        // The height uses the same factor, so a non-square photo
                                        // can reach past the tile edge.
                                        Bitmap bitmap1 = scaleBitmap2(bitmap, bitmap.getWidth(), (int)(bitmapsize));
                                        canvas.drawBitmap(bitmap1 == null ? defaultbitmap : bitmap1, (loadSize - bitmapsize)/2, 0, null);
                                        canvas.save(Canvas.ALL_SAVE_FLAG);
                                        canvas.restore();
                                        loadedListener.onBitmapLoaded(finalBitmap);
                                        if(finalBitmap != null)
                                            imageManager.getCacheManager().put(null, email, finalBitmap, loadSize, loadSize);

                                    }
                                });
                               loadBitmap(allEmails.get(1), 20,  new OnBitmapLoadedListener() {
                                   @Override
                                   public void onBitmapLoaded(Bitmap bitmap) {
                                       Bitmap bitmap1 = scaleBitmap2(bitmap, bitmap.getWidth(), (int)(bitmapsize));
                                       canvas.drawBitmap(bitmap1 == null ? defaultbitmap : bitmap1, 0, (int)((loadSize - bitmapsize) * 0.4),null);
                                       canvas.save(Canvas.ALL_SAVE_FLAG);
                                       canvas.restore();
                                       loadedListener.onBitmapLoaded(finalBitmap);
                                       if(finalBitmap != null)
                                           imageManager.getCacheManager().put(null, email, finalBitmap, loadSize, loadSize);

                                   }
                               });
                               loadBitmap(allEmails.get(2),20, new OnBitmapLoadedListener() {
                                   @Override
                                   public void onBitmapLoaded(Bitmap bitmap) {
                                       Bitmap bitmap1 = scaleBitmap2(bitmap, bitmap.getWidth(), (int)(bitmapsize));
                                       canvas.drawBitmap(bitmap1 == null ? defaultbitmap : bitmap1, loadSize-bitmapsize, (int)((loadSize - bitmapsize) * 0.4), null);
                                       canvas.save(Canvas.ALL_SAVE_FLAG);
                                       canvas.restore();
                                       loadedListener.onBitmapLoaded(finalBitmap);
                                       if(finalBitmap != null)
                                           imageManager.getCacheManager().put(null, email, finalBitmap, loadSize, loadSize);

                                   }
                               });
                                loadBitmap(allEmails.get(3), 20, new OnBitmapLoadedListener() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap) {
                                        Bitmap bitmap1 = scaleBitmap2(bitmap, bitmap.getWidth(), (int)(bitmapsize));
                                        canvas.drawBitmap(bitmap1 == null ? defaultbitmap : bitmap1, (int)((loadSize-bitmapsize) * 0.25), loadSize - bitmapsize, null);
                                        canvas.save(Canvas.ALL_SAVE_FLAG);
                                        canvas.restore();
                                        loadedListener.onBitmapLoaded(finalBitmap);
                                        if(finalBitmap != null)
                                            imageManager.getCacheManager().put(null, email, finalBitmap, loadSize, loadSize);

                                    }
                                });
                                loadBitmap(allEmails.get(4), 20,new OnBitmapLoadedListener() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap) {
                                        Bitmap bitmap1 = scaleBitmap2(bitmap, bitmap.getWidth(), (int)(bitmapsize));
                                        canvas.drawBitmap(bitmap1 == null ? defaultbitmap : bitmap1, (int)((loadSize -bitmapsize)* 0.75), loadSize - bitmapsize, null);
                                        canvas.save(Canvas.ALL_SAVE_FLAG);
                                        canvas.restore();
                                        loadedListener.onBitmapLoaded(finalBitmap);
                                        if(finalBitmap != null)
                                            imageManager.getCacheManager().put(null, email, finalBitmap, loadSize, loadSize);

                                    }
                                });
                            }else if(allEmails.size() == 4){
                                final Bitmap defaultbitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.edu_photo_default_small2);
                                final int bitmapsize = defaultbitmap.getWidth();
                                Log.v("bitmapsize", "bitmapsize width=" + defaultbitmap.getWidth() + " height=" + defaultbitmap.getHeight());

                                // Four corners, each tile flush with the edges. With loadSize 80
                                // and a 30-pixel tile the far tiles start at 50.
                                canvas.drawBitmap(defaultbitmap, 0, 0, null);
                                canvas.drawBitmap(defaultbitmap, loadSize - bitmapsize, 0, null);
                                canvas.drawBitmap(defaultbitmap, 0, loadSize - bitmapsize, null);
                                canvas.drawBitmap(defaultbitmap, loadSize - bitmapsize, loadSize - bitmapsize, null);
                                canvas.save(Canvas.ALL_SAVE_FLAG);
                                canvas.restore();
                                loadedListener.onBitmapLoaded(finalBitmap);
                                loadBitmap(allEmails.get(0), 20,  new OnBitmapLoadedListener() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap) {
                                        // In the four-member layout photos are drawn as delivered,
                                        // without scaleBitmap2, with their top-left corner on the
                                        // placeholder's top-left corner.
                                        canvas.drawBitmap(bitmap == null ? defaultbitmap : bitmap, 0, 0, null);
                                        canvas.save(Canvas.ALL_SAVE_FLAG);
                                        canvas.restore();
                                        loadedListener.onBitmapLoaded(finalBitmap);
                                        if(finalBitmap != null)
                                            imageManager.getCacheManager().put(null, email, finalBitmap, loadSize, loadSize);

                                    }
                                });
                                loadBitmap(allEmails.get(1), 20, new OnBitmapLoadedListener() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap) {
                                        canvas.drawBitmap(bitmap == null ? defaultbitmap : bitmap, loadSize - bitmapsize, 0, null);
                                        canvas.save(Canvas.ALL_SAVE_FLAG);
                                        canvas.restore();
                                        loadedListener.onBitmapLoaded(finalBitmap);
                                        if(finalBitmap != null)
                                            imageManager.getCacheManager().put(null, email, finalBitmap, loadSize, loadSize);

                                    }
                                });
                                loadBitmap(allEmails.get(2), 20, new OnBitmapLoadedListener() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap) {
                                        canvas.drawBitmap(bitmap == null ? defaultbitmap : bitmap, 0, loadSize - bitmapsize, null);
                                        canvas.save(Canvas.ALL_SAVE_FLAG);
                                        canvas.restore();
                                        loadedListener.onBitmapLoaded(finalBitmap);
                                        if(finalBitmap != null)
                                            imageManager.getCacheManager().put(null, email, finalBitmap, loadSize, loadSize);

                                    }
                                });
                                loadBitmap(allEmails.get(3), 20, new OnBitmapLoadedListener() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap) {
                                        canvas.drawBitmap(bitmap == null ? defaultbitmap : bitmap, loadSize - bitmapsize, loadSize - bitmapsize, null);
                                        canvas.save(Canvas.ALL_SAVE_FLAG);
                                        canvas.restore();
                                        loadedListener.onBitmapLoaded(finalBitmap);
                                        if(finalBitmap != null)
                                            imageManager.getCacheManager().put(null, email, finalBitmap, loadSize, loadSize);

                                    }
                                });
                            }else if(allEmails.size() == 2){
                                final Bitmap defaultbitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.edu_photo_default_small);
                                final int bitmapsize = defaultbitmap.getWidth();
                                Log.v("bitmapsize", "bitmapsize width=" + defaultbitmap.getWidth() + " height=" + defaultbitmap.getHeight());

                                // Two members go on the diagonal, top-left and bottom-right.
                                canvas.drawBitmap(defaultbitmap, 0, 0, null);
                                canvas.drawBitmap(defaultbitmap, loadSize - bitmapsize, loadSize - bitmapsize, null);
                                canvas.save(Canvas.ALL_SAVE_FLAG);
                                canvas.restore();
                                loadedListener.onBitmapLoaded(finalBitmap);

                                // The two- and three-member layouts pass MAX_BATCH_SIZE to
                                // loadBitmap, while the four- and five-member layouts pass 20.
                                loadBitmap(allEmails.get(0), MAX_BATCH_SIZE,  new OnBitmapLoadedListener() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap) {
                                        Bitmap bitmap1 = scaleBitmap2(bitmap, bitmap.getWidth(), (int)(bitmapsize));
                                        canvas.drawBitmap(bitmap1 == null ? defaultbitmap : bitmap1, 0, 0, null);
                                        canvas.save(Canvas.ALL_SAVE_FLAG);
                                        canvas.restore();
                                        loadedListener.onBitmapLoaded(finalBitmap);
                                        if(finalBitmap != null)
                                            imageManager.getCacheManager().put(null, email, finalBitmap, loadSize, loadSize);

                                    }
                                });
                                loadBitmap(allEmails.get(1), MAX_BATCH_SIZE,   new OnBitmapLoadedListener() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap) {
                                        Bitmap bitmap1 = scaleBitmap2(bitmap, bitmap.getWidth(), (int)(bitmapsize));
                                        canvas.drawBitmap(bitmap1 == null ? defaultbitmap : bitmap1, loadSize - bitmapsize, loadSize - bitmapsize, null);
                                        canvas.save(Canvas.ALL_SAVE_FLAG);
                                        canvas.restore();
                                        loadedListener.onBitmapLoaded(finalBitmap);
                                        if(finalBitmap != null)
                                            imageManager.getCacheManager().put(null, email, finalBitmap, loadSize, loadSize);

                                    }
                                });
                            }else{// remaining sizes: only three members get their photos loaded
                                // This branch covers every size other than 2, 4 and five or more.
                                // Three placeholders are always drawn, but photos are loaded only
                                // for exactly three members. With zero or one member the listener
                                // gets the placeholders once and nothing is cached.
                                final Bitmap defaultbitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.edu_photo_default_small);
                                final int bitmapsize = defaultbitmap.getWidth();
                                Log.v("bitmapsize", "bitmapsize width=" + defaultbitmap.getWidth() + " height=" + defaultbitmap.getHeight());

                                canvas.drawBitmap(defaultbitmap, 0, loadSize - bitmapsize, null);
                                canvas.drawBitmap(defaultbitmap, loadSize - bitmapsize, loadSize - bitmapsize, null);
                                canvas.drawBitmap(defaultbitmap, (loadSize- bitmapsize) / 2, 0, null);
                                canvas.save(Canvas.ALL_SAVE_FLAG);
                                canvas.restore();
                                loadedListener.onBitmapLoaded(finalBitmap);
                                if(allEmails.size() == 3){
                                    loadBitmap(allEmails.get(0), MAX_BATCH_SIZE,  new OnBitmapLoadedListener() {
                                        @Override
                                        public void onBitmapLoaded(Bitmap bitmap) {
                                            Bitmap bitmap1 = scaleBitmap2(bitmap, bitmap.getWidth(), (int)(bitmapsize));
                                            canvas.drawBitmap(bitmap1 == null ? defaultbitmap : bitmap1, 0, loadSize - bitmapsize, null);
                                            canvas.save(Canvas.ALL_SAVE_FLAG);
                                            canvas.restore();
                                            loadedListener.onBitmapLoaded(finalBitmap);
                                            if(finalBitmap != null)
                                                imageManager.getCacheManager().put(null, email, finalBitmap, loadSize, loadSize);

                                        }
                                    });
                                    loadBitmap(allEmails.get(1), MAX_BATCH_SIZE,   new OnBitmapLoadedListener() {
                                        @Override
                                        public void onBitmapLoaded(Bitmap bitmap) {
                                            Bitmap bitmap1 = scaleBitmap2(bitmap, bitmap.getWidth(), (int)(bitmapsize));
                                            canvas.drawBitmap(bitmap1 == null ? defaultbitmap : bitmap1, loadSize - bitmapsize, loadSize - bitmapsize, null);
                                            canvas.save(Canvas.ALL_SAVE_FLAG);
                                            canvas.restore();
                                            loadedListener.onBitmapLoaded(finalBitmap);
                                            if(finalBitmap != null)
                                                imageManager.getCacheManager().put(null, email, finalBitmap, loadSize, loadSize);

                                        }
                                    });
                                    loadBitmap(allEmails.get(2),MAX_BATCH_SIZE,   new OnBitmapLoadedListener() {
                                        @Override
                                        public void onBitmapLoaded(Bitmap bitmap) {
                                            Bitmap bitmap1 = scaleBitmap2(bitmap, bitmap.getWidth(), (int)(bitmapsize));
                                            canvas.drawBitmap(bitmap1 == null ? defaultbitmap : bitmap1, (loadSize- bitmapsize) / 2, 0, null);
                                            canvas.save(Canvas.ALL_SAVE_FLAG);
                                            canvas.restore();
                                            loadedListener.onBitmapLoaded(finalBitmap);
                                            if(finalBitmap != null)
                                                imageManager.getCacheManager().put(null, email, finalBitmap, loadSize, loadSize);

                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }catch (Exception e){
                // Any exception raised while building is logged with the email and not rethrown.
                LogUtil.log(TAG, "getGroupAvatarByEmail email=" + email + " exception=" + e.toString());
            }
        }
    }

    /**
     * Scales both axes by physicsWidth / width, which keeps the aspect ratio. For example, a
     * 60-pixel photo fitted to a 30-pixel tile is scaled by 0.5. Filtering is on for smoother
     * output.
     */
    private Bitmap scaleBitmap2(Bitmap bitmap, float width, float physicsWidth) {
        Matrix matrix = new Matrix();

        float scaleWidth = (physicsWidth / width);
        matrix.postScale(scaleWidth, scaleWidth);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),bitmap.getHeight(), matrix, true);
    }

    /**
     * The key goes in the first slot with null in the second. The group avatars above are stored
     * the other way round, with null first and the email second.
     */
    public Bitmap getCachedBitmapBySize(String key,int width,int height){
        return imageManager.getCacheManager().get(key,null,width, height);
    }

    /**
     * The listener is set on the shared ImageManager rather than passed with the request.
     */
    public void loadBitmap(String key,int width,int height,OnBitmapLoadedListener loadedListener){
        imageManager.setOnBitmapLoadedListener(loadedListener);
        imageManager.getLoader().getBitmap(key, width, height);
    }

    /**
     * Unlike loadPhotoIntoView there is no empty-key check. The animation is not set, so the one
     * last set on the shared imageTagFactory applies.
     */
    public void displayAlbumCover(ImageView imageView, String key,int imageSize) {
        int size = (int)(imageSize*Email.getDensity());
        imageTagFactory.setHeight(size);
        imageTagFactory.setWidth(size);
        imageTagFactory.setDefaultImageResId(R.drawable.edu_album_default);
        imageTagFactory.setErrorImageId(R.drawable.edu_album_default);
        // The key doubles as the base URL here.
        imageView.setTag(imageTagFactory.build(key, key, context));
        imageManager.getLoader().load(imageView);
    }

    public void loadBitmap(String key, OnBitmapLoadedListener loadedListener) {
        loadBitmap(key, MAX_BATCH_SIZE, loadedListener);
    }

    public void loadBitmap(String email, int size, OnBitmapLoadedListener listener) {
        if (TextUtils.isEmpty(email)) {
            if (listener != null) {
                listener.onBitmapLoaded(null);
            }
        } else {
            int realSize = (int) (size * Email.getDensity());
            imageManager.setOnBitmapLoadedListener(listener);
            imageManager.getLoader().getBitmap(
                    ContactsApiConstants.getConnectDefaultUrl(), email, realSize);
        }
    }

    Bitmap getAvatarBitmap(String email) {
        Bitmap avatar = getScaledBitmap(email, 40);
        return avatar;
    }

    Bitmap getScaledBitmap(String email, int size) {
        Bitmap avatar = imageManager.getCacheManager().get(email, email, (int) (size * Email.getDensity()), (int) (size * Email.getDensity()));
        return avatar;
    }

    public void cacheBitmap(String imageId, Bitmap bitmap) {
        if (!TextUtils.isEmpty(imageId)) {
            
            Bitmap compressedBitmap = BitmapCompressor.compress(bitmap);
            
            for (Integer photoSize : loaderSettings.getPhotoSizeList()) {
                imageManager.getCacheManager().remove(imageId, imageId, photoSize, photoSize);
                
                File photoFile = imageManager.getFileManager().getFile(imageId, imageId, photoSize, photoSize);
                // 根据要求图片尺寸缩放
                Bitmap cachedBitmap = loaderSettings.getBitmapUtil().scaleBitmap(compressedBitmap, photoSize, photoSize, true);
                
                imageManager.getCacheManager().put(imageId, imageId, cachedBitmap, photoSize, photoSize);
                imageManager.getFileManager().saveBitmap(photoFile.getAbsolutePath(), cachedBitmap, photoSize, photoSize);
            }
        }
    }

    public void reset() {
        clearAllData();
    }

    private void clearAllData() {
        
        resetSyncKeys();

        accountNameByEmail.clear();
        accountNameById.clear();
        roleByEmail.clear();
        accountIdsByEmail.clear();

        groupByKey.clear();
        accounts.clear();
        senderCache.clear();
        displayNameByEmail.clear();

        ContactsAccountManager.clearCurrentAccount(context);
        clearImageCache();

        AlbumDataModel.getInstance(context).clearAll();

        // Clear DB
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        final Uri accounts = Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "accounts");
        final Uri groups = Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "groups");
        final Uri rawContacts = Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "raw_contacts");
        final Uri data = Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "data");
        final Uri photos = Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "photo_files");
        final Uri recentContacts = Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "recent_contacts");
        
        ops.add(ContentProviderOperation.newDelete(accounts).build());
        ops.add(ContentProviderOperation.newDelete(groups).build());
        ops.add(ContentProviderOperation.newDelete(rawContacts).build());
        ops.add(ContentProviderOperation.newDelete(data).build());
        ops.add(ContentProviderOperation.newDelete(photos).build());
        ops.add(ContentProviderOperation.newDelete(recentContacts).build());
        
        try {
            context.getContentResolver().applyBatch("com.alibaba.aliedu.provider.contacts", ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    public void subscribe() {
        SubscribeModel model = new SubscribeModel(GANServiceProxy.getAuthId(), GANServiceProxy.getAuthKey(null));
        RequestParams params = new RequestParams();
        params.put("data", model.ToJson());

        ContactHttpHelper.get(params, "http://203.0.113.10:9999/subscribe", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int resultCode, JSONObject response) {
                super.onSuccess(resultCode, response);
                Log.v("subsribe", "subsribe resultcode=" + resultCode + " response=" + response);
                subscribe();
            }

            @Override
            public void onFailure(Throwable e) {
                Log.v("subsribe", "subsribe error=" + e);
                int statusCode = getHttpStatusCode(e);
                if (!isRetryStatus(statusCode)) {
                    subscribe();
                }
            }
        });
    }

    private void refreshToken2(final RefreshTokenListener listener) {
        ModelManager.getInstance(Email.instance).getAccountModel().refreshToken(new SetupUtil.ActionDoneCallBack() {

            @Override
            public void onActionDone(int type, Bundle bundle) {
                boolean successful = type == 1;
                listener.onTokenRefreshed(successful);
            }
        });
    }

    private int getHttpStatusCode(Throwable e) {
        int statusCode = 0;// default status code
        if (e instanceof HttpResponseException) {
            HttpResponseException httpError = (HttpResponseException) e;
            if (httpError != null) {
                statusCode = httpError.getStatusCode();
            }
        }
        return statusCode;
    }

    public void loadTeacherGroups(final ContactControllerCallback callback, final boolean joinedOnly) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<GroupViewModel> tempGroups = new ArrayList<GroupViewModel>();
                Cursor cursor = null;

                for (int j = 0; j < 2; j++) {
                    String title = null;
                    String selection = null;
                    String orderBy = null;

                    int groupType = 2;
                    if (j == 0) {
                        title = context.getString(R.string.edu_group_chat_joined);
                        selection ="deleted=0 AND ((group_type=2 AND group_visible=1) OR (group_type=1 AND group_visible=1))";
                        orderBy ="group_type DESC, version ASC,group_sort_key ASC";
                        groupType = 2;
                    } else {
                        title = context.getString(R.string.edu_group_chat_custom);
                        selection = joinedOnly ?"group_is_custom=0 AND deleted=0 AND ((group_type=4 AND group_visible=1))":"group_is_custom=1 AND deleted=0 AND ((group_type=4 AND group_visible=1))";
                        orderBy ="title ASC";
                        groupType = 4;
                    }

                    cursor = context.getContentResolver().query(groupUri, null, selection,null,orderBy);
                    if (cursor != null) {
                        GroupViewModel groupDataModel = null;
                        if (cursor.getCount() > 0) {
                            groupDataModel = new GroupViewModel(title, null, groupType, true);

                            if (!TextUtils.isEmpty(title)) {
                                groupDataModel.setSortKey(title.substring(0, 1));
                            } else {
                                groupDataModel.setSortKey("N");
                            }
                            tempGroups.add(groupDataModel);
                        }
                        while (cursor.moveToNext()) {
                            GroupViewModel groupModel = GroupViewModel.getGroupViewModelByCursor(cursor);
                            groupModel.setDelete(false);
                            tempGroups.add(groupModel);
                        }
                    }
                    cursor.close();
                }
                callback.loadGroupOfTeacher(tempGroups);
            }
        });
    }

    private ContactViewModel getGroupChatContact(Account account) {

        ContactViewModel contact = null;
        Cursor cursor = context.getContentResolver().query(
                groupUri,
                new String[] { "group_mail_name" },
                "group_account_id=" + account.getId() + " AND group_type= 2 AND deleted=0  AND group_visible=1", null,null
                );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contact = new ContactViewModel();
                contact.setDisplayName(context.getString(R.string.edu_group_chat_tip));
                contact.setEmail(cursor.getString(cursor.getColumnIndex("group_mail_name")));
                contact.setSortKey("群");
                contact.setUserType(4);
            }
        }
        cursor.close();
        return contact;
    }

    private ContactViewModel getGroupChatContactById(Account account,long id) {

        ContactViewModel contact = null;
        Cursor cursor = context.getContentResolver().query(
                groupUri,
                new String[] { "group_mail_name", "group_type" },
                "group_account_id=" + account.getId() + " AND deleted=0 AND _id=" + id
                + " AND group_visible=1", null,null
                );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contact = new ContactViewModel();
                int type = cursor.getInt(cursor.getColumnIndex("group_type"));
                contact.setDisplayName(type==2?context.getString(R.string.edu_group_chat_tip):context.getString(R.string.edu_group_chat_tip));
                contact.setEmail(cursor.getString(cursor.getColumnIndex("group_mail_name")));
                contact.setSortKey("群");
                contact.setUserType(4);
            }
        }
        cursor.close();
        return contact;
    }

    public void loadRecentContacts(final ContactControllerCallback callback) {

        executor.execute(new Runnable() {

            @Override
            public void run() {
                ArrayList<GroupViewModel> tempGroups = new ArrayList<GroupViewModel>();

                String orderBy = "sort_key ASC";
                String selection = "deleted=0 AND contact_type=15";
                Cursor cursor = context.getContentResolver().query(memberUri, null, selection, null, orderBy);

                GroupViewModel groupDataModel = null;

                if (cursor != null && cursor.getCount() > 0) {
                    groupDataModel = new GroupViewModel("最近联系人", null, 0, true);
                    groupDataModel.setSortKey("常");
                    groupDataModel.setRootIndex(refCount++);
                    tempGroups.add(groupDataModel);

                    while (cursor.moveToNext()) {
                        String email = cursor.getString(cursor.getColumnIndex("default_email"));
                        if (!TextUtils.isEmpty(email) && !email.endsWith("list.school.example")) {
                            GroupViewModel groupModel = GroupViewModel.getGroupViewModelByContactCursor(cursor);
                            groupModel.setGroupShowType(4);
                            tempGroups.add(groupModel);
                        }
                    }
                }

                if (cursor != null) {
                    cursor.close();
                }

                callback.loadRecentContact(tempGroups);
            }
        });
    }

    public void loadGroupList(final ContactControllerCallback callback, final boolean showHide, final boolean isCurrent) {

        executor.execute(new Runnable() {

            @Override
            public void run() {
                ArrayList<GroupViewModel> tempGroups = new ArrayList<GroupViewModel>();
                String selection = "deleted=0 AND (group_type=2 OR group_type=1)";

                if(isCurrent){
                    selection = "deleted=0 AND (group_type=2)";
                }
                if (showHide) {
                    selection += " AND group_visible=1";
                }
                String orderBy = "group_domain_id DESC, group_type DESC, version ASC, group_sort_key ASC";
                Cursor cursor = context.getContentResolver().query(groupUri, null, selection,null, orderBy);
                String currentDomain = null;
                HashMap<String, String> usedGroupIds = new HashMap<String, String>();
                HashMap<String, Integer> indexHash = new HashMap<String, Integer>();
                refCount = 1;
                if (cursor != null) {
                    GroupViewModel groupDataModel = null;
                    while (cursor.moveToNext()) {

                        String domain = cursor.getString(cursor.getColumnIndex("group_domain_id"));
                        if (!domain.equals(currentDomain)) {
                            String schoolName = getSchoolNameByDomain(domain);
                            groupDataModel = new GroupViewModel(schoolName, null, 0, true);
                            groupDataModel.setDomainId(domain);
                            groupDataModel.setRootIndex(refCount++);

                            if (TextUtils.isEmpty(schoolName)) {
                                groupDataModel.setSortKey("N");
                            } else {
                                groupDataModel.setSortKey(schoolName.substring(0, 1));
                            }

                            if (!usedGroupIds.containsKey(domain)) {
                                usedGroupIds.put(domain, domain);
                            }

                            tempGroups.add(groupDataModel);
                        }

                        GroupViewModel groupModel = GroupViewModel.getGroupViewModelByCursor(cursor);
                        groupModel.setDelete(false);

                        if (!indexHash.containsKey(domain + groupModel.getServerId())) {
                            tempGroups.add(groupModel);
                            indexHash.put(domain + groupModel.getServerId(), tempGroups.size() - 1);
                        } else {
                            long accountId = Long.parseLong(groupModel.getAccountId());
                            if (isAccountUsable(accountId)) {
                                tempGroups.set(indexHash.get(domain + groupModel.getServerId()), groupModel);
                            }
                        }

                        currentDomain = domain;
                    }
                }

                cursor.close();

                if (showHide) {
                    if (accounts == null || accounts.size() == 0) {
                        buildRoleCache(false);
                    }
                    Iterator<Map.Entry<String, Account>> it = accounts.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, Account> item = it.next();
                        Account account = item.getValue();
                        if (!usedGroupIds.containsKey(account.getDomainId())) {
                            String domain = account.getDomainId();

                            String schoolName = getSchoolNameByDomain(domain);
                            GroupViewModel groupDataModel = new GroupViewModel(schoolName, null, 0, true);
                            groupDataModel.setDomainId(domain);
                            groupDataModel.setRootIndex(refCount++);

                            if (TextUtils.isEmpty(schoolName)) {
                                groupDataModel.setSortKey("N");
                            } else {
                                groupDataModel.setSortKey(schoolName.substring(0, 1));
                            }

                            if (!usedGroupIds.containsKey(domain)) {
                                usedGroupIds.put(domain, domain);
                            }

                            tempGroups.add(groupDataModel);
                        }
                    }
                }

                GroupViewModel groupDataModel = new GroupViewModel("我的群组", null, 0, true);
                groupDataModel.setRootIndex(refCount++);
                groupDataModel.setGroupShowType(2);
                groupDataModel.setSortKey("我");
                tempGroups.add(groupDataModel);
                
                groupDataModel = new GroupViewModel("公众号", null, 0, false);
                
                groupDataModel.setGroupShowType(3);
                groupDataModel.setSortKey("公");
                tempGroups.add(groupDataModel);

                callback.loadGroupOfTeacher(tempGroups);
            }
        });
    }

    public void loadGroupsByDomain(final ContactControllerCallback callback, final String domain, final boolean showHide,
            final boolean isTalk, final boolean isClass) {

        executor.execute(new Runnable() {

            @Override
            public void run() {
                ArrayList<GroupViewModel> tempGroups = new ArrayList<GroupViewModel>();
                Account account = findAccountByDomain(domain);
                String selection = null;
                if (isClass) {
                    selection = "group_domain_id=? AND deleted=0 AND (group_type=1)";
                } else {
                    selection = (account.getAccountType() == Account.TYPE_MANAGER) || showHide
                            ? "group_domain_id=? AND deleted=0 AND (group_type=2 OR group_type=1)"
                            : "group_domain_id=? AND deleted=0 AND ((group_type=2 AND group_visible=1) OR group_type=1)";
                }

                String orderBy = "group_type DESC, version ASC, group_sort_key ASC";
                Cursor cursor = context.getContentResolver().query(groupUri, null, selection, new String[] { domain },
                        orderBy);

                if (cursor != null) {

                    int currentGroupType = 0;
                    HashMap<String, Integer> usedGroupIds = new HashMap<String, Integer>();
                    while (cursor.moveToNext()) {

                        if (isTalk) {
                            long accountId = cursor.getLong(cursor.getColumnIndex("group_account_id"));
                            Account account2 = getAccountById(accountId);
                            if (account2 == null || account2.getAccountType() == Account.TYPE_PARENT) {
                                continue;
                            }
                        }

                        int groupType = cursor.getInt(cursor.getColumnIndex("group_type"));
                        if (currentGroupType != groupType) {
                            String title = null;
                            if (groupType == 2) {
                                title = context.getString(R.string.edu_group_class);
                            } else if (groupType == 1) {
                                title = context.getString(R.string.edu_group_teacher);

                            } else if (groupType == 3) {
                                title = context.getString(R.string.edu_group_family);

                            }

                            GroupViewModel groupDataModel = new GroupViewModel(title, null, groupType, true);
                            if (TextUtils.isEmpty(title)) {
                                groupDataModel.setSortKey("N");
                            } else {
                                groupDataModel.setSortKey(title.substring(0, 1));
                            }
                            tempGroups.add(groupDataModel);
                        }

                        GroupViewModel groupModel = GroupViewModel.getGroupViewModelByCursor(cursor);

                        if (!usedGroupIds.containsKey(domain + groupModel.getServerId())) {
                            tempGroups.add(groupModel);
                            usedGroupIds.put(domain + groupModel.getServerId(), tempGroups.size() - 1);
                        } else {
                            long accountId = Long.parseLong(groupModel.getAccountId());
                            if (isAccountUsable(accountId)) {
                                tempGroups.set(usedGroupIds.get(domain + groupModel.getServerId()), groupModel);
                            }
                        }

                        currentGroupType = groupType;
                    }
                }

                cursor.close();

                callback.loadGroupOfTeacher(tempGroups);

            }
        });
    }

    private ArrayList<Group> queryGroups(Account account, boolean isDeleted, boolean groupChat) {

        ArrayList<Group> groups = new ArrayList<Group>();

        String selection = "deleted=0";
        if (account != null) {
            selection += " AND group_account_id=" + account.getId();
        }
        if (groupChat) {
            selection += " AND group_type<>4";
        }

        String orderBy = "group_type DESC, group_sort_key ASC";
        Cursor cursor = context.getContentResolver().query(groupUri, null, selection, null, orderBy);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                Group group = new Group();
                long localId = cursor.getLong(cursor.getColumnIndex("_id"));

                group.setId(localId);
                group.setAccountId(cursor.getLong(cursor.getColumnIndex("group_account_id")));
                group.setDomainId(cursor.getString(cursor.getColumnIndex("group_domain_id")));
                group.setGroupIsJoin(cursor.getInt(cursor.getColumnIndex("group_visible")) == 1);
                group.setGroupTitle(cursor.getString(cursor.getColumnIndex("title")));
                group.setGroupType(cursor.getInt(cursor.getColumnIndex("group_type")));
                group.setJoinDate(cursor.getLong(cursor.getColumnIndex("group_create_time")));
                group.setMailList(cursor.getString(cursor.getColumnIndex("group_mail_name")));
                group.setMasterId(cursor.getString(cursor.getColumnIndex("group_master_member_id")));
                group.setMemeberCount(cursor.getInt(cursor.getColumnIndex("group_member_count")));
                group.setSource(cursor.getString(cursor.getColumnIndex("group_source_id")));
                group.setSync1(cursor.getString(cursor.getColumnIndex("sync1")));
                group.setSync2(cursor.getString(cursor.getColumnIndex("sync2")));
                group.setSync3(cursor.getString(cursor.getColumnIndex("sync3")));
                group.setSync4(cursor.getString(cursor.getColumnIndex("sync4")));
                group.setMessageNotify(cursor.getInt(cursor.getColumnIndex("group_message_notify")) == 1);
                group.setContact(cursor.getInt(cursor.getColumnIndex("group_is_custom")) == 1);
                group.setDeleted(false);
                
                groups.add(group);
            }
        }
        
        cursor.close();

        
        return groups;
    }

    /**
     * Returns non-deleted groups whose group_mail_name matches any of the given names. Null or
     * empty input gives an empty list without a query.
     */
    private ArrayList<Group> queryGroupsByMailNames(ArrayList<String> category) {
        ArrayList<Group> groupList=new ArrayList<Group>() ;
        if(category!=null && category.size()>0){
            StringBuilder selection=new StringBuilder();
            selection.append("deleted").append("=0");
            selection.append(" AND (");
            int i=0;
            for ( String group:category) {
                i++;
                // There is one placeholder per name, joined with OR. Three names give "deleted=0
                // AND (group_mail_name=? OR group_mail_name=? OR group_mail_name=?)".
                selection.append("group_mail_name").append("=?");
                if(i<category.size()){
                    selection.append(" OR ");
                }
            }
            selection.append(")");
                Cursor cursor = context.getContentResolver().query(groupUri, null,
                        selection.toString(), category.toArray(new String[category.size()]), null);
            HashMap<String,String> sourceMap=new HashMap<String, String>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Group g = new Group();
                    g.setId(cursor.getLong(cursor
                            .getColumnIndex("_id")));
                    g.setAccountId(cursor.getLong(cursor
                            .getColumnIndex("group_account_id")));
                    g.setDomainId(cursor.getString(cursor
                            .getColumnIndex("group_domain_id")));
                    g.setGroupIsJoin(cursor.getInt(cursor
                            .getColumnIndex("group_visible")) == 1 ? true
                            : false);
                    g.setGroupTitle(cursor.getString(cursor
                            .getColumnIndex("title")));
                    g.setGroupType(cursor.getInt(cursor
                            .getColumnIndex("group_type")));
                    g.setJoinDate(cursor.getLong(cursor
                            .getColumnIndex("group_create_time")));
                    g.setMailList(cursor.getString(cursor
                            .getColumnIndex("group_mail_name")));
                    g.setMasterId(cursor.getString(cursor
                            .getColumnIndex("group_master_member_id")));
                    g.setMemeberCount(cursor.getInt(cursor
                            .getColumnIndex("group_member_count")));
                    g.setSource(cursor.getString(cursor
                            .getColumnIndex("group_source_id")));
                    g.setSync1(cursor.getString(cursor
                            .getColumnIndex("sync1")));
                    g.setSync2(cursor.getString(cursor
                            .getColumnIndex("sync2")));
                    g.setSync3(cursor.getString(cursor
                            .getColumnIndex("sync3")));
                    g.setSync4(cursor.getString(cursor
                            .getColumnIndex("sync4")));
                    g.setMessageNotify(cursor.getInt(cursor
                            .getColumnIndex("group_message_notify")) == 1 ? true
                            : false);
                    g.setContact(cursor.getInt(cursor
                            .getColumnIndex("group_is_custom")) == 1 ? true
                            : false);
                    g.setDeleted(false);

                    // Only the first row for each group_source_id is added to the list. Later rows
                    // with the same source never are.
                    if(sourceMap.containsKey(g.getSource())){
                        if (g.isGroupIsJoin()) {
                                for (Group g2 : groupList) {
                                    if (g2.getSource().equals(g.getSource()) && !g2.isGroupIsJoin()) {
                                    }
                                }
                        }else{
                            continue;
                        }
                    }else {
                        sourceMap.put(g.getSource(), g.getSource());
                        groupList.add(g);
                    }

                }
            }
            cursor.close();
        }
        return groupList;
    }

    /**
     * Loads a group's members (contact_type 14, not deleted) on a pool thread. showAdminOnly keeps
     * only user_type 1, and filter drops rows whose email isAccountEmail accepts.
     */
    public void loadGroupContactsWithMaster(final long groupId, final ContactControllerCallback callback,final boolean showAdminOnly,final boolean is_create,final boolean filter) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<ContactViewModel> list = new ArrayList<ContactViewModel>();
                // With is_create, the group chat entry goes at the head of the list before any
                // members.
                if(is_create) {
                    Group group=getGroup(groupId);
                    Account a=null;
                    if(group!=null){
                        a=getAccountById(group.getAccountId());
                    }
                    if(a!=null) {
                        ContactViewModel vm=getGroupChatContactById(a,groupId);
                        if(vm!=null){
                            list.add(vm);
                        }
                    }
                }
                // Only the first row's master member id is used. It stays null when the group has
                // no row.
                Cursor cursor = context.getContentResolver().query(groupUri,
                        new String[]{"group_master_member_id"}, "_id" + "=" + groupId, null, null);
                String masterId = null;
                if (cursor != null && cursor.moveToFirst()) {
                    masterId = cursor.getString(0);
                }
                cursor.close();
                String[] contact_columns = new String[]{
                        "display_name",
                        "sort_key",
                        "account_type",
                        "group_type",
                        "default_email",
                        "mobile_phone",
                        "mobile_visiable",
                        "school_name",
                        "title",
                        "user_type",
                        "display_name_source",
                        "sourceid",
                        "account_id"};
                String selection = "group_id" + "=" + groupId + " AND " + "deleted" + "=0" +
                        " AND " + "contact_type" + "=" + 14;

                if(showAdminOnly) {
                    selection+=" AND " + "user_type" + "=1";
                }
                cursor = context.getContentResolver().query(
                        contactUri, contact_columns, selection, null, "user_type"+" ASC,"+"sort_key" + " ASC");
                HashMap<String,String> emails=new HashMap<String,String>();
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Column 4 is default_email in contact_columns, so the array order must
                        // stay in step with this index.
                        String email = cursor.getString(4);
                        if (filter && isAccountEmail(email)) {
                                continue;
                         }
                          // Rows are ordered by user_type then sort_key. For a repeated email only
                          // the first row, the one with the lowest user_type, is kept.
                          if(!emails.containsKey(email)){
                              emails.put(email, email);
                              ContactViewModel vm=ContactViewModel.getContactViewModelByCursor(cursor);
                              Log.v("groupserverid", "groupserverid=" + cursor.getString
                                      (cursor.getColumnIndex("sourceid")) + " master=" + masterId);
                              // the master of a group chat (group type 4) is listed first
                              if (vm.getGroupType() == 4 && masterId != null && masterId.equals(cursor.getString
                              (cursor.getColumnIndex("sourceid")))) {

                                // The master is prepended with add(0), so when is_create has
                                // already added the group chat entry, the master ends up ahead of
                                // it.
                                vm.setDisplayName(String.format(context.getString(R.string.edu_group_chat_master, vm.getDisplayName()
                                )));
                                list.add(0, vm);
                            } else {
                                list.add(vm);
                            }
                         }

                    }
                }
                cursor.close();
                emails.clear();
                // The callback runs on the executor thread, not on the caller's thread.
                callback.loadContactByGroup(list);
            }
        });
    }

    public ArrayList<String> getTopGroupEmails(long groupId,int top){
        ArrayList<String> list=new ArrayList<String>();
        // The LIMIT rides on the sort order string because this query overload takes no separate
        // limit argument. A top of 0 returns no rows.
        String sortOrder = "sort_key" + " ASC limit "+top;
        Cursor cursor = context.getContentResolver().query(
                memberUri, new String[]{"default_email"}, "group_id"+"="+groupId, null, sortOrder);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        }
        cursor.close();
        return list;
    }

    public void loadContactsByGroupLimited(final long groupId, final ContactControllerCallback callback,final int limit) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String selection = "group_id" + "=" + groupId + " AND " + "deleted" + "=0" +
                        " AND " + "contact_type" + "=" + 14;
                String sortOrder = "user_type"+" ASC,"+"sort_key"+" ASC";
                        // A limit of zero or less loads every member.
                        if(limit>0){
                            sortOrder=sortOrder+" limit "+limit;
                        }
                Cursor cursor = context.getContentResolver().query(
                       contactUri, contactColumns, selection, null, sortOrder);
                HashMap<String,String> emails=new HashMap<String,String>();
                ArrayList<ContactViewModel> list = new ArrayList<ContactViewModel>();
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String serverId=cursor.getString(
                                cursor.getColumnIndex("sourceid"));
                        String email=cursor.getString(4);
                        // This map is filled for every row, including repeated emails, keyed by
                        // sourceid with the email as value.
                        displayNameByEmail.put(serverId,email);
                        if(!emails.containsKey(email)){
                            emails.put(email, email);
                            list.add(ContactViewModel.getContactViewModelByCursor(cursor));
                        }

                    }
                }
                cursor.close();
                callback.loadContactByGroup(list);
            }
        });
    }

    public void loadAccounts(final ContactControllerCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<Account> list = new ArrayList<Account>();
                String[] account_columns = new String[]{
                        "_id",
                        "data_set",
                        "base_name",
                        "account_name",
                        "account_display_name",
                        "account_type",
                        "account_status",
                        "school_name",
                        "domain_id",
                        "using_status",
                        "account_create_time",
                        "data",
                        "account_deleted"
                };
                // Deleted accounts are excluded, and results are sorted by school name, then
                // display name.
                Cursor cursor = context.getContentResolver().query(accountUri, account_columns,"account_deleted"+"=0", null, "school_name"+" ASC, "+"account_display_name"+" ASC");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        Account a = new Account(
                                cursor.getLong(cursor
                                        .getColumnIndex("_id")),
                                cursor.getString(cursor
                                        .getColumnIndex("account_name")),
                                cursor.getInt(cursor
                                        .getColumnIndex("account_type")),
                                cursor.getString(cursor
                                        .getColumnIndex("data_set")));
                        a.setAccountStatus(cursor.getInt(cursor.getColumnIndex("account_status")));
                        a.setSchoolName(cursor.getString(cursor.getColumnIndex("school_name")));
                        a.setBaseName(cursor
                                .getString(cursor
                                        .getColumnIndex("base_name")));
                        a.setUsingStatus(cursor.getInt(cursor.getColumnIndex("using_status")) == 1 ? true : false);
                        String displayName = cursor.getString(cursor
                                .getColumnIndex("data"));
                        // The data column takes precedence as display name, with
                        // account_display_name as the fallback when it is empty.
                        if(TextUtils.isEmpty(displayName)){
                            displayName = cursor.getString(cursor
                                    .getColumnIndex("account_display_name"));
                        }
                        a.setAccountDisplayName(displayName);
                        a.setDomainId(cursor.getString(cursor.getColumnIndex("domain_id")));
                        a.setRoleIsAdmin(cursor.getLong(cursor.getColumnIndex(
                                "account_create_time")));
                        a.setDeleted(cursor.getInt(cursor.getColumnIndex(
                                "account_deleted")) == 1);
                        a.setData(cursor.getString(cursor
                                .getColumnIndex("account_display_name")));
                        list.add(a);
                    }
                }
                cursor.close();
                callback.loadRoles(list);
            }
        });
    }


    private String getSchoolNameByDomain(String domainId){
        String ret="";
        // The role cache is built lazily on first use. An empty cache is rebuilt on every call.
        if(accounts==null || accounts.size()==0){
            buildRoleCache(false);
        }
        // An empty string is returned when no account has this domain.
        for (Map.Entry<String,Account> entry : accounts.entrySet()) {
            if(entry.getValue().getDomainId().equals(domainId)){
               ret= entry.getValue().getSchoolName();
               break;
            }
        }
        return ret;
    }

    public String getDomainIdByServerId(String serverId){
        String ret=null;
        if(groupByKey==null ||  groupByKey.size()==0){
            buildGroupCache(false);
        }
        // Null is returned when no cached group has this server id.
        for (Map.Entry<String,GroupViewModel> entry : groupByKey.entrySet()) {
            GroupViewModel group=entry.getValue();
            if(group.getServerId().equals(serverId)){
                ret=group.getDomainId();
                break;
            }
        }
        return ret;
    }

    // prefers an account of type 2, then of type 0, else the last account of the domain
    private Account findAccountByDomain(String domain){
        Account firstAccount=null;
        Account priorityAccount=null;
        if(accounts==null || accounts.size()==0){
            buildRoleCache(false);
        }
        for (Map.Entry<String,Account> entry : accounts.entrySet()) {
            Account a=entry.getValue();
        if(a.getDomainId().equals(domain)){
            firstAccount=a;
            if(a.getAccountType()==Account.TYPE_TEACHER ||
                    a.getAccountType()==Account.TYPE_MANAGER ){
                priorityAccount=a;
            }
            if(a.getAccountType()==Account.TYPE_MANAGER){
                firstAccount=a;
                break;
            }
        }
        }
        if(priorityAccount!=null){
            firstAccount=priorityAccount;
        }
        return firstAccount;
    }

    public boolean containsSourceId(String [] sourceId){
        boolean bfind=false;
        if(accounts==null || accounts.size()==0){
            buildRoleCache(false);
        }
        for (Map.Entry<String,Account> entry : accounts.entrySet()) {
        Account a=entry.getValue();
           // A null or empty array never matches.
           if(sourceId!=null && sourceId.length>0){
               for(int i=0;i<sourceId.length;i++){
                   if(a.getSourceId().equals(sourceId[i])){
                       return true;
                   }
               }
           }
        }
        return bfind;
    }

    public Account findAccountByMailName(String mailName,boolean joined){
        Account a = null;
        // With a single group, its account is returned whatever its type or join state. With
        // several, the first account of type 0 or 2 wins, skipping unjoined groups when joined is
        // set.
        ArrayList<Group > groups = getGroupsBySource(mailName);
        if(groups!=null && groups.size()!=0){
            if(groups.size()==1){
                a = getAccountById(groups.get(0).getAccountId());
            }else{
                for(Group group: groups){
                    if(joined && !group.isGroupIsJoin()) {
                        continue;
                    }
                    a=getAccountById(group.getAccountId());
                   if(a!=null && (a.getAccountType()==Account.TYPE_TEACHER || a.getAccountType()==Account.TYPE_MANAGER)){
                       return a;
                   }
                }
            }
       }
        // If none qualifies, this is the account of the last group checked, which may be of
        // another type or null.
        return a;
    }

    public Account getFirstAccount(){
       if(this.accounts==null || this.accounts.size()==0){
            buildRoleCache(false);
       }
        // HashMap iteration order decides which account counts as first. It does not follow
        // insertion or id order.
        Iterator iterator= accounts.entrySet().iterator();
        if(iterator.hasNext()){
            Map.Entry<String,Account> entry=(Map.Entry<String,Account>)iterator.next();
            return entry.getValue();
        }
        return null;
    }

    public String getAccountTypeNames() {
        String ret="";
        if(this.accounts==null || this.accounts.size()==0){
            buildRoleCache(false);
        }
        ArrayList<Integer> types=new ArrayList<Integer>();
        for (Map.Entry<String,Account> entry : accounts.entrySet()) {
            Account a=entry.getValue();
            if (!types.contains(a.getAccountType())) {
                types.add(a.getAccountType());
            }
        }
        // A single type yields its own name. Several types are listed in the fixed order 2, 0, 1,
        // joined by a full-width comma, so types {1, 2} give name(2) + "，" + name(1). Types other
        // than 0, 1 and 2 are left out when there are several.
        if(types.size()==1){
           ret=Account.getAccountTypeName(types.get(0));
        }else if(types.size()>0){
            if(types.contains(2)){
                ret+=Account.getAccountTypeName(2);
            }
            if(types.contains(0)){
                if(!TextUtils.isEmpty(ret)){
                    ret+="，";
                }
                ret+=Account.getAccountTypeName(0);
            }
            if (types.contains(1)){
                if(!TextUtils.isEmpty(ret)){
                    ret+="，";
                }
                ret+=Account.getAccountTypeName(1);
            }
        }

        return ret;
    }

    public Account getAccountById(long roleId) {
        if(this.accounts==null || this.accounts.size()==0){
            buildRoleCache(false);
        }
        for (Map.Entry<String,Account> entry : accounts.entrySet()) {
            Account role=entry.getValue();
            if(role.getId()==roleId){
                return role;
            }
        }
        return null;
    }

    public Account getAccountByName(String accountName) {
        if(this.accounts==null || this.accounts.size()==0){
            buildRoleCache(false);
        }
        for (Map.Entry<String,Account> entry : accounts.entrySet()) {
            Account role=entry.getValue();
            if(role.getAccountName().equals(accountName)){
                return role;
            }
        }
        return null;
    }


    private ArrayList<Long> getGroupIds() {
        if(this.accounts==null || this.accounts.size()==0){
            buildRoleCache(false);
        }
        return groupIds;
    }

    private boolean isAccountUsable(long accountId) {
        if(this.accounts==null || this.accounts.size()==0){
            buildRoleCache(false);
        }
        for (Map.Entry<String,Account> entry : accounts.entrySet()) {
            Account role=entry.getValue();
            // Only accounts of type 0 or 2 count as usable. The same pair of types is treated as
            // active in the checks below.
            if(role.getId()==accountId&&(role.getAccountType()==Account.TYPE_TEACHER || role.getAccountType()==Account.TYPE_MANAGER)){
                return true;
            }
        }
        return false;
    }

    public boolean hasActiveAccountInDomain(String domain) {
        // A null or empty domain returns false without touching the cache.
        if(!TextUtils.isEmpty(domain)){
            if(this.accounts==null || this.accounts.size()==0){
            buildRoleCache(false);
            }
            for (Map.Entry<String, Account> entry : accounts.entrySet()) {
                Account account = entry.getValue();
                if (domain.equals(account.getDomainId())) {
                    if(account.getAccountType()==Account.TYPE_TEACHER || account.getAccountType()==Account.TYPE_MANAGER){
                        return true;
                    }
                }
            }
        }
        return false;
    }


    public boolean hasEnabledAccount(){
        if(this.accounts==null || this.accounts.size()==0){
            buildRoleCache(false);
        }
        for (Map.Entry<String,Account> entry : accounts.entrySet()) {
            Account role=entry.getValue();
            // Enabled here means status exactly 1.
            if((role.getAccountType()==Account.TYPE_TEACHER || role.getAccountType()==Account.TYPE_MANAGER
                    )&& role.getAccountStatus()==1
                    ){
                return true;
            }
        }
        return false;
    }

    public boolean hasEnabledAccountInDomain(String domain){
        if(!TextUtils.isEmpty(domain)){
                if(this.accounts==null || this.accounts.size()==0){
                buildRoleCache(false);
                }
                for (Map.Entry<String,Account> entry : accounts.entrySet()) {
                    Account role=entry.getValue();
                    if((role.getAccountType()==Account.TYPE_TEACHER || role.getAccountType()==Account.TYPE_MANAGER)
                            && domain.equals(role.getDomainId())){
                        // Within a domain, any status other than 0 and 2 counts as enabled, which
                        // is a wider test than hasEnabledAccount.
                        if(role.getAccountStatus()!=0 && role.getAccountStatus()!=2){
                            return true;
                        }
                    }
                }
        }
        return false;
    }

    public String getActiveAccountNameByDomain(String domain){
        if(!TextUtils.isEmpty(domain)){
                if(this.accounts==null || this.accounts.size()==0){
                buildRoleCache(false);
                }
                for (Map.Entry<String,Account> entry : accounts.entrySet()) {
                    Account role=entry.getValue();
                    if((role.getAccountType()==Account.TYPE_TEACHER || role.getAccountType()==Account.TYPE_MANAGER)
                            && domain.equals(role.getDomainId())){
                        // Only status 2 is excluded here, so an account with status 0 still yields
                        // its name.
                        if(role.getAccountStatus()!=2){
                            return role.getAccountName();
                        }
                    }
                }
        }
        return null;
    }

    public int deleteContactsByEmails(ArrayList<String> emails) {
    // Returns whatever countContactsByEmail reports for the given emails.
    return ContactsDatabaseHelper.getInstance(context).countContactsByEmail(emails.toArray(new String[emails.size()]));
    }

    public String getRelationJsonByEmails(String emails){
        Address[] addresses = Address.parse(emails);
        // Null comes back only when the string yields no address. Otherwise the result is JSON
        // even when nothing matches.
        if(addresses==null || addresses.length==0){
             return null;
        }
        // addresses are queried in batches of 500
        int repeatCount=(int)Math.ceil((double)addresses.length/500);
        // For 1234 addresses repeatCount is ceil(1234/500) = 3, giving batches of 500, 500 and
        // 1234 - 2*500 = 234. Batch j starts at address j*500.
        StudentParentRelation r=new StudentParentRelation();
        try{
            for(int j=0;j<repeatCount;j++){
                int currentCount=0;
                if(j<repeatCount-1){
                    currentCount=500;
                }else{
                    currentCount=addresses.length-(repeatCount-1)*500;
                }
                String[] s = new String[currentCount];
                StringBuilder sb = new StringBuilder();
                sb.append("default_email" + " IN (");
                for (int i = 0; i < currentCount; i++) {
                    sb.append("?");
                    s[i] = addresses[j*500+i].getAddress();
                    if (i < currentCount - 1) {
                        sb.append(",");
                    }
                }
                sb.append(")");
                Cursor c = context.getContentResolver().query(
                        memberUri, new String[]{"default_email",
                                "relation_item_id"}
                        , sb.toString(), s, null);
                if(c!=null){
                    HashMap<String,String> idEmailMap=new HashMap<String,String>();
                    HashMap<String,String> groupIdEamilMap=new HashMap<String,String>();
                    ArrayList<String> groupIdSet=new ArrayList<String>();
                    while (c.moveToNext()){
                        String mail=c.getString(0);
                        String relationItemId=c.getString(1);
                        if(!TextUtils.isEmpty(relationItemId)){
                            // This map is keyed by email, so if one email returns several rows the
                            // last relation id wins.
                            idEmailMap.put(mail,relationItemId);
                            // The first email seen for an id is recorded, and a second sighting
                            // marks the id as shared.
                            if(!groupIdEamilMap.containsKey(relationItemId)){
                                groupIdEamilMap.put(relationItemId,mail);
                            }else{
                                if(!groupIdSet.contains(relationItemId)){
                                    groupIdSet.add(relationItemId);
                                }
                                continue;
                            }
                        }
                    }
                    // Only emails whose relation_item_id occurs on at least two rows of this batch
                    // reach the mask. An id seen once is dropped, and ids are never compared
                    // across batches.
                    if(groupIdSet.size()>0){
                        for(String mail:idEmailMap.keySet()){
                            if(groupIdSet.contains(idEmailMap.get(mail))){
                                r.mask.add(new RelationKeyValue(mail,idEmailMap.get(mail)));
                            }
                        }
                    }

                }
                c.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return r.ToJson();

    }

    /**
     * Only the first non-deleted match is used. A null or empty email is bound as "" and returns
     * null when nothing matches.
     */
    public ContactViewModel findContactByEmail(String mailName) {
        Cursor cursor = context.getContentResolver().query(contactUri, contactColumns, "deleted=0 AND default_email=?",
                new String[]{TextUtils.isEmpty(mailName) ? "" : mailName}, null);

        ContactViewModel contact = null;
        if (cursor != null && cursor.moveToFirst()) {
            contact = ContactViewModel.getContactViewModelByCursor(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return contact;
    }

    /**
     * Reads the cache without filling it, so it returns null until displayNameByEmail has been
     * populated elsewhere.
     */
    public String getNameByEmail(String email) {
        if (displayNameByEmail.containsKey(email)) {
            return displayNameByEmail.get(email);
        }
        return null;
    }

    /**
     * Either cache being empty triggers a rebuild, since an email is known only through
     * accountIdsByEmail.
     */
    public synchronized boolean isKnownEmail(String email) {
        if (groupByKey.size() == 0 || accountIdsByEmail.size() == 0) {
            buildGroupCache(false);
        }

        return accountIdsByEmail.containsKey(email);
    }

    /**
     * An empty account map triggers a role cache rebuild before the search. Source ids are compared exactly.
     */
    public boolean hasSourceId(String groupSourceId) {
        if (accounts.size() == 0) {
            buildRoleCache(false);
        }
        for (Map.Entry<String, Account> account : accounts.entrySet()) {
            if (account.getValue().getSourceId().equals(groupSourceId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries the role cache first and falls back to the group cache. Returns null for an empty
     * email or an unknown one. The group path returns every matching account name followed by ";"
     * (for example "x;y;"). With myFirst set, a joined group whose account resolves returns that
     * single name with no trailing ";".
     */
    public synchronized String getAccountNamesByEmail(String email, boolean myFirst) {
        String accountNames = null;
        if (!TextUtils.isEmpty(email)) {
            // First check in role
            if (accountNameByEmail.size() == 0 || accountNameById.size() == 0) {
                buildRoleCache(false);
            }

            if (accountNameByEmail.containsKey(email)) {
                accountNames = accountNameByEmail.get(email);
            } else {
                // If not found in role, check in group
                if (accountIdsByEmail.size() == 0 || groupByKey.size() == 0) {
                    buildGroupCache(false);
                }

                if (accountIdsByEmail.containsKey(email)) {
                    if (myFirst) {
                        GroupViewModel group = getGroupByEmail(email, true);
                        if (group != null && group.isJoin()) {
                            Account account = getAccountById(Long.parseLong(group.getAccountId()));
                            if (account != null) {
                                return account.getAccountName();
                            }
                        }
                    }

                    String accountIds = accountIdsByEmail.get(email);
                    Log.v("accountIds", "accountIds =" + accountIds + " email=" + email);
                    // Empty entries are skipped and ids that cannot be parsed are logged and
                    // skipped, so a bad id leaves out one name instead of failing the whole
                    // lookup.
                    String[] test = accountIds.split(";");
                    accountNames = "";
                    for (String accountId : test) {
                        if (!TextUtils.isEmpty(accountId)) {
                            try {
                                long account = Long.parseLong(accountId);
                                if (accountNameById.containsKey(account)) {
                                    accountNames += accountNameById.get(account);
                                    accountNames += ";";
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        return accountNames;
    }

    public AccountSender getSenderByEmail(String email, boolean myFirst) {
        AccountSender sender = null;
        if (!TextUtils.isEmpty(email)) {
            String accountNames = getAccountNamesByEmail(email, myFirst);

            if (TextUtils.isEmpty(accountNames)) {
                return loadSenderByEmail(email);
            } else {
                // split drops the trailing empty string, so "x;" yields one name and takes the
                // single-account branch.
                String[] names = accountNames.split(";");
                if (names.length == 1) {
                    for (Map.Entry<String, Account> account : accounts.entrySet()) {
                        Account m = account.getValue();
                        if (m.getAccountName().equals(names[0])) {
                            Address emailAddress = new Address(m.getAccountName(), m.getAccountDisplayName());
                            sender = new AccountSender(emailAddress, m.getAccountStatus());
                            return sender;
                        }
                    }
                } else {
                    // Among several names, an account of type 0 or 2 whose status is neither 0 nor
                    // 2 wins at once. Next comes another account with such a status, then one with
                    // status 0 or 2. In each fallback the last match seen is kept.
                    Account defaultAccount = null;
                    Account sharedAccount = null;
                    for (String name : names) {
                        for (Map.Entry<String, Account> account : accounts.entrySet()) {
                            Account m = account.getValue();
                            if (m.getAccountStatus() == 2 || m.getAccountStatus() == 0) {
                                if (m.getAccountName().equals(name)) {
                                    defaultAccount = m;
                                }
                                continue;
                            }
                            if (m.getAccountName().equals(name)) {

                                if (m.getAccountType() == Account.TYPE_TEACHER || m.getAccountType() == Account.TYPE_MANAGER) {
                                    Address emailAddress = new Address(m.getAccountName(), m.getAccountDisplayName());
                                    sender = new AccountSender(emailAddress, m.getAccountStatus());
                                    return sender;
                                } else {
                                    sharedAccount = m;
                                }
                            }
                        }

                    }
                    if (sharedAccount != null) {
                        Address emailAddress = new Address(sharedAccount.getAccountName(), sharedAccount.getAccountDisplayName());
                        sender = new AccountSender(emailAddress, sharedAccount.getAccountStatus());
                        return sender;
                    }
                    if (defaultAccount != null) {
                        Address emailAddress = new Address(defaultAccount.getAccountName(), defaultAccount.getAccountDisplayName());
                        sender = new AccountSender(emailAddress, defaultAccount.getAccountStatus());
                        return sender;
                    }
                }
                // Reached when no account name matched any known account, so resolution falls back
                // to the member table.
                return loadSenderByEmail(email);
            }
        }
        return sender;
    }

    /**
     * Only a found sender is cached, so an address with no sender queries the member table again
     * on every call.
     */
    private AccountSender loadSenderByEmail(String email) {
        AccountSender sender = null;
        if (!TextUtils.isEmpty(email)) {
            if (senderCache.containsKey(email)) {
                sender = senderCache.get(email);
            } else {
                if (accounts == null || accounts.size() == 0) {
                    buildRoleCache(false);
                }
                Cursor accountCursor = context.getContentResolver().query(memberUri,
                        new String[]{"account_id"}, "default_email=? AND deleted=0",
                        new String[]{email}, null);

                // Prefer account types 0 and 2, then another account with a status other than 2,
                // then an account with status 2
                Account ac = null;
                Account defaultAc = null;
                // Later rows overwrite ac and defaultAc, so among fallbacks the last matching row
                // wins. An early return on a type 0 or 2 account closes the cursor first.
                while (accountCursor != null && accountCursor.moveToNext()) {
                    long accountId = accountCursor.getLong(0);
                    for (Map.Entry<String, Account> account : accounts.entrySet()) {
                        Account m = account.getValue();
                        if (m.getAccountStatus() == 2) {
                            if (m.getId() == accountId) {
                                defaultAc = m;
                            }
                            continue;
                        }
                        if (m.getId() == accountId) {
                            if (m.getAccountType() == Account.TYPE_TEACHER || m.getAccountType() == Account.TYPE_MANAGER) {
                                Address emailAddress = new Address(m.getAccountName(), m.getAccountDisplayName());
                                sender = new AccountSender(emailAddress, m.getAccountStatus());
                                senderCache.put(email, sender);
                                accountCursor.close();
                                return sender;
                            } else {
                                ac = m;
                            }
                        }
                    }
                }
                if (accountCursor != null) {
                    accountCursor.close();
                }
                if (ac != null) {
                    Address emailAddress = new Address(ac.getAccountName(), ac.getAccountDisplayName());
                    sender = new AccountSender(emailAddress, ac.getAccountStatus());
                    senderCache.put(email, sender);
                } else if (defaultAc != null) {
                    Address emailAddress = new Address(defaultAc.getAccountName(), defaultAc.getAccountDisplayName());
                    sender = new AccountSender(emailAddress, defaultAc.getAccountStatus());
                    senderCache.put(email, sender);
                }
            }
        }
        return sender;
    }

    /**
     * Returns a copy of the matched account, never the cached instance, flagged as sender and/or
     * receiver. Returns null when from is empty, to is null or empty, or nothing matches. An
     * exception is logged and whatever was built so far is returned.
     */
    public Account getAccountByFromTo(String from, ArrayList<String> to) {
        Account account = null;
        try {
            if (!TextUtils.isEmpty(from) && to != null && to.size() != 0) {
                if (accounts == null || accounts.size() == 0) {
                    buildRoleCache(false);
                }

                for (Map.Entry<String, Account> am : accounts.entrySet()) {
                    Account m = am.getValue();
                    if (from.equals(m.getAccountName())) {
                        account = new Account(m);
                        account.setSender(true);
                        break;
                    }
                }
                for (String s : to) {
                    for (Map.Entry<String, Account> am : accounts.entrySet()) {
                        Account m = am.getValue();
                        if (s.equals(m.getAccountName())) {
                            // The copy made for the sender is kept, so one object carries both
                            // flags and the sender's identity wins over the recipient's.
                            account = account == null ? new Account(m) : account;
                            account.setReceiver(true);
                            break;
                        }
                    }
                }
            }

        } catch (Exception e) {
            LogUtil.log(TAG, "getAccountByMessageFromTo exception = " + e.toString());
        }
        return account;
    }

    /**
     * Joins role emails with ";" and no trailing separator. Returns null when there are none.
     * Order follows HashMap iteration.
     */
    public String getRoleEmailsJoined() {
        String roleEmails = null;
        ArrayList<String> emails = getRoleEmails();
        if (emails != null && emails.size() > 0) {
            StringBuilder sb = new StringBuilder();
            int index = 0;
            for (String email : emails) {
                sb.append(email);
                if (++index < emails.size()) {
                    sb.append(";");
                }
            }
            return sb.toString();
        }
        return roleEmails;
    }

    public ArrayList<String> getRoleEmails() {
        if (roleByEmail == null || roleByEmail.size() == 0) {
            buildRoleCache(false);
        }
        ArrayList<String> emails = new ArrayList<>();
        for (String email : roleByEmail.keySet()) {
            emails.add(email);
        }
        return emails;
    }

    public ArrayList<Account> getAccounts() {
        if (accounts == null || accounts.size() == 0) {
            buildRoleCache(false);
        }
        ArrayList<Account> accountList = new ArrayList<Account>();
        for (Map.Entry<String, Account> am : accounts.entrySet()) {
            accountList.add(am.getValue());
        }
        return accountList;
    }

    // One account per domain id; accounts with status 2 are skipped
    public ArrayList<Account> getAccountsPerDomain(boolean includeAll) {
        if (accounts == null || accounts.size() == 0) {
            buildRoleCache(false);
        }
        HashMap<String, Account> b = new HashMap<String, Account>();
        ArrayList<Account> accountList = new ArrayList<Account>();
        for (Map.Entry<String, Account> am : accounts.entrySet()) {
            Account m = am.getValue();
            if (m.getAccountStatus() == 2) {
                continue;
            }
            if (includeAll) {
                if (b.containsKey(m.getDomainId())) {
                    if (m.getAccountType() != Account.TYPE_PARENT) {
                        b.put(m.getDomainId(), m);
                    }
                } else {
                    b.put(m.getDomainId(), m);
                }
            } else {
                if (m.getAccountType() == Account.TYPE_PARENT) {
                    continue;
                }
                if (m.getAccountStatus() == 1) {
                    b.put(m.getDomainId(), m);
                }
            }

        }
        for (Map.Entry<String, Account> ba : b.entrySet()) {
            accountList.add(ba.getValue());
        }
        return accountList;
    }

    /**
     * When no account name equals sourceId the id stays 0, so the check becomes whether the key
     * email+"0" exists.
     */
    public boolean isMemberOfGroup(String email, String sourceId) {
        if (accountNameByEmail == null || accountNameByEmail.size() == 0) {
            buildRoleCache(false);
        }
        long accountId = 0;
        for (long key : accountNameById.keySet()) {
            String value = accountNameById.get(key);
            if (value != null && value.equals(sourceId)) {
                accountId = key;
                break;
            }
        }

        if (groupByKey == null || groupByKey.size() == 0) {
            buildGroupCache(false);
        }
        return groupByKey.containsKey(email + accountId);
    }

    /**
     * Returns 0 when no account has this name, so callers cannot tell "not found" from an id of 0.
     */
    public long getAccountIdByName(String accountName) {
        if (accountNameById == null || accountNameById.size() == 0) {
            buildRoleCache(false);
        }
        for (long key : accountNameById.keySet()) {
            if (accountNameById.get(key).equals(accountName)) {
                return key;
            }
        }
        return 0;
    }

    public boolean isParentEmail(String email) {
        if (roleByEmail == null || roleByEmail.size() == 0) {
            buildRoleCache(false);
        }
        if (roleByEmail.containsKey(email)) {
            RoleModel role = roleByEmail.get(email);
            if (role != null) {
                return role.isParent();
            }
        }
        return false;
    }

    public String getRoleSourceId(String email) {
        if (roleByEmail == null || roleByEmail.size() == 0) {
            buildRoleCache(false);
        }
        if (roleByEmail.containsKey(email)) {
            RoleModel role = roleByEmail.get(email);
            if (role != null) {
                return role.getSourceId();
            }
        }
        return "";
    }

    public String getRoleName(String email) {
        if (roleByEmail == null || roleByEmail.size() == 0) {
            buildRoleCache(false);
        }
        if (roleByEmail.containsKey(email)) {
            RoleModel role = roleByEmail.get(email);
            if (role != null) {
                return role.getRoleName();
            }
        }
        return null;
    }

    /**
     * Cached groups come first. A usable account with a joined group is returned at once. With
     * myFirst, only joined groups replace the candidate; otherwise the last cached group found is
     * returned. On a cache miss the group table is queried.
     */
    public GroupViewModel getGroupByEmail(String email, boolean myFirst) {

        String[] accountIds = getGroupIds(email);
        GroupViewModel group = null;
        if (accountIds != null && accountIds.length > 0) {
            group = null;
            for (String accountId : accountIds) {
                if (groupByKey.containsKey(email + accountId)) {
                    if (myFirst) {
                        group = groupByKey.get(email + accountId) != null && groupByKey.get(email + accountId).isJoin() ? groupByKey
                                .get(email + accountId) : group;
                    } else {
                        group = groupByKey.get(email + accountId);
                    }

                    if (group != null && isAccountUsable(Long.parseLong(accountId)) && groupByKey.get(email + accountId).isJoin()) {
                        return group;
                    }
                }
            }
            if (group != null) {
                return group;
            }
        }
        // Bind arguments may not be null, so a null or empty email is bound as an empty string.
        Cursor groupCursor = context.getContentResolver().query(groupUri, null, "group_mail_name=?",
                new String[]{TextUtils.isEmpty(email) ? "" : email}, null);
        try {
            // The loop stops at the first row whose account is usable and joined. Otherwise the
            // last row read is returned, or null when the query finds nothing.
            while (groupCursor != null && groupCursor.moveToNext()) {
                group = GroupViewModel.getGroupViewModelByCursor(groupCursor);
                if (isAccountUsable(Long.parseLong(group.getAccountId()))) {
                    if (group.isJoin()) {
                        break;
                    } else {
                        continue;
                    }
                }

            }
        } finally {
            if (groupCursor != null) {
                groupCursor.close();
            }
        }
        return group;
    }

    /**
     * Account ids of the groups that use this email.
     */
    private String[] getGroupIds(String email) {
        // An empty id map triggers a role and group cache rebuild. Returns null
        // for unknown emails or empty id lists.
        if (accountIdsByEmail.size() == 0) {
            buildRoleCache(false);
            buildGroupCache(false);
        }
        if (accountIdsByEmail.containsKey(email)) {
            String accountIds = accountIdsByEmail.get(email);
            if (!TextUtils.isEmpty(accountIds)) {
                return accountIds.split(";");
            }
        }
        return null;
    }

    /**
     * Returns true if any group this email belongs to has message notification on. Returns false
     * for addresses that are not groups.
     */
    public boolean isMessageNotifyEnabled(String email) {
        // Check group
        if (accountIdsByEmail.size() == 0 || groupByKey.size() == 0) {
            buildGroupCache(false);
        }
        String[] accountIds = getGroupIds(email);
        if (accountIds != null && accountIds.length > 0) {
            for (String accountId : accountIds) {
                if (groupByKey.containsKey(email + accountId)) {
                    GroupViewModel group = groupByKey.get(email + accountId);
                    if (group != null && group.isMessageNotify()) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    public String getGroupTitle(String email) {
        if (accountIdsByEmail.size() == 0) {
            buildGroupCache(false);
        }
        GroupViewModel group = getGroupByEmail(email, false);
        return group != null ? group.getTitle() : null;
    }

    /**
     * Group addresses are expanded into their members. Plain addresses are kept once each, and own
     * account addresses are dropped. If exactly one address remains, it is returned as
     * "name;email" using the display name recorded when it was added.
     */
    public ArrayList<String> resolveRecipients(Address[] addresses) {
        ArrayList<String> emails = new ArrayList<String>();
        ArrayList<GroupViewModel> groups = new ArrayList<GroupViewModel>();
        String name = null;
        if (addresses != null && addresses.length > 0) {

            if (groupByKey.size() == 0) {
                buildGroupCache(false);
            }
            for (Address address : addresses) {
                if (accountIdsByEmail.containsKey(address.getAddress())) {
                    groups.add(getGroupByEmail(address.getAddress(), false));
                } else {
                    if (!isAccountEmail(address.getAddress()) && !emails.contains(address.getAddress())) {
                        emails.add(address.getAddress());
                    } else {
                        continue;
                    }

                    name = address.getName();
                }
            }
        }

        if (groups != null && groups.size() > 0) {
            String[] projection = new String[]{
                    "display_name",
                    "default_email",
            };
            StringBuilder condition = new StringBuilder();
            ArrayList<String> selectionArgs = new ArrayList<String>();
            condition.append("deleted=0 AND (");
            int counter = 0;
            for (GroupViewModel group : groups) {
                counter++;
                // Groups with this exact title are matched by server id through a bound argument.
                // All other groups are matched by their local group_id.
                if (group.getTitle().equals("全校老师")) {
                    condition.append("group_server_id= ?");
                    selectionArgs.add(String.valueOf(group.getServerId()));
                } else {
                    condition.append("group_id=" + group.getId());
                }
                if (counter < groups.size()) {
                    condition.append(" OR ");
                }
            }
            condition.append(")");
            Cursor cursor = context.getContentResolver().query(memberUri, projection, condition.toString(),
                    selectionArgs.toArray(new String[selectionArgs.size()]), null);
            if (cursor != null) {

                while (cursor.moveToNext()) {
                    String e = cursor.getString(cursor.getColumnIndex("default_email"));
                    if (!emails.contains(e) && !isAccountEmail(e)) {
                        name = cursor.getString(cursor.getColumnIndex("display_name"));
                        emails.add(e);
                    }
                }
                cursor.close();
            }
        }
        // The single-entry form replaces the bare address, so callers must split on ";" to get the
        // email back.
        if (emails.size() == 1) {
            String text = name + ";" + emails.get(0);
            emails.remove(0);

            emails.add(text);
        }
        return emails;
    }

    /**
     * With groups present, members are merged in, own account addresses are removed, entries are
     * unique by address, and order follows HashMap iteration. Without groups the parsed array is
     * joined unchanged, duplicates and own addresses included.
     */
    public String normalizeAddressList(String addressList) {
        ArrayList<GroupViewModel> groups = new ArrayList<GroupViewModel>();
        Address[] emails = Address.parse(addressList);
        HashMap<String, Address> myZMails = new HashMap<String, Address>();

        if (emails != null && emails.length > 0) {
            if (accountIdsByEmail.size() == 0) {
                buildGroupCache(false);
            }

            for (Address address : emails) {
                if (accountIdsByEmail.containsKey(address.getAddress())) {
                    groups.add(getGroupByEmail(address.getAddress(), false));
                } else {
                    if (!isAccountEmail(address.getAddress())) {
                        myZMails.put(address.getAddress(), address);
                    }
                }
            }
        }

        if (groups != null && groups.size() > 0) {
            String[] projection = new String[]{
                    "display_name",
                    "default_email",
            };
            StringBuilder condition = new StringBuilder();
            condition.append("deleted=0 AND (");
            int counter = 0;
            for (GroupViewModel group : groups) {
                counter++;
                condition.append("(");
                // For group type 2, only members with user_type=1 are included.
                if (group.getGroupType() == 2) {
                    condition.append("user_type=1");
                    condition.append(" AND ");
                }
                condition.append("group_id=" + group.getId());
                condition.append(")");
                if (counter < groups.size()) {
                    condition.append(" OR ");
                }
            }
            condition.append(")");
            Cursor cursor = context.getContentResolver().query(memberUri, projection, condition.toString(), null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String e = cursor.getString(cursor.getColumnIndex("default_email"));
                    if (!myZMails.containsKey(e) && !isAccountEmail(e)) {
                        String name = cursor.getString(cursor.getColumnIndex("display_name"));
                        myZMails.put(e, new Address(e, name));
                    }
                }
                cursor.close();
            }
            int i = 0;
            emails = new Address[myZMails.size()];
            for (Map.Entry<String, Address> emailaddress : myZMails.entrySet()) {
                emails[i] = emailaddress.getValue();
                i++;
            }
        }

        return Address.join(emails);

    }

    /**
     * Returns the first own address whose account status is not 2. Status-2 matches are kept only
     * as a fallback, the last one winning. Returns null when no address belongs to an own account.
     */
    public AccountSender findSenderForAddresses(String addressList) {

        AccountSender sender = null;

        Address[] addresses = Address.parse(addressList);

        if (addresses != null && addresses.length > 0) {
            // Test my addresses
            for (Address address : addresses) {

                if (isAccountEmail(address.getAddress())) {
                    Account m = getAccountByName(address.getAddress());
                    if (m != null) {
                        if (m.getAccountStatus() == 2) {
                            sender = new AccountSender(address, m.getAccountStatus());
                            continue;
                        } else {
                            return new AccountSender(address, m.getAccountStatus());
                        }
                    }
                }
            }
        }

        return sender;
    }

    /**
     * Matches the account name exactly, including case, against every known account.
     */
    public boolean isAccountEmail(String email) {
        if (accounts.size() == 0) {
            buildRoleCache(false);
        }
        for (Map.Entry<String, Account> am : accounts.entrySet()) {
            Account m = am.getValue();
            if (m.getAccountName().equals(email)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Syncs the groups behind those addresses that are in the group cache, then always delivers
     * the normalized address list to the callback, whether the sync succeeded or failed.
     */
    public void syncMembersThenNotify(final String addressList,final ContactControllerCallback callback) {
        Address[] addrs = Address.parse(addressList);
        ArrayList<String> mailNames = new ArrayList<String>();
        if (addrs != null && addrs.length > 0) {
            // The group cache is built on first use, when it is still empty.
            if (accountIdsByEmail.size() == 0) {
                buildGroupCache(false);
            }
            for (Address addr : addrs) {
                if (accountIdsByEmail.containsKey(addr.getAddress())) {
                    mailNames.add(addr.getAddress());
                }
            }
        }

        // With no known group address (including an empty or unparsable list), the callback is
        // called at once on the caller's thread. Otherwise it is called from the sync.
        if (mailNames.size() > 0) {
            final ArrayList groupList = queryGroupsByMailNames(mailNames);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    syncGroupList(new ContactControllerCallback() {

                        @Override
                        public void syncMemberCompleted(boolean tokenUpdated) {
                            super.syncMemberCompleted(tokenUpdated);
                            String normalizedAddress = normalizeAddressList(addressList);
                            callback.loadNotificationMessageTo(normalizedAddress);
                        }

                        // An error still delivers the notification, so the caller is never left
                        // without it.
                        @Override
                        public void syncError() {
                            super.syncError();
                            String normalizedAddress = normalizeAddressList(addressList);
                            callback.loadNotificationMessageTo(normalizedAddress);
                        }
                    }, groupList);                    
                }
            });
        } else {
            callback.loadNotificationMessageTo(normalizeAddressList(addressList));
        }
    }
    
    /**
     * Runs {@link #requestDomainSync} on the executor.
     */
    public synchronized void syncInBackground(final ContactControllerCallback callback, final boolean fetchAll) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                requestDomainSync(callback, fetchAll) ;
            }
        }) ;
    }
    
    /**
     * Reads the stored sync key, requests domain changes, and writes accounts and groups into the
     * contacts provider.
     */
    public synchronized void requestDomainSync(final ContactControllerCallback callback, final boolean fetchAll) {
        final Account account = ContactsAccountManager.getCurrentAccount(context) ;
        
        SharedPreferences sp = context.getSharedPreferences("sp_contact_sync", 0);
        SyncRequestModel reqModel = new SyncRequestModel();
        // Until a sync key has been stored, "0" is sent.
        String syncKey = sp.getString(DOMAIN_KEY_PREF, "0");
        Folder folder = new Folder("1", 41, syncKey);
        reqModel.folders.add(folder);
        
        ContactHttpHelper.get(
                ContactHttpHelper.newTokenDataParams(reqModel.ToJson()),ContactsApiConstants
                        .getConnectBaseUrl() + "/v1/items/sync",
                        new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        super.onSuccess(statusCode, response);
                        boolean isSuccess = true ;
                        boolean domainUpdated = false ;
                        boolean domainRemoved = false ;
                        boolean groupUpdated = false ;
                        Log.v("response", "response=" + response + " statuscode="
                                + statusCode);
                        
                        // Both a 200 HTTP status and a parsed body are required before the body is
                        // read.
                        isSuccess = statusCode == 200 && response != null ;
                        
                        if (isSuccess) {
                            
                            try {
                                // The assignment sets isSuccess to false when resultCode is not
                                // 200 or there are no folders. With org.json, a missing "data" or
                                // "folders" key throws JSONException instead of returning null,
                                // and that is handled below as a failure.
                                if ((isSuccess = response.getInt("resultCode") == 200 && response.getJSONObject("data")!= null && response.getJSONObject("data").getJSONArray("folders")!= null && response.getJSONObject("data").getJSONArray("folders").length() > 0)) {
                                    JSONArray folders = response.getJSONObject("data")
                                            .getJSONArray("folders");

                                    for (int folderIdx = 0; folderIdx < folders.length(); folderIdx++) {
                                        JSONObject syncFolder = folders
                                                .getJSONObject(folderIdx);
                                        // keep the sync key for the next request
                                        String syncKey = syncFolder.optString("syncKey");
                                        
                                        // The new sync key is committed before this folder's items
                                        // are written. The next request starts from it even if a
                                        // batch below fails.
                                        context.getSharedPreferences("sp_contact_sync", 0).edit().putString(DOMAIN_KEY_PREF, syncKey).commit(); ;
                            
                                        
                                        JSONArray items = syncFolder.optJSONArray("items");
                                        if (items != null && items.length() > 0) {
                                            domainUpdated = true ;
                                            boolean accountUpdated = false ;
                                            
                                            long minAccountCreateTime = 0l ;
                                            String accountSourceIdUsing = "";
                                            
                                            // Without a master mail account name, an event is
                                            // reported and base_name is left out of every account
                                            // row.
                                            String baseName = ModelManager.getInstance(Email.instance).getAccountModel().getMasterMailAccount();
                                            if (TextUtils.isEmpty(baseName)) {
                                                Properties tbsProperties = new Properties();
                                                Account popAccount = ContactsAccountManager.getCurrentAccount(context);

                                                if (popAccount != null) {
                                                    tbsProperties.put("user_name", popAccount.getAccountDisplayName());
                                                    tbsProperties.put("user_email", popAccount.getAccountName());
                                                }

                                                tbsProperties.put("current_time", System.currentTimeMillis());
                                                TBS.Ext.commitEvent("edu_base_name_null", tbsProperties);
                                            }

                                            for (int domainIdx = 0; domainIdx < items
                                                    .length(); domainIdx++) {
                                                // A fresh batch per domain, so each domain is
                                                // applied or fails on its own.
                                                ArrayList<ContentProviderOperation> operations = new ArrayList();
                                                final JSONObject domain = items
                                                        .getJSONObject(domainIdx);
                                                final String domainName = domain
                                                        .optString("name");
                                                String domainId = domain
                                                        .optString("itemId");
                                                int action = domain.optInt("action");
                                                // Maps account source ids to local row ids for this
                                                // domain. It is read once per domain, so rows
                                                // inserted in this batch are not in it.
                                                HashMap<String, Long> accountMap = queryAccountIdsByDomain(domainId);
                                                HashMap<String, String> schoolNameMap = loadDomainSchoolNames();
                                                
                                                final JSONArray accounts = domain
                                                        .optJSONArray("aliasUserList");
                                                if (accounts != null
                                                        && accounts.length() > 0) {
                                                    // Position in operations of the current account's
                                                    // own operation, used for the group back-reference
                                                    // below. Every account that reaches an operation
                                                    // adds exactly one operation (update or insert) plus
                                                    // one per team, so index must advance by the same
                                                    // amount. For example, with two teams: account op at
                                                    // 0, groups at 1 and 2, then index becomes 0+2+1=3,
                                                    // where the next account's op will sit.
                                                    int index = 0;
                                                    int len = accounts.length();
                                                    for (int accountIdx = 0; accountIdx < len; accountIdx++) {

                                                        ContentValues cv = new ContentValues();
                                                        String name = accounts
                                                                .getJSONObject(
                                                                        accountIdx)
                                                                .optString("name");
                                                        String accountEmail = accounts
                                                                .getJSONObject(
                                                                        accountIdx)
                                                                .optString("aliasAccount").trim();
                                                        String data = accounts
                                                                .getJSONObject(
                                                                        accountIdx)
                                                                .optString("roleName");
                                                        if (accounts
                                                                .getJSONObject(
                                                                        accountIdx)
                                                                .has("type")) {
                                                        	// account_type is written only when the item carries
                                                        	// "type", so an update keeps the stored value
                                                        	// otherwise.
                                                        	cv.put(
                                                                    "account_type",
                                                                    accounts.getJSONObject(
                                                                            accountIdx).optInt(
                                                                            "type"));
                                                        }
                                                        
                                                        int accountStatus = -1 ;
                                                        
                                                        if (accounts
                                                                .getJSONObject(
                                                                        accountIdx)
                                                                .has("bizStatus")) {
                                                            accountStatus = accounts.getJSONObject(
                                                                    accountIdx).optInt(
                                                                            "bizStatus");
                                                            // account_status is written only when "bizStatus" is
                                                            // present.
                                                            cv.put(
                                                                    "account_status",
                                                                    accountStatus);
                                                        }
                                                        
                                                        // With no "status" key, the account counts as
                                                        // deleted, and account_deleted is not written.
                                                        boolean deleted = true ;
                                                        
                                                        if (accounts
                                                                .getJSONObject(
                                                                        accountIdx)
                                                                .has("status")) {
                                                            deleted = accounts.getJSONObject(
                                                                    accountIdx).optInt(
                                                                            "status") != 0 ;
                                                            cv.put(
                                                                    "account_deleted",
                                                                    deleted);
                                                        }
                                                        // The create time comes from the "admin" key. A
                                                        // missing key gives 0, which then counts as the
                                                        // earliest time.
                                                        long createTime = accounts
                                                                .getJSONObject(accountIdx).optLong("admin");
                                                        
                                                        cv.put(
                                                                "account_create_time",
                                                                createTime);
                                                        String accountId = accounts
                                                                .getJSONObject(
                                                                        accountIdx)
                                                                .optString("id");
                                                        // The first account of each domain re-seeds the
                                                        // minimum, so the earliest time is tracked per
                                                        // domain. accountSourceIdUsing, however, carries
                                                        // over across domains and is only replaced when a
                                                        // new earliest account is active.
                                                        if (accountIdx == 0) {
                                                            minAccountCreateTime = createTime ;
                                                            // Active means the status is present and 0 and
                                                            // bizStatus is 0 or 1. A missing bizStatus leaves
                                                            // -1, so such an account is never picked.
                                                            if(!deleted
                                                                    && (accountStatus == 1 || accountStatus == 0)) {
                                                                accountSourceIdUsing = accountId ;
                                                            }
                                                        } else if (createTime < minAccountCreateTime) { // track the earliest created account
                                                            minAccountCreateTime = createTime ;
                                                            if (!deleted
                                                                    && (accountStatus == 1 || accountStatus == 0)) {
                                                                accountSourceIdUsing = accountId ;
                                                            }
                                                        }
                                                        
                                                        
                                                        if (!TextUtils.isEmpty(accountId)) {
                                                            cv.put("account_source_id",
                                                                    accountId);
                                                        }
                                                        if (!TextUtils.isEmpty(baseName)) {
                                                            cv.put("base_name",
                                                                    baseName);
                                                        }
                                                        if (!TextUtils.isEmpty(domainId)) {
                                                            cv.put("domain_id",
                                                                    domainId);
                                                        }
                                                        if (!TextUtils.isEmpty(name)) {
                                                            cv.put("account_display_name",
                                                                    name);
                                                        }
                                                        if (!TextUtils.isEmpty(data)) {
                                                            
                                                            cv.put("data",
                                                                    data);
                                                        }
                                                        if (!TextUtils.isEmpty(accountEmail)) {
                                                            cv.put("account_name",
                                                                    accountEmail);
                                                        }
                                                        if (!TextUtils.isEmpty(domainName)) {
                                                            cv.put("school_name",
                                                                    domainName);
                                                        }
                                                        
                                                        if (action != 3) {
                                                            // A known account source id becomes an update of
                                                            // that row. If the row is the current account, it is
                                                            // refreshed after the sync.
                                                            if(accountMap.containsKey(accountId)) {
                                                                if (account != null && account.getId() == accountMap.get(accountId)) {
                                                                    accountUpdated = true ;
                                                                }
                                                                
                                                                operations.add(ContentProviderOperation.newUpdate(accountUri).withValues(cv)
                                                                        .withSelection(
                                                                                "_id="
                                                                                + accountMap.get(accountId), null).build());
                                                            } else if (accounts
                                                                    .getJSONObject(
                                                                            accountIdx)
                                                                    .has("status")) {
                                                                // A new row counts as a change to the current
                                                                // account when that account has status 2 and the
                                                                // incoming account is not deleted and has a
                                                                // bizStatus other than 2.
                                                                if (account != null && account.getAccountStatus() == 2 && !deleted && accountStatus != 2) {
                                                                    accountUpdated = true ;
                                                                }
                                                                // New rows start as not in use. updateUsingStatus
                                                                // marks the chosen one later, but only when fetchAll
                                                                // is set.
                                                                cv.put("using_status", false);
                                                                // The school name from the stored domain names is
                                                                // only a fallback for inserts, when the item itself
                                                                // had no name.
                                                                if (!cv.containsKey("school_name")
                                                                        && schoolNameMap.containsKey(domainId)) {
                                                                    cv.put("school_name",
                                                                            schoolNameMap.get(domainId));
                                                                }
                                                                operations.add(ContentProviderOperation.newInsert(accountUri)
                                                                        .withValues(cv)
                                                                        .build());
                                                                
                                                            } else {
                                                                // new accounts without a status are ignored
                                                                continue;
                                                            }
                                                            
                                                            final JSONArray teams = accounts.getJSONObject(accountIdx).optJSONArray("teamList");
                                                            // Any team list marks the group cache for a rebuild
                                                            // after the sync.
                                                            if (teams != null && teams.length() > 0) {
                                                                groupUpdated = true ;
                                                                // Queried per account with teams, so groups inserted
                                                                // earlier in this batch are not in it.
                                                                HashMap<String, Long> groupIdMap = queryGroupIdsByDomain(domainId);
                                                                
                                                                for (int teamIdx = 0; teamIdx < teams
                                                                        .length(); teamIdx++) {
                                                                    JSONObject team = teams
                                                                            .getJSONObject(teamIdx);
                                                                    
                                                                    String groupId = team.optString("id");
                                                                    String groupEmail = team.optString(
                                                                            "maillist").trim();
                                                                    boolean groupDeleted = team.optInt("status") != 0 ;
                                                                    long group_create_time = team.optLong("joinDate");
                                                                    int groupMessageNotify = team
                                                                            .optInt("messagePush");
                                                                    String groupName = team.optString("name");
                                                                    int groupType = team.optInt("type");
                                                                    String groupMasterMemberId = team.optString("ownerId");
                                                                    int sort = team
                                                                            .optInt("sort");
                                                                    ContentValues contentValues = new ContentValues();
                                                                    contentValues.put(
                                                                            "group_source_id",
                                                                            groupId);
                                                                    contentValues.put(
                                                                            "group_mail_name",
                                                                                    groupEmail);
                                                                    contentValues
                                                                            .put("group_message_notify",
                                                                                    groupMessageNotify);
                                                                    contentValues.put(
                                                                            "group_domain_id",
                                                                            domainId);
                                                                    contentValues.put(
                                                                                    "deleted", groupDeleted);
                                                                    contentValues.put(
                                                                            "group_create_time",
                                                                                    group_create_time);
                                                                    if (!TextUtils.isEmpty(groupMasterMemberId)) {
                                                                        contentValues.put(
                                                                                "group_master_member_id",
                                                                                groupMasterMemberId);
                                                                    }
                                                                            
                                                                    if (team.has("isJoin")) {
                                                                        contentValues.put(
                                                                                        "group_visible",
                                                                                        team.optInt("isJoin"));
                                                                    }
                                                                    if (team.has("saveToContact")) {
                                                                        contentValues.put(
                                                                                "group_is_custom",
                                                                                        team.optInt("saveToContact"));
                                                                    }
                                                                    if (team.has("ownerId")) {
                                                                        contentValues.put(
                                                                                "group_master_member_id",
                                                                                team.optString("ownerId"));
                                                                    }
                                                                    
                                                                    contentValues.put(
                                                                            "title",
                                                                                    groupName);
                                                                    contentValues.put(
                                                                            "group_type",
                                                                                    groupType);
                                                                            
                                                                    // groupIdMap keys are the group source id followed
                                                                    // directly by the account's row id. For example,
                                                                    // group "g7" under row 12 is looked up as "g712".
                                                                    if (accountMap.containsKey(accountId)
                                                                            && groupIdMap.containsKey(groupId
                                                                                    + accountMap.get(accountId))) {
                                                                        // Updates overwrite version only when "sort" is
                                                                        // present, while inserts always write it, as 0 when
                                                                        // missing.
                                                                        if (team.has("sort")) {
                                                                            contentValues.put(
                                                                                "version", sort);
                                                                        }
                                                                        
                                                                        operations.add(ContentProviderOperation.newUpdate(
                                                                                groupUri)
                                                                                        .withValues(contentValues)
                                                                                        .withSelection(
                                                                                                "_id="
                                                                                                        + groupIdMap.get(groupId
                                                                                                                + accountMap.get(accountId)),
                                                                                                null)
                                                                                        .build());
                                                                    } else {
                                                                        // Inserts always carry a version, taken from "sort"
                                                                        // with 0 as the default.
                                                                        contentValues.put("version", sort);
                                                                        
                                                                        // An account known before this batch links its
                                                                        // groups by row id directly.
                                                                        if (accountMap.containsKey(accountId)) {
                                                                            contentValues
                                                                                    .put("group_account_id",
                                                                                            accountMap
                                                                                                    .get(accountId));

                                                                            operations.add(ContentProviderOperation
                                                                                    .newInsert(groupUri)
                                                                                    .withValues(contentValues)
                                                                                    .build());
                                                                        } else {
                                                                            // the account row is inserted earlier in the same batch
                                                                            operations.add(ContentProviderOperation
                                                                                    .newInsert(groupUri)
                                                                                    .withValues(contentValues)
                                                                                    .withValueBackReference(
                                                                                            "group_account_id",
                                                                                            index).build());
                                                                        }
                                                                    }
                                                                }
                                                                // Keeps index in step with the one group operation
                                                                // added per team; no other path adds group
                                                                // operations.
                                                                index+=teams.length();
                                                                
                                                            }
                                                            index++;
                                                        }
                                                    }
                                                }
                                                
                                                // Action 3 removes the whole domain. The account
                                                // loop added no operations for it, so nothing is
                                                // batched.
                                                if (action != 3) {
                                                    try {
                                                        if (operations.size() > 0) {
                                                            // All operations of one domain go in a single batch.
                                                            // A failure marks the sync unsuccessful but does not
                                                            // stop the remaining domains.
                                                            context.getContentResolver().applyBatch(
                                                                    "com.alibaba.aliedu.provider.contacts",
                                                                            operations);
                                                        }
                                                    } catch (RemoteException e) {
                                                        e.printStackTrace();
                                                        isSuccess = false ;
                                                    } catch (OperationApplicationException e) {
                                                        e.printStackTrace();
                                                        isSuccess = false ;
                                                    }
                                                } else {
                                                    domainRemoved = true;
                                                    removeDomain(domainId, fetchAll);
                                                }
                                            }
                                            
                                            // Marks the earliest active account as in use only on
                                            // a full fetch.
                                            if (fetchAll) {
                                                updateUsingStatus(accountSourceIdUsing, fetchAll);
                                            }
                                            // Refreshes the current account once after all domains
                                            // of the folder, not once per changed row.
                                            if (accountUpdated) {
                                                ContactsAccountManager.refreshCurrentAccount(context, fetchAll);
                                            }
                                        }
                                    }
                                    
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                isSuccess = false ;
                            }
                        } 
                        // The caches are rebuilt whenever anything changed, even if a later step
                        // failed. A removed domain is passed on to the role cache.
                        if (domainUpdated) {
                            buildRoleCache(domainRemoved);
                        }
                        if (groupUpdated) {
                            buildGroupCache(false);
                        }
                        
                        // The callback gets the combined result of all folders and domains. It is
                        // not called here on HTTP failure; onFailure handles that.
                        if (callback != null) {
                            callback.syncDomainCompleted(isSuccess);
                        }
                    }
                            
                    @Override
                    public void onFailure(Throwable error) {
                        Log.v("response", "response_error=" + error);
                        // For a retry status the token is refreshed and, on success, the whole
                        // request is issued again with the same arguments. Otherwise every
                        // listener gets syncError.
                        if (isRetryStatus(getHttpStatusCode(error))) {
                            refreshToken2(new RefreshTokenListener() {
                                @Override
                                public void onTokenRefreshed(boolean tokenUpdated) {
                                    if (tokenUpdated) {
                                        requestDomainSync(callback, fetchAll);
                                    } else {
                                        for (ContactControllerCallback l : asListenerSet(callback)) {
                                            l.syncError();
                                        }
                                    }
                                }
                            });
                        } else {
                            for (ContactControllerCallback l : asListenerSet(callback)) {
                                l.syncError();
                            }
                        }
                    }
                });
    }
    
    /**
     * Sets using_status on the rows with the chosen source id. Other rows are not changed here.
     * With no chosen id, the current account is refreshed instead.
     */
    private void updateUsingStatus(String accountSourceIdUsing, boolean fetchAll) {
        if (!TextUtils.isEmpty(accountSourceIdUsing)) {
            ContentValues cv = new ContentValues() ;
            cv.put("using_status", true);
            context.getContentResolver().update(accountUri, cv, "account_source_id=?", 
                    new String[]{accountSourceIdUsing});
        } else {
            ContactsAccountManager.refreshCurrentAccount(context, fetchAll);
        }
    }

	/** 删除这个domain对应的帐号、分组和成员数据，刷新当前帐号 **/
	private void removeDomain(final String domainId, final boolean needStartActivity) {
		// The three deletes run before the account refresh, so the refresh no longer sees this
		// domain's account, group or member rows.
		executor.execute(new Runnable() {

			@Override
			public void run() {
				context.getContentResolver().delete(accountUri, "domain_id=?",
						new String[] { domainId });
				context.getContentResolver().delete(groupUri, "group_domain_id=?",
						new String[] { domainId });
				context.getContentResolver().delete(memberUri, "rawcontact_domain_id=?",
						new String[] { domainId });
				Account currentAccount = ContactsAccountManager.getCurrentAccount(context);
				// Only the current account is refreshed, and only when it belongs to the removed
				// domain.
				if (currentAccount != null && currentAccount.getDomainId().equals(domainId)) {
					ContactsAccountManager.refreshCurrentAccount(context, needStartActivity);
				}
			}
		});
	}

        /**
         * 推送消息接口调用
         * @param isMessagePush 是否接收推送
         */
    public synchronized void pushGroupMessage(final long groupId, final String groupSource, final boolean isMessagePush,
            final ContactControllerCallback callback) {
        final Group group = getGroup(groupId);
        // A missing or deleted group, or a missing account, ends the call here through
        // syncGroupCompleted(false), before any network work.
        if (group == null) {
            callback.syncGroupCompleted(false);
            return;
        }
        final Account account = getAccountById(group.getAccountId());
        if (account == null) {
            callback.syncGroupCompleted(false);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final GroupPushModel model = new GroupPushModel(account.getAccountName(), groupSource,
                        isMessagePush);
                ContactHttpHelper.post(ContactHttpHelper.newTokenDataParams(model.ToJson()), ContactsApiConstants.getConnectBaseUrl()
                        +"/v1/shisheng/myteam",
                        new JsonHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statuscode, JSONObject response) {
                                super.onSuccess(statuscode, response);
                                Log.v("response", "response push=" + response);
                                try {
                                    if (statuscode == 200 && response != null
                                            && response.getInt("resultCode") == 200) {
                                        ContentValues contentValues = new ContentValues();
                                        contentValues.put("group_message_notify",
                                                model.messagePush);
                                        // The update matches on the group source id, so every
                                        // local row sharing that source id gets the new flag, not
                                        // only groupId.
                                        context.getContentResolver().update(groupUri,
                                                contentValues,
                                                "group_source_id=?",
                                                new String[] { group.getSource() });
                                        // The group cache is rebuilt before the callback, so the
                                        // caller sees the new notify flag when it reads the cache.
                                        buildGroupCache(false);
                                        callback.setGroupMessagePushComplete(true);
                                    } else {
                                        callback.setGroupMessagePushComplete(false);
                                    }
                                } catch (JSONException e) {
                                    callback.setGroupMessagePushComplete(false);
                                }
                            }

                            @Override
                            public void onFailure(Throwable arg0) {
                                Log.v("response", "response_error=" + arg0);
                                int statuscode = getHttpStatusCode(arg0);
						// For a retry status the token is refreshed first, and on success the
						// whole push runs again, reloading the group and account.
						if (isRetryStatus(statuscode)) {
							refreshToken2(new RefreshTokenListener() {

								@Override
								public void onTokenRefreshed(boolean success) {
									if (success) {
										pushGroupMessage(groupId, groupSource, isMessagePush, callback);
									} else {
										Set<ContactControllerCallback> callbacks = asListenerSet(callback);
										for (ContactControllerCallback listener : callbacks) {
											listener.setGroupMessagePushComplete(false);
										}
									}
								}
							});
						} else {
                                Set<ContactControllerCallback> callbacks = asListenerSet(callback);
                                for (ContactControllerCallback listener : callbacks) {
                                    listener.setGroupMessagePushComplete(false);
                                }
                            }
                    }
                });
            }
        });
    }

    public synchronized void syncAll(final ContactControllerCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                performSync(callback, null);
            }
        });
    }

    public synchronized void syncAccount(final ContactControllerCallback callback, final String domainId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                performSync(callback, domainId);
            }
        });
    }
    public synchronized void performSync(final ContactControllerCallback callback, String domainId) {
            final SyncRequestModel model = new SyncRequestModel();
            // The account cache is built lazily; the loop below reads accounts directly
            // afterwards.
            if (accounts == null || accounts.size() == 0) {
                buildRoleCache(false);
            }
            int accountIndex = 0;
            final HashMap<Integer, Account> accountCache = new HashMap<Integer, Account>();
            final HashMap<String, Account> domainCache = new HashMap<String, Account>();
            // At most five folders go in one request; accounts after the fifth match are not
            // synced in this pass.
            final int maxFolnum = 5;
            for (Map.Entry<String, Account> entry : accounts.entrySet()) {
                Account account = entry.getValue();
                if (model.folders.size() >= maxFolnum) {
                    break;
                }
                // An empty domainId syncs every account; otherwise only accounts of that domain
                // are sent.
                if (!TextUtils.isEmpty(domainId) && !account.getDomainId().equals(domainId)) {
                    continue;
                }
                // An account with no stored sync key sends "0" in its place.
                model.folders.add(new Folder(account.getDomainId(), 42, TextUtils.isEmpty(account.getDateSet()) ? "0"
                        : account.getDateSet(), account.getAccountName()));
                domainCache.put(account.getDomainId(), account);
                LogUtil.log("groupdata", "groupdata accountindex =" + accountIndex + " account=" + account.getSchoolName()
                        + " name=" + account.getAccountDisplayName());
                // The request position of each folder is recorded here, because the response
                // folders are matched back to accounts by index alone, so the server must answer
                // in request order.
                accountCache.put(accountIndex, account);
                accountIndex++;
            }
        ContactHttpHelper.get(ContactHttpHelper.newTokenDataParams(model.ToJson()), ContactsApiConstants.getConnectBaseUrl()
                + "/v1/items/sync",
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statuscode, JSONObject response) {
                        super.onSuccess(statuscode, response);
                        Log.v("response", "response=" + response + " statuscode=" + statuscode);
                        LogUtil.log("groupdata", "groupdata response=" + response);
                        boolean syncSuccess = true;
                        boolean hasData = false;
                        boolean deleteData = false;
                        if (statuscode == 200 && response != null) {
                            try {
                                // The body must carry resultCode 200 and a non-empty folders
                                // array; a response with no folders counts as a failed sync.
                                if (response.getInt("resultCode") == 200 && response.getJSONObject("data") != null
                                        && response.getJSONObject("data").getJSONArray("folders") != null
                                        && response.getJSONObject("data").getJSONArray("folders").length() > 0) {
                                    JSONArray folders = response.getJSONObject("data").getJSONArray("folders");
                                    for (int index = 0; index < folders.length(); index++) {
                                        JSONObject object = folders.getJSONObject(index);
                                        String syncKey = object.optString("syncKey");
                                        String folderId = object.optString("folderId");
                                        Account account = accountCache.get(index);
                                        // A response folder with no matching request position ends
                                        // handling at once, skipping the cache rebuild and the
                                        // callback below.
                                        if (account == null) {
                                            return;
                                        }
                                        JSONArray items = object.optJSONArray("items");
                                        // Folders with no items change nothing and keep their old
                                        // sync key.
                                        if (items != null && items.length() > 0) {
                                            // 存在数据情况下才去删除联系信息
                                            HashMap<String, Long> groupIds = queryGroupIdsByDomain(folderId);
                                            hasData = true;
                                            ArrayList<ContentProviderOperation> insertOprations = new ArrayList<ContentProviderOperation>();
                                            for (int index2 = 0; index2 < items.length(); index2++) {
                                                JSONObject groupObject = items.getJSONObject(index2);
                                                final String groupTitle = groupObject.optString("name");
                                                final int resultCode = groupObject.optInt("action");
                                                final String groupSourceId = groupObject.optString("itemId");
                                                final int groupType = groupObject.optInt("type");
                                                final String masterId = groupObject.optString("ownerId");
                                                // optString yields an empty string for a missing
                                                // key, so the trim always has a value.
                                                final String mailName = groupObject.optString("maillist").trim();
                                                // Status 1 marks the group deleted; any other value
                                                // keeps it.
                                                final int isDeleted = groupObject.optInt("status");
                                                final int version = groupObject.optInt("sort");
                                                LogUtil.log("groupdata", "groupdata=" + groupTitle + " accountname="
                                                        + account.getAccountDisplayName() + " domain=" + account.getSchoolName()
                                                        + " index=" + index);
                                                ContentValues groupContent = new ContentValues();
                                                groupContent.put("group_account_id", account.getId());
                                                groupContent.put("group_source_id", groupSourceId);
                                                groupContent.put("title", groupTitle);
                                                groupContent.put("group_type", groupType);
                                                groupContent.put("group_master_member_id", masterId);
                                                groupContent.put("group_mail_name", mailName);
                                                groupContent.put("group_domain_id", account.getDomainId());
                                                groupContent.put("deleted", isDeleted == 1);
                                                // isJoin and saveToContact are written only when
                                                // present, so an update leaves the stored values
                                                // alone when the server omits them.
                                                if (groupObject.has("isJoin")) {
                                                    groupContent.put("group_visible",
                                                            groupObject.getInt("isJoin"));
                                                }
                                                // 这里将服务器的是否推送到通讯录逻辑映射至客户端
                                                if (groupObject.has("saveToContact")) {
                                                    groupContent.put("group_is_custom",
                                                            groupObject.optInt("saveToContact"));
                                                }
                                                // Action 3 removes the group and its members right
                                                // away instead of adding it to the batch, and marks
                                                // the cache for a rebuild with deletion.
                                                if (resultCode != 3) {
                                                    if (groupIds.containsKey(groupSourceId + account.getId())) {
                                                        // On update the version is changed only when the
                                                        // item carries sort; a new row always gets one, 0
                                                        // when sort is absent.
                                                        if (groupObject.has("sort")) {
                                                            groupContent.put("version", version);
                                                        }
                                                        insertOprations.add(ContentProviderOperation
                                                                .newUpdate(groupUri)
                                                                .withValues(groupContent)
                                                                .withSelection(
                                                                        "_id="
                                                                                + groupIds.get(groupSourceId + account.getId()),
                                                                        null).build());
                                                    } else {
                                                        groupContent.put("version", version);
                                                        insertOprations.add(ContentProviderOperation.newInsert(groupUri).withValues(
                                                                groupContent).build());
                                                    }}
                                                else {
                                                    deleteData = true;
                                                    deleteGroup(groupSourceId, account.getDomainId(), account.getId());
                                                }
                                            }
                                            // The batch is applied once per folder, after all its
                                            // items have been read.
                                            if (insertOprations.size() > 0) {
                                                try {
                                                    context.getContentResolver().applyBatch(
                                                            "com.alibaba.aliedu.provider.contacts", insertOprations);
                                                    // 只有更新了数据以后才更新此次的datesyc
                                                    updateDateSet(syncKey, account.getId());
                                                } catch (RemoteException e) {
                                                    e.printStackTrace();
                                                    // A failed batch marks the whole sync as failed but
                                                    // the loop goes on with the next folder.
                                                    syncSuccess = false;
                                                } catch (OperationApplicationException e) {
                                                    e.printStackTrace();
                                                    syncSuccess = false;
                                                }
                                            } else {
                                                // With nothing to batch, for example only deletions,
                                                // the sync key still advances.
                                                updateDateSet(syncKey, account.getId());
                                            }
                                        }
                                    }
                                } else {
                                    syncSuccess = false;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                syncSuccess = false;
                            }
                        } else {
                            syncSuccess = false;
                        }
                        // The group cache is rebuilt once after all folders, and only when some
                        // folder returned items.
                        if (hasData) {
                            buildGroupCache(deleteData);
                        }
                        if (callback != null) {
                            callback.syncGroupCompleted(syncSuccess);
                        }
                    }

                    @Override
                    public void onFailure(Throwable arg0) {
                        Log.v("response", "response_error=" + arg0);
                        int statuscode = getHttpStatusCode(arg0);
                        // For a retry status the token is refreshed and, on success, the sync is
                        // requested again through syncAll; otherwise every listener gets
                        // syncError.
                        if (isRetryStatus(statuscode)) {
				refreshToken2(new RefreshTokenListener() {

                                @Override
					public void onTokenRefreshed(boolean success) {
					if (success) {
					syncAll(callback);
                                    } else {
					Set<ContactControllerCallback> callbacks = asListenerSet(callback);
                                        for (ContactControllerCallback listener : callbacks) {
                                            listener.syncError();
                                        }
                                    }
                                }
                            });
                        } else {
                            Set<ContactControllerCallback> callbacks = asListenerSet(callback);
                            for (ContactControllerCallback listener : callbacks) {
                                listener.syncError();
                            }
				}
			}
		});

    }

    /**
     * Removes the group rows and the member rows that point at it, both limited to the same domain
     * and account.
     */
    private void deleteGroup(String groupSourceId, String domainId, long accountId) {
        LogUtil.log("ContactController",
                "ContactController deleteGroup delete sourceId=" + groupSourceId + " domainId=" + domainId
                        + " accountId=" + accountId);
        context.getContentResolver().delete(groupUri,
                "group_source_id=? AND group_domain_id=? AND group_account_id=" + accountId,
                new String[] { groupSourceId, domainId });
        context.getContentResolver().delete(memberUri,
                "group_server_id=? AND rawcontact_domain_id=? AND account_id=" + accountId,
                new String[] { groupSourceId, domainId });
    }

    /** 更新帐号的datesyc并进行本地缓存 **/
    private void updateDateSet(final String dateSet, final long accountId) {
        // Stores the new sync key on the account row, then copies it into the cached Account.
        ContentValues contentValues = new ContentValues();
        contentValues.put("data_set", dateSet);
        Context context2 = context.getApplicationContext();
        context2.getContentResolver().update(accountUri,
                contentValues,
                "_id=" + accountId,
                null);
        Account account = getAccountById(accountId);
        if (account != null) {
            account.setDateSet(dateSet);
            // The updated account is stored through setCurrentAccount, so the saved account
            // carries the latest sync key.
            ContactsAccountManager.setCurrentAccount(account, context2);
        }
    }

    /**
     * Maps account source id to local row id for one domain; an empty domainId is queried as the
     * empty string.
     */
    private HashMap<String, Long> queryAccountIdsByDomain(String domainId) {
        HashMap<String, Long> accountIdsByDomain = new HashMap<String, Long>();
        Cursor accountCursor = context.getContentResolver().query(accountUri,
                new String[] {
                        "_id",
                        "account_source_id" },
                "domain_id=?",
                new String[] { TextUtils.isEmpty(domainId) ? "" : domainId },
                null);
        if (accountCursor != null) {
            while (accountCursor.moveToNext()) {
                String accountSourceId = accountCursor.getString(accountCursor
                        .getColumnIndex("account_source_id"));
                long id = accountCursor.getLong(accountCursor
                        .getColumnIndex("_id"));
                // With duplicate source ids the first row read is kept.
                if (!accountIdsByDomain.containsKey(accountSourceId)) {
                    accountIdsByDomain.put(accountSourceId, id);
                }
            }
        }
        accountCursor.close();
        return accountIdsByDomain;
    }

    /**
     * Maps each domain id to its school name over all accounts; the first row read for a domain is
     * kept.
     */
    private HashMap<String, String> loadDomainSchoolNames() {
        HashMap<String, String> accountIdsByDomain = new HashMap<String, String>();
        Cursor accountCursor = context.getContentResolver().query(accountUri,
                new String[] {
                        "domain_id",
                        "school_name" },
                null,
                null,
                null);
        if (accountCursor != null) {
            while (accountCursor.moveToNext()) {
                String accountSourceId = accountCursor.getString(accountCursor
                        .getColumnIndex("domain_id"));
                String id = accountCursor.getString(accountCursor
                        .getColumnIndex("school_name"));
                if (!accountIdsByDomain.containsKey(accountSourceId)) {
                    accountIdsByDomain.put(accountSourceId, id);
                }
            }
        }
        accountCursor.close();
        return accountIdsByDomain;
    }

    /** 通过域Id查询分组数据，用于更新分组 **/
    private HashMap<String, Long> queryGroupIdsByDomain(String domainId) {
        HashMap<String, Long> groupIdsByDomain = new HashMap<String, Long>();
        // An empty domain gives an empty map, so every synced item for it is treated as new and
        // inserted.
        if (TextUtils.isEmpty(domainId)) {
            return groupIdsByDomain;
        }
        Cursor groupCursor = context.getContentResolver().query(groupUri,
                new String[] {
                        "group_source_id",
                        "_id",
                        "group_account_id" },
                "group_domain_id=?",
                new String[] { TextUtils.isEmpty(domainId) ? "" : domainId },
                null);
        if (groupCursor != null) {
            while (groupCursor.moveToNext()) {
                long accountId = groupCursor.getLong(groupCursor
                        .getColumnIndex("group_account_id"));
                // The key joins source id and account id the same way performSync does, keeping
                // groups of different accounts in one domain apart.
                String groupSourceId = groupCursor.getString(groupCursor
                        .getColumnIndex("group_source_id"))
                        + accountId;
                long id = groupCursor.getLong(groupCursor
                        .getColumnIndex("_id"));
                if (!groupIdsByDomain.containsKey(groupSourceId)) {
                    groupIdsByDomain.put(groupSourceId, id);
                }
            }
        }
        groupCursor.close();
        return groupIdsByDomain;
    }

    /**
     * Returns the non-deleted group with this row id, or null when there is none.
     */
    public Group getGroup(long groupId) {
        Group group = null;
        Cursor cursor = context.getContentResolver().query(groupUri, null,
                "_id=" + groupId + " AND deleted=0",
                null,
                null);
        if (cursor != null && cursor.moveToFirst()) {
            group = new Group();
            group.setId(groupId);
            group.setAccountId(cursor.getLong(cursor
                    .getColumnIndex("group_account_id")));
            group.setDomainId(cursor.getString(cursor
                    .getColumnIndex("group_domain_id")));
            // A stored group_visible of 1 means the group is joined; any other value means not
            // joined.
            group.setGroupIsJoin(cursor.getInt(cursor
                    .getColumnIndex("group_visible")) == 1);
            group.setGroupTitle(cursor.getString(cursor
                    .getColumnIndex("title")));
            group.setGroupType(cursor.getInt(cursor
                    .getColumnIndex("group_type")));
            group.setJoinDate(cursor
                    .getLong(cursor.getColumnIndex("group_create_time")));
            group.setMailList(cursor.getString(cursor
                    .getColumnIndex("group_mail_name")));
            group.setMasterId(cursor.getString(cursor
                    .getColumnIndex("group_master_member_id")));
            group.setMemeberCount(cursor.getInt(cursor
                    .getColumnIndex("group_member_count")));
            group.setSource(cursor.getString(cursor
                    .getColumnIndex("group_source_id")));
            group.setSync1(cursor.getString(cursor
                    .getColumnIndex("sync1")));
            group.setSync2(cursor.getString(cursor
                    .getColumnIndex("sync2")));
            group.setSync3(cursor.getString(cursor
                    .getColumnIndex("sync3")));
            group.setSync4(cursor.getString(cursor
                    .getColumnIndex("sync4")));
            group.setMessageNotify(cursor.getInt(cursor
                    .getColumnIndex("group_message_notify")) == 1);
            group.setContact(cursor.getInt(cursor
                    .getColumnIndex("group_is_custom")) == 1);
            group.setDeleted(false);
        }
        cursor.close();
        return group;
    }

    /**
     * Returns every non-deleted group with this source id, one per account that holds it; the list
     * is empty when none match.
     */
    public ArrayList<Group> getGroupsBySource(String groupSourceid) {
        Cursor cursor = context.getContentResolver()
                .query(
                        groupUri,
                        null,
                        "group_source_id=? AND deleted=0",
                        new String[] { groupSourceid },
                        null);
        ArrayList<Group> mGroups = new ArrayList<Group>();
        while (cursor != null && cursor.moveToNext()) {
            Group group = new Group();
            long groupId = cursor.getLong(cursor
                    .getColumnIndex("_id"));
            group.setId(groupId);
            group.setSource(cursor.getString(cursor
                    .getColumnIndex("group_source_id")));
            group.setAccountId(cursor.getLong(cursor
                    .getColumnIndex("group_account_id")));
            group.setDomainId(cursor.getString(cursor
                    .getColumnIndex("group_domain_id")));
            group.setGroupIsJoin(cursor.getInt(cursor
                    .getColumnIndex("group_visible")) == 1);
            group.setGroupTitle(cursor.getString(cursor
                    .getColumnIndex("title")));
            group.setGroupType(cursor.getInt(cursor
                    .getColumnIndex("group_type")));
            group.setJoinDate(cursor
                    .getLong(cursor.getColumnIndex("group_create_time")));
            group.setMailList(cursor.getString(cursor
                    .getColumnIndex("group_mail_name")));
            group.setMasterId(cursor.getString(cursor
                    .getColumnIndex("group_master_member_id")));
            group.setMemeberCount(cursor.getInt(cursor
                    .getColumnIndex("group_member_count")));
            group.setSource(cursor.getString(cursor
                    .getColumnIndex("group_source_id")));
            group.setSync1(cursor.getString(cursor
                    .getColumnIndex("sync1")));
            group.setSync2(cursor.getString(cursor
                    .getColumnIndex("sync2")));
            group.setSync3(cursor.getString(cursor
                    .getColumnIndex("sync3")));
            group.setSync4(cursor.getString(cursor
                    .getColumnIndex("sync4")));
            group.setMessageNotify(cursor.getInt(cursor
                    .getColumnIndex("group_message_notify")) == 1);
            group.setContact(cursor.getInt(cursor
                    .getColumnIndex("group_is_custom")) == 1);
            group.setDeleted(false);
            mGroups.add(group);
        }
        cursor.close();
        return mGroups;
    }

    //查找group
    public Group findGroup(int type, Account account){
        Group group = null;
        String selection = null;

        if(account != null){
            selection = "group_account_id=" + account.getId()
            + " AND group_domain_id=? AND group_type=" + type + " AND deleted=0 AND group_visible=1";


            // The domain id is bound as an argument, and a null or empty domain is passed as "" so
            // the argument array holds no null. The account id and type are numbers and are
            // concatenated directly.
            Cursor cursor = context.getContentResolver().query(groupUri, null, selection,
                    new String[]{TextUtils.isEmpty(account.getDomainId())? "":account.getDomainId()}, null);
            if (cursor != null && cursor.moveToFirst()) {
                group = new Group();
                group.setId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
                group.setAccountId(cursor.getLong(cursor.getColumnIndex("group_account_id")));
                group.setDomainId(cursor.getString(cursor.getColumnIndex("group_domain_id")));
                // Boolean columns are stored as 1/0 integers; any value other than 1 reads as
                // false.
                group.setGroupIsJoin(cursor.getInt(cursor.getColumnIndex("group_visible")) == 1 ? true : false);
                group.setGroupTitle(cursor.getString(cursor.getColumnIndex("title")));
                group.setGroupType(cursor.getInt(cursor.getColumnIndex("group_type")));
                group.setJoinDate(cursor.getLong(cursor.getColumnIndex("group_create_time")));
                group.setMailList(cursor.getString(cursor.getColumnIndex("group_mail_name")));
                group.setMasterId(cursor.getString(cursor.getColumnIndex("group_master_member_id")));
                group.setMemeberCount(cursor.getInt(cursor.getColumnIndex("group_member_count")));
                group.setSource(cursor.getString(cursor.getColumnIndex("group_source_id")));
                group.setSync1(cursor.getString(cursor.getColumnIndex("sync1")));
                group.setSync2(cursor.getString(cursor.getColumnIndex("sync2")));
                group.setSync3(cursor.getString(cursor.getColumnIndex("sync3")));
                group.setSync4(cursor.getString(cursor.getColumnIndex("sync4")));

                group.setMessageNotify(cursor.getInt(cursor.getColumnIndex("group_message_notify")) == 1 ? true : false);
                group.setContact(cursor.getInt(cursor.getColumnIndex("group_is_custom")) == 1 ? true:false);
                group.setDeleted(false);

            }
            cursor.close();
        }
        return group;
    }

    /**
     * 申请生成群组/邀请群成员/删除群成员
     */
    public synchronized void requestGroupOperation(final String path, final Account account, final String groupId, final ArrayList<String> mailList, final ContactControllerCallback callback) {
        if(!HttpHelper.isNetworkAvailable(context)){
            notifyOperateResult(callback, context.getString(R.string.failed_network_error), false, path);
            return;
        }

        //形如"a;b"的成员项只保留分号后的部分
        if (mailList.size() < 3) {
            String[] strs = null;
            for (int i = 0; i < mailList.size(); i++) {
                String str = mailList.get(i);
                strs = str.split(";");
                if (strs != null && strs.length == 2) {
                    mailList.remove(i);
                    mailList.add(i, strs[1]);
                }
            }
        }

        //校验参数
        if(TextUtils.isEmpty(path) || account == null) {
            notifyOperateResult(callback, context.getString(R.string.edu_group_param_error), false, path);
            return;
        }

        final String accountName = account.getAccountName();

        String jsonObject = null;
        String successMsg = null;
        // The path selects the request model. An unknown path leaves jsonObject null and is
        // reported as a parameter error below.
        if(path.equals("/v1/shisheng/groupcreate")){
            GroupCreateRequestModel createModel = new GroupCreateRequestModel(groupId,accountName, mailList);
            jsonObject = createModel.ToJson();
            successMsg = context.getString(R.string.edu_group_chat_create_success);
        } else if(path.equals("/v1/shisheng/groupinvite")){
            GroupInviteRequestModel inviteModel = new GroupInviteRequestModel(accountName, mailList, groupId);
            jsonObject = inviteModel.ToJson();
            successMsg = context.getString(R.string.edu_group_chat_invite_success);
        } else if(path.equals("/v1/shisheng/groupmember")){
            GroupRemoveMemberRequestModel removeModel = new GroupRemoveMemberRequestModel(accountName, groupId, mailList);
            jsonObject = removeModel.ToJson();
            successMsg = context.getString(R.string.edu_group_chat_remove_success);
        }

        if(TextUtils.isEmpty(jsonObject)) {
            notifyOperateResult(callback, context.getString(R.string.edu_group_param_error), false, path);
            return;
        }

        final RequestParams params = ContactHttpHelper.newTokenDataParams(jsonObject);
        final String msgStr = successMsg;
        // The lock on this method only covers checking and queueing. The HTTP call and its
        // handlers run later, without the lock.
        executor.execute(new Runnable() {

            @Override
            public void run() {
                // Member removal is sent as DELETE; create and invite are sent as POST.
                if(path.equals("/v1/shisheng/groupmember")){
                    ContactHttpHelper.delete(params, ContactsApiConstants.getConnectBaseUrl()+ path, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, JSONObject result) {
                            super.onSuccess(statusCode, result);
                            Log.v("ContactController", "response group chat member list api=" + path + " result=" + result);

                            // Success needs both HTTP 200 and resultCode 200 in the body. Anything
                            // else reports the generic request error.
                            if (statusCode == HttpStatus.SC_OK && result != null) {
                                int rc = result.optInt("resultCode");
                                if(rc == 200){
                                    ContentValues values = new ContentValues();
                                    // Removed members are only flagged deleted; their rows stay in
                                    // the member table.
                                    values.put("deleted", true);

                                    StringBuilder selection = new StringBuilder();
                                    ArrayList<String> args = new ArrayList<String>();

                                    // Builds "account_id=N AND (default_email=? OR
                                    // default_email=?) AND group_server_id=?" with one placeholder
                                    // per member. With members m1 and m2 the args are [m1, m2,
                                    // groupId], so the group id must be added last to line up with
                                    // the final placeholder.
                                    selection.append("account_id=" + account.getId());
                                    selection.append(" AND (");
                                    for(String member: mailList) {
                                        args.add(member);
                                        if(args.size() < mailList.size()) {
                                            selection.append("default_email=? OR ");
                                        } else {
                                            selection.append("default_email=?");
                                        }
                                    }
                                    selection.append(") AND group_server_id=?");
                                    args.add(groupId);

                                    context.getContentResolver().update(memberUri, values, selection.toString(), args.toArray(new String[args.size()]));
                                    notifyOperateResult(callback, msgStr, true, path);
                                }else{
                                    String msg = context.getString(R.string.edu_request_error);
                                    notifyOperateResult(callback, msg, false, path);
                                }

                            } else {
                                String msg = context.getString(R.string.edu_request_error);
                                notifyOperateResult(callback, msg, false, path);
                            }
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            super.onFailure(error);
                            Log.v("ContactController", "response group chat member api=" + path + " fail=" + error);

                            // On a retryable status the token is refreshed and the whole public
                            // method runs again. That rechecks the network, trims the list again
                            // and queues a new request. If the refresh fails, the callback gets
                            // the token error.
                            if(isRetryStatus(getHttpStatusCode(error))){
                                refreshToken2(new RefreshTokenListener() {
                                    @Override
                                    public void onTokenRefreshed(boolean isSuccess) {
                                        if(isSuccess){
                                            requestGroupOperation(path, account, groupId, mailList, callback);
                                        } else{
                                            String msg = context.getString(R.string.edu_token_error);
                                            notifyOperateResult(callback, msg, false, path);
                                        }
                                    }
                                });
                            } else {
                                String msg = context.getString(R.string.edu_request_error);
                                notifyOperateResult(callback, msg, false, path);
                            }

                        }
                    });
                } else {
                    ContactHttpHelper.post(params, ContactsApiConstants.getConnectBaseUrl()+path, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, JSONObject result) {
                            super.onSuccess(statusCode, result);
                            Log.v("ContactController", "response group chat member list api=" + path + " result=" + result);

                            if (statusCode == HttpStatus.SC_OK && result != null) {
                                int rc = 0;
                                try {
                                    rc = result.optInt("resultCode");
                                    if(rc == 200) {
                                        // For a create, the server reply carries the new group's
                                        // mail, name and server id. The id is stored locally as
                                        // group_source_id. The success message passed to the
                                        // callback is "title;mail" rather than msgStr, e.g. "Class
                                        // 1;g1@x".
                                        if(path.equals("/v1/shisheng/groupcreate")) {
                                            // getJSONObject throws JSONException when "data" is
                                            // missing. It is caught below with only a stack trace,
                                            // so the callback is not told anything.
                                            JSONObject data = result.getJSONObject("data");
                                            if(data != null) {
                                                String mailName = data.optString("mail");
                                                String title = data.optString("groupName");
                                                String source = data.optString("groupId");

                                                insertGroup(source, mailName, title, account);

                                                notifyOperateResult(callback, title + ";" + mailName, true, path);
                                            }

                                        } else if(path.equals("/v1/shisheng/groupinvite")) {
                                            notifyOperateResult(callback, msgStr, true, path);
                                        }

                                    } else if(rc == 1401) {
                                        String msg = context.getString(R.string.edu_create_group_number_max_error);
                                        notifyOperateResult(callback, msg, false, path);
                                    } else if(rc == 1402) {
                                        String msg = context.getString(R.string.edu_create_group_member_number_max_error);
                                        notifyOperateResult(callback, msg, false, path);
                                    } else {
                                        String msg = context.getString(R.string.edu_request_error);
                                        notifyOperateResult(callback, msg, false, path);
                                    }
                                } catch(JSONException e) {
                                    e.printStackTrace();
                                }


                            } else {
                                String msg = context.getString(R.string.edu_request_error);
                                notifyOperateResult(callback, msg, false, path);
                            }
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            super.onFailure(error);
                            Log.v("ContactController", "response group chat member api=" + path + " fail=" + error);

                            if(isRetryStatus(getHttpStatusCode(error))){
                                refreshToken2(new RefreshTokenListener() {
                                    @Override
                                    public void onTokenRefreshed(boolean isSuccess) {
                                        if(isSuccess){
                                            requestGroupOperation(path, account, groupId, mailList, callback);
                                        } else{
                                            String msg = context.getString(R.string.edu_token_error);
                                            notifyOperateResult(callback, msg, false, path);
                                        }
                                    }
                                });
                            } else {
                                String msg = context.getString(R.string.edu_request_error);
                                notifyOperateResult(callback, msg, false, path);
                            }

                        }
                    });
                }
            }
        });

    }

    /**
     * Stores a group the server just created: type 4, visible, notifications on, not in contacts,
     * with the current user as master. The cache is rebuilt afterwards so reads see the new row.
     */
    private void insertGroup(String groupServerId, String mail, String title, Account account) {
        ContentValues values = new ContentValues();
        values.put("group_source_id", groupServerId);
        values.put("group_mail_name", mail);
        values.put("group_message_notify", true);
        values.put("group_domain_id", account.getDomainId());
        values.put("deleted", false);
        values.put("group_visible", true);
        values.put("title", title);
        values.put("group_type", 4);
        values.put("group_master_member_id", ContactsAccountManager.getSourceId(context));
        values.put("group_is_custom", false);
        values.put("group_account_id", account.getId());

        context.getContentResolver().insert(groupUri, values);

        buildGroupCache(false);
    }

    /**
     * Adds a row to the provider's "feed" table; nothing is checked or deduplicated.
     */
    public void addFeed(String title, String email){
        ContentValues values = new ContentValues();
        values.put("feed_title", title);
        values.put("feed_email", email);

        final Uri uri = Uri.withAppendedPath(ContactsProvider.CONTENT_URI,
                "feed");

        context.getContentResolver().insert(uri, values);
    }

    /**
     * 群组退出/移出通讯录/加入通讯录
     */
    public synchronized void operateGroup(final String path, final GroupViewModel viewModel, final ContactControllerCallback callback) {
        //检查网络状况
        if(!HttpHelper.isNetworkAvailable(context)){
            notifyOperateResult(callback, context.getString(R.string.failed_network_error), false, path);
            return;
        }

        if(TextUtils.isEmpty(path) || viewModel == null || TextUtils.isEmpty(viewModel.getServerId())) {
            notifyOperateResult(callback, context.getString(R.string.edu_group_param_error), false, path);
            return;
        }

        // The view model holds the account id as a string. Long.parseLong throws
        // NumberFormatException to the caller for a null or non-numeric id.
        Account account = getAccountById(Long.parseLong(viewModel.getAccountId()));

        //校验参数
        if(account == null) {
            notifyOperateResult(callback, context.getString(R.string.edu_group_param_error), false, path);
            return;
        }

        final String accountName = account.getAccountName();

        GroupOperateBaseRequestModel requestModel;
        String reqStr = null;
        requestModel = new GroupOperateBaseRequestModel(accountName, viewModel.getServerId());
        reqStr = requestModel.ToJson();

        final RequestParams params = ContactHttpHelper.newTokenDataParams(reqStr);

        executor.execute(new Runnable() {

            @Override
            public void run() {
                ContactHttpHelper.post(params, ContactsApiConstants.getConnectBaseUrl()+path, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject result) {
                        super.onSuccess(statusCode, result);
                        Log.v("ContactController", "response group chat operate api=" + path + " result=" + result);

                        if (statusCode == HttpStatus.SC_OK && result != null) {
                            int rc = result.optInt("resultCode");
                            if(rc == 200){
                                String msg = null;
                                ContentValues values = new ContentValues();

                                // Quit hides and soft-deletes the group. Out/to contact only
                                // toggles group_is_custom. For any other path the values stay
                                // empty and the message is null.
                                if(path.equals("/v1/shisheng/groupquit")) {
                                    msg = context.getString(R.string.edu_group_chat_quit_success);
                                    values.put("deleted", true);
                                    values.put("group_visible", false);
                                } else if(path.equals("/v1/shisheng/groupoutcontact")){
                                    msg = context.getString(R.string.edu_group_chat_remove_contact_success);
                                    values.put("group_is_custom", false);
                                } else if(path.equals("/v1/shisheng/grouptocontact")){
                                    msg = context.getString(R.string.edu_group_chat_to_contact_success);
                                    values.put("group_is_custom", true);
                                }
                                // Local rows are matched by the server id (group_source_id), not
                                // by the local _ID.
                                updateGroupSource(viewModel.getServerId(), values);
                                notifyOperateResult(callback, msg, true, path);
                            }else{
                                String msg = context.getString(R.string.edu_request_error);
                                notifyOperateResult(callback, msg, false, path);
                            }

                        } else {
                            String msg = context.getString(R.string.edu_request_error);
                            notifyOperateResult(callback, msg, false, path);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        super.onFailure(error);
                        Log.v("ContactController", "response group chat member api=" + path + " fail=" + error);

                        if(isRetryStatus(getHttpStatusCode(error))){
                            refreshToken2(new RefreshTokenListener() {
                                @Override
                                public void onTokenRefreshed(boolean isSuccess) {
                                    if(isSuccess){
                                        operateGroup(path, viewModel, callback);
                                    } else{
                                        String msg = context.getString(R.string.edu_token_error);
                                        notifyOperateResult(callback, msg, false, path);
                                    }
                                }
                            });
                        } else {
                            String msg = context.getString(R.string.edu_request_error);
                            notifyOperateResult(callback, msg, false, path);
                        }

                    }
                });
            }
        });
    }

    /**
     * Every local change made after a server operation goes through here, so the group cache is
     * rebuilt each time.
     */
    private void updateGroupSource(String sourceId, ContentValues values) {
        context.getContentResolver().update(groupUri, values, "group_source_id=?", new String[] {sourceId});
        buildGroupCache(false);
    }

    /**
     * groupId is the server id: on success it is matched against group_source_id. A retry after a
     * token refresh repeats all checks with the same arguments.
     */
    public synchronized void modifyGroupName(final long accountId, final String groupId, final String groupName, final ContactControllerCallback callback){
        if(!HttpHelper.isNetworkAvailable(context)){
            notifyOperateResult(callback, context.getString(R.string.failed_network_error), false, "/v1/shisheng/groupmodify");
            return;
        }

        Account account = getAccountById(accountId);

        if(account == null || TextUtils.isEmpty(groupId) || TextUtils.isEmpty(groupName)) {
            notifyOperateResult(callback, context.getString(R.string.edu_group_param_error), false, "/v1/shisheng/groupmodify");
            return;
        }

        final String accountName = account.getAccountName();

        GroupNameModifyRequestModel requestModel = new GroupNameModifyRequestModel(accountName, groupId, groupName);
        final RequestParams params = ContactHttpHelper.newTokenDataParams(requestModel.ToJson());

        executor.execute(new Runnable() {

            @Override
            public void run() {
                ContactHttpHelper.post(params, ContactsApiConstants.getConnectBaseUrl()+ "/v1/shisheng/groupmodify", new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject result) {
                        super.onSuccess(statusCode, result);
                        Log.v("ContactController", "response group chat update groupName result=" + result);

                        if (statusCode == HttpStatus.SC_OK && result != null) {
                            int rc = result.optInt("resultCode");
                            if(rc == 200){
                                String msg = context.getString(R.string.edu_group_chat_update_name_success);

                                ContentValues values = new ContentValues();
                                values.put("title", groupName);
                                updateGroupSource(groupId, values);

                                notifyOperateResult(callback, msg, true, "/v1/shisheng/groupmodify");
                            }else{
                                String msg = context.getString(R.string.edu_request_error);
                                notifyOperateResult(callback, msg, false, "/v1/shisheng/groupmodify");
                            }

                        } else {
                            String msg = context.getString(R.string.edu_request_error);
                            notifyOperateResult(callback, msg, false, "/v1/shisheng/groupmodify");
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        super.onFailure(error);
                        Log.v("ContactController", "response group chat update groupName=" + error);

                        if(isRetryStatus(getHttpStatusCode(error))){
                            refreshToken2(new RefreshTokenListener() {
                                @Override
                                public void onTokenRefreshed(boolean isSuccess) {
                                    if(isSuccess){
                                        modifyGroupName(accountId, groupId, groupName, callback);
                                    } else {
                                        String msg = context.getString(R.string.edu_token_error);
                                        notifyOperateResult(callback, msg, false, "/v1/shisheng/groupmodify");
                                    }
                                }
                            });
                        } else {
                            String msg = context.getString(R.string.edu_request_error);
                            notifyOperateResult(callback, msg, false, "/v1/shisheng/groupmodify");
                        }
                    }
                });
            }
        });
    }

    /**
     * A null callback is allowed; the result is then dropped.
     */
    private void notifyOperateResult(ContactControllerCallback callback, String msg, boolean success, String path){
        if(callback != null) {
            callback.operateCompletedToast(path, msg, success);
        }
    }

    /**
     * The group is looked up on a pool thread, and the sync itself is queued again by
     * syncGroupList. The callback must be non-null here, because a missing group reports to it
     * directly.
     */
    public synchronized void syncGroupById(final ContactControllerCallback callback, final long groupId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Group group = getGroup(groupId);
                if(group == null) {
                    callback.syncMemberCompleted(false);
                } else {
                    ArrayList<Group> groups = new ArrayList<Group>();
                    groups.add(group);
                    syncGroupList(callback, groups);
                }
            }
        });
    }

    /**
     * accountList and multiAccount are passed through to queryGroups as its last two flags. An
     * empty or null result reports false to the callback, which must not be null.
     */
    public synchronized void syncAccountGroups(final ContactControllerCallback callback, final Account account,
            final boolean accountList, final boolean multiAccount) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<Group> agroups = queryGroups(account, accountList, multiAccount);
                if (agroups == null || agroups.size() == 0) {
                    callback.syncMemberCompleted(false);
                } else {
                    syncGroupList(callback, agroups);
                }
            }
        });
    }

    /**
     * The account is resolved by name on a pool thread. Null handling of the lookup result is left
     * to queryGroups.
     */
    public synchronized void syncGroupsByAccountName(final String accountName, final boolean versionCheck, final boolean groupShowWithAccount,
            final ContactControllerCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Account account = findAccountByDomain(accountName);
                ArrayList<Group> agroups = queryGroups(account, versionCheck, groupShowWithAccount);
                if(agroups == null || agroups.size() == 0) {
                    callback.syncMemberCompleted(false);
                } else {
                    syncGroupList(callback, agroups);
                }
            }
        });
    }


    /**
     * Runs on the caller's thread. A null group calls the callback directly, so it must be
     * non-null in that case.
     */
    public synchronized void syncGroup(final ContactControllerCallback callback, final Group group) {
        if(group == null) {
            callback.syncMemberCompleted(false);
        } else {
            ArrayList<Group> groups = new ArrayList<Group>();
            groups.add(group);
            syncGroupList(callback, groups);
        }
    }

    /**
     * A null or empty list reports false at once, and no task is queued.
     */
    public synchronized void syncGroupList(final ContactControllerCallback callback, final ArrayList<Group> groups) {
        if(groups == null) {
            if(callback != null) {
                callback.syncMemberCompleted(false);
            }
            return;
        }

        if(groups.size() == 0) {
            if(callback != null) {
                callback.syncMemberCompleted(false);
            }
            return;
        }

        // The sync works on a copy of the list, so the caller may change its list after this
        // returns. The Group objects themselves are shared.
        final ArrayList<Group> tGroups = new ArrayList<Group>();
        tGroups.addAll(groups);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                syncGroupMembers(callback, tGroups);
            }
        });
    }

    /**
     * 同步各分组的成员，更新 member 表以及 group 表的同步 key 和成员数
     *
     * @param callback
     * @param groups
     */
    private void syncGroupMembers(final ContactControllerCallback callback,
			final ArrayList<Group> groups) {

		// An empty list returns without calling the callback.
		if(groups.size() == 0)
		    return;
		final SyncRequestModel model = new SyncRequestModel();
		final HashMap<String, Group> groupMap = new HashMap<String, Group>();
		final HashMap<String, Account> accountMap = new HashMap<String, Account>();
		if (accounts == null || accounts.size() == 0) {
			buildRoleCache(false);
		}
		// 每次最多同步前 5 个分组，成功后再同步其余分组
		for (int i = 0; i < groups.size() && i < 5; i++) {
			Group group = groups.get(i);
			if (group != null) {
				Set<Map.Entry<String, Account>> entrys = accounts.entrySet();
				// Only an account with the group's domain id and the group's account id
				// contributes a folder. A group with no such account is still put in groupMap but
				// is not requested.
				for (Map.Entry<String, Account> en : entrys) {
					Account a = en.getValue();
					if (!a.getDomainId().equals(group.getDomainId()))
						continue;
					if (a.getId() != group.getAccountId())
						continue;
					model.folders.add(new Folder(
							group.getSource(),43,
							TextUtils.isEmpty(group.getSync1()) ? "0" : group
									.getSync1(), a.getAccountName()));
					accountMap.put(group.getSource(), a);
				}
				groupMap.put(group.getSource(), group);
			}
		}
		// If none of the groups in this batch matched an account, no request is made and the
		// callback hears false, so any later groups are not synced either.
		if(model.folders.size() != 0) {
            ContactHttpHelper.get(ContactHttpHelper.newTokenDataParams(model.ToJson()),
                    ContactsApiConstants.getConnectBaseUrl() + "/v1/items/sync", new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, JSONObject jsonObject) {
                            super.onSuccess(statusCode, jsonObject);
                            Log.v("response", "response=" + jsonObject + " statuscode=" + statusCode);

                            boolean syncSuccess = true;
                            if (statusCode == 200 && jsonObject != null) {
                                try {
                                    // A missing "data" or "folders" throws JSONException and ends
                                    // in failure. An empty folders array is also treated as
                                    // failure, so it stops the batch chain.
                                    if (jsonObject.getInt("resultCode") == 200
                                            && jsonObject.getJSONObject("data") != null
                                            && jsonObject.getJSONObject("data").getJSONArray("folders") != null
                                            && jsonObject.getJSONObject("data").getJSONArray("folders").length() > 0) {
                                            JSONArray folders =  jsonObject.getJSONObject("data").getJSONArray("folders");
                                            for (int i=0;i<folders.length();i++) {
                                                JSONObject folder = folders.getJSONObject(i);
                                                String syncKey = folder.optString("syncKey");
                                                JSONArray items = folder.optJSONArray("items");
                                                String sourceId = folder.optString("folderId");
                                                // Folders whose folderId was not in this batch's
                                                // request are skipped.
                                                Group group = groupMap.get(sourceId);
                                                int memberCountDelta = 0;
                                                // A folder with no items leaves the group's stored
                                                // sync key unchanged.
                                                if (group != null && items != null && items.length() > 0) {
                                                    HashMap<String, Long> exsitsM = new HashMap<String, Long>();
                                                    Account a = accountMap.get(sourceId);
                                                    exsitsM = loadMemberRowIds(a.getId(), group.getId());
                                                    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                                                    for (int j = 0; j< items.length(); j ++) {
                                                        JSONObject item = items.getJSONObject(j);
                                                        int action = item.optInt("action");
                                                        String displayName = item.optString("roleName");
                                                        String ringtone = item.optString("name");
                                                        String title = item.optString("title");
                                                        String sourceid = item.optString("itemId");
                                                        String group_server_id = group.getSource();
                                                        int gender = item.optInt("gender");
                                                        int userType = item.optInt("type");
                                                        String default_email = item.optString("aliasAccount").trim();
                                                        String account_server_id = item.optString("accountId");
                                                        String photo_file_id = item.optString("photoFileId");
                                                        String mobile_phone = item.optString("phone");
                                                        boolean mobile_visiable = item.optBoolean("showPhone");
                                                        int relation_type = item.optInt("relationType");
                                                        String relation_item_id = item.optString("relationItemId");

                                                        ContentValues cv = new ContentValues();
                                                        cv.put("display_name", displayName);
                                                        cv.put("custom_ringtone", ringtone);
                                                        cv.put("default_email", default_email);
                                                        cv.put("photo_file_id", photo_file_id);
                                                        cv.put("display_name_source", title);
                                                        cv.put("sourceid", sourceid);
                                                        cv.put("gender", gender);
                                                        cv.put("user_type", userType);
                                                        cv.put("account_server_id", account_server_id);
                                                        cv.put("mobile_phone", mobile_phone);
                                                        // The column stores the inverse of showPhone. The
                                                        // refresh in queryMemberByEmail writes it the same
                                                        // way.
                                                        cv.put("mobile_visiable", !mobile_visiable);
                                                        cv.put("group_server_id", group_server_id);
                                                        cv.put("relation_type", relation_type);
                                                        cv.put("relation_item_id", relation_item_id);

                                                        // Same key format as loadMemberRowIds, "<group
                                                        // source>_<item id>", so server items match local
                                                        // rows.
                                                        String uid =  group_server_id + "_" + sourceid;
                                                        // Action 3 removes a member. Any other action
                                                        // updates the member if it already exists, and
                                                        // inserts it otherwise.
                                                        if (action !=3) {
                                                            if (exsitsM.containsKey(uid)) {
                                                                LogUtil.log("ContactController", "ContactController syncMemerDataInner update key=" + uid);
                                                                        ops.add(ContentProviderOperation.newUpdate(memberUri).withValues(cv).withSelection("_id=" + exsitsM.get(uid), null).build());} else {
                                                                        // Only inserts set the account, domain, group and
                                                                        // contact type. An update keeps a row's existing
                                                                        // ownership.
                                                                        cv.put("rawcontact_domain_id", accountMap.get(sourceId).getDomainId());
                                                                        cv.put("account_id", accountMap.get(sourceId).getId());
                                                                        cv.put("group_id", group.getId());
                                                                        cv.put("contact_type", 14);
                                                                        // memberCountDelta counts inserts minus deletes.
                                                                        // Example: 3 inserts and 1 delete add 2 to the
                                                                        // group's member count.
                                                                        memberCountDelta ++;
                                                                        ops.add(ContentProviderOperation.newInsert(memberUri).withValues(cv).build());
                                                            }
                                                        } else {
                                                            if (exsitsM.containsKey(uid)) {
                                                                memberCountDelta --;
                                                                LogUtil.log("ContactController", "ContactController syncMemerDataInner delete key=" + uid);
                                                                // Deletes are applied immediately, outside the
                                                                // batch, so they stay in effect even if the batch
                                                                // below fails.
                                                                context.getContentResolver().delete(memberUri, "_id=" + exsitsM.get(uid), null);
                                                            }
                                                        }
                                                    }

                                                    if (ops.size() > 0) {
                                                        try {
                                                            context.getContentResolver().applyBatch(
                                                                    "com.alibaba.aliedu.provider.contacts", ops);
                                                            // The new sync key is saved only after the batch
                                                            // succeeds, or when there was nothing to batch. A
                                                            // failed batch keeps the old key, so the same
                                                            // changes are requested again next time.
                                                            saveGroupSyncKey(syncKey,group.getId());
                                                        } catch (RemoteException e) {
                                                            syncSuccess = false;
                                                            e.printStackTrace();
                                                        } catch (OperationApplicationException e) {
                                                            syncSuccess = false;
                                                            e.printStackTrace();
                                                        }
                                                    } else {
                                                        saveGroupSyncKey(syncKey,group.getId());
                                                    }

                                                    if (memberCountDelta != 0) {
                                                        // The new count is based on the member count held in
                                                        // the Group object passed in, not on a fresh read
                                                        // from the table.
                                                        int count = memberCountDelta + group.getMemeberCount();
                                                        ContentValues cv = new ContentValues();
                                                        cv.put("group_member_count", count);
                                                        context.getContentResolver().update(groupUri, cv, "_id=" + group.getId(), null);
                                                    }
                                                }
                                            }
                                    } else {
                                        syncSuccess = false;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    syncSuccess = false;
                                }
                            } else {
                                syncSuccess = false;
                            }

                            // The next batch starts only after this response has been fully
                            // processed. This keeps the requests strictly sequential.
                            if(syncSuccess && groups.size() > 5) {
                                ArrayList<Group> nextGroups = new ArrayList<Group>();
                                for (int i = 5; i < groups.size(); i ++) {
                                    nextGroups.add(groups.get(i));
                                }
                                syncGroupList(callback, nextGroups);
                            } else {
                                if (callback != null)
                                    callback.syncMemberCompleted(syncSuccess);
                            }
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            Log.v("response", "response_error=" + error);
                            int statusCode = getHttpStatusCode(error);
                            // For retryable status codes the token is refreshed and this batch's
                            // group list is passed to syncGroupMembers. That call gets the same
                            // callback, so the original callback hears the outcome of the retried
                            // run.
                            if(isRetryStatus(statusCode)){
                                refreshToken2(new RefreshTokenListener() {
                                    @Override
                                    public void onTokenRefreshed(boolean success) {
                                        if(success) {
                                            syncGroupMembers(callback, groups);
                                        } else {
                                            if (callback != null)
                                                callback.syncError();
                                        }
                                    }
                                });
                            }else {
                                if (callback != null)
                                    callback.syncError();
                            }
                        }
                    });
        } else if (callback != null) {
            callback.syncMemberCompleted(false);
        }
	}

	private void saveGroupSyncKey(String key, long id){
		ContentValues cv = new ContentValues();
		cv.put("sync1", key);
		context.getContentResolver().update(groupUri, cv, "_id=" + id, null);
	}

	/**
	 * Maps "<group_server_id>_<sourceid>" to the local row id for one account and group. If the
	 * key appears more than once, the first row wins.
	 */
	private HashMap<String, Long> loadMemberRowIds(long accountId, long groupId) {
		HashMap<String, Long> m = new HashMap<String, Long>();
		Cursor c = context.getContentResolver().query(memberUri, new String[]{"_id", "sourceid", "group_server_id"}, "account_id=" + accountId + " AND group_id=" + groupId, null, null);
		if(c != null) {
			while(c.moveToNext()) {
				String group_server_id = c.getString(c.getColumnIndex("group_server_id"));
				String sourceId = c.getString(c.getColumnIndex("sourceid"));
				long rowId = c.getLong(c.getColumnIndex("_id"));
				String key = group_server_id +"_" + sourceId;
				if (!m.containsKey(key)) {
					m.put(key, rowId);
				}
			}
		}
		c.close();
		return m;
	}

	/**
	 * Returns 0 when no row matches. Empty or null arguments are matched as "".
	 */
	private long findMemberRowId(String group_server_id, String sourceid) {
		Cursor c = context.getContentResolver().query(memberUri, new String[]{"_id"}, "sourceid=? AND group_id=?", new String[]{TextUtils.isEmpty(sourceid) ? "" : sourceid ,TextUtils.isEmpty(group_server_id) ? "" : group_server_id}, null);
		long rowId = 0;
		if(c != null) {
			if(c.moveToFirst()) {
				rowId = c.getLong(c.getColumnIndex("_id"));
			}
		}
		c.close();
		return rowId;
	}

	/**
	 * 根据email 从server 查询联系人的信息
	 * @param email
	 * @param callback
	 * @param name 本地查不到账号时用来查找账号
	 */
	public void queryMemberByEmail(final String email, final ContactControllerCallback callback, final String name) {
		executor.execute(new Runnable() {

			@Override
			public void run() {

				String[] projection = {"mobile_phone", "mobile_visiable", "display_name", "display_name_source", "group_type", "default_email", "user_type", "account_id", "group_id"};
				String sel = "default_email=?";
				String[] selArgs = {TextUtils.isEmpty(email)?"":email};
				Cursor c = context.getContentResolver().query(contactUri, projection, sel, selArgs, null);

				ContactViewModel contact = new ContactViewModel();
				Account a = null;

				String mobilePhone = null, displayName = null, title = null;
				int groupType = 0, userType = 0;
				boolean mobilePrivate = false;
				// Each matching row overwrites the model. The loop stops at the first row whose
				// account type is 0 or 2; otherwise the last row wins.
				while(c!=null && c.moveToNext()) {
					mobilePhone = c.getString(c.getColumnIndex("mobile_phone"));
					displayName = c.getString(c.getColumnIndex("display_name"));
					title = c.getString(c.getColumnIndex("display_name_source"));
					groupType = c.getInt(c.getColumnIndex("group_type"));
					mobilePrivate = c.getInt(c.getColumnIndex("mobile_visiable")) == 1 ? true : false;
					userType = c.getInt(c.getColumnIndex("user_type"));
					contact.setTitle(title);
					contact.setEmail(email);
					contact.setDisplayName(displayName);
					contact.setGroupType(groupType);
					contact.setMobilePrivate(mobilePrivate);
					contact.setMobilePhone(mobilePhone);
					contact.setUserType(userType);
					long accId = c.getLong(c.getColumnIndex("account_id"));
					contact.setAccountRoleId(accId);
					long groupId = c.getLong(c.getColumnIndex("group_id"));
					Group group = getGroup(groupId);
					if (null != group) {
						contact.setClassName(group.getGroupTitle());
					}
					a = getAccountById(accId);
					if (null != a) {
						contact.setSchoolName(a.getSchoolName());
					}
					if(a != null && (a.getAccountType() == Account.TYPE_TEACHER || a.getAccountType() == Account.TYPE_MANAGER))
						break;
				}
				// Reported as successful even when no local row matched, in which case the model
				// is empty.
				callback.getMemberByEmailComplete(true, contact);
				c.close();

				// 如果本地存在 account，则从server 请求信息刷新本地数据；如果本地不存在则查询 account，再从 server刷新
				if (null == a) {
					a = getAccountByName(name);
				}
				if (null != a) {
					GetMemberRequestModel m = new GetMemberRequestModel(email, a.getAccountName());
					ContactHttpHelper.get(ContactHttpHelper.newTokenDataParams(m.ToJson()), ContactsApiConstants.getConnectBaseUrl() + "/v1/shisheng/aliasuser", new JsonHttpResponseHandler(){

						@Override
						public void onSuccess(int statuscode, JSONObject result) {
							super.onSuccess(statuscode, result);
							Log.v("response", "response=" + result +" statuscode="+statuscode);
							ContactViewModel model = new ContactViewModel();
							if(result == null)
								return;
							try {
								if (result.getInt("resultCode") == 200) {
									JSONObject data = result.getJSONObject("data");
									if (data != null) {
										String phone = data.optString("phone");
										String roleName = data.optString("name");
										int gender = data.optInt("gender");
										String displayName = data.optString("roleName");
										int gType = data.optInt("type");
										boolean visiable = data.optBoolean("showPhone");
										model.setDisplayName(displayName);
										model.setGroupType(gType);
										model.setMobilePhone(phone);
										model.setMobilePrivate(!visiable);
										model.setEmail(email);
										// Title, school and class are not in the server response,
										// so they are carried over from the local result.
										model.setTitle(contact.getTitle());
										model.setSchoolName(contact.getSchoolName());
										model.setClassName(contact.getClassName());
										// The user type is changed only when the response contains
										// "type". Otherwise it stays at the model's default.
										if (data.has("type")) {
											model.setUserType(gType);
										}

										//update db
										ContentValues cv = new ContentValues();
										cv.put("mobile_phone", phone);
										cv.put("mobile_visiable", visiable ? false : true);
										cv.put("display_name", displayName);
										// Same field mapping as the group sync: "roleName" goes to
										// display_name and "name" goes to custom_ringtone.
										cv.put("custom_ringtone", roleName);
										context.getContentResolver().update(memberUri, cv, "default_email=?", new String[]{email});
										callback.getMemberByEmailComplete(true, model);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(Throwable error) {
							Log.v("response", "response_error=" + error);
							int statusCode = getHttpStatusCode(error);
							if(isRetryStatus(statusCode)){
								refreshToken2(new RefreshTokenListener() {
									@Override
									public void onTokenRefreshed(boolean success) {
										if(success){
											// Retrying reruns the whole query, so the callback
											// receives the local result again before the server
											// result.
											queryMemberByEmail(email, callback, name);
										}else{
											if (callback != null)
												callback.getMemberByEmailComplete(false, null);
										}
									}
								});
							}else{
								for (ContactControllerCallback contactControllerCallback : asListenerSet(callback)
								) {
									contactControllerCallback.getMemberByEmailComplete(false, null);
								}
							}
						}
					});
				}
			}
		});
	}

	/**
	 * 家长修改角色显示名称
	 * @param email
	 * @param roleName
	 * @param callback
	 */
	public void changeRoleName(final String email, final String roleName, final ContactControllerCallback callback) {
		executor.execute(new Runnable() {

			@Override
			public void run() {

				RoleChangeRequestModel model = new RoleChangeRequestModel(email, roleName);
				ContactHttpHelper.post(ContactHttpHelper.newTokenDataParams(model.ToJson()), ContactsApiConstants.getConnectBaseUrl() + "/v1/shisheng/parentrolename", new JsonHttpResponseHandler(){

					@Override
					public void onSuccess(int statuscode, JSONObject result) {
						super.onSuccess(statuscode, result);
						Log.v("response", "response=" + result +" statuscode="+statuscode);

						// A resultCode of 200 reports success even without "data". In that case
						// the name passed to the callback is null.
						if (result != null && result.optInt("resultCode") == 200) {
							String name = null;
							JSONObject data = result.optJSONObject("data");
							if (null != data) {
								name = data.optString("name");
								//更新表中的名称
								Account a = getAccountByName(email);
								if (null != a) {
									a.setAccountDisplayName(name);
									ContentValues cv = new ContentValues();
									cv.put("display_name", name);
									context.getContentResolver().update(memberUri,
											cv,
											"sourceid=?",

                                            new String[]{a.getSourceId() != null ? a.getSourceId() : ""});
								}
							}

							if (null != callback) {
								callback.roleNameChange(true, name);
							}
							return;
						}

						if (null != callback) {
							callback.roleNameChange(false, null);
						}
					}

					@Override
					public void onFailure(Throwable error) {
						Log.v("response", "response_error=" + error);
						int statusCode = getHttpStatusCode(error);
						if(isRetryStatus(statusCode)){
							refreshToken2(new RefreshTokenListener() {
								@Override
								public void onTokenRefreshed(boolean success) {
									if(success){
										// After a token refresh the whole request is resent,
										// including a new background task.
										changeRoleName(email, roleName, callback);
									}else{
										if (null != callback) {
											callback.roleNameChange(false, null);
										}
									}
								}
							});
						}else{
							for (ContactControllerCallback contactControllerCallback : asListenerSet(callback)
								) {
								contactControllerCallback.roleNameChange(false, null);
							}
						}
					}
				});
			}
		});
	}

	/**
	 * Sets the domain, group and member sync keys back to "0", the same value sent for an empty
	 * group key. commit() writes to storage synchronously.
	 */
	public void resetSyncKeys(){
		SharedPreferences sp = context.getSharedPreferences("sp_contact_sync", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		e.putString("sp_domain_key", "0");
		e.putString("sp_group_key", "0");
		e.putString("sp_member_key", "0");
		e.commit();
	}

	public void clearImageCache() {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				imageManager.getCacheManager().clean();
			}
		});
	}


	/**
	 * Only schedules the work. The role cache is built before the group cache, on the same
	 * executor thread.
	 */
	private synchronized void syncAll() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Building the role cache before the group cache is part of the task; both run one
				// after the other.
				buildRoleCache(false);
				buildGroupCache(false);
			}
		});
	}
	
	private boolean isRetryStatus(int excuteCode) {
        // Only 421 and 422 count as retryable.
        return excuteCode == 421 || excuteCode == 422;
    }
	
	/**
	 * Synchronized with the group rebuild so the two caches are never rebuilt at the same time.
	 */
	private synchronized void buildRoleCache(boolean isClear) {
		// Unlike the group cache, these maps are cleared before the query, so a null cursor leaves
		// them empty.
		if (isClear) {
			accountNameByEmail.clear();
			accountNameById.clear();
			roleByEmail.clear();
			accounts.clear();
			groupIds.clear();
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(accountUri, null,
					"account_deleted=0", null, null);
			if (null == cursor) {
				return;
			}
			Account account = null;
			while (cursor.moveToNext()) {
				account = Account.getAccountByCursor(cursor);
				if (null != account) {
					accountNameByEmail.put(account.getAccountName(),
							account.getAccountName());
					accountNameById.put(account.getId(),
							account.getAccountName());
					RoleModel roleModel = new RoleModel(account);
					roleByEmail.put(account.getAccountName(), roleModel);
					accounts.put(account.getAccountName(), account);
					// account type 2 marks a group account
					if(account.getAccountType() == 2){
						groupIds.add(account.getId());
					}
				}
			}
		} catch (Exception e) {
			// Errors are logged and swallowed, so the maps may hold only the rows read before the
			// failure.
			LogUtil.log("ContactController","buildRoleCache exception=" + e.toString());
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
	}

	private synchronized void buildGroupCache(boolean isClear) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(groupUri, null, null,
					null, null);
			if (null == cursor) {
				return;
			}
			// Clearing happens only after a cursor is obtained, so a null cursor leaves the old
			// group cache in place.
			if(isClear){
				groupByKey.clear();
				accountIdsByEmail.clear();
			}
			GroupViewModel grpVmd = null;
			while (cursor.moveToNext()) {
				grpVmd = GroupViewModel.getGroupViewModelByCursor(cursor);
				// 以邮箱为地址，缓存 该群的 所有account id
				boolean isContain = accountIdsByEmail.containsKey(grpVmd
						.getGroupMail());
				if (isContain) {
					String sVal = accountIdsByEmail.get(grpVmd.getGroupMail());
					String[] ids = sVal.split(";");
					boolean hasContaion = false;
					if (ids != null && ids.length > 0) {
						for (String id : ids) {
							if (id.equals(grpVmd.getAccountId())) {
								hasContaion = true;
								break;
							}
						}
					}
					if (!hasContaion) {
						sVal += ";";
						sVal += grpVmd.getAccountId();
						accountIdsByEmail.remove(grpVmd.getGroupMail());
						accountIdsByEmail.put(grpVmd.getGroupMail(), sVal);
					}
				} else {
					accountIdsByEmail.put(grpVmd.getGroupMail(),
							grpVmd.getAccountId());
				}
				
				// One entry per group mail and account id pair, keyed by plain concatenation.
				groupByKey.put(grpVmd.getGroupMail() + grpVmd.getAccountId(), grpVmd);
			}
		} catch (Exception e) {
			LogUtil.log("ContactController","buildGroupCache exception=" + e.toString());
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
	}

    

    public static interface RefreshTokenListener {
        void onTokenRefreshed(boolean isSuccess);
    }

    
}
