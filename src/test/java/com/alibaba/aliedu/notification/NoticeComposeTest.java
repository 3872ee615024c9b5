package com.alibaba.aliedu.notification;

import com.alibaba.aliedu.AppStateReset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.alibaba.aliedu.AliEduController;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.localserver.LocalServer;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.modle.model.NHBaseConversationModel;
import com.alibaba.aliedu.modle.model.NHMessage;
import com.alibaba.aliedu.modle.model.conversation.BaseNHConversation;
import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;
import com.android.emailcommon.mail.Address;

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

/**
 * 王老师 writes a notice (and homework) on the editor screen: picks the parent, types the text and
 * taps send; the send manager stores and sends it, the school's notice conversation holds it, and
 * the server hands it to the parent. With no text the send button stays off.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeComposeTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    private LocalServer server;
    private Application context;

    @Before
    public void setUp() throws Exception {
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
        // the "+" menu's "发送通知" posts the editor event; AliEduController opens the editor
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        AliEduController.getInstance(home).postEvent(AliEduController.EventType.OPEN_NOTIFICATION_EDITOR);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(EditNotificationDetailActivity.class.getName(), started.getComponent().getClassName());

        EditNotificationDetailActivity editor = compose(EditNotificationDetailActivity.class, started,
                "明天上午八点返校，请准时到校。");
        assertTrue(editor.isFinishing());

        String sentId = NoticeTestSupport.waitForSentRow(context, "明天上午八点返校，请准时到校。");
        assertNotNull("the notice was not sent", sentId);

        NHBaseConversationModel notices = (NHBaseConversationModel) ModelManager.getInstance(context)
                .getModel(ConversationType.Notification);
        NHMessage sent = null;
        for (int i = 0; i < 100 && sent == null; i++) {
            ShadowLooper.idleMainLooper();
            BaseNHConversation conversation = notices.getConversation(NoticeTestSupport.DOMAIN);
            sent = conversation == null ? null : conversation.getNHMessage(sentId);
            Thread.sleep(50);
        }
        assertNotNull(sent);
        assertEquals(1, sent.mMessageType);
        assertTrue(NoticeTestSupport.parentSync(server, 30).contains("明天上午八点返校"));
    }

    @Test
    public void homeworkComposedOnTheEditorReachesTheParent() throws Exception {
        Intent intent = new Intent(context, EditHomeworkDetailActivity.class);
        compose(EditHomeworkDetailActivity.class, intent, "完成练习册第十二页。");
        assertNotNull("the homework was not sent", NoticeTestSupport.waitForSentRow(context, "完成练习册第十二页。"));
        assertTrue(NoticeTestSupport.parentSync(server, 34).contains("完成练习册第十二页"));
    }

    @Test
    public void emptyNoticeCannotBeSent() throws Exception {
        ActivityController<EditNotificationDetailActivity> controller = Robolectric.buildActivity(
                EditNotificationDetailActivity.class, new Intent(context, EditNotificationDetailActivity.class)).setup();
        EditNotificationDetailActivity editor = controller.get();
        pickParent(editor);
        assertFalse("send is on without any text", editor.getTitleBar().isEnabled());
    }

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

    /** The contact picker's answer: the parent, packed. */
    private static void pickParent(EditBaseNHActivity editor) {
        Intent picked = new Intent();
        picked.putExtra(EditBaseNHActivity.EXTRA_PACKED_ADDRESSES,
                Address.pack(new Address[] {new Address(NoticeTestSupport.PARENT, "张明爸爸")}));
        picked.putExtra(EditBaseNHActivity.EXTRA_MEMBER_COUNT, 1);
        editor.onActivityResult(10001, Activity.RESULT_OK, picked);
        ShadowLooper.idleMainLooper();
    }
}
