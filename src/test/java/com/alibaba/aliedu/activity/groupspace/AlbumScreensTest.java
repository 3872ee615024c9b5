/*
 * Robolectric tests of the group album screens, built on GroupSpaceFixture, which seeds the
 * server, signs members in and switches device between them. Each test signs in and may seed
 * albums and posts through the fixture. It then opens the album list through openAlbumList, the
 * way the group's member screen does, and that helper also builds the AlbumUploadService the list
 * starts. The service controller is kept in a field so tearDown destroys it before closing the
 * fixture. Conditions are awaited with the fixture's waitFor, and another member's view is checked
 * by syncing with GroupSpaceAlbumAdapter and querying AlbumDataModel.
 */
package com.alibaba.aliedu.activity.groupspace;

import com.alibaba.aliedu.AppStateReset;

import static com.alibaba.aliedu.activity.groupspace.GroupSpaceFixture.GROUP;
import static com.alibaba.aliedu.activity.groupspace.GroupSpaceFixture.WANG_ID;
import static com.alibaba.aliedu.activity.groupspace.GroupSpaceFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.aliedu.AppTestSupport;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.ImagePreviewActivity;
import com.alibaba.aliedu.activity.contacts.GroupMemberListActivity;
import com.alibaba.aliedu.chat.ImagePreviewData;
import com.alibaba.aliedu.contacts.controller.AlbumDataModel;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.model.GroupViewModel;
import com.alibaba.aliedu.contacts.model.groupspace.AlbumFile;
import com.alibaba.aliedu.contacts.model.groupspace.AlbumFolder;
import com.alibaba.aliedu.contacts.model.groupspace.AlbumMessage;
import com.alibaba.aliedu.contacts.model.groupspace.FolderMessage;
import com.alibaba.aliedu.photo.PhotoView;
import com.alibaba.aliedu.push.adapter.GroupSpaceAlbumAdapter;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.AlbumRequestItem;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.FileRequestItem;
import com.alibaba.aliedu.view.RefreshMoreListView;

