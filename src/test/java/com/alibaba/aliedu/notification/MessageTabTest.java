package com.alibaba.aliedu.notification;

import com.alibaba.aliedu.AppStateReset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.HomePageActivity;
import com.alibaba.aliedu.localserver.LocalServer;
import com.alibaba.aliedu.message.MessageListActivity;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.send.SendManagerFactory;
import com.alibaba.aliedu.send.SendType;
import com.android.emailcommon.mail.Address;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The home screen's message tab lists the school's notice conversation after a notice was sent;
 * a tap opens that school's notice list, whose sent tab shows the notice.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageTabTest {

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
    public void messageTabListsTheNoticeConversationAndOpensItsList() throws Exception {
        ShortMessage message = new ShortMessage();
        message.mMessageType = 1;
        message.mFromList = Address.pack(new Address[] {new Address(NoticeTestSupport.WANG, "王老师")});
        message.mToList = Address.pack(new Address[] {new Address(NoticeTestSupport.PARENT, "张明爸爸")});
        message.mSnippet = "下周一升旗仪式，请穿校服。";
        message.mContentType = 1;
        message.mTimeStamp = System.currentTimeMillis();
        SendManagerFactory.getManager(context, SendType.Notification).sendMessage(message, null);
        assertNotNull(NoticeTestSupport.waitForSentRow(context, message.mSnippet));

        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ViewPager pager = (ViewPager) home.findViewById(R.id.home_pager);
        ListView list = (ListView) pager.findViewById(R.id.list_view);
        assertNotNull(list);
        for (int i = 0; i < 50 && list.getAdapter().getCount() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue("no conversation listed", list.getAdapter().getCount() > 0);
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView sender = (TextView) row.findViewById(R.id.sender);
            if ("希望小学通知".equals(sender.getText().toString())) {
                position = i;
                // the last notice, after its sender: "王老师: 下周一…"
                assertTrue(((TextView) row.findViewById(R.id.content)).getText().toString()
                        .contains("下周一升旗仪式，请穿校服。"));
            }
        }
        assertTrue("the notice conversation is not listed", position >= 0);

        // a tap opens the school's notice list
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(MessageListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(NoticeTestSupport.DOMAIN, opened.getStringExtra("domain"));

        MessageListActivity notices = Robolectric.buildActivity(MessageListActivity.class, opened).setup().get();
        ShadowLooper.idleMainLooper();
        ViewPager noticePager = (ViewPager) notices.findViewById(R.id.pager);
        assertEquals(2, noticePager.getAdapter().getCount());
        noticePager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        boolean shown = false;
        for (ListView candidate : findLists(noticePager)) {
            for (int i = 0; i < candidate.getAdapter().getCount(); i++) {
                View row = candidate.getAdapter().getView(i, null, candidate);
                TextView content = (TextView) row.findViewById(R.id.message_list_content);
                if (content != null && content.getText().toString().contains("升旗仪式")) {
                    shown = true;
                }
            }
        }
        assertTrue("the sent tab does not show the notice", shown);
    }

    private static java.util.List<ListView> findLists(View root) {
        java.util.List<ListView> lists = new java.util.ArrayList<ListView>();
        if (root instanceof ListView) {
            if (((ListView) root).getAdapter() != null) {
                lists.add((ListView) root);
            }
        } else if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                lists.addAll(findLists(group.getChildAt(i)));
            }
        }
        return lists;
    }
}
