/*
 * Shows and drives one chat conversation, either one-to-one or group, and sends text, images and
 * voice clips into it. loadFromIntent fixes the sender address, the one-entry recipient list and
 * the session id in ChatSendManager; onCreate then pulls the conversation's messages into
 * ChatDataManager, which feeds ChatMessageAdapter, and restores any draft into the input box. Each
 * onResume starts ConversationLoadTask, which decides group or contact on a worker thread and then
 * refreshes the title bar through uiHandler. Images go through ImageUploadTask after gallery or
 * camera results, voice goes through ChatAudioManager record callbacks driven by touch events, and
 * model callbacks reload the message list. onDestroy saves, updates or deletes the draft and
 * releases the caches, listeners, wake lock and receiver.
 */
package com.alibaba.aliedu.chat.activity;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.aliedu.AliEduController;
import com.alibaba.aliedu.ImageLoader2;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.AliEduActionBarBaseActivity;
import com.alibaba.aliedu.activity.FileTypeUtils;
import com.alibaba.aliedu.activity.contacts.ContactChatHelper;
import com.alibaba.aliedu.activity.contacts.GroupMemberListActivity;
import com.alibaba.aliedu.activity.groupspace.AlbumListActivity;
import com.alibaba.aliedu.attachment.photo.AttachmentPhotoListActivity;
import com.alibaba.aliedu.chat.ChatMessageAdapter;
import com.alibaba.aliedu.chat.ChatSendManager;
import com.alibaba.aliedu.chat.ImageCache;
import com.alibaba.aliedu.chat.RecordPopupWindow;
import com.alibaba.aliedu.chat.audio.ChatAudioManager;
import com.alibaba.aliedu.chat.audio.PlayListenerFactory;
import com.alibaba.aliedu.chat.config.ChatTextHolder;
import com.alibaba.aliedu.chat.config.ImageConfig;
import com.alibaba.aliedu.chat.data.ChatDataManager;
import com.alibaba.aliedu.chat.loader.AudioLoader;
import com.alibaba.aliedu.chat.loader.ImageLoader;
import com.alibaba.aliedu.chat.loader.MoreChatLoader;
import com.alibaba.aliedu.chat.util.FileStorage;
import com.alibaba.aliedu.chat.view.ChatFooter;
import com.alibaba.aliedu.chat.view.ChatResizeLayout;
import com.alibaba.aliedu.chat.view.PullRefreshListView;
import com.alibaba.aliedu.connect.ApiUrls;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.model.AccountSender;
import com.alibaba.aliedu.contacts.model.ContactViewModel;
import com.alibaba.aliedu.contacts.model.GroupViewModel;
import com.alibaba.aliedu.emoji.Emojicon;
import com.alibaba.aliedu.emojicon.EmojiconGridFragment;
import com.alibaba.aliedu.emojicon.EmojiconsFragment;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.model.ChatConversationModel;
import com.alibaba.aliedu.modle.model.ICallback;
import com.alibaba.aliedu.modle.model.conversation.ChatConversation;
import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;
import com.alibaba.aliedu.newmessage.NotificationUtilities;
import com.alibaba.aliedu.notification.BaseDialogFragment;
import com.alibaba.aliedu.util.BitmapUtils;
import com.alibaba.aliedu.util.LogUtil;
import com.alibaba.aliedu.util.TimeUtil;
import com.alibaba.aliedu.util.ToastHelper;
import com.alibaba.aliedu.view.OperatePopup;
import com.android.emailcommon.mail.Address;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 详细聊天activity
 *
 */
