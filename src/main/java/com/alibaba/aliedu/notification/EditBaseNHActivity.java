/*
 * Runs a compose screen for short notification messages. The user picks recipients through a chip
 * panel or a group contact picker, types a body of at most 200 characters, and adds attachments
 * from an album, a file list or the camera. On create, an account is resolved and a LoadDraftTask
 * restores the first message of a stored mailbox into the body, the panel and the attachment
 * strip. Each added attachment is queued to one background thread, which decodes a thumbnail into
 * a shared bitmap cache and posts a strip refresh back through the handler. Sending builds a
 * ShortMessage, copies image files into storage directories, hands it to the manager chosen by the
 * subclass's getSender and deletes the stored draft; leaving with content offers a save or delete
 * through SaveDraftTask or DeleteDraftTask. Subclasses supply the title, the message type, the
 * content type and the sender.
 */
package com.alibaba.aliedu.notification;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.aliedu.AliEduController;
import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.FileListActivity;
import com.alibaba.aliedu.activity.FileTypeUtils;
import com.alibaba.aliedu.activity.Welcome;
import com.alibaba.aliedu.attachment.photo.AttachmentPhotoListActivity;
import com.alibaba.aliedu.chat.ImagePreviewData;
import com.alibaba.aliedu.chat.util.FileStorage;
import com.alibaba.aliedu.chips.ChipItem;
import com.alibaba.aliedu.chips.ChipList;
import com.alibaba.aliedu.chips.RecipientEntry;
import com.alibaba.aliedu.chips.RecipientsEditor;
import com.alibaba.aliedu.chips.RecipientsPanel;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.model.AccountSender;
import com.alibaba.aliedu.modle.NotificationMessage;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.ShortMessageAttachment;
import com.alibaba.aliedu.notification.detail.MaskImageLayout;
import com.alibaba.aliedu.send.SendManagerFactory;
import com.alibaba.aliedu.send.SendType;
import com.alibaba.aliedu.util.BitmapUtils;
import com.alibaba.aliedu.view.FileAttachmentView;
import com.alibaba.aliedu.view.OperatePopup;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.provider.QuickResponse;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.android.emailcommon.utility.AttachmentUris;
import com.android.emailcommon.utility.Utility;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Abstract base for the notification editors: subclasses give the title resource, the message and
 * content types stamped on the outgoing ShortMessage, and the SendType that picks the send
 * manager.
 */
