package com.alibaba.aliedu.contacts.controller;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.contacts.common.ContactHttpHelper;
import com.alibaba.aliedu.contacts.common.ContactsApiConstants;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.contacts.model.AccountSender;
import com.alibaba.aliedu.contacts.model.ContactExtend;
import com.alibaba.aliedu.contacts.model.ContactItemRequest;
import com.alibaba.aliedu.contacts.model.ContactUpdateRequestModel;
import com.alibaba.aliedu.contacts.model.GroupViewModel;
import com.alibaba.aliedu.contacts.model.RoleModel;
import com.alibaba.aliedu.contacts.provider.ContactsProvider;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.novoda.imageloader.core.ImageManager;
import com.novoda.imageloader.core.LoaderSettings;
import com.novoda.imageloader.core.bitmap.shape.ShapeSquare;
import com.novoda.imageloader.core.cache.LruBitmapCache;
import com.novoda.imageloader.core.file.LimitedSizeFileManager;
import com.novoda.imageloader.core.model.ImageTagFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Work arrives two ways: prioritized tasks run one at a time by the worker thread in run(), while
 * add, update and upload calls go straight to the executor and may run in parallel with it and
 * with each other.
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
    private HashMap<String, String> accountNameByEmail;
    private HashMap<Long, String> accountNameById;
    private HashMap<String, RoleModel> roleByEmail;
    private HashMap<String, String> accountIdsByEmail;
    private HashMap<String, GroupViewModel> groupByKey;
    private HashMap<String, Account> accounts;
    private ArrayList<Long> groupIds;
    private HashMap<String, AccountSender> senderCache;
    private Context context;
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
    private HashMap<String, String> displayNameByEmail = new HashMap<String, String>();
    /**
     * Entries can disappear once no strong reference to the key string remains, so a miss here
     * must always be handled by reloading the bitmap.
     */
    private WeakHashMap<String, Bitmap> photoCache = new WeakHashMap<String, Bitmap>();
    int pageIndex = 1;
    private String[] rawContactProjection = { "display_name", "sort_key",
            "account_type", "group_type", "default_email", "mobile_phone",
            "mobile_visiable", "school_name", "title", "user_type",
            "display_name_source", "account_id", "sourceid" };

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

            }
        });

    }

    

    public static interface RefreshTokenListener {
        void onTokenRefreshed(boolean isSuccess);
    }

    
}
