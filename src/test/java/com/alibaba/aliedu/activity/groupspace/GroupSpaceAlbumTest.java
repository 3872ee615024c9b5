package com.alibaba.aliedu.activity.groupspace;

import com.alibaba.aliedu.AppStateReset;

import static com.alibaba.aliedu.activity.groupspace.GroupSpaceFixture.GROUP;
import static com.alibaba.aliedu.activity.groupspace.GroupSpaceFixture.WANG_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.aliedu.contacts.controller.AlbumDataModel;
import com.alibaba.aliedu.contacts.model.groupspace.AlbumFolder;
import com.alibaba.aliedu.contacts.model.groupspace.AlbumMessage;
import com.alibaba.aliedu.push.adapter.GroupSpaceAlbumAdapter;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.AlbumMoreViewModel;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.AlbumRequestItem;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.FileRequestItem;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The shared albums of the seeded parents' group (5001) on the local server, through the group
 * space adapter and the upload service: 王老师 creates an album and posts two photos into it, and
 * 张明爸爸 (another member) syncs and sees them; the timeline comes a page at a time; a photo
 * deleted from a post is gone for the others too.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupSpaceAlbumTest {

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

    private AlbumDataModel albums() {
        return AlbumDataModel.getInstance(fixture.context);
    }

    @Test
    public void albumCreatedAndPhotosUploadedReachAnotherMember() throws Exception {
        fixture.signInWang();
        String folderId = fixture.createAlbum("春游", WANG_ID, "王老师");
        AlbumFolder folder = albums().findGroupFolder(2, GROUP);
        assertNotNull(folder);
        assertEquals("春游", folder.getFolderName());

        fixture.post(folderId, "春游", WANG_ID, "王老师",
                fixture.photo("a.jpg", 1), fixture.photo("b.jpg", 2));
        ArrayList<AlbumMessage> mine = albums().queryMessages(1, GROUP);
        assertEquals(1, mine.size());
        assertNotNull(mine.get(0).getServerId());
        assertEquals(2, mine.get(0).getFiles().size());

        // 张明爸爸, another member of the group, syncs on his own device
        fixture.switchDevice();
        fixture.signInZhang();
        GroupSpaceAlbumAdapter other = new GroupSpaceAlbumAdapter(fixture.context, GROUP);
        other.syncAlbumFolders();
        ArrayList<AlbumFolder> folders = albums().queryFolders(2, GROUP);
        assertEquals(1, folders.size());
        assertEquals("春游", folders.get(0).getFolderName());

        AlbumMoreViewModel synced = other.syncGroupSpace(false, true);
        assertEquals(1, synced.getResult());
        ArrayList<AlbumMessage> timeline = albums().queryMessages(1, GROUP);
        assertEquals(1, timeline.size());
        assertEquals(folderId, timeline.get(0).getFolderServerId());
        assertEquals("王老师", timeline.get(0).getCreatorName());
        assertEquals(2, timeline.get(0).getFiles().size());
        assertEquals(2, albums().queryFolderMessages(1, GROUP, folderId).get(0).getFiles().size());
    }

    @Test
    public void timelineLoadsOlderPostsPageByPage() throws Exception {
        fixture.signInWang();
        String folderId = fixture.createAlbum("运动会", WANG_ID, "王老师");
        int posts = GroupSpaceAlbumAdapter.PAGE_SIZE + 3;
        for (int i = 0; i < posts; i++) {
            fixture.post(folderId, "运动会", WANG_ID, "王老师", fixture.photo("p" + i + ".jpg", i + 1));
        }

        fixture.switchDevice();
        fixture.signInZhang();
        GroupSpaceAlbumAdapter other = new GroupSpaceAlbumAdapter(fixture.context, GROUP);
        AlbumMoreViewModel first = other.syncGroupSpace(false, true);
        assertEquals(1, first.getResult());
        assertTrue(first.isMore());
        ArrayList<AlbumMessage> timeline = albums().queryMessages(1, GROUP);
        assertEquals(GroupSpaceAlbumAdapter.PAGE_SIZE, timeline.size());

        String oldest = timeline.get(timeline.size() - 1).getServerId();
        AlbumMoreViewModel more = other.loadMoreAlbums(oldest);
        assertEquals(1, more.getResult());
        assertFalse(more.isMore());
        assertEquals(3, more.getAlbumMessages().size());
        assertEquals(posts, albums().queryMessages(1, GROUP).size());
    }

    @Test
    public void photoDeletedFromAPostIsGoneForOthers() throws Exception {
        fixture.signInWang();
        String folderId = fixture.createAlbum("手工课", WANG_ID, "王老师");
        fixture.post(folderId, "手工课", WANG_ID, "王老师",
                fixture.photo("c.jpg", 3), fixture.photo("d.jpg", 4));

        AlbumMessage sent = albums().queryMessages(1, GROUP).get(0);
        String fileId = sent.getFiles().get(0).getFileId();
        assertNotNull(fileId);
        // as the preview's delete does: the post (title) and the photo (file id)
        AlbumRequestItem delete = new AlbumRequestItem(GROUP, sent.getServerId(), WANG_ID);
        ArrayList<FileRequestItem> gone = new ArrayList<FileRequestItem>();
        gone.add(new FileRequestItem(fileId));
        delete.setFiles(gone);
        assertTrue(new GroupSpaceAlbumAdapter(fixture.context, GROUP).deleteAlbum(delete, fileId));
        AlbumMessage left = albums().queryMessages(1, GROUP).get(0);
        assertEquals(1, left.getFiles().size());

        fixture.switchDevice();
        fixture.signInZhang();
        new GroupSpaceAlbumAdapter(fixture.context, GROUP).syncGroupSpace(false, true);
        ArrayList<AlbumMessage> timeline = albums().queryMessages(1, GROUP);
        assertEquals(1, timeline.size());
        assertEquals(left.getServerId(), timeline.get(0).getServerId());
        assertEquals(1, timeline.get(0).getFiles().size());
        assertFalse(fileId.equals(timeline.get(0).getFiles().get(0).getFileId()));
    }
}
