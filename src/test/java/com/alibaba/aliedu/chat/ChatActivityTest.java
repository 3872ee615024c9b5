/*
 * Robolectric tests that drive the chat screens against a LocalServer, which is started in setUp
 * and stopped in tearDown. A typical test signs in through logIn, which sets current. It then
 * posts an OPEN_CHAT event from current and builds the ChatActivity whose intent was started,
 * after giving the task list a top activity. It acts on views and then polls two places until a
 * time limit: the screen's adapter, through waitForListText and statusOf, and the recipient's chat
 * folder on the server, fetched with that user's phone number as token. The other users' clients
 * are played by posting items/update and multipart uploads directly with their tokens. syncChats
 * starts the push engine and keeps it in push, so that tearDown can destroy it.
 */
package com.alibaba.aliedu.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.CompoundButton;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.connect.ApiUrls;
import com.alibaba.aliedu.AliEduController;
import com.alibaba.aliedu.activity.HomePageActivity;
import com.alibaba.aliedu.attachment.photo.AttachmentPhotoListActivity;
import com.alibaba.aliedu.activity.ImagePreviewActivity;
import com.alibaba.aliedu.activity.Welcome;
import com.alibaba.aliedu.activity.contacts.GroupChatListActivity;
import com.alibaba.aliedu.activity.contacts.GroupContactSelectionActivity;
import com.alibaba.aliedu.chat.activity.ChatDetailActivity;
import com.alibaba.aliedu.chat.audio.ChatAudioManager;
import com.alibaba.aliedu.chat.util.FileStorage;
import com.alibaba.aliedu.chat.voicetranstext.VoiceTransTextUI;
import com.alibaba.aliedu.chat.activity.ChatActivity;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.model.Group;
import com.alibaba.aliedu.contacts.model.GroupViewModel;
import com.alibaba.aliedu.view.ContactListView;
import com.alibaba.aliedu.chat.event.TextMessageLongClick;
import com.alibaba.aliedu.AppStateReset;
import com.alibaba.aliedu.AppTestSupport;
import com.alibaba.aliedu.localserver.LocalServer;
import com.alibaba.aliedu.menu.MenuDialog;
import com.alibaba.aliedu.menu.MenuItem2;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.model.ChatConversationModel;
import com.alibaba.aliedu.modle.model.conversation.AbsConversation;
import com.alibaba.aliedu.push.MailPushService;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Chats between the seeded accounts on the local server: 王老师 opens the chat with 李老师
 * (the event her contact card posts) and sends a text, which shows in the list and reaches 李老师's chat folder on the
 * server; an empty text is not sent; a text left in the input comes back as a draft. Also the group chat from the
 * group list, images and voices both ways, a failed text deleted for good, paging back by pulling the list down,
 * the chat detail screen, and the chat notification's way in through Welcome and the home screen. (李老师's side is
 * her client's requests to the server.)
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * Used as a JUnit rule. tearDown also calls AppStateReset.reset() itself, after the server has
     * stopped.
     */
    @Rule
    public final AppStateReset appState = new AppStateReset();
    /**
     * Each user's phone number is also the access token that serverChat, post and upload send for
     * that user.
     */
    private static final String WANG_PHONE = "13800000001";
    private static final String WANG_PASSWORD = "wang1234";
    private static final String WANG_EMAIL = "wanglaoshi@hope-school.example";
    private static final String LI_PHONE = "13800000002";
    private static final String LI_EMAIL = "lilaoshi@hope-school.example";
    private static final String ZHANG_PHONE = "13900000001";
    private static final String LIU_PHONE = "13900000002";
    /**
     * The group list is searched for this mail, and the opened chat's chat_email must equal it.
     */
    private static final String GROUP_EMAIL = "group5001@hope-school.example";

    /**
     * A new server for each test. The failed-send tests stop and restart it partway through.
     */
    private LocalServer server;
    /**
     * Stays null unless syncChats ran. tearDown destroys it only when it is set.
     */
    private ServiceController<MailPushService> push;
    /** The screen the next one is opened from, as in the app. */
    private Activity current;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        // Receives the application context before any screen is built in the test.
        ChatSingletons.reset(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Null in tests that never called syncChats.
        if (push != null) {
            push.destroy();
        }
        server.stop();
        AppStateReset.reset();
    }

    /**
     * Checks both ends of a send. The sender's adapter must list the text, and the recipient's
     * folder, read with LI_PHONE's token, must contain it. Each side is polled for up to 20 s.
     */
    @Test
    public void textSentReachesListAndServer() throws Exception {
        logIn();
        ActivityController<ChatActivity> chat = openChatFromContactCard();

        String text = "明天的家长会改到下午三点。";
        send(chat.get(), text);

        assertTrue("the text is not in the chat list", waitForListText(chat.get(), text, 20000));
        assertTrue("the server did not get the text", waitForServerChat(LI_PHONE, text, 20000));
    }

    @Test
    public void emptyTextIsNotSent() throws Exception {
        logIn();
        ActivityController<ChatActivity> chat = openChatFromContactCard();
        // Two baselines are taken: the list count and the whole server reply. A text that was
        // never sent leaves both unchanged, so the later reply must equal this one exactly.
        int before = chatAdapter(chat.get()).getCount();
        String serverBefore = serverChat(LI_PHONE);

        send(chat.get(), "");
        // A fixed second of idling gives a send, if one happened, time to show before the
        // comparison.
        idle(1000);

        assertEquals(before, chatAdapter(chat.get()).getCount());
        assertEquals(serverBefore, serverChat(LI_PHONE));
    }

    @Test
    public void draftComesBackWhenTheChatIsReopened() throws Exception {
        logIn();
        ActivityController<ChatActivity> chat = openChatFromContactCard();
        // The same intent is kept, so the rebuilt screen opens the same conversation.
        Intent intent = chat.get().getIntent();
        String draft = "草稿：下周一交作业";
        input(chat.get()).setText(draft);
        // The full pause, stop and destroy path is run, then 2 s of idling so the draft is stored
        // before the screen is rebuilt.
        chat.pause().stop().destroy();
        idle(2000);

        ActivityController<ChatActivity> again = Robolectric.buildActivity(ChatActivity.class, intent);
        keepTopTask(again.get());
        again.setup();
        idle(500);
        // The reopened input must hold the draft text exactly.
        assertEquals(draft, input(again.get()).getText().toString());
        // a draft is kept, not sent
        assertFalse(serverChatContains(LI_PHONE, draft));
    }

    @Test
    public void aListArrivingAfterTheChatClearedItsMessagesIsTaken() {
        // onDestroy clears the list before it saves the draft, whose change can still arrive
        ChatMessageAdapter adapter = new ChatMessageAdapter(RuntimeEnvironment.getApplication());
        // The adapter is cleared first and then given a change of type 2 carrying one message. It
        // must count that message, so the expected size is 1 and not 0.
        adapter.clearMessages();
        List<ShortMessage> messages = new ArrayList<ShortMessage>();
        messages.add(new ShortMessage());
        adapter.onDataChanged(2, messages);
        assertEquals(1, adapter.getCount());
    }


    @Test
    public void longClickMenuCopiesAndDeletesAText() throws Exception {
        logIn();
        ActivityController<ChatActivity> chat = openChatFromContactCard();
        String text = "请带好水彩笔";
        send(chat.get(), text);
        assertTrue(waitForListText(chat.get(), text, 20000));
        assertTrue(waitForServerChat(LI_PHONE, text, 20000));

        // copy
        MenuDialog menu = longClickText(chat.get(), text);
        // Menu item 3 is the copy entry. onMenuItemClick is called directly with the dialog
        // returned by the long click.
        new TextMessageLongClick().onMenuItemClick(new MenuItem2(3, "复制", true), menu);
        // The clipboard is read as the android.text ClipboardManager type and its text is compared
        // with the sent text.
        android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getText().toString());

        // delete
        menu = longClickText(chat.get(), text);
        // Item 2 deletes. Once the message has left the adapter, statusOf returns -1, which is
        // what waitForListTextGone waits for.
        new TextMessageLongClick().onMenuItemClick(new MenuItem2(2, "删除", true), menu);
        assertTrue("the text is still listed", waitForListTextGone(chat.get(), text, 10000));
    }

    @Test
    public void failedTextIsSentAgainFromItsRow() throws Exception {
        logIn();
        ActivityController<ChatActivity> chat = openChatFromContactCard();
        // Stopping the server after the chat is open makes the next send fail, while the app's API
        // host still points at this machine.
        server.stop();
        // while it is down the app still sends to this machine, where nothing answers
        assertEquals(server.getBaseUrl(), ApiUrls.getApiHost());
        String text = "周五不上课";
        send(chat.get(), text);
        // Status 4 is what this test treats as the failed row. It is polled every 50 ms for up to
        // 30 s.
        assertTrue("no failed row", waitForStatus(chat.get(), text, 4, 30000));

        // the server is back with what it held; the signed-in app goes on with its token
        server.restart();
        // The row is built from the adapter's current item after the restart. Its send_status view
        // opens the dialog that offers resend.
        View row = rowOf(chat.get(), text);
        row.findViewById(R.id.send_status).performClick();
        idle(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no resend dialog", dialog);
        dialog.findViewById(R.id.resend).performClick();

        assertTrue("the server did not get the text", waitForServerChat(LI_PHONE, text, 30000));
        // After the server has the text, the row must reach status 1.
        assertTrue(waitForStatus(chat.get(), text, 1, 20000));
    }

    @Test
    public void failedTextDeletedFromItsRowIsGoneAfterTheNextSignIn() throws Exception {
        logIn();
        ActivityController<ChatActivity> chat = openChatFromContactCard();
        server.stop();
        String text = "这条不发了";
        send(chat.get(), text);
        assertTrue("no failed row", waitForStatus(chat.get(), text, 4, 30000));
        // The same dialog also offers delete, which has to remove the row from the adapter.
        rowOf(chat.get(), text).findViewById(R.id.send_status).performClick();
        idle(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        assertTrue("the text is still listed", waitForListTextGone(chat.get(), text, 10000));
        // The screen is torn down before signing in again, so the next chat is a new ChatActivity.
        chat.pause().stop().destroy();

        // signed in again on the login screen, which builds the chats from the stored messages
        // (signing out in the settings drops the account's messages altogether)
        server.restart();
        // logIn builds a new home screen and replaces current, so the next chat event is posted
        // from it.
        logIn();
        chat = openChatFromContactCard();
        idle(1000);
        // -1 means no listed message has this text, so the deletion held across the new sign-in.
        assertEquals(-1, statusOf(chat.get(), text));
    }

    @Test
    public void groupChatFromTheGroupListReachesMembersAndWarnsALeaver() throws Exception {
        logIn();
        // The group list fills asynchronously. The loop rescans it every 200 ms for up to 20 s,
        // and keeps the last row whose group mail equals GROUP_EMAIL.
        GroupChatListActivity groups = Robolectric.buildActivity(GroupChatListActivity.class).setup().get();
        ListView list = ((ContactListView) groups.findViewById(R.id.contact_listview)).getListView();
        int position = -1;
        long end = System.currentTimeMillis() + 20000;
        while (position < 0 && System.currentTimeMillis() < end) {
            idle(200);
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (GROUP_EMAIL.equals(((GroupViewModel) list.getAdapter().getItem(i)).getGroupMail())) {
                    position = i;
                }
            }
        }
        assertTrue("the group is not listed", position >= 0);
        // Earlier started activities are cleared, so openStartedChat picks up the one this item
        // click starts.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        list.performItemClick(null, position, 0);
        ActivityController<ChatActivity> chat = openStartedChat(GROUP_EMAIL);

        String text = "周三下午开家长会";
        send(chat.get(), text);
        assertTrue(waitForListText(chat.get(), text, 20000));
        // Only the first check waits. Once ZHANG has the text, LIU's folder must have it too and
        // LI's must not, because LI is not a member.
        assertTrue("a member did not get it", waitForServerChat(ZHANG_PHONE, text, 20000));
        assertTrue("a member did not get it", serverChatContains(LIU_PHONE, text));
        assertFalse("a non-member got it", serverChatContains(LI_PHONE, text));
        // The toast text is also the failure message, so a failing run shows what was toasted.
        assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()),
                "你已经不是该群的成员, 不能发送消息".equals(ShadowToast.getTextOfLatestToast()));
        chat.pause().stop().destroy();

        // the group as the contacts sync leaves it once the user has left it
        ContentValues left = new ContentValues();
        // Setting group_visible to 0 on the group row is the only change made to mark the user as
        // having left.
        left.put("group_visible", 0);
        RuntimeEnvironment.getApplication().getContentResolver().update(Group.CONTENT_URI, left,
                "group_mail_name=?", new String[]{GROUP_EMAIL});
        // Forgetting the controller instance means its next use reads the changed row.
        ReflectionHelpers.setStaticField(ContactController.class, "instance", null);
        // This event has no sender name or address, only the group's mail and title. It is posted
        // from current, the home screen.
        AliEduController.getInstance(current).postEvent(AliEduController.EventType.OPEN_CHAT, null, null, GROUP_EMAIL, "一年级一班家长群");
        chat = openStartedChat(GROUP_EMAIL);
        send(chat.get(), "还能发吗");
        idle(500);
        // The leaver's send is refused with this toast.
        assertEquals("你已经不是该群的成员, 不能发送消息", ShadowToast.getTextOfLatestToast());
        // This wait must time out: for 5 s no member receives the leaver's text.
        assertFalse("a leaver's text was sent", waitForServerChat(ZHANG_PHONE, "还能发吗", 5000));
    }

    @Test
    public void pullingTheListDownLoadsOlderMessages() throws Exception {
        // more than one sync window (20): the oldest stay on the server until paged in
        for (int i = 1; i <= 25; i++) {
            // All 25 are posted with LI_PHONE's token before logIn, so the first chat sync already
            // sees them.
            postChat(LI_PHONE, LI_EMAIL, WANG_EMAIL, "旧消息" + i);
        }
        logIn();
        syncChats();
        ActivityController<ChatActivity> chat = openChatFromContactCard();
        assertTrue(waitForListText(chat.get(), "旧消息25", 10000));
        // The newest is listed while the oldest is not. The oldest has to arrive through the pull
        // below.
        assertEquals(-1, statusOf(chat.get(), "旧消息1"));

        ListView list = (ListView) chat.get().findViewById(R.id.list_view);
        // The drag starts at y 100 and moves in 10 px steps from 110 to 400, which is 30 moves.
        // Each event's time is t plus its y, so time rises with the drag, and the release comes at
        // t plus 500.
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 110; y <= 400; y += 10) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 400, 0));

        assertTrue("no older messages loaded", waitForListText(chat.get(), "旧消息1", 20000));
    }

    @Test
    public void chatNotificationOpensTheChatThroughWelcomeAndHome() throws Exception {
        postChat(LI_PHONE, LI_EMAIL, WANG_EMAIL, "王老师，收到请回复");
        logIn();
        syncChats();
        Context context = RuntimeEnvironment.getApplication();
        // The conversation is looked up by the signed-in user's address and the peer's.
        AbsConversation latest = ChatConversationModel.getInstance(context).getConversation(WANG_EMAIL, LI_EMAIL);
        // the model takes the synced chat on its own thread
        for (long end = System.currentTimeMillis() + 10000; latest == null && System.currentTimeMillis() < end; ) {
            idle(50);
            latest = ChatConversationModel.getInstance(context).getConversation(WANG_EMAIL, LI_EMAIL);
        }
        assertNotNull("the chat is not in the conversation list", latest);
        // what NotificationController puts behind a new chat's notification
        Intent tapped = Welcome.buildMailboxIntent(latest.getFromName(), latest.getFromEmail(),
                latest.getTitle(), latest.getToEmail(), 257);

        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Building Welcome with the tapped intent is expected to start the home screen, which the
        // next lines check.
        Robolectric.buildActivity(Welcome.class, tapped).setup();
        Intent home = AppTestSupport.waitForStartedActivity(10000, 100);
        assertNotNull("Welcome routed nowhere", home);
        assertEquals(HomePageActivity.class.getName(), home.getComponent().getClassName());
        // The home screen built from that intent becomes current, and its startup must start the
        // chat that openStartedChat checks.
        current = Robolectric.buildActivity(HomePageActivity.class, home).setup().get();
        ActivityController<ChatActivity> chat = openStartedChat(LI_EMAIL);
        // The chat has to open for the signed-in user, as its chat_from_email extra shows.
        assertEquals(WANG_EMAIL, chat.get().getIntent().getStringExtra("chat_from_email"));
        assertTrue(waitForListText(chat.get(), "王老师，收到请回复", 10000));
    }

    @Test
    public void chatDetailPinsTheChatAndInvitesIntoANewGroup() throws Exception {
        logIn();
        ActivityController<ChatActivity> chat = openChatFromContactCard();
        send(chat.get(), "置顶测试");
        assertTrue(waitForListText(chat.get(), "置顶测试", 20000));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // title_next must start ChatDetailActivity for the open chat.
        chat.get().findViewById(R.id.title_next).performClick();
        Intent next = AppTestSupport.waitForStartedActivity(10000, 100);
        assertEquals(ChatDetailActivity.class.getName(), next.getComponent().getClassName());
        ChatDetailActivity detail = Robolectric.buildActivity(ChatDetailActivity.class, next).setup().get();

        CompoundButton stick = (CompoundButton) detail.findViewById(R.id.message_stick_set);
        assertFalse(stick.isChecked());
        stick.setChecked(true);
        // The conversation is looked up once and then polled for isTop. The pin therefore has to
        // change this same object.
        final AbsConversation conversation = ChatConversationModel.getInstance(detail)
                .getConversation(WANG_EMAIL, LI_EMAIL);
        long end = System.currentTimeMillis() + 5000;
        while (!conversation.isTop() && System.currentTimeMillis() < end) {
            idle(50);
        }
        assertTrue("the chat is not pinned", conversation.isTop());

        detail.findViewById(R.id.invite).performClick();
        next = AppTestSupport.waitForStartedActivity(10000, 100);
        assertEquals(GroupContactSelectionActivity.class.getName(), next.getComponent().getClassName());
        // The invite opens group contact selection in group-chat mode.
        assertTrue(next.getBooleanExtra("is_group_chat", false));
        // chat_email carries the peer as "name;address", and current_email carries the signed-in
        // address.
        assertEquals("李老师;" + LI_EMAIL, next.getStringExtra("chat_email"));
        assertEquals(WANG_EMAIL, next.getStringExtra("current_email"));
    }

    @Test
    public void imageFromTheAlbumIsSentAndAReceivedOneShowsItsThumbnailAndPreview() throws Exception {
        logIn();
        ActivityController<ChatActivity> chat = openChatFromContactCard();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album-photo.png");
        // A 64×48 PNG with one filled square, written to the cache directory with ImageIO, is the
        // file the album picker hands back.
        BufferedImage picture = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        picture.getGraphics().fillRect(8, 8, 20, 20);
        ImageIO.write(picture, "png", photo);

        chat.get().findViewById(R.id.send_img).performClick();
        idle(200);
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // clickText finds the popup entry by its visible label from the string resource.
        assertTrue(clickText(popup.getContentView(), chat.get().getString(R.string.aliedu_open_alibum)));
        ShadowActivity.IntentForResult picker = Shadows.shadowOf(chat.get()).getNextStartedActivityForResult();
        assertEquals(AttachmentPhotoListActivity.class.getName(), picker.intent.getComponent().getClassName());
        // what the album picker hands back for one chosen photo
        ArrayList<Uri> picked = new ArrayList<Uri>();
        picked.add(Uri.fromFile(photo));
        // The picker's intent is returned with RESULT_OK and the Uri list under EXTRA_STREAM.
        Shadows.shadowOf(chat.get()).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(Intent.EXTRA_STREAM, picked));
        // The returned id is reused for the reply, so the server already holds its bytes.
        String fileId = awaitPictureAtLi(photo);

        // 李老师 sends the picture back (the upload the server keeps), as her client does
        post("/v1/items/update", LI_PHONE, "{\"mails\":[{\"action\":1,\"localId\":2,\"messageType\":3,"
                + "\"contentType\":2,\"from\":{\"address\":\"" + LI_EMAIL + "\"},\"to\":[{\"address\":\""
                + WANG_EMAIL + "\"}],\"attachList\":[{\"name\":\"back.png\",\"tempLocation\":\"" + fileId
                + "\",\"width\":64,\"height\":48}]}]}");
        syncChats();
        ListView list = (ListView) chat.get().findViewById(R.id.list_view);
        View image = null;
        long end = System.currentTimeMillis() + 20000;
        while (image == null && System.currentTimeMillis() < end) {
            idle(100);
            for (int i = 0; i < chatAdapter(chat.get()).getCount(); i++) {
                ShortMessage message = (ShortMessage) chatAdapter(chat.get()).getItem(i);
                // The loop looks for contentType 2 with mOwner 2, the pair it takes to be the
                // reply posted above.
                if (message.mContentType == 2 && message.mOwner == 2) {
                    // A new row view is built on each pass so that the current load state is read.
                    View row = chatAdapter(chat.get()).getView(i, null, list);
                    // the loaded thumbnail is drawn unmasked (ChatImageView keeps it to itself)
                    View view = row.findViewById(R.id.image);
                    // ReflectionHelpers reads the view's private maskEnabled and drawable fields.
                    // The row counts only once the mask is off and a BitmapDrawable is set, so the
                    // loop keeps going until both hold or 20 s pass.
                    boolean masked = ReflectionHelpers.<Boolean>getField(view, "maskEnabled");
                    image = !masked && ReflectionHelpers.getField(view, "drawable") instanceof BitmapDrawable
                            ? view : null;
                }
            }
        }
        assertNotNull("no thumbnail shown", image);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        image.performClick();
        // Clicking the thumbnail must start ImagePreviewActivity.
        Intent preview = AppTestSupport.waitForStartedActivity(10000, 100);
        assertNotNull("no preview opened", preview);
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
    }

    @Test
    public void photoTakenWithTheCameraIsSent() throws Exception {
        logIn();
        ActivityController<ChatActivity> chat = openChatFromContactCard();
        // The media store is prepared before the camera entry is chosen.
        AppTestSupport.putInMediaStore();
        chat.get().findViewById(R.id.send_img).performClick();
        idle(200);
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(clickText(popup.getContentView(), chat.get().getString(R.string.aliedu_camera)));
        ShadowActivity.IntentForResult camera = Shadows.shadowOf(chat.get()).getNextStartedActivityForResult();
        // The camera entry must start an activity for result with the image capture action.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // the camera writes the photo where it was told and hands back an empty intent
        File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The prepared PNG is copied over the requested output path, replacing whatever is there,
        // before RESULT_OK arrives.
        java.nio.file.Files.copy(AppTestSupport.cameraPhoto("taken.png", 64, 48).toPath(), photo.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Shadows.shadowOf(chat.get()).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        // The helper compares bytes, so the camera file has to reach LI unchanged.
        awaitPictureAtLi(photo);
    }

    @Test
    public void voiceIsRecordedAndSentAndAReceivedOneIsPlayedAndConvertedToText() throws Exception {
        logIn();
        ActivityController<ChatActivity> chat = openChatFromContactCard();
        chat.get().findViewById(R.id.keyboard_audio_switch).performClick();
        View record = chat.get().findViewById(R.id.audio_button);
        // After the switch, the hold-to-talk button must be visible.
        assertEquals(View.VISIBLE, record.getVisibility());
        long t = android.os.SystemClock.uptimeMillis();
        // The sequence is press, long click, 2.5 s of idling, then release. That keeps the
        // recording long enough for the nonzero duration the pattern below requires.
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 2000, 0));
        record.performLongClick();
        idle(2500);
        t = android.os.SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 2000, 0));
        long end = System.currentTimeMillis() + 30000;
        boolean sent = false;
        while (!sent && System.currentTimeMillis() < end) {
            idle(200);
            // Matches a contentType 5 item whose attachment object has a duration starting with a
            // digit from 1 to 9. The whole folder is polled every 200 ms for up to 30 s.
            sent = Pattern.compile("\"contentType\":5,[^}]*\"attachList\":\\[\\{[^}]*\"duration\":[1-9]")
                    .matcher(serverChat(LI_PHONE)).find();
        }
        assertTrue("李老师 did not get the voice", sent);

        // 李老师's client sends a recording of its own (an AMR file of empty frames)
        byte[] amr = new byte[6 + 50];
        // 56 bytes in all: the six header bytes in ISO-8859-1, then 50 bytes of fill.
        System.arraycopy("#!AMR\n".getBytes("ISO-8859-1"), 0, amr, 0, 6);
        java.util.Arrays.fill(amr, 6, amr.length, (byte) 0x7c);
        // The upload's tempLocation is the id that the message then attaches.
        String fileId = upload(LI_PHONE, "li-voice.amr", amr);
        post("/v1/items/update", LI_PHONE, "{\"mails\":[{\"action\":1,\"localId\":3,\"messageType\":3,"
                + "\"contentType\":5,\"from\":{\"address\":\"" + LI_EMAIL + "\"},\"to\":[{\"address\":\""
                + WANG_EMAIL + "\"}],\"attachList\":[{\"name\":\"li-voice.amr\",\"tempLocation\":\"" + fileId
                + "\",\"duration\":1}]}]}");
        syncChats();
        Context context = RuntimeEnvironment.getApplication();
        // The player is expected to read the file from the audio directory, named by
        // fileId.hashCode(). ShadowMediaPlayer is given that source with a duration of 1000 ms and
        // no preparation delay, so playback can start.
        String played = FileStorage.getAudioDir(context) + File.separator + fileId.hashCode();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(played), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ListView list = (ListView) chat.get().findViewById(R.id.list_view);
        ShortMessage voice = null;
        View row = null;
        end = System.currentTimeMillis() + 10000;
        while (voice == null && System.currentTimeMillis() < end) {
            idle(100);
            for (int i = 0; i < chatAdapter(chat.get()).getCount(); i++) {
                ShortMessage message = (ShortMessage) chatAdapter(chat.get()).getItem(i);
                if (message.mContentType == 5 && message.mOwner == 2) {
                    voice = message;
                    row = chatAdapter(chat.get()).getView(i, null, list);
                }
            }
        }
        assertNotNull("the voice is not listed", voice);
        // A received voice starts unread.
        assertEquals(0, voice.mRead);
        // Clicking the bubble must start playback and mark the message read.
        row.findViewById(R.id.anim_layout).performClick();
        end = System.currentTimeMillis() + 10000;
        while (!ChatAudioManager.getInstance(context).isPlaying() && System.currentTimeMillis() < end) {
            idle(100);
        }
        assertTrue("the voice is not played", ChatAudioManager.getInstance(context).isPlaying());
        // The file the player reads must hold exactly the uploaded bytes.
        assertTrue(java.util.Arrays.equals(amr, java.nio.file.Files.readAllBytes(new File(played).toPath())));
        assertEquals(1, voice.mRead);
        // the read mark reaches the server with the chat sync that 李老师's next text brings
        postChat(LI_PHONE, LI_EMAIL, WANG_EMAIL, "听到了吗");
        // Matches this voice's server id followed, inside the same JSON object, by read set to
        // true.
        Pattern readVoice = Pattern.compile("\"itemId\":\"" + voice.mServerId + "\"[^{}]*\"read\":true");
        end = System.currentTimeMillis() + 20000;
        while (!readVoice.matcher(serverChat(WANG_PHONE)).find() && System.currentTimeMillis() < end) {
            idle(200);
        }
        assertTrue("the server did not get the read mark", readVoice.matcher(serverChat(WANG_PHONE)).find());

        // to text, from the bubble's long-click menu
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The long click on the bubble opens a dialog, and clickMenuItem picks the entry by its
        // title.
        row.findViewById(R.id.anim_layout).performLongClick();
        idle(200);
        clickMenuItem(ShadowDialog.getLatestDialog(), "转换为文字（仅普通话）");
        Intent next = AppTestSupport.waitForStartedActivity(10000, 100);
        assertEquals(VoiceTransTextUI.class.getName(), next.getComponent().getClassName());
        VoiceTransTextUI toText = Robolectric.buildActivity(VoiceTransTextUI.class, next).setup().get();
        TextView text = (TextView) toText.findViewById(R.id.voice_trans_text);
        end = System.currentTimeMillis() + 20000;
        View progress = toText.findViewById(R.id.voice_trans_progress);
        // Waits while the progress view is still visible, for up to 20 s.
        while (progress.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
            idle(100);
        }
        // the server replacement has no speech recognition: its fixed answer
        assertEquals("[语音消息]", text.getText().toString());
    }

    private static void clickMenuItem(Dialog dialog, String text) {
        // Takes the first ListView in the dialog's window. The items are compared as MenuItem2
        // titles converted to strings, and the first match is clicked with its index as id. If
        // nothing matches, it throws AssertionError.
        ListView items = findList(dialog.getWindow().getDecorView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(((MenuItem2) items.getAdapter().getItem(i)).getTitle()))) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    /** The id of the picture 李老师's chat got from the server, once it has come; its bytes are the photo's. */
    private String awaitPictureAtLi(File photo) throws Exception {
        String fileId = null;
        long end = System.currentTimeMillis() + 30000;
        while (fileId == null && System.currentTimeMillis() < end) {
            idle(200);
            // Takes the first attachment id found anywhere in LI's chat folder, polling every 200
            // ms for up to 30 s.
            Matcher m = Pattern.compile("\"attachList\":\\[\\{[^}]*\"id\":\"(\\w+)\"").matcher(serverChat(LI_PHONE));
            fileId = m.find() ? m.group(1) : null;
        }
        assertNotNull("李老师 did not get the picture", fileId);
        // The bytes fetched from /v1/attachment with that id must equal the photo file's bytes.
        assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(photo.toPath()),
                get("/v1/attachment", LI_PHONE, "{\"fileId\":\"" + fileId + "\"}")));
        return fileId;
    }

    private static ListView findList(View view) {
        // Depth-first search that returns the first ListView, the view itself included, or null
        // when the tree has none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A multipart upload to /v1/attachment as the app's upload sends it; the file's id. */
    private String upload(String token, String name, byte[] bytes) throws Exception {
        // The nanoTime suffix gives each call its own boundary.
        String boundary = "----chat" + System.nanoTime();
        // The token travels in the accesstoken query parameter.
        HttpURLConnection http = (HttpURLConnection) new URL(server.getBaseUrl() + "/v1/attachment?accesstoken="
                + token).openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream out = http.getOutputStream();
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"attachment\"; filename=\""
                + name + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        out.write(bytes);
        out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        out.close();
        // The body's tempLocation is the file id, and the assertion fails when the pattern is
        // absent.
        Matcher m = Pattern.compile("\"tempLocation\":\"(\\w+)\"").matcher(new String(readAll(http.getInputStream()), "UTF-8"));
        assertTrue(m.find());
        return m.group(1);
    }

    private static boolean clickText(View view, String text) {
        // Depth-first. It clicks the first TextView whose text equals the label and returns
        // performClick's result. If that result is false, the parent's loop goes on to the next
        // children.
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- helpers ----

    /** The push engine (started as Welcome starts it) syncs the chat mailbox (81) once. */
    private void syncChats() throws Exception {
        // The listener's synced queue receives mailbox ids as syncs finish.
        AppTestSupport.SyncListener listener = new AppTestSupport.SyncListener();
        // Stored in push so that tearDown destroys it.
        push = AppTestSupport.startPush(listener);
        Context context = RuntimeEnvironment.getApplication();
        long accountId = Account.getDefaultAccountId(context);
        long chatId = -1;
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idleMain();
            if (chatId == -1) {
                // The chat mailbox, type 81, may be missing at first, so the lookup repeats until
                // it returns something other than -1.
                chatId = Mailbox.findMailboxOfType(context, accountId, 81);
            }
            Long id = listener.synced.poll(50, TimeUnit.MILLISECONDS);
            // Syncs of other mailboxes are polled and dropped. Only a sync of the chat mailbox
            // ends the wait, and after 20 s the method throws.
            if (id != null && chatId != -1 && id == chatId) {
                return;
            }
        }
        throw new AssertionError("the chat mailbox was not synced");
    }

    /** items/update with one new chat, as the sender's client sends it. */
    private void postChat(String token, String from, String to, String text) throws Exception {
        // The text goes into the JSON unescaped, so it must not contain quotes or backslashes. The
        // callers pass plain text.
        String data = "{\"mails\":[{\"action\":1,\"localId\":1,\"referType\":1,\"messageType\":3,"
                + "\"from\":{\"address\":\"" + from + "\"},\"to\":[{\"address\":\"" + to + "\"}],"
                + "\"subject\":\"\",\"bodyHTML\":\"" + text + "\"}]}";
        post("/v1/items/update", token, data);
    }

    private ActivityController<ChatActivity> openStartedChat(String chatEmail) throws Exception {
        // Takes the intent that an earlier click or event started and checks that it opens
        // ChatActivity for chatEmail. It then sets up the screen with the task list in place and
        // idles 500 ms for the first load.
        Intent chatIntent = AppTestSupport.waitForStartedActivity(10000, 100);
        assertNotNull("no chat opened", chatIntent);
        assertEquals(ChatActivity.class.getName(), chatIntent.getComponent().getClassName());
        assertEquals(chatEmail, chatIntent.getStringExtra("chat_email"));
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, chatIntent);
        keepTopTask(chat.get());
        chat.setup();
        idle(500);
        return chat;
    }

    /** The row the list shows for the message with this text, as the adapter builds it. */
    private static View rowOf(ChatActivity chat, String text) {
        ListView list = (ListView) chat.findViewById(R.id.list_view);
        ListAdapter adapter = chatAdapter(chat);
        for (int i = 0; i < adapter.getCount(); i++) {
            ShortMessage message = (ShortMessage) adapter.getItem(i);
            // Matches on mSnippet and returns the first equal message, so two messages with the
            // same text cannot be told apart.
            if (text.equals(message.mSnippet)) {
                return adapter.getView(i, null, list);
            }
        }
        throw new AssertionError("no row for " + text);
    }

    private static MenuDialog longClickText(ChatActivity chat, String text) throws Exception {
        // Long-clicks the message's content view. The newest dialog must then be a MenuDialog, and
        // its toString goes into the failure message.
        rowOf(chat, text).findViewById(R.id.content).performLongClick();
        idle(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof MenuDialog);
        return (MenuDialog) dialog;
    }

    private static boolean waitForListTextGone(ChatActivity chat, String text, long timeoutMs)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // Looper idling happens only inside statusOf, once per check, with 50 ms sleeps in
        // between.
        while (System.currentTimeMillis() < end) {
            if (statusOf(chat, text) == -1) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private static boolean waitForStatus(ChatActivity chat, String text, int status, long timeoutMs)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // Returns as soon as the status matches. It gives false after the time limit, which also
        // happens if the message never shows.
        while (System.currentTimeMillis() < end) {
            if (statusOf(chat, text) == status) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The send status of the listed message with this text, -1 when none is listed. */
    private static int statusOf(ChatActivity chat, String text) {
        // Idles first so that pending list updates land before the rows are read.
        idleMain();
        ListAdapter adapter = chatAdapter(chat);
        for (int i = 0; i < adapter.getCount(); i++) {
            ShortMessage message = (ShortMessage) adapter.getItem(i);
            if (text.equals(message.mSnippet)) {
                return message.mMessageStatus;
            }
        }
        return -1;
    }

    /** Logs 王老师 in through the login screen, on to the home screen. */
    private void logIn() throws Exception {
        // signIn returns the intent the login screen ends with. The home screen built from it
        // becomes current, and later chat events are posted from it.
        current = Robolectric.buildActivity(HomePageActivity.class, AppTestSupport.signIn(WANG_PHONE, WANG_PASSWORD))
                .setup().get();
    }

    /**
     * The chat screen for 李老师, opened as her contact card's "send message" opens it: event 4096
     * with my name and address and hers.
     */
    private ActivityController<ChatActivity> openChatFromContactCard() throws Exception {
        // Cleared first so the wait below returns the chat's intent and not one left over from
        // sign-in.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        AliEduController.getInstance(current).postEvent(AliEduController.EventType.OPEN_CHAT, "王老师", WANG_EMAIL, LI_EMAIL, "李老师");
        Intent chatIntent = AppTestSupport.waitForStartedActivity(10000, 100);
        assertNotNull("no chat opened", chatIntent);
        assertEquals(ChatActivity.class.getName(), chatIntent.getComponent().getClassName());
        assertEquals(LI_EMAIL, chatIntent.getStringExtra("chat_email"));

        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, chatIntent);
        keepTopTask(chat.get());
        chat.setup();
        idle(500);
        return chat;
    }

    /** ChatActivity.onStop reads the top running task, which Robolectric leaves empty. */
    private static void keepTopTask(Activity activity) {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // One task with HomePageActivity on top. Each call replaces the shadow's whole task list
        // with it.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new android.content.ComponentName(RuntimeEnvironment.getApplication(),
                "com.alibaba.aliedu.activity.HomePageActivity");
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
        tasks.add(task);
        Shadows.shadowOf(am).setTasks(tasks);
    }

    private static EditText input(Activity chat) {
        return (EditText) chat.findViewById(R.id.chat_content);
    }

    private static void send(Activity chat, String text) {
        // The send button is clicked even for empty text, and emptyTextIsNotSent checks that
        // nothing follows.
        input(chat).setText(text);
        chat.findViewById(R.id.send_text).performClick();
    }

    private static ListAdapter chatAdapter(ChatActivity chat) {
        return chat.getChatAdapter();
    }

    private static boolean waitForListText(ChatActivity chat, String text, long timeoutMs)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Idles the main looper and then scans every row, every 50 ms, until a snippet equals
            // the text or time runs out.
            idleMain();
            ListAdapter adapter = chatAdapter(chat);
            for (int i = 0; i < adapter.getCount(); i++) {
                ShortMessage message = (ShortMessage) adapter.getItem(i);
                if (text.equals(message.mSnippet)) {
                    return true;
                }
            }
            Thread.sleep(50);
        }
        return false;
    }

    private boolean waitForServerChat(String token, String text, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idleMain();
            // Each check fetches the whole folder from the server, with 200 ms between requests.
            if (serverChatContains(token, text)) {
                return true;
            }
            Thread.sleep(200);
        }
        return false;
    }

    /** The recipient's chat folder (31) on the server, synced from the start. */
    private boolean serverChatContains(String token, String text) throws Exception {
        // A plain substring search over the raw JSON reply, so the text counts wherever it
        // appears.
        return serverChat(token).contains(text);
    }

    private String serverChat(String token) throws Exception {
        // syncKey 0 asks for the folder from its start, with at most 100 items in one reply.
        return post("/v1/items/sync", token,
                "{\"folders\":[{\"folderType\":31,\"syncKey\":\"0\",\"windowSize\":100}]}");
    }

    private String post(String path, String token, String data) throws Exception {
        // The whole reply body of AppTestSupport.post, decoded as UTF-8.
        return new String(readAll(AppTestSupport.post(server, path, token, data).getInputStream()), "UTF-8");
    }

    private byte[] get(String path, String token, String data) throws Exception {
        // Raw bytes, so binary attachments can be compared exactly.
        return readAll(AppTestSupport.get(server, path, token, data));
    }

    private static byte[] readAll(InputStream in) throws Exception {
        // Reads to the end of the stream in 4 KB chunks, then closes it.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    /** Runs what is due on the main looper, including the models' short delayed notices. */
    private static void idleMain() {
        // Each call moves the looper clock forward 100 ms, so repeated calls let later delayed
        // tasks come due.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static void idle(long ms) throws InterruptedException {
        // Loops on the wall clock for ms milliseconds with 20 ms sleeps, then idles once more so
        // anything posted at the end also runs.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idleMain();
            Thread.sleep(20);
        }
        idleMain();
    }
}
