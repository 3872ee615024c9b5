package com.alibaba.aliedu.activity.contacts;

import com.alibaba.aliedu.AppStateReset;
import com.alibaba.aliedu.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.HomePageActivity;
import com.alibaba.aliedu.contacts.model.SearchViewModel;
import com.alibaba.aliedu.localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts tab's search, after a real login and the tab's sync: a contact is found by name
 * (searched on the server, which brings the members) and then by pinyin; a text nothing matches,
 * searched on the server too, shows the empty state.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactSearchTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        ContactsHome.logIn(ContactsHome.WANG_PHONE, ContactsHome.WANG_PASSWORD);
    }

    @After
    public void tearDown() {
        server.stop();
        AppStateReset.reset();
    }

    @Test
    public void findsAContactByNameAndPinyinAndShowsTheEmptyStateOtherwise() throws Exception {
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        ContactsHome.waitForTitles(ContactsHome.openContactsTab(home), "一年级一班");
        // the title bar's search button of the contacts tab
        home.findViewById(R.id.title_next).performClick();
        Intent next = AppTestSupport.waitForStartedActivity(10000);
        assertEquals(ContactSearchActivity.class.getName(), next.getComponent().getClassName());
        ContactSearchActivity search = Robolectric.buildActivity(ContactSearchActivity.class, next).setup().get();
        EditText input = (EditText) search.findViewById(R.id.search_edit);
        ListView results = (ListView) search.findViewById(R.id.contact_list);

        // the tab synced the school's groups, not their members: the footer row searches the
        // server, which brings them
        input.setText("刘红");
        searchServer(results);
        List<String> names = waitForResult(results, "刘红妈妈");
        assertTrue(names.toString(), names.contains("刘红妈妈"));

        // the sort key holds each character's pinyin beside it ("liu 刘 hong 红 …")
        input.setText("hong");
        names = waitForResult(results, "刘红妈妈");
        assertTrue(names.toString(), names.contains("刘红妈妈"));

        input.setText("赵钱孙");
        View empty = search.findViewById(R.id.no_content_container);
        // when the server finds nothing either, the empty state shows
        searchServer(results);
        long end = System.currentTimeMillis() + 15000;
        while (empty.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertTrue(resultNames(results).isEmpty());
    }

    /**
     * A tap on the footer row, "search on the server", once the local search has shown that it
     * found nothing (the footer is the only row).
     */
    private static void searchServer(ListView results) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while ((results.getAdapter() == null || results.getAdapter().getCount() != 1)
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(1, results.getAdapter().getCount());
        int footer = 0;
        results.performItemClick(results.getAdapter().getView(footer, null, results), footer, footer);
    }

    private static List<String> waitForResult(ListView list, String expected) throws InterruptedException {
        List<String> names = new ArrayList<String>();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            names = resultNames(list);
            if (names.contains(expected)) {
                break;
            }
            Thread.sleep(50);
        }
        return names;
    }

    private static List<String> resultNames(ListView list) {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof SearchViewModel && ((SearchViewModel) item).getType() != 3) {
                names.add(((SearchViewModel) item).getDisplayName());
            }
        }
        return names;
    }
}