public abstract class EditBaseNHActivity extends BaseFragmentActivity implements View.OnClickListener, View.OnFocusChangeListener,
        RecipientsPanel.ChipsChangeListener {
    /**
     * Static, so it is shared by all instances and lives only as long as the process;
     * getPendingIntent returns it only while the KEY_NO_ACCOUNT preference is true, and after a
     * process restart the preference can still be true while this field is back to null.
     */
    private static Intent sPendingIntent;
    /**
     * Message codes handled by MessageHandler: MSG_FINISH finishes the activity, and
     * MSG_BACK_PRESSED runs the same path as the back key.
     */
    private static final int MSG_FINISH = 100;
    private static final int MSG_BACK_PRESSED = 101;
    /**
     * Attachment cap, checked through mRemainingAttachments before a picker opens; the album and
     * file pickers are also told the remaining count through extra_max_select_count.
     */
    private static final int MAX_ATTACHMENTS = 9;
    /**
     * Extras read from the contact picker result in handleContactResult: a packed address string,
     * and a member count that becomes the panel's overflow count.
     */
    public static final String EXTRA_PACKED_ADDRESSES="PACKED_ADDRESSES_STRING";
    public static final String EXTRA_MEMBER_COUNT="MEMBER_COUNT";

    public static final String EXTRA_FROM_WITHIN_APP = "from_within_app";
    public static final String EXTRA_FROM_WIDGET = "from_widget";

    /**
     * Preference file and key behind setPendingIntent, getPendingIntent and clearPendingIntent.
     */
    public static final String PREFS_EMAIL_COMPOSE = "EmailCompose";
    public static final String KEY_NO_ACCOUNT = "NoAccount";

    public static final String EXTRA_TYPE_MESSAGE = "type_message";

    private static final String TAG_LOG = "MessageCompose";

    private static final String EXTRA_ACCOUNT_ID = "account_id";

    public static final int COMPOSE_TYPE_NEW = 1;
    public static final int COMPOSE_TYPE_REPLY = 2;

    /**
     * Request codes for attachment sources; all of them go through the default branch of
     * onActivityResult, which tells them apart again by code.
     */
    private static final int REQUEST_PICK_ATTACHMENT = 1;
    private static final int REQUEST_CAPTURE_IMAGE = 2;
    private static final int REQUEST_FILE_LIST = 3;
    private static final int REQUEST_ALBUM = 4;

    /**
     * Kept far from the small attachment codes so that onActivityResult can route contact results
     * to their own branch, which leaves pickerLaunched alone.
     */
    private static final int REQUEST_CONTACT_PICK = 10001;

    private static final int FLAG_NONE = 0;

    /**
     * Single-column projection; buildAttachment reads the size from column 0 of the resulting
     * cursor.
     */
    private static final String[] ATTACHMENT_SIZE_PROJECTION = {OpenableColumns.SIZE};

    /**
     * Maps each send id to its running task: SendMessageTask puts itself in this map in its
     * constructor and removes itself in onSent.
     */
    private static final ConcurrentHashMap<Long, SendMessageTask> sSendingTasks =
            new ConcurrentHashMap<Long, SendMessageTask>();
    /**
     * Incremented only inside the sSendingTasks lock in startSendTask, so instances never hand out
     * the same id twice.
     */
    private static long sNextSendId = 1;

    private long mSendId = -1;

    /**
     * Filled by LoadDraftTask from the stored draft; its mId decides whether sending, saving or
     * deleting removes a stored row, and sendMessage also locks on this object.
     */
    private EmailContent.EmailMessage mOriginalDraft = new EmailContent.EmailMessage();
    /**
     * Baseline for isContentChanged: its mTo and mSavedText are compared with the live panel and
     * body to tell whether anything was edited.
     */
    private EmailContent.EmailMessage mDraft = new EmailContent.EmailMessage();

    private ScrollView mScrollView;

    private LinearLayout mBodyContainer;
    /**
     * Written by setBodyChanged with whether the body differs from the baseline.
     */
    private boolean mSendEnabled;
    private boolean mRecipientsChanged;
    /**
     * Output file given to the camera; onActivityResult reads it when the capture result carries
     * no data URI.
     */
    private File mPhotoFile;

    private Handler mHandler;
    private View mAttachmentButton;

    private NotificationMessage mMessage;

    private EditTextExt mBodyText;
    private ImageView mToPickerButton;
    private TextView mCharCountView;
    private RecipientsPanel mRecipientsPanel;

    /**
     * Live attachment list shown in the strip and sent; it is changed on the UI thread, while
     * SaveDraftTask and SendMessageTask read it on background threads.
     */
    private final ArrayList<EmailContent.Attachment> mAttachments = new ArrayList<EmailContent.Attachment>();
    /**
     * Collects attachments of the loaded draft that removeAttachment takes out of the live list.
     */
    private final ArrayList<EmailContent.Attachment> mRemovedAttachments = new ArrayList<EmailContent.Attachment>();
    /**
     * Compared by file name against the live list in updateDraft through syncAttachments.
     */
    private ArrayList<EmailContent.Attachment> mDraftAttachments = new ArrayList<EmailContent.Attachment>();
    private HashMap<Long, View> mPreviewViews = new HashMap<Long, View>();

    /**
     * Created on the first addAttachment; mUploadLock guards the runnable's queue and is also the
     * monitor its thread waits on, which addAttachment and onDestroy notify.
     */
    private AttachmentUploadRunnable mAttachmentUploader;
    private Object mUploadLock = new Object();
    private Thread mUploadThread;

    private com.alibaba.aliedu.view.OperatePopup mAttachmentMenu;
    /**
     * True from the moment an album, file or camera picker is launched until any non-contact
     * result arrives; shouldSaveDraft returns false while it is set.
     */
    private boolean pickerLaunched = false;

    /**
     * Boxed flag compared in setSendEnabled; QuickResponseCheckTask sets it from whether the
     * account has quick responses.
     */
    private Boolean mMenuVisible = true;
    private Account mAccount;

    /**
     * updateDraft syncs attachments only while this is non-null.
     */
    private EmailContent.EmailMessage mCachedMessage;

    /**
     * QuickResponseCheckTask and AccountLoadTask are created with this queue, and onDestroy
     * cancels everything in it.
     */
    private final EmailAsyncTask.TaskQueue taskQueue = new EmailAsyncTask.TaskQueue();

    /**
     * Request code sent with the OPEN_GROUP_CONTACTS event.
     */
    private int mPendingRequest = -1;

    /**
     * Set when the contact picker opens and cleared when its result arrives; it blocks
     * shouldSaveDraft in between.
     */
    private boolean mContactPickPending = false;

    /**
     * Intent action: setAction runs updateDraft only when it changes, and onSend checks it against
     * the send actions before warning about connectivity.
     */
    private String mAction;

    private boolean mSending = true;
    /**
     * Set by refreshState to whether the panel holds at least one recipient, or directly by
     * setSendable.
     */
    private boolean mEnabled = false;

    /**
     * Hint shown while the recipient panel is empty and hidden once it has an entry.
     */
    private View mReceiveHint;

    /**
     * Set by buildAttachment; together with isContentChanged it makes shouldSaveDraft true.
     */
    private Boolean mHasAttachmentChange = false;

    HorizontalScrollView mAttachmentScroll;
    LinearLayout mImageGroup;

    /**
     * populateFromMessage returns right after onPrepare while this is true.
     */
    private boolean mPrepared = false;

    /**
     * Cap minus current count: with 7 attachments it is 2, so the picker is told to return at most
     * 2 more; at 9 it is 0 and canAddAttachment refuses.
     */
    private int mRemainingAttachments=MAX_ATTACHMENTS;

    /**
     * Thumbnails keyed by attachment URI string: the upload thread writes through cacheBitmap and
     * refreshAttachments reads on the UI thread, so every access holds the map's lock; onDestroy
     * recycles them all.
     */
    private HashMap<String,Bitmap> mBitmapCache = new HashMap<String,Bitmap>();

    /**
     * Targets EditNotificationDetailActivity, carrying the account id and the from_within_app
     * flag.
     */
    private static Intent buildEditIntent(Context context, long accountId) {
        Intent i = new Intent(context,EditNotificationDetailActivity.class);
        i.putExtra(EXTRA_ACCOUNT_ID, accountId);
        i.putExtra(EXTRA_FROM_WITHIN_APP, true);
        return i;
    }

    /**
     * Opens the editor for the default account; when no activity matches the intent, the exception
     * is logged and nothing is shown.
     */
    public static void launch(Context context) {
        try{
            context.startActivity(buildEditIntent(context, Account.getDefaultAccountId(
                    context)));
        } catch (ActivityNotFoundException anf) {
            Email.logDebug(anf.toString());
        }
    }

    /**
     * Resolves the account in two steps, the intent's id and then the default id, and drops any id
     * whose row no longer loads. Example: extra id 5 with no row gives -1, then the default
     * account is tried, and if that also fails the Welcome screen starts and this activity
     * finishes.
     */
    private void loadAccountFromIntent(Intent intent) {
        long accountId = intent.getLongExtra(EXTRA_ACCOUNT_ID, -1);
        Account account = null;
        if (accountId != -1) {
            account = Account.loadById(this, accountId);
            if (null == account) {
                accountId = -1;
            }
        }
        if (accountId == -1) {
            accountId = Account.getDefaultAccountId(this);
            if (accountId != -1) {
                account = Account.loadById(this, accountId);
                if (null == account) {
                    accountId = -1;
                }
            }
        }
        if (accountId != -1 && account != null) {
            setAccount(account);
        } else {
            // finish does not stop the rest of onCreate; mAccount stays null, so getSignature
            // returns null and isContentChanged reports no change.
            Welcome.start(this);
            finish();
        }
        if (account != null) {
            mDraft.mFrom = account.mEmailAddress;
        }
    }

    /**
     * Rejects null; mAccount must be set before the task starts, because hasQuickResponses reads
     * mAccount.mId on a background thread.
     */
    private void setAccount(Account account) {
        if (account == null) {
            throw new IllegalArgumentException();
        }
        mAccount = account;
        new QuickResponseCheckTask(taskQueue).executeParallel(new Void[]{null});
    }

    /**
     * Called from MessageHandler with the character count in num: above 190 the counter turns red
     * (191 is red, 190 is not), then the text is written as "num/200" and the changed flag is
     * recomputed through isContentChanged.
     */
    private void updateTextCount(int num){
        Log.d(TAG_LOG, "changeAvaliableTextNum,num:" + num);
        boolean differ = isContentChanged();

        if(num>190)
            mCharCountView.setTextColor(Color.RED);
        else
            mCharCountView.setTextColor(getResources().getColor(R.color.aliedu_notification_edit_available_text));
        mCharCountView.setText(formatTextCount(num));
        setBodyChanged(differ);
    }

    /**
     * Order matters: the handler exists before initViews hands it to the body field, the views
     * exist before initFromIntent writes the body, and LoadDraftTask runs last so a stored draft
     * overwrites the empty starting body.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setPageTag(EditNotificationDetailActivity.class.getSimpleName());
        setContentView(R.layout.aliedu_edit_notification_detail);
        // Sets up the title bar from the subclass's title resource, with a send button that ends
        // in onNextClick and a cancel button that ends in onBackClick.
        initTitleBar(-1, getTitleResId(), R.string.aliedu_notification_edit_send);
        setBackText(getResources().getString(R.string.cancel_action));
        // Slides in from the bottom; closeActivity and the back paths use the matching exit
        // animation.
        overridePendingTransition(R.anim.enter_bottom,R.anim.no_slide);
        mHandler = new MessageHandler();
        initViews();
        Intent intent = getIntent();
        setAction(intent.getAction());
        initFromIntent(intent);
        // Built with a null queue rather than taskQueue, so onDestroy's cancelAll does not reach
        // it.
        new LoadDraftTask(null).executeParallel(null);
    }

    /**
     * Stores the intent in the static field and persists the flag with a synchronous commit, so
     * getPendingIntent starts returning it.
     */
    public void setPendingIntent(Intent i,Context context){
        sPendingIntent = i;
        SharedPreferences prefs = context.getSharedPreferences(EditNotificationDetailActivity.PREFS_EMAIL_COMPOSE, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(EditNotificationDetailActivity.KEY_NO_ACCOUNT, true);
        ed.commit();
    }

    /**
     * Returns the stored intent only while the preference flag is true; otherwise null even if the
     * field is set.
     */
    public static Intent getPendingIntent(Context context) {
        if(context.getSharedPreferences(EditNotificationDetailActivity.PREFS_EMAIL_COMPOSE, Context.MODE_PRIVATE).getBoolean(EditNotificationDetailActivity.KEY_NO_ACCOUNT, false))
            return sPendingIntent;
        else
            return null;
    }

    /**
     * Resets both halves: the static intent and the persisted flag.
     */
    public static void clearPendingIntent(Context context) {
        sPendingIntent = null;
        SharedPreferences prefs = context.getSharedPreferences(EditNotificationDetailActivity.PREFS_EMAIL_COMPOSE,Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(EditNotificationDetailActivity.KEY_NO_ACCOUNT, false);
        ed.commit();
    }

    /**
     * The account is loaded first because the signature comes from it; setBodyText with null text
     * empties the body and puts the cursor at 0, and that empty text becomes mDraft.mSavedText,
     * the baseline isContentChanged compares against.
     */
    private void initFromIntent(Intent intent) {
        loadAccountFromIntent(intent);

        String signature = getSignature(mAccount);
        setBodyText(null,signature);
        mDraft.mSavedText=mBodyText.getText().toString();
        setRecipientsChanged(true);

        // Queries every account row on a background thread; onAccountsLoaded only closes the
        // cursor.
        new AccountLoadTask(taskQueue).executeParallel(new Void[]{null});
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Keeps mAction in step with a replacement intent, so a changed action also runs updateDraft.
     */
    @Override
    public void setIntent(Intent intent) {
        super.setIntent(intent);
        setAction(intent.getAction());
    }

    /**
     * Invalidates the options menu only when the value actually changes, so repeated results do
     * not rebuild it.
     */
    private void setSendEnabled(boolean enabled) {
        if (mMenuVisible.booleanValue() != enabled) {
            mMenuVisible = enabled;
            ActivityCompat.invalidateOptionsMenu(this);
        }
    }

    /**
     * Recomputes the Next button and the recipient hint, since the panel or the attachments may
     * have changed while another screen was in front.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshState();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Teardown order: cancel queued tasks, recycle cached thumbnails, then stop the uploader;
     * notifyAll under the lock wakes a waiting loop so that it sees mStopped and exits.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        taskQueue.cancelAll();
        recycleBitmaps();
        if (mAttachmentUploader != null) {
            synchronized(mUploadLock) {
                mAttachmentUploader.stop();
                mUploadLock.notifyAll();
            }
        }

        mPreviewViews.clear();
        mAttachments.clear();

    }

    /**
     * An open attachment chooser is dismissed first; otherwise any recipient, text or attachment
     * brings up the save/delete popup, and only an empty editor closes right away.
     */
    @Override
    public void onBackPressed() {
        if(mAttachmentMenu!=null && mAttachmentMenu.isShowing())
            mAttachmentMenu.dismiss();
        else{
            if(hasContent()){
                showDiscardDialog();
            } else {
                super.onBackPressed();
                overridePendingTransition(R.anim.no_slide,R.anim.exit_top);
            }

        }
    }

    private boolean hasCachedMessage() {
        return mCachedMessage != null;
    }
    private void setRecipientsChanged(boolean changed) {
        if (mRecipientsChanged != changed) {
            mRecipientsChanged = changed;
        }
    }

    private void setBodyChanged(boolean changed) {
        if (mSendEnabled != changed) {
            mSendEnabled = changed;
        }
    }

    /**
     * The target view is looked up once, when the binding is made; if the trigger id is not in the
     * layout, nothing is bound.
     */
    public void bindFocusRequest(int triggerResId, int targetResId){
        View trigger = findViewById(triggerResId);
        if(trigger!=null){
            final View target = FileTypeUtils.findNonNullView(this, targetResId);
            trigger.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    target.requestFocus();
                }
            });
        }

    }

    /**
     * Each view is looked up through findNonNullView, except the attachment strip and its group,
     * which use plain findViewById; the body's 200-character limit matches the "/200" shown by
     * formatTextCount.
     */
    private void initViews(){

        mRecipientsPanel = FileTypeUtils.findNonNullView(this, R.id.to_panel);
        mToPickerButton = FileTypeUtils.findNonNullView(this, R.id.iv_to_picker);
        mToPickerButton.setOnClickListener(this);
        mCharCountView = FileTypeUtils.findNonNullView(this,R.id.available_text_num);
        mCharCountView.setText(formatTextCount(0));
        mScrollView = FileTypeUtils.findNonNullView(this,R.id.compose_scrollview);
        mScrollView.setOnClickListener(this);
        mBodyContainer = FileTypeUtils.findNonNullView(this, R.id.body_container);
        mBodyContainer.setOnClickListener(this);
        mBodyText = FileTypeUtils.findNonNullView(this, R.id.body_text);
        mReceiveHint = FileTypeUtils.findNonNullView(this, R.id.receive_hint);
        mBodyText.setOnFocusChangeListener(this);
        mBodyText.setMaxLength(200);
        // Gives the body field this activity's handler; MessageHandler treats messages with what
        // 200 as a character count in arg1.
        mBodyText.setHandler(mHandler);
        mBodyText.setOnClickListener(this);
        mAttachmentScroll = (HorizontalScrollView)findViewById(R.id.scrollview);
        mImageGroup = (LinearLayout)findViewById(R.id.image_group);
        // With saveDraft false, this call leaves all state unchanged.
        updateSendStatus(false, false);
        mAttachmentButton=findViewById(R.id.btn_attachment);
        mAttachmentButton.setOnClickListener(this);

    }

    /**
     * Example: 37 becomes "37/200".
     */
    private String formatTextCount(int inputNum) {
        StringBuffer sb = new StringBuffer();
        sb.append(inputNum);
        sb.append("/200");
        return sb.toString();
    }

    private boolean recipientsEmpty(){
        int recipientCount = mRecipientsPanel.getRecipientCount();
        return recipientCount==0;
    }

    /**
     * Next is enabled only with at least one recipient and either body text or an attachment.
     * Example: one recipient, empty body and one attachment enables it; no recipients disables it
     * and shows the hint.
     */
    private void refreshState() {
        boolean bodyContentExist = false;
        mEnabled = !recipientsEmpty();

        if(TextUtils.isEmpty(mBodyText.getText()) && mAttachments.size()<=0)
            bodyContentExist = false;
        else
            bodyContentExist = true;
        setNextEnabled(mEnabled && bodyContentExist);
        mReceiveHint.setVisibility(mEnabled?View.GONE:View.VISIBLE);

    }

    /**
     * position -1 commits the editor's typed text as an address; any other value picks that row of
     * the suggestion adapter. Either way a duplicate only clears the editor.
     */
    private void commitRecipient(RecipientsPanel recipientsPanel,RecipientsEditor editor, int position) {
        String value = editor.getText().toString();
        // Deletes every pair of consecutive spaces, so "a  b" becomes "ab".
        value=value.replaceAll("  ","");
        RecipientEntry recipient = null;;
        if (position == -1) {
            // Text of 4 characters or fewer is dropped; longer text loses one trailing space,
            // comma or fullwidth comma. Example: "ab@c," has 5 characters and becomes "ab@c".
            if (!TextUtils.isEmpty(value) && value.length() > 4) {
                if (value.endsWith(" ")
                        || value.endsWith(",")
                        || value.endsWith("\uFF0C"))
                    value = value.substring(0, value.length() - 1);
            } else
                value = null;
            if (value != null) {
                recipient = new RecipientEntry(value, value);
                if (recipientsPanel.hasRecipient(recipient.getAddress())) {
                    editor.setText("");
                    return;
                }
            }
        } else {
            ListAdapter adapter = editor.getAdapter();
            if (adapter == null)
                return;

            int count = adapter.getCount();
            // A stale position outside the adapter's range is ignored, with no change to the
            // editor.
            if (position < 0 || position >= count) {
                return;
            }
            ChipItem found = (ChipItem) adapter.getItem(position);
            // Duplicates are detected by the subtitle, which is also the address given to the new
            // entry.
            if (recipientsPanel.hasRecipient(found.getSubtitle().toString())) {
                recipientsPanel.refreshLayout();
                editor.setText("");
                return;
            }
            recipient = new RecipientEntry(found.getTitle().toString().trim(), found.getSubtitle().toString());
        }
        // The editor is cleared before the chip is added, so the committed text is not left behind
        // as a pending entry.
        if (recipient != null) {
            editor.setText("");
            recipientsPanel.refreshLayout();
            recipientsPanel.addRecipient(recipient, true);
        }
    }

    /**
     * Rebuilds the whole strip from mAttachments on every call: after each thumbnail decode,
     * posted by the upload thread, and after every removal.
     */
    private void refreshAttachments(){
        if(mAttachments.size()>0)
            mAttachmentScroll.setVisibility(View.VISIBLE);
        else
            mAttachmentScroll.setVisibility(View.GONE);

        int height = getResources().getDimensionPixelSize(R.dimen.edu_notification_img_height);
        int width = getResources().getDimensionPixelSize(R.dimen.edu_notification_img_width);
        int margin = getResources().getDimensionPixelSize(R.dimen.edu_notification_img_margin);
        mImageGroup.removeAllViews();

        int count = mAttachments.size();

        for (int operIndex = 0; operIndex < count; operIndex ++) {
            final EmailContent.Attachment  attachments = mAttachments.get(operIndex);
            // Holds the MIME type, not a path; it alone decides between a file tile and an image
            // tile.
            String imagePath = attachments.mMimeType;

            if (!FileTypeUtils.matchesAnyExtension(imagePath, FileTypeUtils.IMAGE_MIME_TYPES)) {

                LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(width, height);
                layoutParams.setMargins(0, 0, margin, 0);
                layoutParams.gravity = 0;

                // File tile showing name and size; tapping it opens the menu without a preview
                // item.
                FileAttachmentView view = new FileAttachmentView(this);
                view.setFileName(attachments.mFileName);
                view.setFileSize(attachments.mSize);
                mImageGroup.addView(view, layoutParams);
                // set the onClick listener to callback functionality.
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showAttachmentMenu(v,null, attachments,false);
                    }
                });


            } else {
                LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(width, height);
                layoutParams.setMargins(0, 0, margin, 0);
                layoutParams.gravity = 0;
                MaskImageLayout ml = new MaskImageLayout(this);
                mImageGroup.addView(ml, layoutParams);
                String uri = null;
                // The cached file URI is preferred over the content URI, the same order
                // collectPreviewImages uses, so the tag set here matches the URI that lookup
                // searches for.
                if (attachments.mCachedFileUri != null){
                    uri=attachments.mCachedFileUri;
                }else{
                    uri=attachments.mContentUri;
                }

                if(uri!=null){
                    Bitmap bitmap;
                    synchronized (mBitmapCache) {
                        bitmap = mBitmapCache.get(uri);
                    }

                    // Until the upload thread has cached a thumbnail under this URI, a gray bitmap
                    // the size of the tile is shown; a refresh after caching swaps in the real
                    // image.
                    if(bitmap!=null)
                        ml.setImageBitmap(bitmap);
                    else
                        ml.setImageBitmap(BitmapUtils.createSolidBitmap(this,width,height,Color.GRAY));

                }

                ImageView imageView = ml.getImageView();
                imageView.setTag(uri);

                // The index is captured when the strip is built; since every list change rebuilds
                // the strip, it still points at the same attachment when tapped.
                final int position = operIndex;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String uri = (String)v.getTag();
                        EmailContent.Attachment attachment = mAttachments.get(position);
                        showAttachmentMenu(v,uri, attachment,true);
                    }
                });
            }
        }

    }

    /**
     * Preview is offered only when imageFlag is true; Delete is always offered and removes the
     * attachment from mAttachments.
     */
    private void showAttachmentMenu(View v,final String uri, final EmailContent.Attachment attachment, boolean imageFlag){
        final OperatePopup menu = new OperatePopup(this,v);

        if(imageFlag)
            menu.addOperateItem(getResources().getString(R.string.aliedu_preview),new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.dismiss();
                final ArrayList<ImagePreviewData> data = new ArrayList<ImagePreviewData>();
                // The list holds every attachment, images and files alike, and index is the tapped
                // entry's position in it, or -1 when no URI matches.
                int index = collectPreviewImages(data,uri,mAttachments);
                AliEduController.getInstance(v.getContext()).postEvent(AliEduController.EventType.OPEN_IMAGE_PREVIEW, index, data);
            }
        });
        menu.addOperateItem(getResources().getString(R.string.aliedu_delete),new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.dismiss();
                removeAttachment(mAttachments, attachment);

            }
        });
        menu.show();
    }

    /**
     * Builds one preview item per attachment and returns the index whose resolved URI equals
     * uriSet; with duplicate URIs the last match wins. Example: three attachments whose second
     * matches give a list of 3 and a result of 1; any null argument returns -1 and adds nothing.
     */
    private int collectPreviewImages(List<ImagePreviewData> list, String uriSet, List<EmailContent.Attachment> mAttachment){
        if(list==null || uriSet==null || mAttachment==null)
            return -1;
        int selfPosition =-1;
        int count = mAttachment.size();
        for(int i = 0; i < count; i++) {
            ImagePreviewData item = new ImagePreviewData();
            EmailContent.Attachment attachment = mAttachment.get(i);
            String uri = attachment.mCachedFileUri;
            if(uri==null)
                uri = attachment.mContentUri;

            if(uriSet.equals(uri))
                selfPosition =i;
            // description takes the cached file URI, which may be null, url the resolved URI, and
            // name the content URI.
            item.description = attachment.mCachedFileUri;
            item.url = uri;
            item.name = attachment.mContentUri;
            list.add(item);
        }

        return selfPosition;
    }

    /**
     * Showing the keyboard also refreshes the recipient panel's rules.
     */
    @Override
    public void showSoftInput(View input) {
        super.showSoftInput(input);
        mRecipientsPanel.updateRules(false);
    }

    /**
     * Gaining focus shows the keyboard, and in the body moves the cursor ahead of a trailing
     * signature; when a recipient editor loses focus, its typed text is committed as a chip before
     * the Next state is recomputed.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            v.requestFocus();
            showSoftInput(v);
            if(v==mBodyText){
                restoreSelection(getSignature(mAccount));
            }
        } else if (v instanceof RecipientsEditor) {
            RecipientsEditor field = (RecipientsEditor) v;
            commitRecipient(field.getPanel(),field, -1);
            refreshState();
        }
    }

    /**
     * Replaces the panel's contents: it is cleared first, so a null array leaves it empty and
     * skips the overflow count and rule refresh.
     */
    private static void setRecipientsAt(RecipientsPanel recipientsPanel,
    Address[] recipients, int overflowCount) {
        recipientsPanel.clearRecipients();
        if (recipients != null) {
            recipientsPanel.addAddresses(recipients);
            recipientsPanel.setOverflowCount(overflowCount);
            recipientsPanel.updateRules(false);
        }
    }

    /**
     * Appends to the panel without clearing, unlike setRecipientsAt.
     */
    private static void setRecipients(RecipientsPanel recipientsPanel, Address[] recipients) {
        if (recipients != null) {
            recipientsPanel.addAddresses(recipients);
            recipientsPanel.updateRules(false);
        }
    }
    private static void setRecipientsFromString(RecipientsPanel recipientsPanel, String addressList) {
        if (addressList != null) {
            Address[] addresses = Address.parse(addressList);
            recipientsPanel.addAddresses(addresses);
            recipientsPanel.updateRules(false);
        }
    }

    /**
     * With wrapTo false, only the entries counted by getRecipientCount are packed. With wrapTo
     * true, one extra entry returned by getPendingRecipient is appended when it is non-null.
     */
    private static String packRecipients(RecipientsPanel panel, boolean wrapTo) {
        Address[] finalAddrs = null;
        Address[] addrs = new Address[panel.getRecipientCount()];

        for (int i = 0;i<panel.getRecipientCount();i++){
            RecipientEntry entry = panel.getRecipient(i);
            addrs[i] = new Address(entry.getAddress(), entry.getDisplayName());
        }
        if(!wrapTo){
            return Address.pack(addrs);
        }else {
            RecipientEntry hiddenRecipient = panel.getPendingRecipient();
            if(hiddenRecipient!=null){
                // Example: two chips plus a pending entry give a three-element array whose last
                // slot holds the pending address.
                int count = panel.getRecipientCount();
                finalAddrs = new Address[count + 1];
                for (int i = 0; i < count; i++)
                    finalAddrs[i] = addrs[i];

                RecipientEntry overflowEntry = panel.getPendingRecipient();
                finalAddrs[count] = new Address(overflowEntry.getAddress(), overflowEntry.getDisplayName());
                return Address.pack(finalAddrs);
            }
            return Address.pack(addrs);
        }
    }

    /**
     * A pending picker or contact pick always answers false; otherwise an added attachment or any
     * recipient or text change answers true.
     */
    private boolean shouldSaveDraft() {
        return (!pickerLaunched && !mContactPickPending) &&
                (mHasAttachmentChange || isContentChanged());
    }

    /**
     * Posts to the UI thread, so background task code such as saveDraft and sendMessage can call
     * it.
     */
    private void showToast(final String text) {
        final Activity activity = this;
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity,text,Toast.LENGTH_SHORT).show();
            }

        });
    }

    /**
     * The saved side is normalized and the live side is packed with the pending entry included;
     * blank and null count as equal. Example: a baseline of "" and a body of "   " compare equal.
     */
    private boolean isContentChanged() {
        if (mAccount == null) { return false; } // don't allow saving a non-initialized message.

        // Contents are changed if recipients or text differ.
        final String normalizedExistingRecipients =
                normalizeAddresses(mDraft.mTo);
        final String normalizedCurrentRecipients = packRecipients(mRecipientsPanel, true);
        final boolean recipientsEqual = equalsIgnoreEmpty(
                normalizedExistingRecipients, normalizedCurrentRecipients);

        boolean textEqual = equalsIgnoreEmpty(mDraft.mSavedText, mBodyText.getText().toString());

        return !(recipientsEqual && textEqual);
    }

    /**
     * Empty input gives null; each address without a display name takes the address itself, so the
     * saved side packs the same way as chips whose name equals their address.
     */
    private String normalizeAddresses(String addresses) {
        if (TextUtils.isEmpty(addresses)) {
            return null;
        }
        Address[] addressArray = Address.parse(addresses);
        for (Address address : addressArray) {
            if (TextUtils.isEmpty(address.getPersonal())) {
                // Use the address as the default display name.
                address.setPersonal(address.getAddress());
            }
        }
        return Address.pack(addressArray);
    }
    /**
     * Both blank means equal; one null with the other non-blank means unequal; otherwise an exact
     * comparison, so "a" and "a " differ.
     */
    private boolean equalsIgnoreEmpty(String first, String second) {
        if (isBlank(first) && isBlank(second)) {
            return true;
        } else if (first == null || second == null) {
            return false;
        } else {
            return first.equals(second);
        }
    }

    private boolean isBlank(String text) {
        return text == null || TextUtils.isEmpty(text.trim());
    }


    /**
     * The offline toast appears only for the send-type actions, and the send task starts anyway;
     * the activity then finishes at once while the task keeps reading this instance's panel, body
     * and attachments in the background.
     */
    private void onSend() {

        if (!Utility.hasConnectivity(this)
                && (Intent.ACTION_SENDTO.equals(mAction)
                || Intent.ACTION_SEND.equals(mAction)
                || Intent.ACTION_SEND_MULTIPLE.equals(mAction))) {
           Toast.makeText(this, this.getString(R.string.connectivity_error), Toast.LENGTH_SHORT).show();
        }

        startSendTask();
        closeActivity();
    }

    /**
     * Taking the id and constructing the task, which registers it in sSendingTasks, both happen
     * under the same lock, so the id and its map entry are created together.
     */
    private void startSendTask() {
        synchronized (sSendingTasks) {
            mSendId = sNextSendId++;
            // The task is a raw EmailAsyncTask, so its Void[] is passed explicitly: an empty
            // varargs call would hand sendMessage an Object[] that its cast rejects.
            new SendMessageTask(mSendId, true).executeSerial(new Void[0]);
        }
    }

    /**
     * Size comes from the provider's SIZE column, then from the file length for file: URIs; if
     * both fail it becomes 52428801, one byte over addAttachment's limit. Example: a content URI
     * with no size row gives -1, has no file path, and ends at 52428801, so it is refused with a
     * toast.
     */
    private EmailContent.Attachment buildAttachment(Uri uri) {
        ContentResolver resolver = getContentResolver();

        String name = null;
        long size = -1;
        name = Utility.getContentFileName(this,uri);
        Cursor metadataCursor = resolver.query(uri,
                ATTACHMENT_SIZE_PROJECTION, null, null, null);
        if (metadataCursor != null) {
            try {
                if (metadataCursor.moveToFirst()) {
                    size = metadataCursor.getLong(0);
                }
            }
            finally {
                metadataCursor.close();
            }
        }
        if (size < 0) {
            String uriPath = null;
            if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
                uriPath = uri.getPath();
                if (uriPath != null) {
                    size = new File(uriPath).length();
                }
            }
            // Unknown size: use a value just over the limit so the attachment is reported as too large
            if (size <= 0) {
                size = 1024 * 1024 * 50 + 1;
            }
        }
        EmailContent.Attachment attachment = new EmailContent.Attachment();
        attachment.mFileName = name;
        attachment.mContentUri = uri.toString();
        attachment.mSize = size;
        attachment.mMimeType = AttachmentUris.inferMimeType(this, uri);
        // Set before addAttachment checks the size, so even a refused attachment counts as a
        // change for shouldSaveDraft.
        mHasAttachmentChange = true;

        return attachment;
    }

    /**
     * The limit 52428800 is 50 × 1024 × 1024 bytes; an attachment of exactly that size is
     * accepted.
     */
    private void addAttachment(EmailContent.Attachment attachment) {
        //need to limit the size of attachments

        if (attachment.mSize > 52428800L) {
            Toast.makeText(this, R.string.message_compose_attachment_size,
                    Toast.LENGTH_SHORT).show();
        } else {
            mAttachments.add(attachment);
            mRemainingAttachments = MAX_ATTACHMENTS - mAttachments.size();
            // The upload thread starts with the first accepted attachment and is reused for later
            // ones until onDestroy stops it.
            if (mAttachmentUploader == null) {
                mAttachmentUploader = new AttachmentUploadRunnable();
                mUploadThread = new Thread(mAttachmentUploader);
                mUploadThread.start();
            }
            // The item is queued before notifyAll; since the run loop checks the queue under the
            // same lock before waiting, the wakeup cannot be missed.
            mAttachmentUploader.enqueue(attachment);
            synchronized (mUploadLock) {
                mUploadLock.notifyAll();
            }

        }
    }

    /**
     * Sets mEnabled and the Next button together.
     */
    private void setSendable(boolean sending) {
        mEnabled = sending;
        setNextEnabled(sending);
    }

    /**
     * Holds the map lock so the upload thread cannot add an entry while entries are being
     * recycled, then empties the map.
     */
    private void recycleBitmaps() {
        synchronized (mBitmapCache) {
            Iterator<Map.Entry<String, Bitmap>> iterator = mBitmapCache.entrySet().iterator();
            while(iterator.hasNext()) {
                Bitmap bitmap = iterator.next().getValue();
                if(bitmap!=null)
                    bitmap.recycle();
            }
            mBitmapCache.clear();
        }
    }

    /**
     * The first bitmap stored for a key is kept; a later one for the same key is not stored.
     */
    private void cacheBitmap(String key, Bitmap bitmap) {
        synchronized (mBitmapCache) {
            if(mBitmapCache.get(key)==null){
                mBitmapCache.put(key, bitmap);
            }
        }
    }

    private void addAttachmentFromUri(Uri uri) {
        addAttachment(buildAttachment(uri));
    }

    /**
     * Contact results clear only mContactPickPending; every other result, cancelled or not, clears
     * pickerLaunched and then adds attachments for the successful cases.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONTACT_PICK:
                mContactPickPending = false;
                handleContactResult(requestCode, resultCode, data);
                break;
            default:
                pickerLaunched = false;

                // A camera result with no data URI is read from mPhotoFile, which is then
                // cleared so a later result cannot reuse it.
                if (requestCode == REQUEST_CAPTURE_IMAGE && resultCode == Activity.RESULT_OK) {
                    if ((data == null || data.getData() == null) && mPhotoFile!=null) {
                        Uri uri = Uri.fromFile(mPhotoFile);
                        addAttachmentFromUri(uri);
                        mPhotoFile=null;
                    } else if(data != null && data.getData() != null){
                        addAttachmentFromUri(data.getData());
                        setBodyChanged(true);
                    }
                }


                if (requestCode == REQUEST_PICK_ATTACHMENT && resultCode == Activity.RESULT_OK) {
                    // Returns before refreshState when a successful pick carries no intent.
                    if (data == null) {
                        return;
                    }
                    addAttachmentFromUri(data.getData());
                    setBodyChanged(true);

                } else if((requestCode == REQUEST_FILE_LIST || requestCode == REQUEST_ALBUM) && resultCode == Activity.RESULT_OK
                        && data != null){
                    ArrayList<Uri> parcelableArrayListExtra = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (parcelableArrayListExtra != null) {
                        for (final Uri uri : parcelableArrayListExtra) {
                            addAttachmentFromUri(uri);
                        }
                    } else {
                        addAttachmentFromUri(data.getData());
                    }
                    setBodyChanged(true);
                }

                refreshState();
        }
    }

    /**
     * Event 0 rebuilds the panel's recipients from a fresh ChipList of its own entries; other
     * events are ignored.
     */
    @Override
    public void onChipsChanged(RecipientsPanel recipientPanel, int event) {
        switch (event) {
            case 0:
                final ChipList list = new ChipList();
                list.addAll(recipientPanel.getRecipients());
                recipientPanel.setRecipients(list);
                break;
            default:
                break;
        }
    }


    /**
     * The contact picker button is handled by handleMenuItem first; of the other ids, only the
     * body container, the body field and the attachment button act.
     */
    @Override
    public void onClick(View view) {
        if (handleMenuItem(view.getId())) {
            return;
        }
        switch (view.getId()) {
            case R.id.body_container:
                showSoftInput(mBodyText);
                break;
            case R.id.body_text:
                mRecipientsPanel.updateRules(false);
                break;
            case R.id.btn_attachment:
                showAttachmentChooser(view);
                break;
            default:
                break;
        }
    }


    /**
     * Does nothing unless the input method is active and some view has focus, since a window token
     * is needed.
     */
    public void hideKeyboard() {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            View view = this.getCurrentFocus();
            if (view != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Only saveDraft has an effect: true marks the body as changed.
     */
    private void updateSendStatus(boolean updateSendButton,boolean saveDraft) {
        if(saveDraft){
            setBodyChanged(true);
        }
    }


    /**
     * Removes from the given list and rebuilds the strip; only an attachment that belongs to the
     * loaded draft and is saved is also taken out of mAttachments, recorded in mRemovedAttachments
     * and counted back into mRemainingAttachments. Other removals update the count when a picker
     * item is next tapped.
     */
    private void removeAttachment(List<EmailContent.Attachment> list,EmailContent.Attachment attachment) {
        list.remove(attachment);
        refreshAttachments();

        if (attachment.mMessageKey == mOriginalDraft.mId) {
            if (attachment.isSaved()) {
                mAttachments.remove(attachment);

                mRemovedAttachments.add(attachment);
                mRemainingAttachments = MAX_ATTACHMENTS - mAttachments.size();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (handleMenuItem(item.getItemId())) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stamped as the outgoing message's content type, only when it has attachments.
     */
    protected abstract int getContentType();

    /**
     * Stamped as the outgoing message's mMessageType.
     */
    protected abstract int getMessageType();
    protected abstract int getTitleResId();

    /**
     * Picks the manager in SendManagerFactory that sends the message.
     */
    protected abstract SendType getSender();


    /**
     * Returns true only for the contact picker button, so onClick and onOptionsItemSelected stop
     * there.
     */
    private boolean handleMenuItem(int itemId) {
        boolean rv = true;
        switch (itemId) {
            case R.id.iv_to_picker:
                openContactPicker(REQUEST_CONTACT_PICK);
                break;
            default:
                rv = false;
                break;
        }
        return rv;
    }

    /**
     * Marks the pick pending and posts an event carrying the request code and the current
     * addresses joined by ";"; the result arrives in onActivityResult with REQUEST_CONTACT_PICK.
     */
    private void openContactPicker(int id) {
        mContactPickPending = true;
        mPendingRequest = id;
        AliEduController.getInstance(EditBaseNHActivity.this).postEvent(AliEduController.EventType.OPEN_GROUP_CONTACTS, mPendingRequest,mRecipientsPanel.joinAddresses(";"));
    }

    /**
     * A successful result replaces the whole panel with the picked addresses and uses the member
     * count as the overflow count; a cancel or a null intent leaves the panel as it was.
     */
    private void handleContactResult(int requestId, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK && data != null) {
            final String addressStr = data.getStringExtra(EXTRA_PACKED_ADDRESSES);
            final int count = data.getIntExtra(EXTRA_MEMBER_COUNT,0);
            Log.d(TAG_LOG,"onContactPicked,addressStr:"+addressStr);
            Address[] addrs = Address.parse(addressStr);
            switch (requestId) {
                case REQUEST_CONTACT_PICK:
                    setRecipientsAt(mRecipientsPanel,addrs,count);
                    break;

                default:
                    break;
            }


        }

    }
    /**
     * Runs updateDraft only when the action differs from the stored one; TextUtils.equals also
     * treats two nulls as equal.
     */
    private void setAction(String action) {
        if (!TextUtils.equals(action, mAction)) {
            mAction = action;

            updateDraft();
        }
    }

    /**
     * With a cached message, removes from the view list every attachment whose file name also
     * appears in the draft list, and marks the body changed if any went.
     */
    private void updateDraft() {
        if (hasCachedMessage()) {
            if (syncAttachments(mAttachments, mDraftAttachments, false)) {
                setBodyChanged(true);
            }
        }
    }

    /**
     * Always returns true, so the menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        return true;

    }

    /**
     * Clears and then appends, leaving the cursor at the end of the given text, or at 0 when it is
     * null.
     */
    @VisibleForTesting
    void setBodyText(CharSequence text, String signature) {
        mBodyText.setText("");
        int selectionStart = 0;
        if (text != null) {
            mBodyText.append(text);
            selectionStart = text.length();
        }
        mBodyText.setSelection(selectionStart);
    }

    /**
     * Parses the text and appends the addresses to the panel; it always returns false.
     */
    private static boolean applyRecipients(String sourceText, String signature,
    RecipientsPanel recipientsPanel, ArrayList<Address> overflow) {
        Address[] addrs = Address.parse(sourceText);
        recipientsPanel.addAddresses(addrs);
        recipientsPanel.updateRules(false);
        return false;
    }

    /**
     * Recipients come from Reply-To, or from From when Reply-To parses to nothing; with
     * preserveSignature, mDraft.mTo is packed from the reply addresses, while message.mTo is only
     * added to the panel.
     */
    @VisibleForTesting
    void populateFromMessage(EmailContent.EmailMessage message, Account account, boolean preserveSignature) {
        onPrepare();
        if(mPrepared){
            return ;
        }
        Address[] replyToAddresses = Address.parse(message.mReplyTo);
        if (replyToAddresses.length == 0) {
            replyToAddresses = Address.parse(message.mFrom);
        }
        String signature = account.mEmailAddress;

        setRecipients(mRecipientsPanel,replyToAddresses);

        if (preserveSignature) {
            ArrayList<Address> overflow=new ArrayList<Address>();
            for (Address address : replyToAddresses) {
                overflow.add(address);
            }
            applyRecipients(message.mTo, signature, mRecipientsPanel,overflow);

            Address[] recipients = new Address[overflow.size()];
            int i = 0;
            for (Address address : overflow) {
                recipients[i] = address;
                i++;
            }
            mDraft.mTo = Address.pack(recipients);
        }
        refreshState();
    }

    private void onPrepare(){

    }

    /**
     * Matches by file name, so attachments sharing a name collapse to the last one in the map.
     * Example: view [a.jpg, b.pdf] and draft [b.pdf, c.txt] give c.txt appended when addMissing is
     * true, and b.pdf removed when it is false; the result is true if anything changed.
     */
    @VisibleForTesting
    boolean syncAttachments(List<EmailContent.Attachment> viewAttachments,
    List<EmailContent.Attachment> draftAttachments, boolean addMissing) {
        boolean result = false;
        final HashMap<String, EmailContent.Attachment> loadedAttachmentsMap =
                new HashMap<String, EmailContent.Attachment>();
        for (EmailContent.Attachment attachment : viewAttachments) {
            loadedAttachmentsMap.put(attachment.mFileName, attachment);
        }

        if (addMissing) {
            for (EmailContent.Attachment attachment : draftAttachments) {
                if (!loadedAttachmentsMap.containsKey(attachment.mFileName)) {
                    viewAttachments.add(attachment);
                    result = true;
                }
            }
        } else {
            for (EmailContent.Attachment attachment : draftAttachments) {
                if (loadedAttachmentsMap.containsKey(attachment.mFileName)) {
                    removeAttachment(viewAttachments,loadedAttachmentsMap.get(attachment.mFileName));
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * If the body ends with the signature, the cursor goes before it and before any newlines just
     * above it; otherwise it goes to the end. Example: "hi\n\n--sig" with "--sig" gives length 9
     * and start 4, then steps back over two newlines to 2.
     */
    @VisibleForTesting
    void restoreSelection(String signature) {

        int selectionEnd = mBodyText.length();


        if (!TextUtils.isEmpty(signature)) {
            int signatureLength = signature.length();
            int selection = selectionEnd - signatureLength;
            // A body shorter than the signature gives a negative start and skips the match,
            // keeping charAt within range.
            if (selection >= 0) {

                CharSequence bodyText = mBodyText.getText();
                int signatureStart = 0;
                while (signatureStart < signatureLength
                        && bodyText.charAt(selection + signatureStart) == signature
                        .charAt(signatureStart)) {
                    signatureStart++;
                }
                if (signatureStart == signatureLength) {

                    while (selection > 0 && bodyText.charAt(selection - 1) == '\n') {
                        selection--;
                    }
                    selectionEnd = selection;
                }
            }
        }
        mBodyText.setSelection(selectionEnd, selectionEnd);
    }

    private String getSignature(Account account) {
        return account == null ? null : account.mSignature;
    }

    /**
     * True with any attachment, any committed chip (the pending entry is not packed here) or any
     * body text; whitespace alone counts as content.
     */
    private boolean hasContent(){
        int count = mAttachments.size();
        String recipients = packRecipients(mRecipientsPanel, false);
        String body = mBodyText.getText().toString();
        return !(count <= 0 && TextUtils.isEmpty(recipients)
                && TextUtils.isEmpty(body));
    }

    /**
     * The popup is built once, anchored to the first view passed, and reused; each item recomputes
     * the remaining count before checking it, because a removal does not always update it.
     */
    private void showAttachmentChooser(final View view) {
        hideKeyboard();

        if(mAttachmentMenu==null){
            mAttachmentMenu = new OperatePopup(this,view);
            mAttachmentMenu.addOperateItem(getResources().getString(R.string.aliedu_open_alibum), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRemainingAttachments = MAX_ATTACHMENTS- mAttachments.size();
                    mAttachmentMenu.dismiss();
                    if(canAddAttachment()){
                        Intent intent = new Intent(EditBaseNHActivity.this,AttachmentPhotoListActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        intent.putExtra("extra_max_select_count",mRemainingAttachments);
                        startActivityForResult(intent, REQUEST_ALBUM);
                        overridePendingTransition(R.anim.enter_bottom,R.anim.no_slide);
                        // Set after launching so shouldSaveDraft stays false until
                        // onActivityResult clears it.
                        pickerLaunched = true;
                    } else {
                        // The same fixed text appears in all three branches when no slot is left.
                        Toast.makeText(getApplicationContext(),"文件已经达到上限了",Toast.LENGTH_SHORT).show();
                    }



                }
            });
            mAttachmentMenu.addOperateItem("文件", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRemainingAttachments = MAX_ATTACHMENTS- mAttachments.size();
                    mAttachmentMenu.dismiss();
                    if(canAddAttachment()){
                        Intent intent = new Intent(EditBaseNHActivity.this,FileListActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        intent.putExtra("extra_max_select_count",mRemainingAttachments);
                        startActivityForResult(intent, REQUEST_FILE_LIST);
                        overridePendingTransition(R.anim.enter_bottom,0);
                        pickerLaunched = true;

                    } else {
                        Toast.makeText(getApplicationContext(),"文件已经达到上限了",Toast.LENGTH_SHORT).show();
                    }


                }
            });
            mAttachmentMenu.addOperateItem(getResources().getString(R.string.aliedu_camera), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRemainingAttachments = MAX_ATTACHMENTS- mAttachments.size();
                    mAttachmentMenu.dismiss();
                    if(canAddAttachment()){
                        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The photo goes into the public pictures directory, created if absent,
                        // under the current time in milliseconds plus ".jpg"; the same file is
                        // remembered in mPhotoFile for a result that carries no data URI.
                        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        if(!picturesDir.exists()){
                            picturesDir.mkdirs();
                        }
                        mPhotoFile = new File(picturesDir,System.currentTimeMillis()+".jpg");
                        i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        startActivityForResult(i, REQUEST_CAPTURE_IMAGE);
                        pickerLaunched = true;
                    } else {
                        Toast.makeText(getApplicationContext(),"文件已经达到上限了",Toast.LENGTH_SHORT).show();
                    }


                }
            });
        }

        mAttachmentMenu.show();
    }

    private boolean canAddAttachment() {
        return mRemainingAttachments>0;
    }

    /**
     * The title bar's send button hides the keyboard and then runs the send path.
     */
    @Override
    public void onNextClick(View v){
        hideKeyboard();
        onSend();
    }

    @Override
    public boolean shouldInterceptTouch(float x, float y) {
        return false;
    }

    /**
     * The exit animation is set right after finish, so it applies to this close.
     */
    private void closeActivity() {

        finish();
        overridePendingTransition(R.anim.no_slide,R.anim.exit_top);
    }

    /**
     * Same choice as onBackPressed without the attachment-popup check: an empty editor closes,
     * otherwise the save/delete popup opens.
     */
    @Override
    public void onBackClick(View v){
        if(!hasContent())
        {
            finish();
            overridePendingTransition(R.anim.no_slide,R.anim.exit_top);
        }
        else{
            hideKeyboard();
            showDiscardDialog();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Every choice closes the editor: save and delete start their tasks first, and cancel closes
     * without touching the stored draft.
     */
    private void showDiscardDialog(){
        hideKeyboard();
        final OperatePopup menu = new OperatePopup(this,mBodyText);
        Context context = getApplicationContext();
        menu.addOperateItem(context.getString(R.string.edu_save_draft),new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SaveDraftTask(null).executeParallel(null);
                menu.dismiss();
                closeActivity();
            }
        });
        menu.addOperateItem(context.getString(R.string.edu_delete_draft),new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DeleteDraftTask(null).executeParallel(null);
                menu.dismiss();
                closeActivity();
            }
        });
        menu.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.dismiss();
                closeActivity();
            }
        });
        menu.show();
    }

    /**
     * Counts the account's quick responses on a background thread and feeds "more than zero" into
     * setSendEnabled, which sets mMenuVisible.
     */
    private class QuickResponseCheckTask extends EmailAsyncTask {

        public QuickResponseCheckTask(EmailAsyncTask.TaskQueue q) {
            super(q);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return hasQuickResponses((Void[]) params);
        }

        @Override
        protected void onSuccess(Object result) {
            onQuickResponseResult((Boolean) result);
        }

        protected Boolean hasQuickResponses(Void... params) {
            return EmailContent.count(EditBaseNHActivity.this.getApplicationContext(), QuickResponse.CONTENT_URI,
                    "accountKey=?", new String[] { Long.toString( mAccount.mId) }) > 0;
        }

        protected void onQuickResponseResult(Boolean hasQuickResponses) {
            setSendEnabled(hasQuickResponses.booleanValue());
        }

    }

    private class AccountLoadTask extends EmailAsyncTask {


        public AccountLoadTask(EmailAsyncTask.TaskQueue q) {
            super(q);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadAccounts((Void[]) params);
        }

        protected Cursor loadAccounts(Void... params) {
            return getContentResolver().query(Account.CONTENT_URI, Account.CONTENT_PROJECTION,
                    null, null, null);
        }


        @Override
        protected void onSuccess(Object result) {
            onAccountsLoaded((Cursor) result);
        }

        /**
         * The cursor is closed on delivery.
         */
        protected void onAccountsLoaded(Cursor accounts) {
            if (accounts != null) {
                accounts.close();
            }

        }
    }

    private class SaveDraftTask extends EmailAsyncTask {

        public SaveDraftTask(EmailAsyncTask.TaskQueue q) {
            super(q);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return saveDraft((Void[]) params);
        }

        /**
         * An empty editor deletes any stored draft and shows a not-saved toast; otherwise a new
         * draft replaces the old one. The delete runs as the first operation of the same batch as
         * the insert, and a failed batch shows the not-saved toast and returns.
         */
        protected Void saveDraft(Void... params) {
            final Context context = getApplicationContext();
            // Packs only committed chips, without the pending entry.
            String to = packRecipients(mRecipientsPanel, false);
            String body = mBodyText.getText().toString();
            int attachments = mAttachments.size();
            if(!hasContent()){
                if(mOriginalDraft.isSaved()){
                   Uri uri = ContentUris.withAppendedId(EmailContent.EmailMessage.CONTENT_URI,mOriginalDraft.mId);
                    context.getContentResolver().delete(uri,null,null);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.edu_no_save), Toast.LENGTH_LONG).show();
                    }
                });


            } else {

                final EmailContent.EmailMessage savedMessage = new EmailContent.EmailMessage();
                savedMessage.mTo = to;
                // Filed under the default account, not mAccount.
                savedMessage.mAccountKey = Account.getDefaultAccountId(context);
                savedMessage.mSubject = "";
                savedMessage.mText = body;

                if(attachments>0) {
                    savedMessage.mFlagAttachment = true;
                    // The message is new, so the list is null here and receives every current
                    // attachment.
                    if(savedMessage.mAttachments==null){
                        savedMessage.mAttachments = new ArrayList<EmailContent.Attachment>();
                        savedMessage.mAttachments.addAll(mAttachments);
                    }
                }
                savedMessage.mMailboxKey = Mailbox.findMailboxOfType(context,savedMessage.mAccountKey, Mailbox.TYPE_DRAFTS);
                savedMessage.mFlags = 3;
                savedMessage.mStatusFlags = 1;
                savedMessage.mFlagFavorite = false;
                savedMessage.mFlagRead = true;
                savedMessage.mTimeStamp = System.currentTimeMillis();
                // Replace the previously stored draft
                final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                if(mOriginalDraft.isSaved())
                    ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(EmailContent.EmailMessage.CONTENT_URI,mOriginalDraft.mId)).build());

                savedMessage.addSaveOperations(ops);
                try {
                    // The batch targets this provider authority; both caught exceptions end in the
                    // not-saved toast.
                    context.getContentResolver().applyBatch("com.alibaba.aliedu.provider", ops);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    showToast(context.getString(R.string.edu_no_save));
                    return null;
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                    showToast(context.getString(R.string.edu_no_save));
                    return null;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.edu_save_success), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            return null;
        }
    }

    private class DeleteDraftTask extends EmailAsyncTask {

        public DeleteDraftTask(EmailAsyncTask.TaskQueue q) {
            super(q);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return deleteDraft((Void[]) params);
        }

        /**
         * An id of -1 means nothing was loaded, so nothing is deleted and no toast appears.
         */
        protected Void deleteDraft(Void... params) {
            long id = mOriginalDraft.mId;
            if(-1 != id) {
                Uri uri = ContentUris.withAppendedId(EmailContent.EmailMessage.CONTENT_URI, id);
                final Context context = getApplicationContext();
                context.getContentResolver().delete(uri,null,null);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context,context.getString(R.string.edu_delete_success), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            return null;
        }
    }

    private class LoadDraftTask extends EmailAsyncTask {

        public LoadDraftTask(EmailAsyncTask.TaskQueue q) {
            super(q);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadDraft((Void[]) params);
        }

        /**
         * Looks up the mailbox of type 3 for the default account and restores only the first
         * message it lists, with its body text and its attachment rows; the result is always
         * false.
         */
        protected Boolean loadDraft(Void... params) {
            Context context = getApplicationContext();
            long mailboxId = Mailbox.findMailboxOfType(context,Account.getDefaultAccountId(context), 3);
            Cursor cursor = null;
            try{

                cursor = context.getContentResolver().query(EmailContent.EmailMessage.CONTENT_URI,
                        EmailContent.EmailMessage.CONTENT_PROJECTION, "mailboxKey=?",
                        new String[]{ String.valueOf(mailboxId) }, null);
                // With no row, mOriginalDraft keeps its current values and onDraftLoaded decides
                // by its mId.
                if(cursor!=null && cursor.moveToFirst()){
                    mOriginalDraft.restore(cursor);
                    // the draft's text is kept in its Body row, which the Message row does not carry
                    EmailContent.Body body = EmailContent.Body.restoreBodyWithMessageId(context, mOriginalDraft.mId);
                    mOriginalDraft.mText = body == null ? null : body.mTextContent;
                    Cursor attachmentCursor = null;
                    try {
                        attachmentCursor = context.getContentResolver().query(
                                EmailContent.Attachment.CONTENT_URI,
                                EmailContent.Attachment.CONTENT_PROJECTION, "messageKey=?",
                                new String[]{String.valueOf(mOriginalDraft.mId)}, null);

                        // Attachment rows are restored in cursor order into a list created on the
                        // first row.
                        while (attachmentCursor!=null && attachmentCursor.moveToNext()){
                            EmailContent.Attachment attachment = new EmailContent.Attachment();
                            attachment.restore(attachmentCursor);
                            if(mOriginalDraft.mAttachments==null)
                                mOriginalDraft.mAttachments = new ArrayList<EmailContent.Attachment>();
                            mOriginalDraft.mAttachments.add(attachment);
                        }

                    } finally {
                        if(attachmentCursor!=null)
                            attachmentCursor.close();
                    }
                }
            } finally {
                if(cursor!=null)
                    cursor.close();
            }

            return false;
        }


        @Override
        protected void onSuccess(Object result) {
            onDraftLoaded((Boolean) result);

        }

        /**
         * Returns when no draft id was loaded; otherwise the body, the panel (replaced, overflow
         * 0) and the attachments are restored. Each attachment goes back through addAttachment, so
         * the size limit and thumbnail decoding apply, and only when the draft's attachment flag
         * is set.
         */
        protected void onDraftLoaded(Boolean isdraft) {
            if( -1 == mOriginalDraft.mId)
                return;
            mBodyText.setText(mOriginalDraft.mText);
            Address[] replyToAddresses = Address.parse(mOriginalDraft.mTo);
            setRecipientsAt(mRecipientsPanel,replyToAddresses,0);
            if(mOriginalDraft.mFlagAttachment){
                for(EmailContent.Attachment attachment:mOriginalDraft.mAttachments){
                    addAttachment(attachment);
                }
            }
            refreshState();
        }
    }

     /**
      * Created with a null queue and registered in sSendingTasks under its id until onSent runs.
      */
     private class SendMessageTask extends EmailAsyncTask {
        private final long mSendId;
        private final Context mAppContext;
        private final boolean mSuppressToast;

        public SendMessageTask(long sendId, boolean suppressToast) {
            super(null);
            // When the platform reports a monkey test run, a request to suppress toasts is turned
            // into showing them.
            if (suppressToast && ActivityManager.isUserAMonkey()) {
                Log.d("Email", "Inhibiting send while monkey is in charge.");
                suppressToast = false;
            }
            mSendId = sendId;
            mSuppressToast = suppressToast;
            // The application context is kept because the activity finishes right after the send
            // starts.
            mAppContext = getApplicationContext();

            sSendingTasks.put(mSendId, this);

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendMessage((Void[]) params);
        }

        /**
         * The sender identity comes from a lookup of the first recipient's address; a sender with
         * status 2 aborts with a toast and -1, otherwise the From fields are filled from that
         * sender's address and the message goes to the subclass's manager.
         */
        protected Long sendMessage(Void... params) {
            synchronized(mOriginalDraft) {

                ShortMessage message = new ShortMessage();
                message.mTimeStamp = System.currentTimeMillis();
                message.mToList = packRecipients(mRecipientsPanel, false);
                Address[] addresses = Address.parse(message.mToList);
                AccountSender accountSender = ContactController.getInstance(mAppContext).getSenderByEmail(addresses[0].getAddress(),false);
                if(2==accountSender.getStatus()){
                    showToast(getString(R.string.toast_disable));
                    return -1L;
                }
                Address accountAddress = accountSender.getAddress();
                message.mFromList = accountAddress.toString();
                message.mFromEmail = accountAddress.getAddress();
                message.mFromName = accountAddress.getPersonal();
                message.mSubject = "";
                message.mSnippet = mBodyText.getText().toString();
                message.mMessageType = getMessageType();
                message.mRead = 1;

                message.addAttachments(mAttachments);
                // Only a message with attachments gets the has-attachment flag and the subclass
                // content type.
                if(mAttachments.size()>0) {
                    message.mHasAttachment = 1;
                    message.mContentType = getContentType();
                }

                // Thumbnails use the same size as the strip tiles.
                int bitmapHeight = getResources().getDimensionPixelSize(R.dimen.edu_notification_img_height);
                int bitmapWidth = getResources().getDimensionPixelSize(R.dimen.edu_notification_img_width);

                 Context context = getApplicationContext();

                 String targetLargePath = FileStorage.getLargeDir(context);
                 String targetSmallPath = FileStorage.getSmallDir(context);
                 String targetTempSmallPath = FileStorage.getTempDir(context);


                 // Each image is stored under the hashCode of a URI. A small image keeps its URI,
                 // and its file is copied into both the small and the large directory. A large
                 // image is decoded into the temp directory under its last path segment, its
                 // thumbnail and large decode go to the small and large directories, and the
                 // attachment's URI is rewritten to the temp file.
                 for(ShortMessageAttachment attachment:message.mAttachments){
                    if (FileTypeUtils.matchesAnyExtension(attachment.mMineType, FileTypeUtils.IMAGE_MIME_TYPES)) {
                          Uri uri = Uri.parse(attachment.mContentUri);
                          boolean isLarge = BitmapUtils.isLargeImage(context,uri);

                          Uri tempUri = null;
                          String tempSmallImageName = uri.getLastPathSegment();
                          File tempFile = new File(targetTempSmallPath,tempSmallImageName);
                          if(isLarge){
                              tempUri = Uri.fromFile(tempFile);
                          }else {
                              tempUri = uri;
                          }


                          // The name is the decimal hash of the final URI string, so the same URI
                          // always maps to the same file name, and an older file with that name is
                          // deleted first.
                          String imageName = String.valueOf(tempUri.toString().hashCode());


                          Bitmap tempSmallBitmap = BitmapUtils.decodeUriScaled(context, uri, bitmapWidth, bitmapHeight,true);

                          File smallFile = new File(targetSmallPath,imageName);
                          if(smallFile.exists())
                              smallFile.delete();
                          File largeFile = new File(targetLargePath,imageName);
                          if(largeFile.exists())
                              largeFile.delete();

                          if(!isLarge){
                              // The URI path is treated as a plain file path for the copy.
                              File original = new File(uri.getPath());
                              FileStorage.copyFile(original,smallFile);
                              FileStorage.copyFile(original,largeFile);
                          } else {
                              if(tempFile.exists())
                                  tempFile.delete();

                              Bitmap decodeLargeBitmap = BitmapUtils.decodeScaledUri(context, uri);

                              BitmapUtils.saveBitmapToDir(targetSmallPath, imageName, tempSmallBitmap);
                              BitmapUtils.saveBitmapToDir(targetLargePath, imageName, decodeLargeBitmap);
                              BitmapUtils.saveBitmapToDir(targetTempSmallPath,tempSmallImageName,decodeLargeBitmap);
                          }

                          attachment.mContentUri = tempUri.toString();


                      }
                }

                SendType sender = getSender();
                SendManagerFactory.getManager(getApplicationContext(),sender).sendMessage(message,null);

                // After handing off the message, the stored draft row, if any, is removed.
                if (mOriginalDraft.isSaved()) {
                    Uri uri = ContentUris.withAppendedId(EmailContent.EmailMessage.CONTENT_URI, mOriginalDraft.mId);
                    context.getContentResolver().delete(uri, null, null);
                }

                return 0L;

            }
        }

        /**
         * Deregisters the task; since startSendTask asks for suppressed toasts, the saved toast
         * can appear only under a monkey test run, and only while shouldSaveDraft holds.
         */
        protected void onSent(Long result) {
            sSendingTasks.remove(mSendId);
            if (!mSuppressToast && shouldSaveDraft()) {
                Toast.makeText(mAppContext, R.string.message_saved_toast, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onSuccess(Object result) {
            onSent((Long) result);
        }
    }

    /**
     * Processes the queue in order on one thread: it peeks at the head under the lock, decodes and
     * caches outside it, posts a strip refresh, then removes the head under the lock; when the
     * queue is empty it waits on mUploadLock.
     */
    private class AttachmentUploadRunnable implements Runnable{

        /**
         * Set by stop and checked at the top of each loop pass and again under the lock before
         * waiting.
         */
        private boolean mStopped = false;
        private ArrayList<EmailContent.Attachment> mPendingAttachments = new ArrayList<EmailContent.Attachment>();

        public AttachmentUploadRunnable(){

        }

        /**
         * Only queues the item; the caller, addAttachment, does the notify.
         */
        private void enqueue(EmailContent.Attachment attachment){
            synchronized (mUploadLock) {
                mPendingAttachments.add(attachment);
            }
        }

        public void stop(){
            mStopped = true;
        }

        @Override
        public void run() {
            while (!mStopped){
                final EmailContent.Attachment attachment;
                synchronized (mUploadLock) {
                    // The head stays queued while it is decoded, so enqueue can keep appending
                    // behind it.
                    attachment = mPendingAttachments.isEmpty() ? null : mPendingAttachments.get(0);
                }
                if(attachment != null) {
                    int bitmapHeight = getResources().getDimensionPixelSize(R.dimen.edu_notification_img_height);
                    int bitmapWidth = getResources().getDimensionPixelSize(R.dimen.edu_notification_img_width);
                    Uri sourceUri = Uri.parse(attachment.mContentUri);
                    Bitmap tempSmallBitmap = BitmapUtils.decodeUriScaled(getApplicationContext(), sourceUri, bitmapWidth, bitmapHeight,false);
                    // A failed decode caches nothing, and the tile keeps its gray placeholder.
                    if(tempSmallBitmap!=null)
                        cacheBitmap(sourceUri.toString(),tempSmallBitmap);
                    // The refresh is posted through the handler because it rebuilds views, which
                    // must happen on the UI thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshAttachments();
                        }
                    });
                    synchronized (mUploadLock) {
                        mPendingAttachments.remove(0);
                    }
                    continue;
                }

                try {

                    synchronized (mUploadLock) {
                        // Re-checking under the lock avoids sleeping when an item or a stop
                        // arrived after the peek.
                        if (!mStopped && mPendingAttachments.isEmpty()) {
                            mUploadLock.wait();
                        }
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Overrides dispatchMessage, so the switch runs after normal delivery; messages with what 200
     * carry the body's character count in arg1, which updates the counter and the Next state.
     */
    private class MessageHandler extends Handler {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what){
                case MSG_FINISH:
                    finish();
                    break;
                case MSG_BACK_PRESSED:
                    onBackPressed();
                    break;
                case 200:{
                    int num = msg.arg1;
                    updateTextCount(num);
                    refreshState();
                    break;
                }
                default:
                    break;

            }
        }
    }
}
