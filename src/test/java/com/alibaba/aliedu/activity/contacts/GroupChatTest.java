/*
 * Drives the group-chat screens end to end under Robolectric, against a LocalServer started and
 * logged into before each test. Robolectric does not launch activities itself, so each step builds
 * the next screen from the intent the previous one started. Those intents come from
 * AppTestSupport.waitForStartedActivity or getNextStartedActivityForResult, and results go back by
 * hand with receiveResult. Asynchronous work is awaited by loops that idle the main looper and
 * sleep 50 ms until a condition holds or a deadline passes, and then assert the condition once
 * more. Tests share state only through the content provider and singletons, which the rule and
 * tearDown reset.
 */
package com.alibaba.aliedu.activity.contacts;

import com.alibaba.aliedu.AppStateReset;
import com.alibaba.aliedu.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.aliedu.AliEduController;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.HomePageActivity;
import com.alibaba.aliedu.activity.ImagePreviewActivity;
import com.alibaba.aliedu.activity.groupspace.AlbumAddActivity;
import com.alibaba.aliedu.activity.groupspace.AlbumFolderDetailActivity;
import com.alibaba.aliedu.activity.groupspace.AlbumListActivity;
import com.alibaba.aliedu.activity.groupspace.AlbumUploadActivity;
import com.alibaba.aliedu.activity.groupspace.AlbumUploadService;
import com.alibaba.aliedu.attachment.photo.AttachmentPhotoListActivity;
import com.alibaba.aliedu.chat.activity.ChatActivity;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.model.ContactViewModel;
import com.alibaba.aliedu.contacts.model.GroupViewModel;
import com.alibaba.aliedu.contacts.provider.ContactsProvider;
import com.alibaba.aliedu.localserver.LocalServer;
import com.alibaba.aliedu.modle.model.ChatConversationModel;
import com.alibaba.aliedu.push.MailPushService;
import com.alibaba.aliedu.view.CommonListView;
import com.alibaba.aliedu.view.ContactListView;
import com.android.emailcommon.provider.Account;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Group chats after a real login of 王老师 against the server replacement: one is created from
 * people picked in a class and its chat opens; one of more than 100 people is refused before
 * anything is sent; in the settings of the parents' group he owns he invites and removes
 * members, renames it, turns its notifications off, sticks it on top and quits it; in its album
 * a photo just posted to a new album can be deleted from its preview.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    /**
     * Mail name of the parents' group the logged-in teacher owns; used to find it through the
     * contact controller, in the groups table's group_mail_name column and in the conversation's
     * sticky-on-top state.
     */
    private static final String PARENTS_GROUP = "group5001@hope-school.example";

    private LocalServer server;
    /**
     * Set only by the album test, which starts the push engine; every other test leaves it null,
     * hence the null check in tearDown.
     */
    private ServiceController<MailPushService> push;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server, started before the login below so that the login has
        // something to answer it.
        server = LocalServer.start();
        ContactsHome.logIn(ContactsHome.WANG_PHONE, ContactsHome.WANG_PASSWORD);
    }

    @After
    public void tearDown() {
        if (push != null) {
            // Destroyed before the server stops, so the push service is not left running against a
            // stopped server.
            push.destroy();
        }
        server.stop();
        // Runs after the server stops, on top of what the rule does, so that the next test starts
        // from a logged-out, empty state.
        AppStateReset.reset();
    }

    @Test
    public void aGroupChatIsCreatedFromPeoplePickedInAClass() throws Exception {
        // The selection screen is reached from the home screen's menu, as a user reaches it; see
        // openGroupChatCreation.
        GroupContactSelectionActivity selection = openGroupChatCreation();
        ListView groups = ((ContactListView) selection.findViewById(R.id.contact_listview)).getListView();
        // The class row appears only once the contacts sync after login has filled the list, so
        // picking before this would find nothing.
        ContactsHome.waitForTitles(groups, "一年级一班");
        ContactsHome.pickMembers(selection, groups, "一年级一班", "张明爸爸", "刘红妈妈");

        // save_tip is the confirm button; with two members picked, the group is created on the
        // server and its chat should open.
        selection.findViewById(R.id.save_tip).performClick();
        Intent chat = AppTestSupport.waitForStartedActivity(15000);
        assertNotNull("no chat opened", chat);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        String mail = chat.getStringExtra("chat_email");
        // The extra carries the new group's mail name, which begins with "group", like
        // PARENTS_GROUP does.
        assertTrue(mail, mail.startsWith("group"));
    }

    @Test
    public void moreThanAHundredMembersAreRefused() throws Exception {
        GroupContactSelectionActivity selection = openGroupChatCreation();
        ListView groups = ((ContactListView) selection.findViewById(R.id.contact_listview)).getListView();
        ContactsHome.waitForTitles(groups, "一年级一班");
        // a big class: 101 more parents in it, as a member sync of such a class leaves them
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "groups"), new String[] {"_id", "group_account_id"},
                "title=? AND deleted=0", new String[] {"一年级一班"}, null);
        // The class row must exist, since the members inserted below are tied to its _id and
        // account.
        assertTrue(c.moveToFirst());
        // Column 0 is _id and column 1 is group_account_id, in the order of the projection above.
        long groupId = c.getLong(0);
        long accountId = c.getLong(1);
        c.close();
        // 101 names, so that picking all of them alone goes past 100 and the refusal is triggered.
        String[] names = new String[101];
        for (int i = 0; i < names.length; i++) {
            // Numbered names, for example i = 0 gives 家长1000 and i = 100 gives 家长1100, so
            // pickMembers can find each row by its distinct title.
            names[i] = "家长" + (1000 + i);
            ContentValues member = new ContentValues();
            member.put("account_id", accountId);
            member.put("group_id", groupId);
            member.put("group_server_id", "3001");
            member.put("display_name", names[i]);
            member.put("default_email", "parent" + i + "@hope-school.example");
            member.put("contact_type", 14);
            member.put("deleted", 0);
            // Inserting straight into raw_contacts makes the rows show under the class without any
            // server sync.
            RuntimeEnvironment.getApplication().getContentResolver().insert(
                    Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "raw_contacts"), member);
        }
        ContactsHome.pickMembers(selection, groups, "一年级一班", names);

        selection.findViewById(R.id.save_tip).performClick();
        // The refusal is recognised by the exact string resource text the screen toasts.
        String refused = selection.getString(R.string.edu_group_member_too_large);
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s, because the check can run after the click returns.
        while (!refused.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        // The button still being enabled and the screen not finishing show that nothing was sent
        // and the user can change the selection.
        assertTrue(selection.findViewById(R.id.save_tip).isEnabled());
        assertFalse(selection.isFinishing());
    }

    @Test
    public void theOwnerInvitesAndRemovesMembers() throws Exception {
        ActivityController<GroupMemberListActivity> settings = openGroupSettings();
        GridView grid = (GridView) settings.get().findViewById(R.id.gridview);
        // Waits until the grid shows a member known to be in the parents' group, meaning the
        // member list has loaded.
        List<String> names = waitForMembers(grid, "刘红妈妈");
        // Initial state: the parent to remove is a member and the teacher to invite is not.
        assertTrue(names.toString(), names.contains("刘红妈妈") && !names.contains("李老师"));

        // invite: the add tile opens the selection, where 李老师 is picked in the teachers' group
        clickTile(grid, "+");
        // The add tile starts the selection for a result, and the test builds that screen from the
        // recorded intent.
        ShadowActivity.IntentForResult opened = shadowOf(settings.get()).getNextStartedActivityForResult();
        assertEquals(GroupContactSelectionActivity.class.getName(), opened.intent.getComponent().getClassName());
        ActivityController<GroupContactSelectionActivity> invite =
                Robolectric.buildActivity(GroupContactSelectionActivity.class, opened.intent).setup();
        ListView groups = ((ContactListView) invite.get().findViewById(R.id.contact_listview)).getListView();
        // Waits for the teachers' group row before picking in it.
        ContactsHome.waitForTitles(groups, "全体教师");
        ContactsHome.pickMembers(invite.get(), groups, "全体教师", "李老师");
        invite.get().findViewById(R.id.save_tip).performClick();
        long end = System.currentTimeMillis() + 15000;
        // The selection screen finishes only after the invite has gone through, so finishing is
        // the signal to go on.
        while (!invite.get().isFinishing() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue("the invite did not finish", invite.get().isFinishing());
        // The result is handed back by hand; the settings screen refreshes its grid from it.
        shadowOf(settings.get()).receiveResult(opened.intent, shadowOf(invite.get()).getResultCode(),
                shadowOf(invite.get()).getResultIntent());
        names = waitForMembers(grid, "李老师");
        assertTrue(names.toString(), names.contains("李老师"));

        // remove: the remove tile opens the member list to mark 刘红妈妈, "完成" sends it
        clickTile(grid, "-");
        // The remove tile, like the add tile, starts its screen for a result.
        opened = shadowOf(settings.get()).getNextStartedActivityForResult();
        ActivityController<CompusContactListActivity> remove =
                Robolectric.buildActivity(CompusContactListActivity.class, opened.intent).setup();
        ListView list = ((ContactListView) remove.get().findViewById(R.id.contact_listview)).getListView();
        ContactsHome.waitForTitles(list, "刘红妈妈");
        // Clicking the member's row marks it for removal; nothing is sent until the confirm button
        // is pressed.
        ContactsHome.click(list, ContactsHome.positionOf(list, "刘红妈妈"));
        remove.get().findViewById(R.id.title_next).performClick();
        end = System.currentTimeMillis() + 15000;
        while (!remove.get().isFinishing() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue("the removal did not finish", remove.get().isFinishing());
        // No result is delivered for the removal, so pause and resume make the settings screen
        // reload its members from the provider.
        settings.pause().resume();
        names = waitForMembersWithout(grid, "刘红妈妈");
        // Checks both changes together: the removed parent is gone and the invited teacher is
        // still there.
        assertTrue(names.toString(), !names.contains("刘红妈妈") && names.contains("李老师"));
    }

    @Test
    public void theOwnerRenamesTogglesNotifyAndStickOnTopAndQuits() throws Exception {
        ActivityController<GroupMemberListActivity> settings = openGroupSettings();
        GroupMemberListActivity screen = settings.get();
        // Waits for the member grid to load before touching the settings.
        waitForMembers((GridView) screen.findViewById(R.id.gridview), "刘红妈妈");

        // rename
        screen.findViewById(R.id.group_set_container).performClick();
        Intent next = AppTestSupport.waitForStartedActivity(10000);
        assertEquals(GroupChatNameUpdateActivity.class.getName(), next.getComponent().getClassName());
        GroupChatNameUpdateActivity rename = Robolectric.buildActivity(GroupChatNameUpdateActivity.class, next)
                .setup().get();
        ((EditText) rename.findViewById(R.id.group_name)).setText("家长委员会");
        rename.findViewById(R.id.title_next).performClick();
        // The rename screen finishes once the new name is saved; the 15 s limit covers the server
        // round trip.
        waitUntilFinishing(rename);
        // Resuming the settings screen reloads the group, so the name row shows the new name.
        settings.pause().resume();
        assertEquals("家长委员会", ((TextView) screen.findViewById(R.id.group_name_value)).getText().toString());

        // notify off, then stick on top
        CompoundButton notify = (CompoundButton) screen.findViewById(R.id.group_notification_set);
        // Notifications are on for a freshly synced group.
        assertTrue(notify.isChecked());
        notify.performClick();
        // After the toggle, the group row's group_message_notify column is expected to change to 2
        // within 10 s.
        assertEquals(2, waitForGroupValue("group_message_notify", 2));
        screen.findViewById(R.id.message_stick_set).performClick();
        // Sticky-on-top is read back from the conversation model, polling for up to 5 s.
        ChatConversationModel conversations = ChatConversationModel.getInstance(screen);
        long end = System.currentTimeMillis() + 5000;
        while (!conversations.getIsConversationStickyOnTop(null, PARENTS_GROUP) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(conversations.getIsConversationStickyOnTop(null, PARENTS_GROUP));

        // quit, after confirming
        screen.findViewById(R.id.group_member_container).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        waitUntilFinishing(screen);
        // Quitting marks the group's row as deleted (1) instead of removing it, so the row can
        // still be queried.
        assertEquals(1, waitForGroupValue("deleted", 1));
    }

    @Test
    public void aPhotoJustPostedToANewAlbumOffersDeleteInItsPreview() throws Exception {
        // Two photos, 64×48 and 48×64, are put in the media store so the album picker has pictures
        // to list.
        AppTestSupport.putInMediaStore(AppTestSupport.cameraPhoto("one.png", 64, 48),
                AppTestSupport.cameraPhoto("two.png", 48, 64));
        ActivityController<GroupMemberListActivity> settings = openGroupSettings();
        // the push engine, as the home screen starts it, adds the group space's folders
        push = AppTestSupport.startPush(new AppTestSupport.SyncListener());
        // The mailboxes are awaited for the default account, and the album screens below are
        // opened only after both exist.
        long accountId = Account.getDefaultAccountId(settings.get());
        AppTestSupport.waitForMailbox(settings.get(), accountId, 86);
        AppTestSupport.waitForMailbox(settings.get(), accountId, 87);

        // 群相册 → "+" → 新建相册, whose page picks two photos from the album picker
        settings.get().findViewById(R.id.group_albums).performClick();
        AlbumListActivity albums = Robolectric.buildActivity(AlbumListActivity.class,
                AppTestSupport.waitForStartedActivity(10000)).setup().get();
        // The album list starts AlbumUploadService; it is built and created here from the recorded
        // intent so that it actually runs.
        Robolectric.buildService(AlbumUploadService.class, shadowOf(albums).getNextStartedService()).create();
        // The title's "+" shows a popup menu, whose "新建相册" entry opens the album creation screen.
        albums.findViewById(R.id.title_next).performClick();
        AppTestSupport.findText(latestPopup(), "新建相册").performClick();
        AlbumAddActivity add = Robolectric.buildActivity(AlbumAddActivity.class,
                AppTestSupport.waitForStartedActivity(10000)).setup().get();
        ((EditText) add.findViewById(R.id.group_name)).setText("六一儿童节");
        add.findViewById(R.id.title_next).performClick();
        // The longer 20 s wait covers creating the album on the server before its page opens.
        AlbumFolderDetailActivity page = Robolectric.buildActivity(AlbumFolderDetailActivity.class,
                AppTestSupport.waitForStartedActivity(20000)).setup().get();
        page.findViewById(R.id.title_next).performClick();
        // The page's menu entry, taken from the string resource, opens the album picker for a
        // result.
        AppTestSupport.findText(latestPopup(), page.getString(R.string.aliedu_open_alibum)).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(page).getNextStartedActivityForResult();
        AttachmentPhotoListActivity picker = Robolectric.buildActivity(AttachmentPhotoListActivity.class,
                gallery.intent).setup().get();
        ListView folders = (ListView) picker.findViewById(R.id.photo_list_view);
        // Waits up to 200 × 50 ms = 10 s for the picker's folder list to get a non-empty adapter.
        for (int i = 0; i < 200 && (folders.getAdapter() == null || folders.getAdapter().isEmpty()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The first folder opens its photo grid, which one idle pass then fills.
        ContactsHome.click(folders, 0);
        ShadowLooper.idleMainLooper();
        GridView photos = (GridView) picker.findViewById(R.id.photo_grid_view);
        photos.performItemClick(null, 0, 0);
        // Selecting positions 0 and 1 gives two photos, which is why the done button is looked up
        // by the label 完成(2/9).
        photos.performItemClick(null, 1, 1);
        AppTestSupport.findText(picker.getWindow().getDecorView(), "完成(2/9)").performClick();
        // The picked photos are handed back to the album page, which then starts the upload
        // screen.
        shadowOf(page).receiveResult(gallery.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AlbumUploadActivity upload = Robolectric.buildActivity(AlbumUploadActivity.class,
                AppTestSupport.waitForStartedActivity(10000)).setup().get();
        upload.findViewById(R.id.title_next).performClick();
        // Waits up to 30 s for the success toast, since the upload goes through the service and
        // the server.
        long end = System.currentTimeMillis() + 30000;
        while (!"照片上传成功".equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals("照片上传成功", ShadowToast.getTextOfLatestToast());

        // back on the album page: the first photo's preview, whose long press offers "删除"
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ListView days = ((CommonListView) page.findViewById(R.id.list)).getListView();
        // The adapter builds the first day's row, and clicking its first image opens the preview.
        days.getAdapter().getView(0, null, days).findViewById(R.id.image1).performClick();
        ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class,
                AppTestSupport.waitForStartedActivity(10000)).setup().get();
        preview.findViewById(R.id.image).performLongClick();
        // The long press on the preview shows a popup that should offer "删除".
        assertNotNull(AppTestSupport.findText(latestPopup(), "删除"));
    }

    private static View latestPopup() {
        // Robolectric records the last popup shown in the application, and menu entries are
        // searched in its content view.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static void waitUntilFinishing(android.app.Activity activity) throws InterruptedException {
        // Polls for up to 15 s and fails with the activity's class name if it never starts
        // finishing.
        long end = System.currentTimeMillis() + 15000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(activity.getClass().getSimpleName() + " did not close", activity.isFinishing());
    }

    /** A column of the parents' group row, once it holds the value (or after 10 s). */
    private static int waitForGroupValue(String column, int expected) throws InterruptedException {
        // -1 stands for "no row", which never equals an expected value, so the loop keeps polling
        // until the row appears.
        int value = -1;
        long end = System.currentTimeMillis() + 10000;
        while (value != expected && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                    Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "groups"), new String[] {column},
                    "group_mail_name=?", new String[] {PARENTS_GROUP}, null);
            // Reads the single column asked for; returning the last value read lets the caller's
            // assertEquals show the actual value on timeout.
            value = c.moveToFirst() ? c.getInt(0) : -1;
            c.close();
            Thread.sleep(50);
        }
        return value;
    }

    /**
     * The group chat's settings (its members screen, as the chat's members button opens it) for
     * the parents' group 王老师 owns, after the contacts tab synced it.
     */
    private ActivityController<GroupMemberListActivity> openGroupSettings() throws Exception {
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        // Opening the contacts tab starts the sync; the class row showing up means the sync has
        // reached the list.
        ContactsHome.waitForTitles(ContactsHome.openContactsTab(home), "一年级一班");
        GroupViewModel group = null;
        long end = System.currentTimeMillis() + 10000;
        while (group == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            // The group can appear after the class list does, so the controller lookup is polled
            // for up to 10 s.
            group = ContactController.getInstance(home).getGroupByEmail(PARENTS_GROUP, true);
            Thread.sleep(50);
        }
        assertNotNull("the group was not synced", group);
        // Posts the same event as the chat's members button, in choose mode, with the synced group
        // as argument.
        AliEduController.getInstance(home).postEvent(AliEduController.EventType.OPEN_GROUP_MEMBERS,
                GroupMemberListActivity.VIEW_TYPE_CHOOSE, group);
        Intent next = AppTestSupport.waitForStartedActivity(10000);
        assertEquals(GroupMemberListActivity.class.getName(), next.getComponent().getClassName());
        // Returns the controller instead of the activity, so callers can pause and resume the
        // screen to make it reload.
        return Robolectric.buildActivity(GroupMemberListActivity.class, next).setup();
    }

    /** The names on the member grid; the remove tile is "-", the add tile "+". */
    private static List<String> members(GridView grid) {
        // Returns an empty list while the grid has no adapter yet, so the wait loops can poll it
        // from the start.
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            ContactViewModel model = (ContactViewModel) adapter.getItem(i);
            // The add and remove tiles are model items with no member name, so they are mapped to
            // "+" and "-" and can be found like names.
            names.add(model.isAdd() ? "+" : model.isRemove() ? "-" : model.getDisplayName());
        }
        return names;
    }

    private static List<String> waitForMembers(GridView grid, String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        // Returns the list even after the 15 s timeout, so the caller's assertion prints what the
        // grid held.
        while (!members(grid).contains(name) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return members(grid);
    }

    private static List<String> waitForMembersWithout(GridView grid, String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        // The reverse of waitForMembers: polls until the name is gone, for up to 15 s.
        while (members(grid).contains(name) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return members(grid);
    }

    private static void clickTile(GridView grid, String tile) {
        // indexOf gives -1 when the tile is absent, and the assertion then prints the grid's
        // contents.
        int position = members(grid).indexOf(tile);
        assertTrue(members(grid).toString(), position >= 0);
        // A real view from the adapter is passed, so the grid's click listener gets the same
        // arguments as on a touch.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    /** The message tab's "+" and its "发起群聊" entry. */
    private static GroupContactSelectionActivity openGroupChatCreation() throws Exception {
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        // One idle pass lets the home screen finish its setup before the title button is used.
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.title_next).performClick();
        // The "+" shows a popup menu, whose "发起群聊" entry starts the selection screen.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no menu", menu);
        AppTestSupport.findText(menu.getContentView(), "发起群聊").performClick();
        Intent next = AppTestSupport.waitForStartedActivity(10000);
        assertEquals(GroupContactSelectionActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(GroupContactSelectionActivity.class, next).setup().get();
    }

}
