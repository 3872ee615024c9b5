package com.alibaba.aliedu.activity.groupspace;

import com.alibaba.aliedu.AppStateReset;

import static com.alibaba.aliedu.activity.groupspace.GroupSpaceFixture.GROUP;
import static com.alibaba.aliedu.activity.groupspace.GroupSpaceFixture.WANG_ID;
import static com.alibaba.aliedu.activity.groupspace.GroupSpaceFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.contacts.controller.AlbumDataModel;
import com.alibaba.aliedu.contacts.model.groupspace.AlbumFolder;
import com.alibaba.aliedu.contacts.model.groupspace.AlbumMessage;
import com.alibaba.aliedu.contacts.model.groupspace.FolderMessage;
import com.alibaba.aliedu.push.adapter.GroupSpaceAlbumAdapter;
import com.alibaba.aliedu.view.RefreshMoreListView;

import java.util.ArrayList;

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

/**
 * The group album screens on the local server, as a member of the seeded parents' group (5001)
 * uses them: the album list's timeline and album tabs show what the server holds, an album made
 * on the new-album page opens as its own page, two photos uploaded from the upload page reach
 * another member, an album's page lists its photos by day, and the timeline loads older posts.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumScreensTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();
    private GroupSpaceFixture fixture;

    @Before
    public void setUp() {
        fixture = new GroupSpaceFixture();
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    @Test
    public void albumListShowsTimelineAndAlbumsFromTheServer() throws Exception {
        fixture.signInWang();
        String folderId = fixture.createAlbum("春游", WANG_ID, "王老师");
        fixture.post(folderId, "春游", WANG_ID, "王老师", fixture.photo("a.jpg", 1));

        fixture.switchDevice();
        fixture.signInZhang();
        AlbumListActivity list = openAlbumList();
        final RefreshMoreListView timeline = find(list.getWindow().getDecorView(),
                RefreshMoreListView.class);
        final GridView grid = find(list.getWindow().getDecorView(), GridView.class);
        assertNotNull(timeline);
        assertNotNull(grid);

        assertTrue("timeline empty", waitFor(new GroupSpaceFixture.Check() {
            @Override
            public boolean holds() {
                return posts(timeline).size() == 1;
            }
        }, 20000));
        AlbumMessage shown = posts(timeline).get(0);
        assertEquals("王老师", shown.getCreatorName());
        assertEquals("春游", shown.getFolderName());

        assertTrue("no albums", waitFor(new GroupSpaceFixture.Check() {
            @Override
            public boolean holds() {
                return grid.getAdapter() != null && grid.getAdapter().getCount() == 1;
            }
        }, 20000));
        assertEquals("春游", ((AlbumFolder) grid.getAdapter().getItem(0)).getFolderName());
    }

    @Test
    public void newAlbumOpensItsPageAndReachesTheServer() throws Exception {
        fixture.signInWang();
        Intent intent = new Intent(fixture.context, AlbumAddActivity.class)
                .putExtra("group_server_id", GROUP);
        AlbumAddActivity add = Robolectric.buildActivity(AlbumAddActivity.class, intent).setup().get();
        ((EditText) add.findViewById(R.id.group_name)).setText("  六一儿童节 ");
        add.onNextClick(new View(add));

        final Intent[] opened = new Intent[1];
        assertTrue("the album page did not open", waitFor(new GroupSpaceFixture.Check() {
            @Override
            public boolean holds() {
                opened[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return opened[0] != null;
            }
        }, 20000));
        assertEquals(AlbumFolderDetailActivity.class.getName(),
                opened[0].getComponent().getClassName());
        assertEquals("六一儿童节", opened[0].getStringExtra("folder_name"));
        String folderId = opened[0].getStringExtra("folder_id");
        assertNotNull(folderId);

        fixture.switchDevice();
        fixture.signInZhang();
        new GroupSpaceAlbumAdapter(fixture.context, GROUP).syncAlbumFolders();
        ArrayList<AlbumFolder> folders = AlbumDataModel.getInstance(fixture.context)
                .queryFolders(2, GROUP);
        assertEquals(1, folders.size());
        assertEquals(folderId, folders.get(0).getServerId());
        assertEquals("六一儿童节", folders.get(0).getFolderName());
    }

    @Test
    public void twoPhotosUploadedFromTheUploadPageReachAnotherMember() throws Exception {
        fixture.signInWang();
        String folderId = fixture.createAlbum("春游", WANG_ID, "王老师");
        // the album list is open below the upload page, with its upload service
        AlbumListActivity list = openAlbumList();
        ServiceController<AlbumUploadService> service =
                Robolectric.buildService(AlbumUploadService.class).create();
        try {
            ArrayList<Uri> picked = new ArrayList<Uri>();
            picked.add(Uri.fromFile(fixture.photoFile("one.jpg", 5)));
            picked.add(Uri.fromFile(fixture.photoFile("two.jpg", 6)));
            AlbumUploadActivity.startUploadToFolder(list, picked, GROUP, folderId, "春游");
            Intent intent = Shadows.shadowOf(list).getNextStartedActivity();
            assertEquals(AlbumUploadActivity.class.getName(), intent.getComponent().getClassName());
            AlbumUploadActivity upload = Robolectric.buildActivity(AlbumUploadActivity.class, intent)
                    .setup().get();
            upload.onNextClick(new View(upload));
            // the timeline picks the saved post up and asks the service to send it
            assertTrue("upload failed", fixture.awaitUploadResult(null));
        } finally {
            service.destroy();
        }

        fixture.switchDevice();
        fixture.signInZhang();
        new GroupSpaceAlbumAdapter(fixture.context, GROUP).syncGroupSpace(false, true);
        ArrayList<AlbumMessage> timeline = AlbumDataModel.getInstance(fixture.context)
                .queryMessages(1, GROUP);
        assertEquals(1, timeline.size());
        assertEquals(folderId, timeline.get(0).getFolderServerId());
        assertEquals(2, timeline.get(0).getFiles().size());
    }

    @Test
    public void albumPageListsItsPhotosByDay() throws Exception {
        fixture.signInWang();
        String folderId = fixture.createAlbum("春游", WANG_ID, "王老师");
        fixture.post(folderId, "春游", WANG_ID, "王老师",
                fixture.photo("a.jpg", 1), fixture.photo("b.jpg", 2));
        fixture.post(folderId, "春游", WANG_ID, "王老师", fixture.photo("c.jpg", 3));

        Intent intent = new Intent(fixture.context, AlbumFolderDetailActivity.class)
                .putExtra("group_id", GROUP).putExtra("folder_id", folderId)
                .putExtra("folder_name", "春游");
        Activity page = Robolectric.buildActivity(AlbumFolderDetailActivity.class, intent)
                .setup().get();
        final ListView list = find(page.getWindow().getDecorView(), ListView.class);
        assertTrue("no photos", waitFor(new GroupSpaceFixture.Check() {
            @Override
            public boolean holds() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        }, 20000));
        // all three photos were posted today
        FolderMessage day = (FolderMessage) list.getAdapter().getItem(0);
        assertEquals(3, day.getFiles().size());
    }

    @Test
    public void timelineLoadsOlderPostsFromTheMoreRow() throws Exception {
        fixture.signInWang();
        String folderId = fixture.createAlbum("运动会", WANG_ID, "王老师");
        final int posts = GroupSpaceAlbumAdapter.PAGE_SIZE + 2;
        for (int i = 0; i < posts; i++) {
            fixture.post(folderId, "运动会", WANG_ID, "王老师", fixture.photo("p" + i + ".jpg", i + 1));
        }

        fixture.switchDevice();
        fixture.signInZhang();
        AlbumListActivity list = openAlbumList();
        final RefreshMoreListView timeline = find(list.getWindow().getDecorView(),
                RefreshMoreListView.class);
        assertTrue("first page not shown", waitFor(new GroupSpaceFixture.Check() {
            @Override
            public boolean holds() {
                return posts(timeline).size() == GroupSpaceAlbumAdapter.PAGE_SIZE;
            }
        }, 20000));

        // the "more" row at the end of the list
        View more = timeline.getAdapter().getView(timeline.getAdapter().getCount() - 1, null,
                timeline);
        more.performClick();
        assertTrue("older posts not loaded", waitFor(new GroupSpaceFixture.Check() {
            @Override
            public boolean holds() {
                return posts(timeline).size() == posts;
            }
        }, 20000));
    }

    // ---- helpers ----

    /** The group's albums, opened as the group's member screen opens them. */
    private AlbumListActivity openAlbumList() throws Exception {
        Activity members = Robolectric.buildActivity(Activity.class).setup().get();
        AlbumListActivity.start(members, fixture.groupRowId, GROUP);
        Intent intent = Shadows.shadowOf(members).getNextStartedActivity();
        assertNotNull(intent);
        ActivityController<AlbumListActivity> controller =
                Robolectric.buildActivity(AlbumListActivity.class, intent).setup();
        waitFor(new GroupSpaceFixture.Check() {
            @Override
            public boolean holds() {
                return false;
            }
        }, 300);
        return controller.get();
    }

    /** The posts a timeline list shows (its header and "more" rows left out). */
    private static ArrayList<AlbumMessage> posts(ListView list) {
        ArrayList<AlbumMessage> out = new ArrayList<AlbumMessage>();
        ListAdapter adapter = list.getAdapter();
        if (adapter == null) {
            return out;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof AlbumMessage) {
                out.add((AlbumMessage) item);
            }
        }
        return out;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
