/*
 * Shows one notification. onCreate reads the id and from extras and looks the message up among the
 * current role's notifications. It puts SendNotificationDetailFragment or
 * ReceiveNotificationDetailFragment into info_frame, and finishes instead when the extras are bad
 * or no message matches. It also configures the shared NotificationImageLoader, which onDestroy
 * releases. Keyboard changes, the title button and back presses are passed to the content
 * fragment, emoji picker clicks edit the chat_content field, and canSlide keeps swipe-back off the
 * image strip and chat input.
 */
package com.alibaba.aliedu.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.FileTypeUtils;
import com.alibaba.aliedu.chat.config.ImageConfig;
import com.alibaba.aliedu.chat.util.FileStorage;
import com.alibaba.aliedu.chat.view.ChatResizeLayout;
import com.alibaba.aliedu.connect.ApiUrls;
import com.alibaba.aliedu.emoji.Emojicon;
import com.alibaba.aliedu.emojicon.EmojiconGridFragment;
import com.alibaba.aliedu.emojicon.EmojiconsFragment;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.modle.NotificationMessage;
import com.alibaba.aliedu.modle.NotificationModel;
import com.alibaba.aliedu.notification.detail.NotificationImageLoader;
import com.alibaba.aliedu.notification.detail.ReceiveNotificationDetailFragment;
import com.alibaba.aliedu.notification.detail.SendNotificationDetailFragment;
import com.alibaba.aliedu.view.HorizontalListView;

public class NotificationDetailActivity extends BaseFragmentActivity implements
        ChatResizeLayout.OnKeyboardListener, EmojiconGridFragment.OnEmojiconBackspaceClickedListener {

    public static final String EXTRA_ID = "id";
    public static final String EXTRA_FROM = "from";
    
    /**
     * EXTRA_FROM must be FROM_RECEIVE or FROM_SEND; FROM_NONE, the default when the extra is
     * missing, makes onCreate finish.
     */
    public static final int FROM_NONE = 0;
    public static final int FROM_RECEIVE = 1;
    public static final int FROM_SEND = 2;

    /**
     * Margins in dp, converted to pixels by density in canSlide and passed to
     * isPointInViewWithMargin; at density 2 they are 40 and 10 px.
     */
    private static final int TOUCH_MARGIN_X_DP = 20;
    private static final int TOUCH_MARGIN_Y_DP = 5;
    
    private BaseFragment contentFragment;
    private FragmentManager fragmentManager;
    private NotificationImageLoader imageLoader;
    private ChatResizeLayout rootLayout;
    private NotificationModel notificationModel;
    
    public static void start(Context context, Intent intent) {
        // The class is set on the caller's intent, so extras already on it, such as EXTRA_ID and
        // EXTRA_FROM, are kept.
        intent.setClass(context, NotificationDetailActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName(NotificationDetailActivity.class.getSimpleName());
        setContentView(R.layout.aliedu_view_notification_detail);

        rootLayout = (ChatResizeLayout) findViewById(R.id.layout_root);
        rootLayout.setKeyboardListener(this);

        Intent intent = getIntent();
        final String id = intent.getStringExtra(EXTRA_ID);
        final int from = intent.getIntExtra(EXTRA_FROM, FROM_NONE);
        // Returning right after finish skips the model lookup and fragment setup, so
        // contentFragment stays null on this path.
        if (TextUtils.isEmpty(id) || (from != FROM_RECEIVE && from != FROM_SEND)) {
            finish();
            return;
        }

        notificationModel = ModelManager.getInstance(this).getNotificationModel();
        // Only the current role's notifications are searched, so an id from another role also ends
        // in finish.
        NotificationMessage msg = notificationModel.getCurrentRoleNotificationMessageByNotificationId(id);
        if (msg == null) {
            finish();
            return;
        }

        if (from == FROM_SEND) {
            contentFragment = SendNotificationDetailFragment.newInstance(msg);
        }
        else {
            contentFragment = ReceiveNotificationDetailFragment.newInstance(msg);
        }
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.info_frame, contentFragment);
        transaction.commit();

        // -1 leaves the back and next texts blank, so only the title shows.
        setTitleIds(-1, R.string.aliedu_notification_detail_title, -1);

        imageLoader = NotificationImageLoader.getInstance(this);
        final Context context = getApplicationContext();
        final ImageConfig config = new ImageConfig(context);
        config.setThumbnailType(2);
        config.setThumbnailUrl(FileStorage.getSmallDir(context));
        // Thumbnail width and height come from dimension resources.
        int containerWidth = getResources().getDimensionPixelSize(R.dimen.edu_notification_img_width);
        config.setHeight(getResources().getDimensionPixelSize(R.dimen.edu_notification_img_height));
        config.setWidth(containerWidth);
        imageLoader.setConfig(config);
        new Thread() {
            @Override
            public void run() {
                // ApiUrls.getContentHost is called off the main thread, and its result is stored
                // on the config object that was passed to the loader.
                config.setUrlPrefix(ApiUrls.getContentHost());
            }
        }.start();
    }

    @Override
    public void onNextClick(View view) {
        contentFragment.onNextClick();
    }

    @Override
    public boolean canSlide(float x, float y) {
        float density = getApplicationContext().getResources().getDisplayMetrics().density;
        HorizontalListView list = (HorizontalListView) findViewById(R.id.horizon_list);
        // Swipe-back is refused when isPointInViewWithMargin places the touch in the image list
        // with these margins and the list is scrollable. Otherwise it is refused only when
        // isPointInView places the touch in chat_input, and allowed when chat_input is absent.
        if (!(list != null && FileTypeUtils.isPointInViewWithMargin(list,
                (int) (TOUCH_MARGIN_X_DP * density), (int) (TOUCH_MARGIN_Y_DP * density), x, y)
                && FileTypeUtils.isListScrollable(list))) {
            View chatInput = findViewById(R.id.chat_input);
            return chatInput == null || !FileTypeUtils.isPointInView(chatInput, x, y);
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with getInstance in onCreate.
        NotificationImageLoader.release(this);
    }

    @Override
    public void onLayoutStateChanged(int oldState) {
        contentFragment.onLayoutStateChanged(oldState);
    }

    @Override
    public void onKeyboardResized(int oldValue, int newValue) {
        contentFragment.onKeyboardResized(oldValue, newValue);
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        // Both emoji callbacks act on the chat_content field found under rootLayout.
        EmojiconsFragment.backspace((EditText) rootLayout.findViewById(R.id.chat_content));
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input((EditText) rootLayout.findViewById(R.id.chat_content), emojicon);
    }

    @Override
    public void onBackPressed() {
        // The fragment can block back; when allowed, this transition is set after
        // super.onBackPressed, so it replaces the one set there.
        if (contentFragment.isBackAllowed()) {
            super.onBackPressed();
            overridePendingTransition(R.anim.no_slide, R.anim.slide_left_exit);
        }
    }

}
