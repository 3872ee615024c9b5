package com.alibaba.aliedu.contacts.controller;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.chat.util.FileStorage;
import com.alibaba.aliedu.contacts.common.ContactHttpHelper;
import com.alibaba.aliedu.contacts.common.ContactsApiConstants;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.contacts.model.ContactUpdateRequestModel;
import com.alibaba.aliedu.contacts.model.DownloadAttachmentRequestModel;
import com.alibaba.aliedu.contacts.model.PhotoPostModel;
import com.alibaba.aliedu.contacts.provider.ContactsDatabaseHelper;
import com.alibaba.aliedu.contacts.provider.ContactsProvider;
import com.alibaba.aliedu.modle.OpenApiInfo;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.novoda.imageloader.core.ImageManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs contact and attachment operations against the server and the local contacts provider. Each
 * public method hands its work to the executor and returns at once. Results reach callers through
 * ControllerCallbackInterface listeners, usually as a toast message.
 */
public class ContactController implements Runnable {

    /**
     * A cached pool creates threads on demand, so concurrent calls do not queue behind one
     * another.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private Context context;
    private Uri contactUri;

    public static final int MAX_BATCH_SIZE = 40;
    public static final int MAX_RETRY_COUNT = 5;

    static class PrioritizedTask implements Comparable {
        public ControllerCallbackInterface parent;
        public Runnable task;
        public String key;
        boolean highPriority;
        int sequence = sequencer.getAndIncrement();

        @Override
        public int compareTo(Object o) {
            // Only another PrioritizedTask can be compared; any other argument fails the cast with
            // a ClassCastException.
            return comparePriority((PrioritizedTask)o);
        }

        /**
         * Compare one task to another based on priority.
         * Priority tasks are always sorted before non-priority; after that, they are sorted in FIFO order
         *
         * @param another the task to compare with
         * @return sort order based on priority
         */
        public int comparePriority(
                PrioritizedTask another) {
            // A high-priority task sorts ahead of any normal one, whatever its age; two tasks with
            // the same priority are ordered only by sequence.
            if (another.highPriority && !this.highPriority) {
                return 1;
            } else if (!another.highPriority && this.highPriority) {
                return -1;
            }
            // Ties on priority fall back to creation order: the task built earlier has the smaller
            // sequence and sorts first. The sequence is taken when the object is constructed, so
            // construction order, not submission order, decides FIFO position.
            return (int)(this.sequence - another.sequence);
        }
    }


    /**
     * Reports the outcome of a token refresh. In this class, true makes the caller re-issue its
     * original request, and false ends it with an error message.
     */
    public interface RefreshTokenListener {
        public void onTokenRefreshed(boolean isOkay);
    }


    private int pendingCount2;

    private ImageManager imageManager ;

    /**
     * Inserts the given emails as contacts of the given type, or only reports the error when {@code failed} is set.
     */
    private void saveBlockedContacts(Account account, ArrayList<String> emailArray, int contactType, boolean failed,
            ControllerCallbackInterface callbackInterface) {
        // When failed is set, nothing is written; listeners only get the block-error message.
        if (failed) {
            for (ControllerCallbackInterface item : asListenerSet(callbackInterface)) {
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

            for (ControllerCallbackInterface item : asListenerSet(callbackInterface)) {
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
    public void unblockContacts(final ArrayList<String> emailArray, final int contactType, final long accountId, final ControllerCallbackInterface callbackInterface) {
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
                                    
                                    for (ControllerCallbackInterface item : asListenerSet(callbackInterface)) {
                                        item.operateCompletedToast(context.getString(R.string.contact_unblack_ok));
                                    }
                                }
                            } catch (JSONException e) {
                                // A response without an integer resultCode is reported to
                                // listeners as an unblock error.
                                e.printStackTrace();

                                for (ControllerCallbackInterface item : asListenerSet(callbackInterface)) {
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
                                        for (ControllerCallbackInterface item : asListenerSet(callbackInterface)) {
                                            item.operateCompletedToast(context.getString(R.string.contact_unblack_error));
                                        }
                                    }
                                }
                            });
                        } else {
                            for (ControllerCallbackInterface item : asListenerSet(callbackInterface)) {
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
                                  final ControllerCallbackInterface callbackInterface) {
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
                                for (ControllerCallbackInterface item : asListenerSet(callbackInterface)) {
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
                                                for (ControllerCallbackInterface item : asListenerSet(callbackInterface)) {
                                                    item.operateCompletedToast(context.getString(R.string.contact_update_user_error), false);
                                                }
                                            }
                                        }
                                    }
                                });
                            } else {
                                if (!updateAvatar) {
                                    for (ControllerCallbackInterface item : asListenerSet(callbackInterface)) {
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

                            for (ControllerCallbackInterface item : asListenerSet(callbackInterface)) {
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
                                            if (!updateAvatar) {
                                                for (ControllerCallbackInterface item : asListenerSet(callbackInterface)) {
                                                    item.operateCompletedToast(context.getString(R.string.contact_update_user_error), false);
                                                }
                                            }
                                        }
                                    }
                                });
                            } else {
                                for (ControllerCallbackInterface item : asListenerSet(callbackInterface)) {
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
    public void uploadAvatar(final String email, final String filePath, final ControllerCallbackInterface callbackInterface) {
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

                        for (ControllerCallbackInterface item : asListenerSet(callbackInterface)) {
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
                                        for (ControllerCallbackInterface item : asListenerSet(callbackInterface)) {
                                            item.operateCompletedToast(context.getString(R.string.contact_update_user_error), false);
                                        }
                                    }
                                }
                            });
                        } else {
                            for (ControllerCallbackInterface item : asListenerSet(callbackInterface)) {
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
    public void uploadAttachment(final String filePath, final ControllerCallbackInterface callbackInterface) {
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
    public void downloadAttachment(final DownloadAttachmentRequestModel attachmentModel , final ControllerCallbackInterface callbackInterface) {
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
                            callbackInterface.downloadAttachComplete(true, attachmentModel.getFileId(), null);
                        }
                    }
                });
            }
        });
    }
}
