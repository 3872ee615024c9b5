/*
 * Robolectric tests drive the teacher's notice and homework editors end to end against a
 * LocalServer, checking what the parent's sync then receives. Before each test, setUp starts the
 * server and signs in 王老师 through NoticeTestSupport; tearDown stops the server and resets app
 * state. Saving, restoring, sending and thumbnailing finish on later looper turns, so the tests
 * poll, idling the main looper and sleeping 50 ms for up to 200 or 300 rounds. The helpers replace
 * the screens the editor would open: pickParent feeds a contact-picker result, clickPopupItem taps
 * a bottom-menu entry, photo writes a JPEG, and findItem searches the sync JSON.
 */
package com.alibaba.aliedu.notification;

import com.alibaba.aliedu.AppStateReset;
import com.alibaba.aliedu.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.aliedu.AliEduController;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.attachment.photo.AttachmentPhotoListActivity;
import com.alibaba.aliedu.localserver.LocalServer;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.modle.model.NHBaseConversationModel;
import com.alibaba.aliedu.modle.model.NHMessage;
import com.alibaba.aliedu.modle.model.conversation.BaseNHConversation;
import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;
import com.android.emailcommon.mail.Address;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * 王老师 writes a notice (and homework) on the editor screen, opened by AliEduController's editor
 * events: picks the parent, types the text, leaves with "保存草稿" and finds the draft again on the
 * next opening, adds a photo from the album picker and taps send; the send manager stores and sends
 * it, the school's notice conversation holds it, and the server hands it to the parent with the
 * uploaded photo. With no text the send button stays off.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeComposeTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    private LocalServer server;
    private Application context;

    @Before
    public void setUp() throws Exception {
        // The server is started before signInTeacher, which clears the model singletons by
        // reflection, saves the account, binds the send and model services and waits for the role
        // to load.
        server = LocalServer.start();
        context = RuntimeEnvironment.getApplication();
        NoticeTestSupport.signInTeacher(context);
    }

    @After
    public void tearDown() {
        server.stop();
        AppStateReset.reset();
    }

    @Test
    public void noticeComposedOnTheEditorReachesTheParent() throws Exception {
        String text = "明天上午八点返校，请准时到校。";
        // the "+" menu's "发送通知" posts the editor event; AliEduController opens the editor
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // The editor is opened through the controller event; the started intent is kept and reused
        // for the second opening, so that opening reads the same draft.
        AliEduController.getInstance(home).postEvent(AliEduController.EventType.OPEN_NOTIFICATION_EDITOR);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(EditNotificationDetailActivity.class.getName(), started.getComponent().getClassName());

        // the parent and the text, then back: "保存草稿" keeps them as the draft
        EditNotificationDetailActivity first = Robolectric.buildActivity(EditNotificationDetailActivity.class,
                started).setup().get();
        pickParent(first);
        ((EditText) first.findViewById(R.id.body_text)).setText(text);
        // With a parent and text entered, back opens the bottom menu instead of leaving; choosing
        // save draft finishes the editor.
        first.onBackPressed();
        clickPopupItem(context.getString(R.string.edu_save_draft));
        assertTrue(first.isFinishing());
        // The draft is stored asynchronously, so this polls for the success toast for about 10 s;
        // the assert below then reports the last toast if it never came.
        for (int i = 0; i < 200 && !context.getString(R.string.edu_save_success).equals(
                ShadowToast.getTextOfLatestToast()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(context.getString(R.string.edu_save_success), ShadowToast.getTextOfLatestToast());

        // the editor opened again brings the draft back
        EditNotificationDetailActivity editor = Robolectric.buildActivity(EditNotificationDetailActivity.class,
                started).setup().get();
        // The draft is loaded into the body after setup returns, so the text is polled for rather
        // than read at once.
        EditText body = (EditText) editor.findViewById(R.id.body_text);
        for (int i = 0; i < 200 && !text.equals(body.getText().toString()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(text, body.getText().toString());

        // the attach button's "从相册选择" opens the album picker, which hands back one photo
        editor.findViewById(R.id.btn_attachment).performClick();
        clickPopupItem(context.getString(R.string.aliedu_open_alibum));
        // The picker is started for a result; receiveResult hands the same intent back, so the
        // editor sees the request code it used.
        Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(AttachmentPhotoListActivity.class.getName(), picker.getComponent().getClassName());
        ArrayList<Uri> photos = new ArrayList<Uri>();
        photos.add(Uri.fromFile(photo("banner.jpg")));
        // The album picker returns its photos as a Uri list under EXTRA_STREAM; here the list
        // holds one file Uri.
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos));
        ShadowLooper.idleMainLooper();
        // The message names the failure: the title bar is still disabled after the draft and photo
        // were loaded.
        assertTrue("send stays off", editor.getTitleBar().isEnabled());
        // Unlike performClick, checkedPerformClick fails when the view is not shown or not
        // enabled, so a disabled send button fails the test here.
        shadowOf(editor.getTitleBar()).checkedPerformClick();
        ShadowLooper.idleMainLooper();
        assertTrue(editor.isFinishing());

        // Polls the message table for up to 15 s for a row with messageStatus=1 and this snippet,
        // and returns its syncServerId.
        String sentId = NoticeTestSupport.waitForSentRow(context, text);
        assertNotNull("the notice was not sent", sentId);

        NHBaseConversationModel notices = (NHBaseConversationModel) ModelManager.getInstance(context)
                .getModel(ConversationType.Notification);
        NHMessage sent = null;
        for (int i = 0; i < 200 && sent == null; i++) {
            ShadowLooper.idleMainLooper();
            // The notice conversation is keyed by the school's domain, and it may not exist until
            // the model catches up, hence the null check.
            BaseNHConversation conversation = notices.getConversation(NoticeTestSupport.DOMAIN);
            sent = conversation == null ? null : conversation.getNHMessage(sentId);
            Thread.sleep(50);
        }
        assertNotNull(sent);
        // 1 is the message type NoticeTestSupport.teacherSendsNotice uses for a notice (3 is a
        // chat).
        assertEquals(1, sent.mMessageType);
        // the parent's sync hands out the notice with its photo
        JsonObject item = findItem(new JsonParser().parse(NoticeTestSupport.parentSync(server, 30)), text);
        assertNotNull(item);
        assertEquals(item.toString(), 1, item.getAsJsonArray("attachList").size());
        // the photo was uploaded first: the server named the file it keeps
        JsonObject attachment = item.getAsJsonArray("attachList").get(0).getAsJsonObject();
        // The attachment keeps the file name the photo helper wrote, which shows the upload
        // carried it through.
        assertEquals("banner.jpg", attachment.get("name").getAsString());
        assertTrue(attachment.toString(), attachment.has("id"));
    }

    @Test
    public void photoTakenWithTheCameraIsAttachedAndSentWithTheNotice() throws Exception {
        String text = "运动会的照片。";
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        AliEduController.getInstance(home).postEvent(AliEduController.EventType.OPEN_NOTIFICATION_EDITOR);
        EditNotificationDetailActivity editor = Robolectric.buildActivity(EditNotificationDetailActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        pickParent(editor);
        ((EditText) editor.findViewById(R.id.body_text)).setText(text);
        AppTestSupport.putInMediaStore();
        // the attach button's "拍照" opens the camera
        editor.findViewById(R.id.btn_attachment).performClick();
        clickPopupItem(context.getString(R.string.aliedu_camera));
        Intent camera = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera writes the photo where it was told and hands back an intent without data
        File output = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertTrue(photo("taken.jpg").renameTo(output));
        // The result intent is empty because a camera given EXTRA_OUTPUT returns no data; the
        // editor has to read the file at the path it chose.
        shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // the photo shows in the editor's strip once its thumbnail is made
        ViewGroup strip = (ViewGroup) editor.findViewById(R.id.image_group);
        // The thumbnail is made after the result returns, so the strip is polled until a child
        // appears.
        for (int i = 0; i < 200 && strip.getChildCount() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(1, strip.getChildCount());

        shadowOf(editor.getTitleBar()).checkedPerformClick();
        ShadowLooper.idleMainLooper();
        assertNotNull("the notice was not sent", NoticeTestSupport.waitForSentRow(context, text));
        JsonObject item = findItem(new JsonParser().parse(NoticeTestSupport.parentSync(server, 30)), text);
        assertNotNull(item);
        assertEquals(item.toString(), 1, item.getAsJsonArray("attachList").size());
    }

    @Test
    public void homeworkComposedOnTheEditorReachesTheParent() throws Exception {
        // nothing in the app posts the homework-editor event; AliEduController opens the editor for it
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // The homework event opens EditHomeworkDetailActivity, which compose then fills and sends
        // like a notice.
        AliEduController.getInstance(home).postEvent(AliEduController.EventType.OPEN_HOMEWORK_EDITOR);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(EditHomeworkDetailActivity.class.getName(), intent.getComponent().getClassName());
        compose(EditHomeworkDetailActivity.class, intent, "完成练习册第十二页。");
        assertNotNull("the homework was not sent", NoticeTestSupport.waitForSentRow(context, "完成练习册第十二页。"));
        // Folder type 34 is the homework folder.
        assertTrue(NoticeTestSupport.parentSync(server, 34).contains("完成练习册第十二页"));
    }

    @Test
    public void emptyNoticeCannotBeSent() throws Exception {
        // Opened directly with a bare intent rather than through the controller event.
        ActivityController<EditNotificationDetailActivity> controller = Robolectric.buildActivity(
                EditNotificationDetailActivity.class, new Intent(context, EditNotificationDetailActivity.class)).setup();
        EditNotificationDetailActivity editor = controller.get();
        pickParent(editor);
        // A recipient alone is not enough: with the body empty the title bar stays disabled.
        assertFalse("send is on without any text", editor.getTitleBar().isEnabled());
    }

    /**
     * Builds the editor from the given intent, picks the parent, types the text and sends; the
     * assert fails if the text did not enable sending.
     */
    private <T extends EditBaseNHActivity> T compose(Class<T> type, Intent intent, String text) throws Exception {
        T editor = Robolectric.buildActivity(type, intent).setup().get();
        pickParent(editor);
        ((EditText) editor.findViewById(R.id.body_text)).setText(text);
        ShadowLooper.idleMainLooper();
        assertTrue("send stays off", editor.getTitleBar().isEnabled());
        shadowOf(editor.getTitleBar()).checkedPerformClick();
        ShadowLooper.idleMainLooper();
        return editor;
    }

    /** The synced item (an object with an itemId) whose text contains this, or null. */
    private static JsonObject findItem(JsonElement e, String text) {
        // The search is depth-first, and an object is tested before its children, so the outermost
        // match wins. For {"items":[{"itemId":"7","body":"X"}]} and text "X", the root has no
        // itemId, the array is searched, and the inner object is returned. Primitives and nulls
        // fall through to null.
        if (e.isJsonObject()) {
            if (e.getAsJsonObject().has("itemId") && e.toString().contains(text)) {
                return e.getAsJsonObject();
            }
            for (java.util.Map.Entry<String, JsonElement> child : e.getAsJsonObject().entrySet()) {
                JsonObject found = findItem(child.getValue(), text);
                if (found != null) {
                    return found;
                }
            }
        } else if (e.isJsonArray()) {
            for (JsonElement child : e.getAsJsonArray()) {
                JsonObject found = findItem(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A small photo in the app's cache, as the album picker hands one in. */
    private File photo(String name) throws Exception {
        // A 40×30 solid blue bitmap compressed at JPEG quality 90 into the cache directory; an
        // existing file with that name is overwritten.
        File file = new File(context.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** Taps the item with this text in the open bottom menu (OperatePopup). */
    private static void clickPopupItem(String text) {
        // Reads the latest popup shown anywhere in the application, so it must be called right
        // after the action that opens the menu.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        ViewGroup items = (ViewGroup) popup.getContentView().findViewById(R.id.operate_container);
        for (int i = 0; i < items.getChildCount(); i++) {
            View item = items.getChildAt(i);
            if (item instanceof TextView && text.equals(((TextView) item).getText().toString())) {
                item.performClick();
                // Idles the looper so the work the click posts, such as starting the picker or
                // saving, has run before the caller checks it.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Thrown when no TextView in the menu shows exactly this text.
        throw new AssertionError("no menu item " + text);
    }

    /** The contact picker's answer: the parent, packed. */
    private static void pickParent(EditBaseNHActivity editor) {
        Intent picked = new Intent();
        // One parent packed with Address.pack, with a member count of 1 to match.
        picked.putExtra(EditBaseNHActivity.EXTRA_PACKED_ADDRESSES,
                Address.pack(new Address[] {new Address(NoticeTestSupport.PARENT, "张明爸爸")}));
        picked.putExtra(EditBaseNHActivity.EXTRA_MEMBER_COUNT, 1);
        // Calls onActivityResult directly, skipping the contact picker screen, then idles so the
        // editor's posted updates to the recipient field and send button run.
        editor.onActivityResult(10001, Activity.RESULT_OK, picked);
        ShadowLooper.idleMainLooper();
    }
}
