package com.alibaba.aliedu.activity.contacts;

import com.alibaba.aliedu.AppStateReset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.contacts.model.ContactViewModel;
import com.alibaba.aliedu.contacts.model.GroupViewModel;
import com.alibaba.aliedu.contacts.provider.ContactsProvider;
import com.alibaba.aliedu.localserver.LocalServer;
import com.alibaba.aliedu.view.ContactListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * A class group's member list from the contacts provider opens a member's detail with the phone
 * number, and its call button dials it. The school's data is put into the contacts provider
 * first, as a sync would leave it.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    private LocalServer server;
    private static long groupId;

    @Before
    public void setUp() throws Exception {
        // The controller and the models are singletons holding the first context; each test gets
        // ones of its own.
        clear("com.alibaba.aliedu.contacts.controller.ContactController", "instance");
        clear("com.alibaba.aliedu.contacts.common.ContactsAccountManager", "currentAccount");
        clear("com.alibaba.aliedu.modle.ModelManager", "instance");
        clear("com.alibaba.aliedu.modle.AliEduAccountModel", "mInstance");
        Field context = Class.forName("com.alibaba.aliedu.modle.AliEduAccountModel").getDeclaredField("context");
        context.setAccessible(true);
        context.set(null, RuntimeEnvironment.getApplication());
        server = LocalServer.start();
        seedSchool();
    }

    private static void clear(String className, String fieldName) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aMembersDetailCallsTheirPhone() throws Exception {
        Intent intent = CompusContactListActivity.buildIntent(RuntimeEnvironment.getApplication(), "三年二班",
                groupId, false, false, false, false);
        CompusContactListActivity members = Robolectric.buildActivity(CompusContactListActivity.class, intent)
                .setup().get();
        ListView memberList = ((ContactListView) members.findViewById(R.id.contact_listview)).getListView();
        List<String> names = waitForTitles(memberList, "张三");
        int position = names.indexOf("张三");
        memberList.performItemClick(memberList.getAdapter().getView(position, null, memberList), position,
                memberList.getAdapter().getItemId(position));
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), next.getComponent().getClassName());

        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("张三", ((TextView) detail.findViewById(R.id.user_name)).getText().toString());
        assertEquals("13900000009", ((TextView) detail.findViewById(R.id.phone_value)).getText().toString());
        detail.findViewById(R.id.user_call).performClick();
        Intent call = Shadows.shadowOf(detail).getNextStartedActivity();
        assertNotNull(call);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900000009", call.getDataString());
    }

    /**
     * The controller loads on its own threads and hands the rows to the screen's handler: the main
     * looper is idled until the list holds the expected title.
     */
    private static List<String> waitForTitles(ListView list, String expected) throws InterruptedException {
        List<String> titles = new ArrayList<String>();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            titles = titlesOf(list.getAdapter());
            if (titles.contains(expected)) {
                break;
            }
            Thread.sleep(50);
        }
        return titles;
    }

    private static List<String> titlesOf(ListAdapter adapter) {
        List<String> titles = new ArrayList<String>();
        if (adapter == null) {
            return titles;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof GroupViewModel) {
                titles.add(((GroupViewModel) item).getTitle());
            } else if (item instanceof ContactViewModel) {
                titles.add(((ContactViewModel) item).getDisplayName());
            }
        }
        return titles;
    }

    /**
     * One school (domain d1) with a teacher's account, its class group and two members.
     */
    private static void seedSchool() {
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues account = new ContentValues();
        account.put("account_name", "t1@school.example");
        account.put("account_display_name", "王老师");
        account.put("school_name", "实验小学");
        account.put("account_type", 0);
        account.put("account_status", 0);
        account.put("using_status", 1);
        account.put("account_deleted", 0);
        account.put("domain_id", "d1");
        long accountId = ContentUris.parseId(resolver.insert(
                Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "accounts"), account));

        ContentValues group = new ContentValues();
        group.put("group_account_id", accountId);
        group.put("title", "三年二班");
        group.put("group_type", 2);
        group.put("group_domain_id", "d1");
        group.put("group_mail_name", "c32@list.school.example");
        group.put("group_source_id", "team-32");
        group.put("group_member_count", 2);
        group.put("deleted", 0);
        group.put("group_visible", 1);
        groupId = ContentUris.parseId(resolver.insert(
                Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "groups"), group));

        String[][] members = {{"张三", "p1@school.example", "13900000009"}, {"李四", "p2@school.example", "13900000010"}};
        for (String[] m : members) {
            ContentValues member = new ContentValues();
            member.put("account_id", accountId);
            member.put("group_id", groupId);
            member.put("group_server_id", "team-32");
            member.put("display_name", m[0]);
            member.put("default_email", m[1]);
            member.put("mobile_phone", m[2]);
            member.put("mobile_visiable", 0);
            member.put("contact_type", 14);
            member.put("user_type", 2);
            member.put("deleted", 0);
            resolver.insert(Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "raw_contacts"), member);
        }
    }
}
