package com.alibaba.aliedu.activity.feed;

import com.alibaba.aliedu.AppStateReset;
import com.alibaba.aliedu.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.HomePageActivity;
import com.alibaba.aliedu.activity.Welcome;
import com.alibaba.aliedu.activity.service.ServiceListActivity;
import com.alibaba.aliedu.localserver.LocalServer;
import com.alibaba.aliedu.model.service.MessageDataModelService;
import com.alibaba.aliedu.model.service.MessageDataModelServiceProxy;
import com.alibaba.aliedu.modle.model.ChatConversationModel;
import com.alibaba.aliedu.push.MailPushService;
import com.alibaba.aliedu.windvane.WindvaneActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Service reminders on the server replacement: after 王老师 logs in, the push engine's chat sync
 * brings the school service account's reminders (service chats, messageType 6); the reminder's
 * new-message notification opens the app on the service list, and a card opens its page in the
 * web container with the web token.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceRemindersTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();
    private static final String EMAIL = "wanglaoshi@hope-school.example";
    private static final String SERVICE_EMAIL = "service@hope-school.example";

    private LocalServer server;
    private ServiceController<MailPushService> push;

    @Before
    public void setUp() {
        server = LocalServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // the app's model service answers the sync's proxy
        MessageDataModelService modelService = Robolectric.buildService(MessageDataModelService.class).create().get();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(MessageDataModelServiceProxy.MESSAGEDATAMODEL_SERVICE_INTENT).setPackage(context.getPackageName()),
                new ComponentName(context, MessageDataModelService.class), modelService.onBind(null));
    }

    @After
    public void tearDown() {
        if (push != null) {
            push.destroy();
        }
        server.stop();
    }

    @Test
    public void remindersAreListedAndACardOpensItsPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppTestSupport.signIn("13800000001", "wang1234");
        // the mail service Welcome starts syncs the chats
        push = Robolectric.buildService(MailPushService.class).create().startCommand(0, 1);
        ChatConversationModel chats = ChatConversationModel.getInstance(context);
        for (int i = 0; i < 400 && chats.getConversation(EMAIL, SERVICE_EMAIL) == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertNotNull("no service reminders synced", chats.getConversation(EMAIL, SERVICE_EMAIL));

        // the reminders' notification opens the app with the intent NotificationController
        // builds for a service chat (type 258)
        Intent tapped = Welcome.buildMailboxIntent("校园服务", EMAIL, "缴费提醒", SERVICE_EMAIL, 258);
        Robolectric.buildActivity(Welcome.class, tapped).setup();
        Intent home = AppTestSupport.waitForStartedActivity(20000);
        assertNotNull(home);
        assertEquals(HomePageActivity.class.getName(), home.getComponent().getClassName());
        Robolectric.buildActivity(HomePageActivity.class, home).setup();
        Intent list = AppTestSupport.waitForStartedActivity(20000);
        assertNotNull("the home screen opened no service list", list);
        assertEquals(ServiceListActivity.class.getName(), list.getComponent().getClassName());

        ServiceListActivity reminders = Robolectric.buildActivity(ServiceListActivity.class, list).setup().get();
        ShadowLooper.idleMainLooper();
        ListView listView = (ListView) reminders.findViewById(R.id.refresh_listview);
        ListAdapter adapter = listView.getAdapter();
        assertEquals(2, adapter.getCount());
        View card = adapter.getView(0, null, listView);
        assertNotNull(findViewWithText(card, "体检通知"));
        assertNotNull(findViewWithText(card, "本周四上午为全校学生体检，请空腹到校。"));

        card.findViewById(R.id.single_msg).performClick();
        Intent page = AppTestSupport.waitForStartedActivity(20000);
        assertNotNull("the card opened nothing", page);
        assertEquals(WindvaneActivity.class.getName(), page.getComponent().getClassName());
        String url = page.getStringExtra("URL");
        assertTrue(url, url.startsWith(server.getBaseUrl() + "/web/service/checkup?token="));
    }

    private static View findViewWithText(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findViewWithText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