import java.io.File;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The group album screens on the local server, opened from the member screen of the seeded
 * parents' group (5001): the timeline and album tabs show what the server holds; an album made
 * on the new-album page gets two photos from the upload page, which another member sees once; a
 * photo opened from its album's page is deleted in the preview; the timeline loads older posts.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumScreensTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();
    /**
     * Made anew for each test and closed in tearDown.
     */
    private GroupSpaceFixture fixture;
    /**
     * Set by openAlbumList or by the concurrent upload test; it stays null if neither ran.
     */
    private ServiceController<AlbumUploadService> service;

    @Before
    public void setUp() {
        fixture = new GroupSpaceFixture();
    }

    @After
    public void tearDown() {
        // The service is destroyed before the fixture closes, so it stops before the fixture's
        // resources go away.
        if (service != null) {
            service.destroy();
        }
        fixture.close();
    }

    @Test
    public void albumListShowsTimelineAndAlbumsFromTheServer() throws Exception {
        fixture.signInWang();
        String folderId = fixture.createAlbum("春游", WANG_ID, "王老师");
        fixture.post(folderId, "春游", WANG_ID, "王老师", fixture.photo("a.jpg", 1));

        // The second member signs in on a switched device, so what the list shows has to come from
        // the server.
        fixture.switchDevice();
        fixture.signInZhang();
        AlbumListActivity list = openAlbumList();
        // Both views are the first match of their type in a depth-first search of the window.
        final RefreshMoreListView timeline = find(list.getWindow().getDecorView(),
                RefreshMoreListView.class);
        final GridView grid = find(list.getWindow().getDecorView(), GridView.class);
        assertNotNull(timeline);
        assertNotNull(grid);

        // Waits up to 20 s until the timeline adapter holds exactly one post; header and more rows
        // are not counted.
        assertTrue("timeline empty", waitFor(new GroupSpaceFixture.Check() {
            @Override
            public boolean holds() {
                return posts(timeline).size() == 1;
            }
        }, 20000));
        AlbumMessage shown = posts(timeline).get(0);
        assertEquals("王老师", shown.getCreatorName());
        assertEquals("春游", shown.getFolderName());

        // The grid's adapter can be null until the albums load, so both conditions are checked.
        assertTrue("no albums", waitFor(new GroupSpaceFixture.Check() {
            @Override
            public boolean holds() {
                return grid.getAdapter() != null && grid.getAdapter().getCount() == 1;
            }
        }, 20000));
        assertEquals("春游", ((AlbumFolder) grid.getAdapter().getItem(0)).getFolderName());
    }

    @Test
    public void newAlbumGetsTwoPhotosFromTheUploadPageOnceForAnotherMember() throws Exception {
        fixture.signInWang();
        final AlbumListActivity list = openAlbumList();
        // "+", then "新建相册" once the list has found its group
        assertTrue("group not loaded", waitFor(new GroupSpaceFixture.Check() {
            @Override
            public boolean holds() {
                // Reads the list's private "group" field by reflection. The "+" menu is clicked
                // only once the field is set.
                return ReflectionHelpers.getField(list, "group") != null;
            }
        }, 20000));
        list.findViewById(R.id.title_next).performClick();
        // "新建相册" is the new-album entry in the popup the "+" opened.
        clickText(latestPopup(), "新建相册");
        final AlbumAddActivity add = Robolectric.buildActivity(AlbumAddActivity.class,
                next(list, AlbumAddActivity.class)).setup().get();
        ((EditText) add.findViewById(R.id.group_name)).setText("  六一儿童节 ");
        // The name was entered with surrounding spaces, and the upload page later shows it
        // trimmed.
        add.findViewById(R.id.title_next).performClick();

        // the new album's page opens; its "+" picks two photos from the gallery
        final Intent[] opened = new Intent[1];
        // Polls the add page's started activities, because the album page opens only after the
        // server creates the album. The one-element array lets the anonymous Check pass the intent
        // out.
        assertTrue("the album page did not open", waitFor(new GroupSpaceFixture.Check() {
            @Override
            public boolean holds() {
                opened[0] = Shadows.shadowOf(add).getNextStartedActivity();
                return opened[0] != null;
            }
        }, 20000));
        assertEquals(AlbumFolderDetailActivity.class.getName(), opened[0].getComponent().getClassName());
        // The new album's server id, compared later with the folder of the other member's post.
        String folderId = opened[0].getStringExtra("folder_id");
        AlbumFolderDetailActivity page = Robolectric.buildActivity(AlbumFolderDetailActivity.class,
                opened[0]).setup().get();
        page.findViewById(R.id.title_next).performClick();
        clickText(latestPopup(), page.getString(R.string.aliedu_open_alibum));
        // The gallery request is answered with an EXTRA_STREAM list of two file URIs, in the form
        // a multi-pick returns.
        ShadowActivity.IntentForResult gallery = Shadows.shadowOf(page).getNextStartedActivityForResult();
        ArrayList<Uri> picked = new ArrayList<Uri>();
        picked.add(Uri.fromFile(fixture.photoFile("one.jpg", 5)));
        picked.add(Uri.fromFile(fixture.photoFile("two.jpg", 6)));
        Shadows.shadowOf(page).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(Intent.EXTRA_STREAM, picked));

        // the upload page saves the post; the timeline below asks the service to send it
        AlbumUploadActivity upload = Robolectric.buildActivity(AlbumUploadActivity.class,
                next(page, AlbumUploadActivity.class)).setup().get();
        // Shows the trimmed name of the album the page was opened from.
        assertEquals("六一儿童节", ((TextView) upload.findViewById(R.id.folder_name)).getText().toString());
        upload.findViewById(R.id.title_next).performClick();
        // Waits for the upload service to report the post sent.
        assertTrue("upload failed", fixture.awaitUploadResult(null));

        fixture.switchDevice();
        fixture.signInZhang();
        GroupSpaceAlbumAdapter other = new GroupSpaceAlbumAdapter(fixture.context, GROUP);
        other.syncAlbumFolders();
        // Exactly one album, with the trimmed name, must reach the other member.
        ArrayList<AlbumFolder> folders = AlbumDataModel.getInstance(fixture.context).queryFolders(2, GROUP);
        assertEquals(1, folders.size());
        assertEquals("六一儿童节", folders.get(0).getFolderName());
        other.syncGroupSpace(false, true);
        ArrayList<AlbumMessage> timeline = AlbumDataModel.getInstance(fixture.context)
                .queryMessages(1, GROUP);
        // Exactly one post, in the new album, carrying both photos, so the two photos went up once
        // and not twice.
        assertEquals(1, timeline.size());
        assertEquals(folderId, timeline.get(0).getFolderServerId());
        assertEquals(2, timeline.get(0).getFiles().size());
    }

    @Test
    public void aPhotoTakenWithTheCameraIsOnTheUploadPageAndUploaded() throws Exception {
        fixture.signInWang();
        String folderId = fixture.createAlbum("春游", WANG_ID, "王老师");
        AppTestSupport.putInMediaStore();
        AlbumListActivity list = openAlbumList();
        // "+", "上传照片", then "拍照"
        list.findViewById(R.id.title_next).performClick();
        clickText(latestPopup(), "上传照片");
        // Idling lets the first popup's click show the second popup before it is read.
        ShadowLooper.idleMainLooper();
        clickText(latestPopup(), list.getString(R.string.aliedu_camera));
        // The camera request carries the output URI the page expects the photo at.
        ShadowActivity.IntentForResult camera = Shadows.shadowOf(list).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera writes the photo to the given file and returns an intent without data
        File taken = fixture.photoFile("taken.jpg", 7);
        // Moves the prepared photo onto that path, as the camera app would; the assertion fails if
        // the rename does not succeed.
        assertTrue(taken.renameTo(new File(output.getPath())));
        // The result intent is empty, so the page must take the photo from the path it gave, not
        // from returned data.
        Shadows.shadowOf(list).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());

        AlbumUploadActivity upload = Robolectric.buildActivity(AlbumUploadActivity.class,
                next(list, AlbumUploadActivity.class)).setup().get();
        GridView grid = (GridView) upload.findViewById(R.id.grid_view);
        // the photo and the add tile
        assertEquals(2, grid.getAdapter().getCount());
        // Position 0 holds the taken photo under the same URI.
        assertEquals(output, ((PickedPhoto) grid.getAdapter().getItem(0)).getUri());
        // the group has no default album, so none is set and the album is chosen on the page
        TextView album = (TextView) upload.findViewById(R.id.folder_name);
        // No album is preselected.
        assertEquals("", album.getText().toString());
        // Opens the album chooser for a result.
        upload.findViewById(R.id.folder_container).performClick();
        ShadowActivity.IntentForResult choose = Shadows.shadowOf(upload).getNextStartedActivityForResult();
        AlbumFolderSelectActivity select = Robolectric.buildActivity(AlbumFolderSelectActivity.class,
                choose.intent).setup().get();
        ((ListView) select.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        // Hands the chooser's result code and intent back to the upload page, as the framework
        // would on return.
        Shadows.shadowOf(upload).receiveResult(choose.intent, Shadows.shadowOf(select).getResultCode(),
                Shadows.shadowOf(select).getResultIntent());
        assertEquals("春游", album.getText().toString());
        upload.findViewById(R.id.title_next).performClick();
        assertTrue("upload failed", fixture.awaitUploadResult(null));
        // One post, in the seeded album, with the single photo.
        ArrayList<AlbumMessage> posts = AlbumDataModel.getInstance(fixture.context).queryMessages(1, GROUP);
        assertEquals(1, posts.size());
        assertEquals(folderId, posts.get(0).getFolderServerId());
        assertEquals(1, posts.get(0).getFiles().size());
    }

    @Test
    public void twoPostsSentOneRightAfterTheOtherAreBothUploaded() throws Exception {
        fixture.signInWang();
        String folderId = fixture.createAlbum("春游", WANG_ID, "王老师");
        // Built directly here, since this test never opens the album list.
        service = Robolectric.buildService(AlbumUploadService.class).create();
        for (int i = 1; i <= 2; i++) {
            AlbumRequestItem post = new AlbumRequestItem(folderId, "春游", WANG_ID, "王老师", GROUP);
            ArrayList<FileRequestItem> files = new ArrayList<FileRequestItem>();
            files.add(fixture.photo("post" + i + ".jpg", i));
            post.setFiles(files);
            // a post's create time is in milliseconds, and the newest pending post is the one sent
            Thread.sleep(5);
            new GroupSpaceAlbumAdapter(fixture.context, GROUP).addAlbum(post);
            // Right after addAlbum, the newest pending post is the one just added.
            long id = AlbumDataModel.getInstance(fixture.context).findPendingMessage(1, -1).getId();
            // The second broadcast is sent without waiting, so it can arrive while the first post
            // is still uploading.
            fixture.context.sendBroadcast(new Intent(AlbumUploadService.ACTION_UPLOAD).putExtra("ITEM_ID", id));
        }
        // Passes only once no pending post remains, meaning both were sent.
        assertTrue("a post was left behind", waitFor(new GroupSpaceFixture.Check() {
            @Override
            public boolean holds() {
                return AlbumDataModel.getInstance(fixture.context).findPendingMessage(1, -1) == null;
            }
        }, 20000));
    }

    @Test
    public void aPhotoOpenedFromItsAlbumPageIsDeletedInThePreview() throws Exception {
        fixture.signInWang();
        String folderId = fixture.createAlbum("春游", WANG_ID, "王老师");
        // Three photos in all across two posts.
        fixture.post(folderId, "春游", WANG_ID, "王老师",
                fixture.photo("a.jpg", 1), fixture.photo("b.jpg", 2));
        fixture.post(folderId, "春游", WANG_ID, "王老师", fixture.photo("c.jpg", 3));

        // the album tab opens the album's page, its photos listed by day
        AlbumListActivity list = openAlbumList();
        final GridView grid = find(list.getWindow().getDecorView(), GridView.class);
        assertTrue("no albums", waitFor(new GroupSpaceFixture.Check() {
            @Override
            public boolean holds() {
                return grid.getAdapter() != null && grid.getAdapter().getCount() == 1;
            }
        }, 20000));
        // Opening the one album starts its page, which lists the photos in day rows.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Activity page = Robolectric.buildActivity(AlbumFolderDetailActivity.class,
                next(list, AlbumFolderDetailActivity.class)).setup().get();
        final ListView days = find(page.getWindow().getDecorView(), ListView.class);
        assertTrue("no photos", waitFor(new GroupSpaceFixture.Check() {
            @Override
            public boolean holds() {
                // Sums the photos across all day rows.
                return photosShown(days) == 3;
            }
        }, 20000));
        // all three were posted today
        assertEquals(1, days.getAdapter().getCount());

        // the first photo's preview; a long press offers "删除"
        View row = days.getAdapter().getView(0, null, days);
        // The first photo of the first day row opens the preview.
        row.findViewById(R.id.image1).performClick();
        Intent preview = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        ArrayList<ImagePreviewData> photos = preview.getParcelableArrayListExtra("ipdList");
        // The preview data's description carries the photo's file id, which is later checked to be
        // gone for the other member.
        String fileId = photos.get(preview.getIntExtra("index", -1)).description;
        final ImagePreviewActivity shown = Robolectric.buildActivity(ImagePreviewActivity.class, preview)
                .setup().get();
        // Idling lets the preview finish laying out before the long press.
        ShadowLooper.idleMainLooper();
        find(shown.getWindow().getDecorView(), PhotoView.class).performLongClick();
        // "删除" is the delete entry in the popup the long press shows.
        clickText(latestPopup(), "删除");
        assertTrue("preview not closed", waitFor(new GroupSpaceFixture.Check() {
            @Override
            public boolean holds() {
                return shown.isFinishing();
            }
        }, 20000));
        // The album page must drop the deleted photo without being reopened.
        assertTrue("album page not updated", waitFor(new GroupSpaceFixture.Check() {
            @Override
            public boolean holds() {
                return photosShown(days) == 2;
            }
        }, 20000));

        // gone for another member too
        fixture.switchDevice();
        fixture.signInZhang();
        // The other member syncs the timeline and looks through its stored posts.
        new GroupSpaceAlbumAdapter(fixture.context, GROUP).syncGroupSpace(false, true);
        int left = 0;
        for (AlbumMessage post : AlbumDataModel.getInstance(fixture.context).queryMessages(1, GROUP)) {
            for (AlbumFile file : post.getFiles()) {
                assertFalse(fileId.equals(file.getFileId()));
                left++;
            }
        }
        // Two of the three photos are left.
        assertEquals(2, left);
    }

    @Test
    public void timelineLoadsOlderPostsFromTheMoreRow() throws Exception {
        fixture.signInWang();
        String folderId = fixture.createAlbum("运动会", WANG_ID, "王老师");
        // One more than a page plus one, so the first page is full and the rest load only from the
        // more row. For example, if the page size were 10, then 12 posts: 10 first, 2 after more.
        final int posts = GroupSpaceAlbumAdapter.PAGE_SIZE + 2;
        for (int i = 0; i < posts; i++) {
            // Each photo gets a different number, i + 1.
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
                // The first load shows exactly one page.
                return posts(timeline).size() == GroupSpaceAlbumAdapter.PAGE_SIZE;
            }
        }, 20000));

        // the "more" row at the end of the list
        View more = timeline.getAdapter().getView(timeline.getAdapter().getCount() - 1, null,
                timeline);
        // The more row is the adapter's last position.
        more.performClick();
        assertTrue("older posts not loaded", waitFor(new GroupSpaceFixture.Check() {
            @Override
            public boolean holds() {
                // After loading, all seeded posts are shown.
                return posts(timeline).size() == posts;
            }
        }, 20000));
    }

    // ---- helpers ----

    /**
     * The group's albums, opened from the group's member screen, with the upload service the
     * album list starts.
     */
    private AlbumListActivity openAlbumList() throws Exception {
        // The seeded parents' group, looked up by its address from the contacts controller.
        GroupViewModel group = ContactController.getInstance(fixture.context)
                .getGroupByEmail("group5001@hope-school.example", true);
        // as the group's chat opens it
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        // Starts the member screen from a plain activity, with the view type a group chat passes.
        GroupMemberListActivity.start(chat, group, GroupMemberListActivity.VIEW_TYPE_CHOOSE);
        Activity members = Robolectric.buildActivity(GroupMemberListActivity.class,
                next(chat, GroupMemberListActivity.class)).setup().get();
        // The member screen's albums entry opens the album list.
        members.findViewById(R.id.group_albums).performClick();
        AlbumListActivity list = Robolectric.buildActivity(AlbumListActivity.class,
                next(members, AlbumListActivity.class)).setup().get();
        // Robolectric only records service starts, so the test builds the service from the
        // recorded intent. That intent must name AlbumUploadService.
        Intent started = Shadows.shadowOf(list).getNextStartedService();
        assertEquals(AlbumUploadService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(AlbumUploadService.class, started).create();
        return list;
    }

    /** The screen an activity opened last, checked to be of this class. */
    private static Intent next(Activity from, Class<?> expected) {
        // Takes the oldest entry still queued for this activity, so each call uses up one recorded
        // launch.
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing opened", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static View latestPopup() {
        // Throws if no popup has been shown yet.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView();
    }

    /** Clicks the view showing this text in a popup's content. */
    private static void clickText(View root, String text) {
        // Walks the whole tree and clicks every TextView whose text matches exactly, not only the
        // first one.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                clickText(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    /** The photos an album page's day rows hold. */
    private static int photosShown(ListView days) {
        // Returns 0 while the adapter is null.
        int count = 0;
        for (int i = 0; days.getAdapter() != null && i < days.getAdapter().getCount(); i++) {
            count += ((FolderMessage) days.getAdapter().getItem(i)).getFiles().size();
        }
        return count;
    }

    /** The posts a timeline list shows (its header and "more" rows left out). */
    private static ArrayList<AlbumMessage> posts(ListView list) {
        ArrayList<AlbumMessage> out = new ArrayList<AlbumMessage>();
        ListAdapter adapter = list.getAdapter();
        // Returns an empty list while the adapter is null; items that are not posts, such as the
        // header and more rows, are skipped.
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
        // Depth-first, checking the root itself first. It returns the first view of the type in
        // child order, or null when there is none.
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