public class ChatActivity extends AliEduActionBarBaseActivity implements SensorEventListener,
        View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, ChatAudioManager.OnPlayListener,
        ChatAudioManager.OnRecordListener, ChatResizeLayout.OnKeyboardListener, PullRefreshListView.IRefreshListener,
        PullRefreshListView.OnListTouchUpListener, EmojiconGridFragment.OnEmojiconBackspaceClickedListener, ICallback {

    /**
     * For each picked or captured image URI, decodes a bounded thumbnail and cache files on a
     * worker thread, then hands the URI to send to onProgressUpdate on the UI thread. Large images
     * are re-encoded into a temp file, and that file's URI is what gets sent; other images are
     * sent under their own URI.
     */
    class ImageUploadTask extends AsyncTask<List<Uri>, Uri, Void> {
        // Taken when the task is created, so the task keeps a cache after onDestroy clears the field.
        private final ImageCache taskImageCache = mImageCache;
        /**
         * Runs per URI in order: pick the URI to send, derive the cache key, decode the thumbnail,
         * clear stale cache files, write fresh ones, store the bubble bitmap in memory and publish
         * the URI.
         */
        protected Void doInBackground(List<Uri>... uris) {
            // Only the first list is read; every execute call in this class passes exactly one
            // list.
            List<Uri> fileUris = uris[0];

            Context appContext = getApplicationContext();
            Resources res = appContext.getResources();
            Bitmap bitmap;
            // The same pixel bound is used for width and height, so the thumbnail fits a square of
            // that size.
            int maxSize = res.getDimensionPixelSize(R.dimen.chat_img_max_size);

            // Three target folders: the loader's thumbnail cache, the large-image cache, and the
            // temp folder whose files are the ones uploaded for large images.
            String cachePath = mCache.getCachePath();
            String largeCachePath = FileStorage.getLargeDir(appContext);
            String largeTempPath = FileStorage.getTempDir(appContext);
            for (Uri uri : fileUris) {
                // A null entry is skipped rather than stopping the batch, for example a camera
                // result that carried neither a data URI nor a photo file.
                if (uri == null) {
                    continue;
                }

                boolean isLargeImg = BitmapUtils.isLargeImage(appContext, uri);
                String fileName = uri.getLastPathSegment();
                Uri sentUri;
                // For a large image the sent URI points at a temp file named after the source's
                // last path segment; that file is written further down from the larger decode.
                if (isLargeImg) {
                    File temp = new File(largeTempPath, fileName);
                    sentUri = Uri.fromFile(temp);
                } else {
                    sentUri = uri;
                }

                // The key is the decimal text of the hash of the URI string that will be sent, so
                // it can be negative, such as a leading minus sign. For small images uri and
                // sentUri are the same object, so both branches give the key that onProgressUpdate
                // recomputes from the published URI.
                String cacheKey;
                if (isLargeImg) {
                    cacheKey = String.valueOf(sentUri.toString().hashCode());
                } else {
                    cacheKey = String.valueOf(uri.toString().hashCode());
                }

                // The thumbnail is decoded from the original URI in both branches; it feeds the
                // outgoing bubble and, for large images, the thumbnail cache file.
                bitmap = BitmapUtils.decodeUriScaled(appContext, uri, maxSize, maxSize, true);
                File cache = new File(cachePath, cacheKey);
                // Existing files under the same key are removed first so the copy or save below
                // writes this image rather than leaving an earlier one in place.
                if (cache.exists()) {
                    cache.delete();
                }

                File largeCache = new File(largeCachePath, cacheKey);
                if (largeCache.exists()) {
                    largeCache.delete();
                }
                // The URI path is read as a local file path and the file is copied unchanged into
                // both caches, so no re-encoding happens for small images.
                if (!isLargeImg) {
                    // 把原图进行缓存
                    File source = new File(uri.getPath());
                    FileStorage.copyFile(source, cache);
                    FileStorage.copyFile(source, largeCache);
                } else {
                    // A second decode at a larger scale supplies the large cache file and the temp
                    // file that is uploaded.
                    Bitmap bitmapLarge = BitmapUtils.decodeScaledUri(appContext, uri);

                    // When either decode fails the whole task returns here, so no later URI in the
                    // list is processed or published.
                    if (bitmap == null || bitmapLarge == null) {
                        return null;
                    }

                    // The old temp file is removed so the uploaded file holds this decode.
                    File temp = new File(largeTempPath, fileName);
                    if (temp.exists()) {
                        temp.delete();
                    }

                    // 把压缩图片进行缓存
                    BitmapUtils.saveBitmapToDir(cachePath, cacheKey, bitmap);
                    // The larger decode is written twice: under the cache key for display and
                    // under the source file name in the temp folder, which is where sentUri
                    // points.
                    BitmapUtils.saveBitmapToDir(largeCachePath, cacheKey, bitmapLarge);
                    BitmapUtils.saveBitmapToDir(largeTempPath, fileName, bitmapLarge);
                }

                // 更新当前bitmap
                Bitmap res2 = BitmapUtils.makeOutgoingBubble(appContext, bitmap);
                Log.d(TAG, "uri = " + uri + " bitmap = " + res2);
                taskImageCache.putBitmap(cacheKey, res2);

                // Each processed image publishes exactly one URI, so onProgressUpdate runs once
                // per image on the UI thread.
                publishProgress(sentUri);
            }

            return null;
        }

        /**
         * Sends one image per published URI, but only when the memory cache holds the bubble for
         * it; the sender address and recipient list come from loadFromIntent.
         */
        protected void onProgressUpdate(Uri... uris) {
            // 只对一个文件进行上传
            Uri uri = uris[0];
            // Recomputed exactly as in doInBackground, so the lookup finds the bitmap stored there
            // for this URI.
            String cacheKey = String.valueOf(uri.toString().hashCode());
            if (taskImageCache.getBitmap(cacheKey) != null) {
                ChatSendManager.getInstance(getApplicationContext()).sendImage(uri, otherAddress,
                        recipientList, null);
            }
        }

        /**
         * Nothing remains to do after the loop; each send was started from onProgressUpdate.
         */
        protected void onPostExecute(Void result) {

        }
    };

    /**
     * Works out on a worker thread whether the session id names a group or a contact, loads that
     * model, and pushes the resulting flags into ChatSendManager; on the UI thread it then asks
     * uiHandler to redraw the title bar.
     */
    class ConversationLoadTask extends AsyncTask<String, Void, Void> {
        protected Void doInBackground(String... sessionIds) {
            String sessionId = sessionIds[0];
            // A known address marks a group chat; the flag is written here on the worker thread
            // and read later by the title handler, ChatHandler and onRefresh.
            isGroupChat = mContactController.isKnownEmail(sessionId);
            if (isGroupChat) {
                mGroupViewModel = mContactController.getGroupByEmail(sessionId, true);
                // The folder is set to the group title unless the group type equals 4.
                if (mGroupViewModel != null && mGroupViewModel.getGroupType() != 4) {
                    ChatSendManager.getInstance(getApplicationContext()).setFolder(mGroupViewModel.getTitle());
                }
            } else {
                // For one-to-one chats the contact is looked up and the chat counts as disabled
                // when no sender exists for chatFromEmail.
                mContactViewModel = mContactController.findContactByEmail(sessionId);
                isContactDisabled = (ContactController.getInstance(getApplicationContext()).getSenderByEmail(chatFromEmail, true) == null);
            }

            // True only for a group chat whose model was found, is not deleted and has the user
            // joined.
            boolean enable = isGroupChat
                    && mGroupViewModel != null
                    && !mGroupViewModel.isDelete()
                    && mGroupViewModel.isJoin();

            // The three ChatSendManager flags take the group flag, the enable value above and the
            // disabled flag, in that order.
            ChatSendManager.getInstance(getApplicationContext()).setConnected(isGroupChat);
            ChatSendManager.getInstance(getApplicationContext()).setMuted(enable);
            ChatSendManager.getInstance(getApplicationContext()).setReadOnly(isContactDisabled);
            if (isContactDisabled) {
                // Toasts must be shown from the UI thread, so the worker thread posts the notice.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(ChatActivity.this, getString(R.string.toast_disable),
                                Toast.LENGTH_SHORT).show();
                    }
                });

            }
            return null;
        }

        /**
         * Runs on the UI thread after the load; the title message is queued so the handler reads
         * the freshly loaded group or contact model.
         */
        protected void onConversationLoaded(Void result) {
            super.onPostExecute(result);
            uiHandler.sendEmptyMessage(MSG_REFRESH_TITLE);

            // Group chats also refresh the list, as item views may depend on the group model just
            // loaded.
            if (isGroupChat) {
                chatAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            onConversationLoaded(result);
        }
    };

    /**
     * Registered in onCreate for phone-state changes and outgoing calls; any broadcast except the
     * outgoing-call one ends a running recording without sending it.
     */
    class CallStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "action = " + action);
            // The outgoing-call broadcast is ignored; a phone-state change, such as an incoming
            // ring, calls stopAudioRecording(false), which discards the clip.
            if (!action.equals("android.intent.action.NEW_OUTGOING_CALL")) {
                Log.d(TAG, "响铃");
                stopAudioRecording(false);
            }
        }
    }

    private static final String TAG = "ChatActivity";
    private static final boolean DEBUG_ENABLED = true;

    /**
     * The only message code uiHandler acts on; posted after each ConversationLoadTask.
     */
    private static final int MSG_REFRESH_TITLE = 100;
    /**
     * Packed sender address set by loadFromIntent; passed to every send call with recipientList
     * and parsed by onNextClick for the detail screen.
     */
    private String otherAddress;

    /**
     * Delivers proximity events while this screen is visible; registered in onStart.
     */
    private SensorManager mSensorManager; // 传感器管理
    private PowerManager mPowerManager;
    /**
     * Held while the phone is near the sensor during playback, which turns the screen off; null
     * when the device refuses to create it.
     */
    private PowerManager.WakeLock mProximityWakeLock;

    private TelephonyManager mTelephonyManager;

    private String chatFromName;
    /**
     * Taken from the intent; when empty, the sender is looked up from chatEmail instead.
     */
    private String chatFromEmail;
    /**
     * Also serves as the session id: ConversationLoadTask checks it for a group, and conversation
     * lookups pair it with chatFromEmail.
     */
    private String chatEmail; // 与你交流的Email
    private String chatPerson; // 与你交流的人

    /**
     * Set by ConversationLoadTask for group chats; stays null for one-to-one chats or unknown
     * groups.
     */
    private GroupViewModel mGroupViewModel;
    private ContactViewModel mContactViewModel;

    /**
     * Written on the worker thread by ConversationLoadTask; false until the first load completes.
     */
    private boolean isGroupChat;
    private ContactController mContactController;
    private ImageLoader mCache;
    /**
     * Memory cache of the image loader; ImageUploadTask captures it at creation because onDestroy
     * sets this field to null.
     */
    private ImageCache mImageCache;
    private BaseDialogFragment mPicOptionDialog;
    private PicOptionAdapter mPicOptionAdapter;
    /**
     * Target file handed to the camera; onActivityResult uses it once and then clears it.
     */
    private File mPhotoFile;
    private RecordPopupWindow mAudioRecordPopup;
    private OperatePopup mActionPopup;
    private CallStateReceiver mCallStateReceiver;
    /**
     * Last message of the conversation when it carries the draft flag; it is sent, updated or
     * deleted instead of creating a second draft.
     */
    private ShortMessage mDraftMessage;
    /**
     * Holds the conversation's reminder setting while the screen is in the foreground, so onPause
     * can put it back.
     */
    private boolean saveReminder; // 用于保存用户自行设置的消息免打扰标记
    /**
     * Mirrors onResume and onPause so model callbacks can pass the current state to
     * updateResumeState.
     */
    private boolean mResumed;
    /**
     * True from onRecordStart until the recording is sent or discarded; decides what releasing the
     * record button does.
     */
    private boolean isRecording;
    /**
     * Raw Y of the last touch on the record button, compared with the popup anchor to decide
     * cancel or send.
     */
    private float touchRawY;

    /**
     * Short sound played after a voice clip is sent; null if creation fails or after onDestroy.
     */
    MediaPlayer mMediaPlayer;

    // 视图相关
    private ChatResizeLayout chatRootLayout;
    private EditText mEditTextContent;

    private PullRefreshListView listView;
    private ChatMessageAdapter chatAdapter;
    private View personInfoView;
    private View sendPicButton;
    private View sendButton;
    private View mInputLayout;
    private Button mChatAudioButton;

    private ImageButton mAudioKeyboardButton;
    /**
     * As the code uses it, true means the text input layout is shown and the record button hidden;
     * starts true in onCreate.
     */
    private boolean isInAudioInputMode;
    private TextView tvGeRenHaoMa;
    private View tvSendMessage;
    private View tvBoHaoView;

    private ChatFooter chat_footer;
    private View send_text_layout;
    private View mEmojiLayout;

    /**
     * Always holds exactly one packed address, rebuilt by each loadFromIntent.
     */
    private List<String> recipientList = new ArrayList<String>();

    private ChatConversation conversation;
    /**
     * Input mode last reported by the resize layout; value 2 makes onTouchUp hide the soft
     * keyboard instead of the emoji panel.
     */
    private int keyboardState = 1;
    /**
     * Set in loadFromIntent and again by ConversationLoadTask; passed to ChatSendManager as its
     * read-only flag.
     */
    private boolean isContactDisabled = false;

    /**
     * Created on the UI thread and used only for the title refresh; group chats get the album
     * entry and lose the phone row, contacts get their display name and number.
     */
    Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH_TITLE:
                    // With no group model yet, the subtitle falls back to the name passed in the
                    // intent.
                    if (isGroupChat) {
                        if (mGroupViewModel != null) {
                            setTitleBarSubtitle(mGroupViewModel.getTitle());
                        } else {
                            setTitleBarSubtitle(chatPerson);
                        }
                        setTitleBarRightResId(R.drawable.edu_single_chat_light_selected);
                        titleBar.setNextText(getString(R.string.edu_title_detail));
                        setTitleBarRightIcon(getResources().getDrawable(R.drawable.album_entrance));
                        titleBar.setLeftNextText(getString(R.string.edu_title_album));
                        personInfoView.setVisibility(View.GONE);
                    } else {
                        if (mContactViewModel != null) {
                            setTitleBarSubtitle(mContactViewModel.getDisplayName());
                            // The phone row stays only when the contact has a mobile number; that
                            // text is what the sms and dial clicks read.
                            if (TextUtils.isEmpty(mContactViewModel.getMobilePhone())) {
                                personInfoView.setVisibility(View.GONE);
                            } else {
                                tvGeRenHaoMa.setText(mContactViewModel.getMobilePhone());
                            }
                        } else {
                            setTitleBarSubtitle(chatPerson);
                        }
                        setTitleBarRightResId(R.drawable.edu_single_chat_light_selected);
                        titleBar.setNextText(getString(R.string.edu_title_detail));
                    }
                    break;
                default:
                    break;
            }
        };
    };
    /**
     * Handed out by getUiHandler so other classes can post mention and group notices; it reaches
     * the activity only through a weak reference.
     */
    private ChatHandler weakHandler = new ChatHandler(this);

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        // Deletes backwards in the input box as the emoji panel's backspace key.
        EmojiconsFragment.backspace(mEditTextContent);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        // Inserts the chosen emoji at the input box's cursor.
        EmojiconsFragment.input(mEditTextContent, emojicon);
    }

    @Override
    public void onTouchUp() {
        if (keyboardState == 2) {
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } else {
            chat_footer.hideEmojiLayout();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean weHandleProximity = shouldHandleProximity(event);
        Log.d(TAG, "type = " + event.sensor.getType());
        if (!weHandleProximity) {
            if (mProximityWakeLock != null && mProximityWakeLock.isHeld()) {
                // Turning off reference counting before release frees the lock in one call,
                // however many times it was acquired.
                mProximityWakeLock.setReferenceCounted(false);
                mProximityWakeLock.release();
            }
        } else {
            float[] its = event.values;
            for (float f : its) {
                Log.d(TAG, "f = " + f);
            }
            Log.d(TAG, "its array:" + its + ", sensor type :" + event.sensor.getType() + ", proximity type:" + Sensor.TYPE_PROXIMITY);
            if (mProximityWakeLock != null && its != null) {
                // More or equal 1 means far away from the proximity sensor
                // and less than 1 means near to it.
                if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                    Log.d(TAG, "its[0] = " + its[0]);
                    // Acquires only when not already held, so repeated near readings do not stack
                    // acquisitions.
                    if (its[0] < 1) {
                        Log.d(TAG, "hang up");
                        if (mProximityWakeLock.isHeld()) {
                            Log.d(TAG, "lock is held");
                        } else {
                            Log.d(TAG, "lock is not held, acquire it");
                            mProximityWakeLock.acquire();
                        }
                    } else {
                        Log.d(TAG, "phone far from");
                        if (mProximityWakeLock.isHeld()) {
                            Log.d(TAG, "release lock");
                            mProximityWakeLock.setReferenceCounted(false);
                            mProximityWakeLock.release();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Proximity is only handled while chat audio is playing.
     *
     * @param event The sensor event.
     * @return true if it should continue to handle sensor event, otherwise
     * false.
     */
    public boolean shouldHandleProximity(SensorEvent event) {
        // Example: while a clip plays, a reading of 0 selects route 2 and a reading of 5 selects
        // route 1; either way the clip is replayed through the new route. When nothing plays, the
        // method returns false and changes nothing.
        boolean handle = true;
        float[] its = event.values;
        ChatAudioManager chatAudioManager = ChatAudioManager.getInstance(getApplicationContext());
        if (!chatAudioManager.isPlaying()) {
            handle = false;
        } else {
            if (its != null) {
                // More or equal 1 means far away from the proximity sensor
                // and less than 1 means near to it.
                if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                    if (its[0] < 1) {
                        Log.d(TAG, "phone nearby");
                        chatAudioManager.setAudioRoute(2);
                    } else {
                        Log.d(TAG, "phone far alway");
                        chatAudioManager.setAudioRoute(1);
                    }
                }
            }
            // Replay happens on every event while playing, including events whose sensor type is
            // not proximity.
            chatAudioManager.replay(this);
        }
        return handle;
    }

    public ChatMessageAdapter getChatAdapter() {
        return chatAdapter;
    }

    /**
     * Returns the input box set in onCreate; null before then.
     */
    public EditText getInputEditText() {
        if (mEditTextContent != null) {
            return mEditTextContent;
        }
        return null;
    }

    public Handler getUiHandler() {
        // Returns the ChatHandler, not uiHandler, so posted messages reach the mention and
        // group-notice cases.
        return weakHandler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName(ChatActivity.class.getSimpleName());

        setContentView(R.layout.edu_chat_detail);

        Log.d(TAG, "Chat Activity onCreate");
        getWindow().setSoftInputMode(515);

        Context appContext = getApplicationContext();

        // Shared image loader; its memory cache is kept for ImageUploadTask and released in
        // onDestroy.
        mCache = ImageLoader.getInstance(this);
        mImageCache = mCache.getMemoryCache();
        final ImageConfig config = new ImageConfig(appContext);
        config.setThumbnailUrl(FileStorage.getSmallDir(appContext));
        mCache.setConfig(config);

        final ChatTextHolder textHolder = new ChatTextHolder();
        AudioLoader audioCache = AudioLoader.getInstance(appContext);
        audioCache.setConfig(textHolder);

        // The host lookups run off the main thread and fill the config objects already handed to
        // the loaders once they complete.
        new Thread() {

            @Override
            public void run() {
                config.setUrlPrefix(ApiUrls.getContentHost());
                textHolder.setText(ApiUrls.getAttachmentUrl());
            }
        }.start();

        loadFromIntent(getIntent());

        ChatDataManager dataManager = ChatDataManager.getInstance();
        List<ShortMessage> messageList = null;

        // Looked up by sender and session id; null for a chat with no stored conversation, which
        // leaves the message list null.
        conversation = (ChatConversation) ChatConversationModel.getInstance(this).getConversation(
                chatFromEmail, chatEmail);
        if (conversation != null) {
            messageList = conversation.getMessages();
            if (messageList != null) {
                int size = messageList.size();
                if (size > 0) {
                    // 若草稿消息存在，则显示草稿消息
                    ShortMessage message = messageList.get(size - 1);
                    // The 0x40000000 bit of the flags marks a draft, as the code treats it here
                    // and clears it when sending.
                    if ((message.mFlags & 0x40000000L) != 0) {
                        mDraftMessage = message;
                    }
                }
            }
            dataManager.setChatSubject(conversation.getTitle());
        }

        chatRootLayout = (ChatResizeLayout) findViewById(R.id.chat_root);
        personInfoView = findViewById(R.id.person_info);
        listView = (PullRefreshListView) findViewById(R.id.list_view);
        chat_footer = (ChatFooter) findViewById(R.id.chat_footer);
        tvBoHaoView = personInfoView.findViewById(R.id.sms);
        tvGeRenHaoMa = (TextView) personInfoView.findViewById(R.id.accout_info);
        tvSendMessage = personInfoView.findViewById(R.id.dial);
        sendPicButton = findViewById(R.id.send_img);
        sendButton = findViewById(R.id.send_text);
        send_text_layout = findViewById(R.id.send_text_layout);
        mEditTextContent = (EditText) findViewById(R.id.chat_content);
        mInputLayout = findViewById(R.id.input_layout);
        mAudioKeyboardButton = (ImageButton) findViewById(R.id.keyboard_audio_switch);
        mChatAudioButton = (Button) findViewById(R.id.audio_button);
        mEmojiLayout = findViewById(R.id.emoji_layout);

        chatAdapter = new ChatMessageAdapter(this);
        listView.setAdapter(chatAdapter);

        // The adapter listens to the data manager, so setMessages and invalidate reach the list.
        dataManager.addListener(chatAdapter);
        dataManager.setMessages(messageList);
        dataManager.invalidate();

        if (conversation != null) {
            // Feeds canRefresh, which allows loading older messages only while the data manager
            // has more.
            dataManager.setHasMore(conversation.hasMore());
        }
        // Jumps to the newest message; with an empty list the position is -1.
        listView.setSelection(listView.getAdapter().getCount() - 1);

        // Both registrations make model changes call callback(); both are undone in onDestroy.
        ModelManager.getInstance(getApplicationContext()).registerCallback(this);
        ModelManager.getInstance(getApplicationContext()).getModel(ConversationType.Chat)
                .registerCallback(this);
        mEditTextContent.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text shows the picture button; any text swaps in the send button.
                if (TextUtils.isEmpty(s)) {
                    sendPicButton.setVisibility(View.VISIBLE);
                    send_text_layout.setVisibility(View.GONE);
                } else {
                    sendPicButton.setVisibility(View.GONE);
                    send_text_layout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The draft is restored after the watcher is attached, so a non-empty draft already shows
        // the send button.
        if (mDraftMessage != null && (mDraftMessage.mFlags & 0x40000000L) != 0) {
            String draft = mDraftMessage.mSnippet;
            mEditTextContent.setText(draft);
        }

        isInAudioInputMode = true;

        chatRootLayout.setKeyboardListener(this);

        sendButton.setOnClickListener(this);
        sendPicButton.setOnClickListener(this);
        mChatAudioButton.setOnTouchListener(this);
        mChatAudioButton.setOnLongClickListener(this);
        mAudioKeyboardButton.setOnClickListener(this);
        tvBoHaoView.setOnClickListener(this);
        tvSendMessage.setOnClickListener(this);
        listView.setRefreshListener(this);
        listView.setOnListTouchUpListener(this);

        mContactController = ContactController.getInstance(this);
        // Popup showing countdown, volume and cancel state while recording.
        mAudioRecordPopup = new RecordPopupWindow(this);

        mSensorManager = ((SensorManager) getApplicationContext().getSystemService(
                Context.SENSOR_SERVICE));

        // 监听距离变化
        mPowerManager = ((PowerManager) getApplicationContext().getSystemService(
                Context.POWER_SERVICE));

        // A device that rejects this wake lock type leaves the field null; every later use checks
        // for null.
        try {
            mProximityWakeLock = mPowerManager.newWakeLock(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
        } catch (IllegalArgumentException impossible) {
            mProximityWakeLock = null;
        }

        // MediaPlayer.create returns null when it fails; the start call in stopAudioRecording
        // catches that case.
        mMediaPlayer = MediaPlayer
                .create(getApplicationContext(), R.raw.edu_sent_message);

        // Phone-state and outgoing-call broadcasts go to CallStateReceiver until onDestroy
        // unregisters it.
        IntentFilter iFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        iFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        mCallStateReceiver = new CallStateReceiver();
        registerReceiver(mCallStateReceiver, iFilter);

        setTitleBarLeftResId(getApplicationContext().getResources().getColor(R.color.edu_new_msg_color));
    }

    private void loadFromIntent(Intent intent) {
        // Reads the two addresses and names; the sender comes either from a lookup of chatEmail or
        // from the intent's own sender fields.
        chatFromName = intent.getStringExtra("chat_from_name");
        chatFromEmail = intent.getStringExtra("chat_from_email");
        chatEmail = intent.getStringExtra("chat_email");
        chatPerson = intent.getStringExtra("chat_person");
        if (TextUtils.isEmpty(chatFromEmail)) {
            AccountSender sender = ContactController.getInstance(getApplicationContext())
                    .getSenderByEmail(chatEmail, true);
            Address address = null;
            if (sender != null) {
                address = sender.getAddress();
            }
            // No sender, or a sender whose status equals 2, marks the contact as disabled.
            isContactDisabled = (sender == null || 2 == sender.getStatus());
            if (address != null) {
                otherAddress = address.toString();
            }
        } else {
            // Example: sender email and name packed into one address string, used as-is in every
            // send.
            otherAddress = Address.pack(new Address[]{new Address(chatFromEmail, chatFromName)});
        }

        // Cleared first so a second intent through onNewIntent replaces the recipient instead of
        // adding to it.
        recipientList.clear();
        String recipient = Address.pack(new Address[]{new Address(chatEmail, chatPerson)});
        recipientList.add(recipient);

        // The session id is the bare address of the first packed sender, or null when no sender
        // address was found.
        ChatSendManager.getInstance(getApplicationContext()).setSessionId(
                otherAddress == null ? null : Address.unpackFirst(otherAddress).getAddress());
    }

    /**
     * @param isForeground 是否进入前台，若是，则默认不提醒
     */
    public void updateReminder(boolean isForeground) {
        // Foreground entry stores the current reminder setting (true when no conversation exists),
        // turns reminders off for this chat and cancels its notification; leaving restores the
        // stored value. Example: reminders on, resume stores true and writes false, pause writes
        // true again.
        ChatConversationModel model = (ChatConversationModel)
                ModelManager.getInstance(getApplicationContext()).getModel(ConversationType.Chat);
        if (isForeground) {
            saveReminder = conversation == null || conversation.isReminder();
        }
        boolean reminder = isForeground ? false : saveReminder;
        model.setReminder(chatFromEmail, chatEmail, reminder, false);
        if (isForeground) {
            // 进入前台时，取消通知消息
            int id = NotificationUtilities.getChatNotificationId(chatFromEmail, chatEmail);
            NotificationManager nm = (NotificationManager) getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(id);
        }
    }

    private void updateResumeState(boolean resumed) {
        // Writes only when the stored flag differs, avoiding repeated updates.
        if (conversation != null && conversation.isResume() != resumed) {
            conversation.setResume(resumed);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        mSensorManager.registerListener(
                this, mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        ConversationLoadTask task = new ConversationLoadTask();
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
            task.execute(chatEmail);
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chatEmail);
        }
        updateReminder(true);
        updateResumeState(true);
        updateUnreadTitle();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
        updateReminder(false);
        updateResumeState(false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            ChatAudioManager.getInstance(this).stopPlay(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");

        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> rti = am.getRunningTasks(1);
        Log.d(TAG, "running task componentName = " + rti.get(0).topActivity
                + ", current componentName = " + getComponentName());
        if (rti.get(0).topActivity.equals(getComponentName())) {
            Log.d(TAG, "equal so return");
        } else {
            // A null power manager ends the method before touching the lock or sensor.
            if (mPowerManager == null) {
                return;
            }
            if (mProximityWakeLock != null && mProximityWakeLock.isHeld()) {
                mProximityWakeLock.setReferenceCounted(false);
                mProximityWakeLock.release();
            }

            mSensorManager.unregisterListener(this); // 释放监听器，重要 只要页面转为不可见，则释放掉
        }
    }

    @Override
    public void onNextClick(View rightBtn) {
        super.onNextClick(rightBtn);
        if (isGroupChat) {
            // 显示讨论组详情
            AliEduController.getInstance(this).postEvent(
                    AliEduController.EventType.OPEN_GROUP_MEMBERS,
                    GroupMemberListActivity.VIEW_TYPE_CHOOSE,
                    mGroupViewModel);
        } else {
            // 传递人员详情
            Address[] addresses = Address.parse(otherAddress);
            if (addresses == null || addresses.length != 1) {
                ToastHelper.show("个人信息不完整");
                return;
            }
            // The first argument joins person and email with a semicolon; the last is the sender's
            // bare address.
            ChatDetailActivity.start(
                    this, chatPerson + ";" + chatEmail, chatPerson, addresses[0].getAddress());
        }
    }

    private void updateUnreadTitle() {
        // Shows the unread total over all conversations; 5 shows "消息(5)", and 99 or more, such as
        // 120, shows "消息(99+)" because the test is below 99.
        ModelManager mm = ModelManager.getInstance(getApplicationContext());
        int count = mm.getAllConversationUnreadCount();
        if (count > 0) {
            String countStr = count < 99 ? String.valueOf(count) : "99+";
            setTitleBarRightText("消息(" + countStr + ")");
        } else {
            setTitleBarRightText("消息");
        }
    }

    private void showPicOptionDialog() {
        // Dialog and adapter are built once and reused on later calls.
        if (mPicOptionDialog == null) {
            mPicOptionAdapter = new PicOptionAdapter(this);
            mPicOptionDialog = BaseDialogFragment.newInstance();
            mPicOptionDialog.setAdapter(mPicOptionAdapter);
        }
        mPicOptionDialog.show(getSupportFragmentManager(), "ChatActivity_dialog");
    }

    /**
     * List dialog of picture sources read from a string array; item 0 opens the gallery picker and
     * item 1 the camera.
     */
    public class PicOptionAdapter extends BaseDialogFragment.DialogListAdapter {
        private Context mContext;
        private String[] mList;

        public PicOptionAdapter(Context context) {
            if (context == null) {
                throw new RuntimeException("context can not be null");
            }
            mContext = context;
            mList = mContext.getResources().getStringArray(R.array.aliedu_notification_pic_op_list);
        }

        @Override
        public int getCount() {
            return mList == null ? 0 : mList.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView itemTv = (TextView) LayoutInflater.from(mContext).inflate(
                    R.layout.aliedu_fragment_base_dialog_item_1, parent, false);
            itemTv.setText(mList[position]);

            // The first item gets the top background, the last the bottom, others the middle; a
            // one-item list gets the top one since position 0 is checked first.
            itemTv.setBackgroundResource(position == 0 ? R.drawable.edu_item_top_selector : position == mList.length - 1 ?
                    R.drawable.edu_item_bottom_selector : R.drawable.edu_item_middle_selector);
            return itemTv;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent;
            mPicOptionDialog.dismiss();
            // Gallery: request code 30 with at most 9 pictures; the result returns URIs in
            // EXTRA_STREAM.
            if (position == 0) {
                intent = new Intent(ChatActivity.this, AttachmentPhotoListActivity.class);
                intent.putExtra("max_picture_threshold", true);
                // 设置跳转页面的标识
                intent.putExtra("send_pic", true);
                intent.putExtra("extra_max_select_count", 9);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                startActivityForResult(intent, 30);
                overridePendingTransition(R.anim.enter_bottom, R.anim.no_slide);
            } else if (position == 1) {
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File storage = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES);
                if (!storage.exists()) {
                    storage.mkdirs();
                }
                // Named by the current time in milliseconds in the public Pictures folder; the
                // camera writes here through EXTRA_OUTPUT and onActivityResult reads it back.
                mPhotoFile = new File(storage, System.currentTimeMillis() + ".jpg");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                startActivityForResult(intent, 31);
            }
        }
    }

    private void showAttachMenu(View anchorView) {
        // Kept in a field so onBackPressed can dismiss it; both items hide the keyboard before
        // starting the same gallery or camera requests as the dialog.
        final OperatePopup popup = new OperatePopup(this, anchorView);
        mActionPopup = popup;
        popup.addOperateItem(getResources().getString(R.string.aliedu_open_alibum),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popup.dismiss();
                        hideKeyboard();
                        Intent intent = new Intent(ChatActivity.this,
                                AttachmentPhotoListActivity.class);
                        intent.putExtra("max_picture_threshold", true);
                        // 设置跳转页面的标识
                        intent.putExtra("send_pic", true);
                        intent.putExtra("extra_max_select_count", 9);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        startActivityForResult(intent, 30);
                        overridePendingTransition(R.anim.enter_bottom, 0);
                    }
                });
        popup.addOperateItem(getResources().getString(R.string.aliedu_camera),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popup.dismiss();
                        hideKeyboard();
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        File storage = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES);
                        if (!storage.exists()) {
                            storage.mkdirs();
                        }
                        mPhotoFile = new File(storage, System.currentTimeMillis() + ".jpg");
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        startActivityForResult(intent, 31);
                    }
                });
        popup.show();
    }

    private void hideKeyboard() {
        // Hides the soft keyboard from whichever view has focus; with no focused view nothing
        // happens.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (inputManager.isActive()) {
            View localView = getCurrentFocus();
            if (localView != null) {
                inputManager.hideSoftInputFromWindow(
                        localView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 30 returns gallery URIs and request 31 a camera shot; both start ImageUploadTask
        // and scroll to the newest message.
        switch (requestCode) {
            case 30:
                /* 返回发送附件event */
                if (data != null) {
                    ArrayList<Uri> attUriList = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    // A missing or empty list starts no task.
                    if (attUriList != null && attUriList.size() > 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            new ImageUploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, attUriList);
                        } else {
                            new ImageUploadTask().execute(attUriList);
                        }

                        scrollToBottom();
                    }
                }
                break;
            case 31:
                if (resultCode == RESULT_OK) {
                    ArrayList<Uri> attUriList = new ArrayList<>();
                    // The camera writes to mPhotoFile through EXTRA_OUTPUT and may return no
                    // intent or no data URI. The file is then used once and forgotten. Otherwise
                    // the returned data URI is used.
                    if ((data == null || data.getData() == null) && mPhotoFile != null) {
                        attUriList.add(Uri.fromFile(mPhotoFile));
                        mPhotoFile = null;
                    } else if (data != null) {
                        attUriList.add(data.getData());
                    }

                    // Same executor choice as the gallery branch, so uploads can run alongside
                    // other tasks.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new ImageUploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, attUriList);
                    } else {
                        new ImageUploadTask().execute(attUriList);
                    }

                    scrollToBottom();
                }
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        loadFromIntent(intent);

        ChatDataManager dataManager = ChatDataManager.getInstance();
        List<ShortMessage> messageList = null;

        // The box is emptied before the lookup so text typed for the previous chat does not show
        // in the new one.
        mEditTextContent.setText("");
        conversation = (ChatConversation)
                ChatConversationModel.getInstance(this).getConversation(chatFromEmail, chatEmail);
        mDraftMessage = null;
        if (conversation != null) {
            messageList = conversation.getMessages();
            if (messageList != null) {
                int size = messageList.size();
                if (size > 0) {
                    // 若草稿消息存在，则显示草稿消息
                    ShortMessage message = messageList.get(size - 1);
                    if ((message.mFlags & 0x40000000L) != 0) {
                        mDraftMessage = message;
                    }
                }
            }
            dataManager.setChatSubject(conversation.getTitle());
        }

        dataManager.setMessages(messageList);
        dataManager.invalidate();

        if (conversation != null) {
            dataManager.setHasMore(conversation.hasMore());
        }
        listView.setSelection(listView.getAdapter().getCount() - 1);

        ConversationLoadTask task = new ConversationLoadTask();
        // Uses plain execute here, unlike onResume, which picks the thread pool on newer API
        // levels.
        task.execute(chatEmail);

        if (mDraftMessage != null && (mDraftMessage.mFlags & 0x40000000L) != 0) {
            String draft = mDraftMessage.mSnippet;
            mEditTextContent.setText(draft);
        }
    }

    private void stopAudioRecording(boolean shouldCancel) {
        // A true argument ends the recording and sends it unless the chat partner is the user;
        // false discards it through stopRecordingSafely. Callers pass true at the 60 second limit
        // and for releases below the cancel line.
        if (mAudioRecordPopup.isShowing()) {
            mAudioRecordPopup.dismiss();
        }

        mChatAudioButton.setText(R.string.edu_audio_normal);
        mChatAudioButton.setSelected(false);

        if (shouldCancel) {
            // The recording ends here, so the next release of the button is not taken for one.
            isRecording = false;
            if (ContactChatHelper.isNotSelf(this, chatEmail)) {
                ChatAudioManager.getInstance(this).sendRecord(otherAddress, recipientList, this);
                // Failures of the sent sound are swallowed, covering a player that was never
                // created or already released.
                try {
                    mMediaPlayer.start();
                } catch (IllegalStateException impossible) {
                } catch (NullPointerException impossible) {
                }
            }
        } else {
            stopRecordingSafely();
        }
    }

    /**
     * 取消正在进行的录音
     */
    private void stopRecordingSafely() {
        // Clearing the flag first makes a second call do nothing, so only one cancel reaches the
        // audio manager.
        if (isRecording) {
            isRecording = false;
            ChatAudioManager.getInstance(this).cancelRecord(this);
        }
    }

    private void dialNumber(String number) {
        // Opens the dialer with the number filled in; no call is placed without the user.
        Uri uri = Uri.parse("tel:" + number);
        Intent send = new Intent(Intent.ACTION_DIAL, uri);
        startActivity(send);
    }

    private void sendSms(String number) {
        // Opens a messaging app addressed to the number.
        Uri uri = Uri.parse("smsto:" + number);
        Intent send = new Intent(Intent.ACTION_SENDTO, uri);
        startActivity(send);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (conversation != null) {
            ChatConversationModel.getInstance(this).clearUnreadFlag(conversation);
        }

        ImageLoader2.release(this);
        // 图片内存缓存释放
        ImageCache.release(this);
        // Running upload tasks keep their own reference to the cache captured at creation.
        mImageCache = null;
        weakHandler.removeCallbacksAndMessages(null);
        ImageLoader.release(this);

        ModelManager.getInstance(getApplicationContext()).unregisterCallback(this);
        ModelManager.getInstance(getApplicationContext()).getModel(ConversationType.Chat)
                .unregisterCallback(this);

        String draft = mEditTextContent.getText().toString();
        ChatSendManager sendManager = ChatSendManager.getInstance(getApplicationContext());
        // Non-empty text becomes a new draft when none existed, or updates the existing one; empty
        // text deletes an existing draft, so at most one draft remains.
        if (!TextUtils.isEmpty(draft)) {
            if (mDraftMessage == null) {
                sendManager.sendTextMessage(draft, otherAddress, recipientList, true);
            } else {
                mDraftMessage.mSnippet = draft;
                sendManager.updateMessage(mDraftMessage);
            }
        } else if (mDraftMessage != null) {
            sendManager.deleteMessage(mDraftMessage);
        }
        chatAdapter.clearMessages();
        uiHandler.removeCallbacksAndMessages(null);

        AudioLoader audioCache = AudioLoader.getInstance(this);
        audioCache.release();

        if (mPowerManager != null) {
            if (mProximityWakeLock != null && mProximityWakeLock.isHeld()) {
                mProximityWakeLock.setReferenceCounted(false);
                mProximityWakeLock.release();
            }

            mSensorManager.unregisterListener(this); // 释放监听器，重要 只要页面转为不可见，则释放掉
        }

        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        ChatDataManager.getInstance().removeListener(chatAdapter);

        ChatAudioManager.getInstance(this).stopPlay(null);
        unregisterReceiver(mCallStateReceiver);
    }

    @Override
    public void onLayoutStateChanged(int inputMode) {
        // Stored for onTouchUp and passed to the footer so it can match the keyboard or emoji
        // state.
        keyboardState = inputMode;
        Log.d(TAG, "mKeyboardState = " + keyboardState);
        chat_footer.setInputMode(keyboardState);

    }

    @Override
    public void onKeyboardResized(int dy, int inputMode) {
        // Lets the footer move the emoji panel as the keyboard resizes the layout.
        chat_footer.updateEmojiOnScroll(dy, inputMode);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        switch (id) {
            case R.id.keyboard_audio_switch:
                toggleInputMode();
                break;
            case R.id.send_img:
                if (ContactChatHelper.isNotSelf(this, chatEmail)) {
                    hideKeyboard();
                    showAttachMenu(view);
                }
                break;
            case R.id.send_text:
                if (ContactChatHelper.isNotSelf(this, chatEmail)) {
                    String chat = mEditTextContent.getText().toString();
                    if (!TextUtils.isEmpty(chat)) {
                        ChatSendManager sendManager = ChatSendManager.getInstance(
                                getApplicationContext());
                        // An existing draft is turned into the sent message by clearing its draft
                        // bit and refreshing its text and time, so no separate draft is left
                        // behind.
                        if (mDraftMessage != null) {
                            mDraftMessage.mFlags &= ~0x40000000L;
                            mDraftMessage.mSnippet = chat;
                            mDraftMessage.mTimeStamp = System.currentTimeMillis();
                            sendManager.sendMessage(mDraftMessage, null);
                            mDraftMessage = null;
                        } else {
                            sendManager.sendText(chat, otherAddress, recipientList);
                        }
                        // Clearing the box also swaps the picture button back in through the text
                        // watcher.
                        mEditTextContent.setText("");
                        scrollToBottom();
                    }
                }
                break;
            case R.id.sms:
                // The number comes from the phone row filled by the title refresh for contacts.
                sendSms(tvGeRenHaoMa.getText().toString());
                break;
            case R.id.dial:
                dialNumber(tvGeRenHaoMa.getText().toString());
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.audio_button:
                ChatAudioManager.getInstance(this).startRecord(this);
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * 跳转到共享相册
     */
    @Override
    public void onLeftNextClick(View view) {
        // Opens the group's shared album; an invalid group shows a toast instead.
        super.onLeftNextClick(view);
        if (isGroupInvalid()) {
            return;
        }
        AlbumListActivity.start(
                this,
                mGroupViewModel.getId(),
                mGroupViewModel.getServerId());
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        int id = view.getId();
        Log.d(TAG, "motionevent action = " + action);
        touchRawY = event.getRawY();
        switch (action) {
            case MotionEvent.ACTION_UP:
                if (R.id.audio_button == id) {
                    mChatAudioButton.setText(R.string.edu_audio_normal);
                    // Released before recording started: a selected button means the press was too
                    // short, so a toast is shown and nothing is kept.
                    if (!isRecording) {
                        if (view.isSelected()) {
                            // 停止
                            Toast.makeText(getApplicationContext(), "录音时间太短",
                                    Toast.LENGTH_SHORT).show();
                            stopAudioRecording(false);
                        }
                        break;
                    }
                    int[] point = new int[2];
                    mAudioRecordPopup.computeAnchorOffset(point);
                    // Example: anchor top at Y 800, release at 750 counts as cancel and discards;
                    // release at 900 sends.
                    boolean shouldCancel = touchRawY <= point[1];
                    Log.d(TAG, "point[1] = " + point[1] + ", Y = " + touchRawY);
                    stopAudioRecording(!shouldCancel);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (R.id.audio_button == id) {
                    int[] point = new int[2];
                    mAudioRecordPopup.computeAnchorOffset(point);
                    // Above or at the anchor line the popup shows cancel mode and the button asks
                    // the user to release.
                    boolean cancel = touchRawY <= point[1];
                    Log.d(TAG, "point[1] = " + point[1] + ", Y = " + touchRawY);
                    mAudioRecordPopup.setCancelMode(cancel);
                    mChatAudioButton.setText(cancel ? R.string.edu_audio_pop_release
                            : R.string.edu_audio_pressed);
                }
                break;
            default:
                break;
        }

        return false;
    }

    public void toggleInputMode() {
        // Flips between the text layout and the record button; switching to text focuses the box
        // and toggles the keyboard, switching to voice hides the emoji panel and keyboard.
        isInAudioInputMode = !isInAudioInputMode;
        // 输入法
        mInputLayout.setVisibility(isInAudioInputMode ? View.VISIBLE : View.GONE);
        // 录音按钮
        mChatAudioButton.setVisibility(isInAudioInputMode ? View.GONE : View.VISIBLE);
        // 切换按钮
        mAudioKeyboardButton.setImageResource(isInAudioInputMode ?
                R.drawable.edu_audio_selector : R.drawable.edu_keyboard_selector);
        InputMethodManager inputManager = (InputMethodManager) getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (isInAudioInputMode) {
            mEditTextContent.requestFocus();
            inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            if (mEmojiLayout.getVisibility() == View.VISIBLE) {
                mEmojiLayout.setVisibility(View.GONE);
            }
            inputManager.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), 0);
        }
    }

    @Override
    public void onRecordStart() {
        mChatAudioButton.setSelected(true);
        mAudioRecordPopup.showAt(getWindow().getDecorView());
        isRecording = true;
        Vibrator vibrator = (Vibrator) getApplicationContext()
                .getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50);
        mChatAudioButton.setText(R.string.edu_audio_pressed);
    }

    @Override
    public void onDuration(int durationInSeconds) {
        if (mAudioRecordPopup.isShowing()) {
            mAudioRecordPopup.setCountdown(60 - durationInSeconds);
        }
        if (durationInSeconds >= 60) {
            stopAudioRecording(true);
        }
    }

    @Override
    public void onAmplitude(double amplitude) {
        if (mAudioRecordPopup.isShowing()) {
            mAudioRecordPopup.setVolume(amplitude);
        }
    }

    @Override
    public void onRecordStop() {
    }

    @Override
    public void onRecordError() {
        stopAudioRecording(false);
    }

    @Override
    public void onPlayStart(String audioUri) {
        chatAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPlayStop() {
        chatAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPlayComplete(String audioUri, MediaPlayer mp) {
        Log.d(TAG, "chatActivity play complete");
        PlayListenerFactory.createPlayListener(this).onPlayComplete(audioUri, mp);
    }

    @Override
    public void callback() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    updateUnreadTitle();

                    // For a chat that had no conversation yet, the lookup repeats on each callback
                    // until one appears, then its messages are loaded.
                    if (conversation == null) {
                        conversation = (ChatConversation) ChatConversationModel
                                .getInstance(ChatActivity.this).getConversation(chatFromEmail,
                                        chatEmail);
                        if (conversation != null) {
                            updateResumeState(mResumed);
                            List<ShortMessage> msgList = conversation.getMessages();

                            if (chatAdapter == null) {
                                Log.v("chatadaper", "chatadapter=null");
                            } else {
                                Log.v("chatadaper", "chatadapter= not null");
                            }
                            if (msgList == null) {
                                Log.v("chatadaper", "chatadapterlist=null");
                            } else {
                                Log.v("chatadaper", "chatadapterlist= not null");
                            }
                            ChatDataManager.getInstance().setMessages(msgList);
                        }
                    } else {
                        ChatConversation mCurrentConversation = (ChatConversation) ChatConversationModel
                                .getInstance(ChatActivity.this).getConversation(chatFromEmail,
                                        chatEmail);
                        // The conversation is gone once its last message is deleted; the list
                        // then empties.
                        List<ShortMessage> msgList = mCurrentConversation == null ? null
                                : mCurrentConversation.getMessages();
                        updateResumeState(mResumed);
                        ChatDataManager dataManager = ChatDataManager.getInstance();
                        // The subject comes from the conversation held since it was first found,
                        // while the list comes from the fresh lookup.
                        dataManager.setChatSubject(conversation.getTitle());
                        dataManager.setMessages(msgList);
                    }
                } catch (Exception e) {
                    LogUtil.log(TAG, "callback runOnUiThread exception=" + e.toString());
                }
            }
        });
    }

    private boolean isGroupInvalid() {
        // Missing, deleted or not-joined groups show a toast and return true.
        if (mGroupViewModel == null
                || mGroupViewModel.isDelete()
                || !mGroupViewModel.isJoin()) {
            ToastHelper.show(getString(R.string.edu_group_not_exist));
            return true;
        }
        return false;
    }

    /**
     * 定位到列表的末行
     */
    private void scrollToBottom() {
        // Moves the list to its last row, as onCreate does after loading.
        if (listView != null) {
            listView.setSelection(listView.getAdapter().getCount() - 1);
        }
    }

    @Override
    public void onBackPressed() {
        if (mActionPopup != null && mActionPopup.isShowing()) {
            mActionPopup.dismiss();
            return;
        }

        if (chat_footer.hideEmojiLayout()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean canSlide(float x, float y) {
        return !FileTypeUtils.isPointInView(chat_footer, x, y);
    }

    /**
     * Static, holding the activity only through a weak reference; types A and B only trigger the
     * refresh at the end.
     */
    public static class ChatHandler extends Handler {

        public static final int MSG_TYPE_A = 1;

        public static final int MSG_TYPE_B = 2;

        public static final int MSG_NOT_IN_GROUP = 3;
        public static final int MSG_MENTION = 4;

        private WeakReference<ChatActivity> activityRef = null;

        public ChatHandler(ChatActivity activity) {
            activityRef = new WeakReference<ChatActivity>(
                    (ChatActivity) activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Shows the not-in-group notice with a long toast.
                case MSG_NOT_IN_GROUP:
                    Log.d("xxx", "toast");
                    Toast.makeText(activityRef.get().getApplicationContext(),
                            activityRef.get().getApplicationContext().getResources()
                                    .getString(R.string.not_in_group), Toast.LENGTH_LONG).show();
                    break;
                // Group chats only: appends "@name " unless it is already present. Example: "hi"
                // with sender X becomes "hi @X ", an empty box becomes "@X ", and "hi " becomes
                // "hi @X ".
                case MSG_MENTION:
                    if (activityRef.get().isGroupChat) {
                        EditText editText;
                        Object object = msg.obj;
                        ShortMessage message = (ShortMessage) object;
                        editText = activityRef.get().getInputEditText();
                        String text = editText.getText().toString();
                        String toMention = "@" + message.mFromName;
                        if (!text.contains(toMention)) {
                            if (text.length() == 0) {
                                editText.setText(toMention + " ");
                            } else if (text.lastIndexOf(" ") == editText.length() - 1) {
                                editText.setText(text + toMention + " ");
                            } else {
                                editText.setText(text + " " + toMention + " ");
                            }
                        }
                        // Cursor to the end, then focus and keyboard so typing continues after the
                        // mention.
                        editText.setSelection(editText.length());
                        editText.requestFocus();
                        activityRef.get().showSoftInput(editText);
                    }
                    break;
                default:
                    break;
            }
            /* 调用notifyDataSetChanged()来刷新界面 */
            activityRef.get().getChatAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Check the requirement before we load more chats.
     *
     * @return true if requirement is met, otherwise false.
     */
    @Override
    public boolean canRefresh() {
        // no chat even first page
        if (chatAdapter.getCount() <= 0) {
            return false;
        }
        return ChatDataManager.getInstance().hasMore();
    }

    @Override
    public void onRefresh() {
        new Thread() {
            @Override
            public void run() {
                final String email = chatFromEmail;
                final String folder = chatEmail;
                StringBuilder builder = new StringBuilder(folder);
                // Group chats use the session id alone; one-to-one chats append a slash and the
                // sender email.
                if (!isGroupChat) {
                    builder.append("/");
                    builder.append(email);
                }
                // With no oldest item the refresh simply stops.
                final ShortMessage oldest = (ShortMessage) chatAdapter.getItem(0);
                if (oldest != null) {
                    MoreChatLoader.getInstance(getApplicationContext()).loadMoreChats(
                            builder.toString(), oldest.mServerId, new MoreChatLoader.ILoader() {
                                @Override
                                public void onLoaded(final List<ShortMessage> list,
                                                     final boolean hasMore) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // When no relative time separates the newest loaded
                                            // message from the old oldest one, the row's time
                                            // label height is added to the offset; 48 is used if
                                            // that lookup throws.
                                            int relativeHeight = 0;
                                            int count = list.size();
                                            if (count > 0) {
                                                long current = list.get(count - 1).mTimeStamp;
                                                long oldestTime = oldest.mTimeStamp;
                                                String relativeTime = TimeUtil
                                                        .formatRelativeTime(getApplicationContext(),
                                                                current, oldestTime, 1);
                                                if (TextUtils.isEmpty(relativeTime)) {
                                                    View intactTimeView = listView.getChildAt(
                                                            1);
                                                    relativeHeight = 48;
                                                    try {
                                                        relativeHeight = intactTimeView.findViewById(
                                                                R.id.time_view)
                                                                .getMeasuredHeight();
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            }

                                            // hasMore is stored in both places because canRefresh
                                            // reads the data manager.
                                            if (conversation != null) {
                                                conversation.setHasMore(hasMore);
                                            }
                                            ChatDataManager.getInstance().setHasMore(hasMore);
                                            int firstPosition = listView
                                                    .getFirstVisiblePosition();
                                            Log.d("PullRefreshListView",
                                                    "firstVisibleItem = " + firstPosition);
                                            Log.d("PullRefreshListView",
                                                    "header view height = " + listView
                                                            .getHeaderViewHeight());
                                            Log.d("PullRefreshListView", "timeHeight = "
                                                    + relativeHeight);
                                            // Offset from the list top: header height plus any
                                            // time label height.
                                            int top = relativeHeight + listView.getHeaderViewHeight();

                                            ChatDataManager.getInstance()
                                                    .insertMessages(0, list, false);
                                            if (count > 0) {
                                                chatAdapter.insertMessages(0, list);
                                                chatAdapter.notifyDataSetChanged();
                                            }

                                            // Passing true when nothing was loaded tells the list
                                            // no more data came.
                                            listView.stopRefresh(count <= 0);
                                            if (count > 0) {
                                                int headerCount = listView.getHeaderViewsCount();
                                                // Example: first visible 0, 20 loaded, 1 header
                                                // gives position 21, so the row seen before loading
                                                // stays on screen.
                                                listView.setSelectionFromTop(
                                                        firstPosition + count + headerCount, top);
                                            }
                                        }
                                    });

                                }

                                @Override
                                public void onError(final String errorMessage) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!TextUtils.isEmpty(errorMessage)) {
                                                Toast.makeText(getApplicationContext(),
                                                        errorMessage,
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                            listView.stopRefresh(true);
                                        }
                                    });
                                }
                            });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listView.stopRefresh(true);
                        }
                    });
                }

            }
        }.start();
    }
}
