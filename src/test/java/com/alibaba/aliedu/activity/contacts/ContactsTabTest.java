/*
 * Checks the home screen's contacts tab against the local server replacement. Before each test the
 * server is started and the seeded user is logged in, and after it the server is stopped and app
 * state is reset. Most tests follow one path: open the tab, wait for its titles, click a row, wait
 * for the next started intent, build that activity from it and wait for its list. The first test
 * instead calls the fragment's loader callback directly. The last one builds a second home screen
 * so that the tab syncs again and shows recent contacts.
 */
package com.alibaba.aliedu.activity.contacts;

import com.alibaba.aliedu.AppStateReset;
import com.alibaba.aliedu.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.HomePageActivity;
import com.alibaba.aliedu.activity.feed.FeedContactActivity;
import com.alibaba.aliedu.chat.activity.ChatActivity;
import com.alibaba.aliedu.contacts.controller.ContactControllerCallback;
import com.alibaba.aliedu.contacts.model.GroupViewModel;
import com.alibaba.aliedu.fragment.AddressListFragment;
import com.alibaba.aliedu.localserver.LocalServer;
import com.alibaba.aliedu.modle.model.conversation.AbsConversation;
import com.alibaba.aliedu.push.adapter.FeedSyncAdapter;
import com.alibaba.aliedu.view.ContactListView;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The home screen's contacts tab after a real login of 王老师 against the server replacement: it
 * syncs and lists the school with its class, my groups and public accounts; the school opens its
 * teachers' group and that its members; a class member's card dials and chats, and a called
 * contact comes back from the server as a recent contact.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {

    /**
     * The rule and the explicit reset in tearDown both reset app state.
     */
    @Rule
    public final AppStateReset appState = new AppStateReset();

    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // The server starts before sign-in because the login goes against it.
        server = LocalServer.start();
        ContactsHome.logIn(ContactsHome.WANG_PHONE, ContactsHome.WANG_PASSWORD);
    }

    @After
    public void tearDown() {
        server.stop();
        AppStateReset.reset();
    }

    @Test
    public void anEmptyTeacherListBeforeTheTabHasItsViewsIsKeptForLater() {
        // the tab starts loading in onCreate, before onCreateView builds the list
        AddressListFragment tab = new AddressListFragment();
        // The callback is reachable straight after construction, before onCreate or onCreateView
        // has run, so it is read by reflection.
        ContactControllerCallback callback = ReflectionHelpers.getField(tab, "contactCallback");
        callback.loadGroupOfTeacher(new ArrayList<GroupViewModel>());
        ShadowLooper.idleMainLooper();
        // An empty list delivered before the views exist leaves groupAdapter unset and does not
        // fail for lack of a list.
        assertNull(ReflectionHelpers.getField(tab, "groupAdapter"));
    }

    @Test
    public void tabListsTheSchoolMyGroupsAndPublicAccounts() throws Exception {
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        ListView list = ContactsHome.openContactsTab(home);
        // This waits up to 15 seconds for all four rows of the sync.
        List<String> titles = ContactsHome.waitForTitles(list, "希望小学", "一年级一班", "我的群组", "公众号");
        assertTrue(titles.toString(), titles.containsAll(java.util.Arrays.asList("希望小学", "一年级一班", "我的群组", "公众号")));

        ContactsHome.click(list, ContactsHome.positionOf(list, "我的群组"));
        // nextStarted waits up to 10 seconds for the activity the click starts.
        Intent next = nextStarted();
        assertEquals(GroupChatListActivity.class.getName(), next.getComponent().getClassName());
        GroupChatListActivity myGroups = Robolectric.buildActivity(GroupChatListActivity.class, next).setup().get();
        ListView groups = ((ContactListView) myGroups.findViewById(R.id.contact_listview)).getListView();
        titles = ContactsHome.waitForTitles(groups, "一年级一班家长群");
        assertTrue(titles.toString(), titles.contains("一年级一班家长群"));

        // The tab's list is clicked again after the group screen was built. The home activity is
        // still set up, so its list still takes clicks.
        ContactsHome.click(list, ContactsHome.positionOf(list, "公众号"));
        next = nextStarted();
        assertEquals(FeedContactActivity.class.getName(), next.getComponent().getClassName());
        // opened right after sign-in, before the feed synced: the account shows once it has
        FeedContactActivity accounts = Robolectric.buildActivity(FeedContactActivity.class, next).setup().get();
        ListView accountList = ((ContactListView) accounts.findViewById(R.id.contact_listview)).getListView();
        // Right after sign-in the feed has not synced, so the account list starts empty.
        assertEquals(0, accountList.getAdapter().getCount());
        // the feed mailbox the push engine adds, synced as the home screen syncs it
        Mailbox feed = Mailbox.newMailbox(Account.getDefaultAccountId(home), 83, "feed");
        feed.save(home);
        assertNotNull(new FeedSyncAdapter(home).syncFeed());
        // There are at most 200 rounds. Each advances the main looper by 200 ms of its own clock,
        // which fires the model's delayed notice, and sleeps 50 ms of real time, so the loop waits
        // about 10 seconds at most.
        for (int i = 0; i < 200 && accountList.getAdapter().getCount() == 0; i++) {
            // the model tells the screen of the change through a short delay on the main looper
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertEquals(1, accountList.getAdapter().getCount());
        // The single row is a conversation whose title is the school's name.
        assertEquals("希望小学", ((AbsConversation) accountList.getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void schoolOpensItsTeachersGroupWhoseMembersAreListed() throws Exception {
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        ListView list = ContactsHome.openContactsTab(home);
        ContactsHome.waitForTitles(list, "希望小学", "一年级一班");
        // The school's row opens its group list as DomainGroupListActivity.
        ContactsHome.click(list, ContactsHome.positionOf(list, "希望小学"));
        Intent next = nextStarted();
        assertEquals(DomainGroupListActivity.class.getName(), next.getComponent().getClassName());

        DomainGroupListActivity school = Robolectric.buildActivity(DomainGroupListActivity.class, next).setup().get();
        ListView groups = ((ContactListView) school.findViewById(R.id.contact_listview)).getListView();
        List<String> titles = ContactsHome.waitForTitles(groups, "全体教师");
        assertTrue(titles.toString(), titles.contains("全体教师"));
        // The teachers' group opens CompusContactListActivity, which lists that group's members.
        ContactsHome.click(groups, ContactsHome.positionOf(groups, "全体教师"));
        next = nextStarted();
        assertEquals(CompusContactListActivity.class.getName(), next.getComponent().getClassName());

        CompusContactListActivity members = Robolectric.buildActivity(CompusContactListActivity.class, next)
                .setup().get();
        ListView memberList = ((ContactListView) members.findViewById(R.id.contact_listview)).getListView();
        titles = ContactsHome.waitForTitles(memberList, "李老师");
        assertTrue(titles.toString(), titles.contains("李老师"));
    }

    @Test
    public void contactCardCallsAndChatsAndTheContactBecomesRecent() throws Exception {
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        ListView list = ContactsHome.openContactsTab(home);
        ContactsHome.waitForTitles(list, "一年级一班");
        // A class row opens its member list directly, without a group screen in between.
        ContactsHome.click(list, ContactsHome.positionOf(list, "一年级一班"));
        CompusContactListActivity members = Robolectric.buildActivity(CompusContactListActivity.class, nextStarted())
                .setup().get();
        ListView memberList = ((ContactListView) members.findViewById(R.id.contact_listview)).getListView();
        ContactsHome.waitForTitles(memberList, "张明爸爸");
        ContactsHome.click(memberList, ContactsHome.positionOf(memberList, "张明爸爸"));
        Intent next = nextStarted();
        assertEquals(ContactDetailActivity.class.getName(), next.getComponent().getClassName());

        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, next).setup().get();
        // Idling lets the detail screen fill its views before they are read.
        ShadowLooper.idleMainLooper();
        assertEquals("张明爸爸", ((TextView) detail.findViewById(R.id.user_name)).getText().toString());
        assertEquals("13900000001", ((TextView) detail.findViewById(R.id.phone_value)).getText().toString());
        detail.findViewById(R.id.user_call).performClick();
        // The call intent is read directly from the detail screen's shadow. It is ACTION_CALL with
        // a tel: URI of the phone number the card shows.
        Intent call = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900000001", call.getDataString());

        detail.findViewById(R.id.user_chat).performClick();
        Intent chat = nextStarted();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat is opened with the contact's account identity in the chat_email extra.
        assertEquals(ContactsHome.ZHANG, chat.getStringExtra("chat_email"));

        // back on the tab, the next sync brings the called parent as a recent contact
        home.getViewPager().setCurrentItem(HomePageActivity.TAB_MESSAGE);
        // A new home screen is built and set up so that its contacts tab syncs again, this time
        // with the call on record.
        ActivityController<HomePageActivity> again = Robolectric.buildActivity(HomePageActivity.class).setup();
        list = ContactsHome.openContactsTab(again.get());
        // The recent-contacts heading and the called parent have to appear together.
        List<String> titles = ContactsHome.waitForTitles(list, "最近联系人", "张明爸爸");
        assertTrue(titles.toString(), titles.contains("最近联系人") && titles.contains("张明爸爸"));
    }

    private static Intent nextStarted() throws InterruptedException {
        // The assertion fails with "nothing opened" when the wait returns null, instead of failing
        // later on a null intent.
        Intent next = AppTestSupport.waitForStartedActivity(10000);
        assertNotNull("nothing opened", next);
        return next;
    }
}
