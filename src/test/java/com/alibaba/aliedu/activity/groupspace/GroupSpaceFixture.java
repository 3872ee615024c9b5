package com.alibaba.aliedu.activity.groupspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.alibaba.aliedu.contacts.controller.AlbumDataModel;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.model.Group;
import com.alibaba.aliedu.contacts.model.groupspace.FolderCreateResult;
import com.alibaba.aliedu.contacts.provider.ContactsDatabaseHelper;
import com.alibaba.aliedu.contacts.provider.ContactsProvider;
import com.alibaba.aliedu.localserver.LocalServer;
import com.alibaba.aliedu.modle.AliEduAccountModel;
import com.alibaba.aliedu.AppStateReset;
import com.alibaba.aliedu.push.adapter.GroupSpaceAlbumAdapter;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.AlbumRequestItem;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.FileRequestItem;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.FolderRequestItem;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the group space tests share: the local server, one device whose user can be switched
 * between two members of the seeded parents' group 5001 (王老师 and 张明爸爸), and the steps that
 * put albums and photos on the server.
 */
final class GroupSpaceFixture {
    static final String GROUP = "5001";
    static final String WANG_PHONE = "13800000001";
    static final String WANG_ID = "1001";
    static final String WANG_EMAIL = "wanglaoshi@hope-school.example";
    static final String ZHANG_PHONE = "13900000001";
    static final String ZHANG_ID = "2001";
    static final String ZHANG_EMAIL = "zhangming.jz@hope-school.example";

    final LocalServer server;
    final Context context;
    private final Account account;
    /** The local _id of the group row of the user signed in last. */
    long groupRowId;

    GroupSpaceFixture() {
        server = LocalServer.start();
        context = RuntimeEnvironment.getApplication();
        forgetSingletons();
        account = new Account();
        account.mDisplayName = "王老师";
        account.mEmailAddress = WANG_EMAIL;
        account.mIsDefault = true;
        account.getOrCreateHostAuthRecv(context);
        account.getOrCreateHostAuthSend(context);
        account.save(context);
        // the group space mailboxes the push engine adds on its first sync
        Mailbox.newMailbox(account.mId, 85, "group_file").save(context);
        Mailbox.newMailbox(account.mId, 86, "group_album").save(context);
        Mailbox.newMailbox(account.mId, 87, "group_folder").save(context);
    }

    void close() {
        server.stop();
        forgetSingletons();
        AppStateReset.reset();
    }

    void signInWang() {
        signIn(WANG_PHONE, WANG_ID, WANG_EMAIL, "王老师");
    }

    void signInZhang() {
        signIn(ZHANG_PHONE, ZHANG_ID, ZHANG_EMAIL, "张明爸爸");
    }

    /**
     * The user of this device: the sync token (the server takes the login name), the contacts
     * account of the school and the group row the contacts sync would have written.
     */
    private void signIn(String phone, String userId, String email, String name) {
        HostAuth recv = account.getOrCreateHostAuthRecv(context);
        ContentValues token = new ContentValues();
        token.put("login", phone);
        token.put("accessToken", phone);
        recv.update(context, token);
        HashMap<String, Object> model = new HashMap<String, Object>();
        model.put(AliEduAccountModel.ACCESS_TOKEN, phone);
        AliEduAccountModel.getInstance().setData(model);

        Uri accounts = Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "accounts");
        ContentValues accountRow = new ContentValues();
        accountRow.put("account_source_id", userId);
        accountRow.put("account_name", email);
        accountRow.put("account_display_name", name);
        accountRow.put("school_name", "希望小学");
        accountRow.put("account_type", 0);
        accountRow.put("account_status", 0);
        accountRow.put("domain_id", "hope-school.example");
        long accountId = ContentUris.parseId(context.getContentResolver().insert(accounts, accountRow));

        ContentValues groupRow = new ContentValues();
        groupRow.put("group_account_id", accountId);
        groupRow.put("title", "一年级一班家长群");
        groupRow.put("group_type", 4);
        groupRow.put("group_mail_name", "group5001@hope-school.example");
        groupRow.put("group_source_id", GROUP);
        groupRow.put("group_domain_id", "hope-school.example");
        groupRow.put("deleted", 0);
        groupRow.put("group_visible", 1);
        groupRowId = ContentUris.parseId(context.getContentResolver().insert(Group.CONTENT_URI, groupRow));
        // the controller's role cache is built from the rows above on first use
        ReflectionHelpers.setStaticField(ContactController.class, "instance", null);
    }

    /** Another device: nothing of the group space, contacts or models is kept. */
    void switchDevice() {
        AlbumDataModel.getInstance(context).clearAll();
        context.getContentResolver().delete(Group.CONTENT_URI, null, null);
        context.getContentResolver().delete(
                Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "accounts"), null, null);
        forgetSingletons();
    }

    static void forgetSingletons() {
        ReflectionHelpers.setStaticField(ContactController.class, "instance", null);
        ReflectionHelpers.setStaticField(AlbumDataModel.class, "instance", null);
        ContactsDatabaseHelper helper = ReflectionHelpers.getStaticField(
                ContactsDatabaseHelper.class, "instance");
        if (helper != null) {
            helper.close();
        }
        ReflectionHelpers.setStaticField(ContactsDatabaseHelper.class, "instance", null);
    }

    /** A new album of the group on the server (and on this device); its server id. */
    String createAlbum(String name, String creatorId, String creatorName) {
        FolderCreateResult created = new GroupSpaceAlbumAdapter(context, GROUP).createFolder(
                new FolderRequestItem(GROUP, name, creatorId, creatorName));
        assertNotNull(created);
        assertEquals(200, created.getResultCode());
        assertNotNull(created.getFolderId());
        return created.getFolderId();
    }

    /** A small picture file as the upload page prepares it. */
    File photoFile(String name, int seed) throws Exception {
        File file = new File(context.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        byte[] bytes = new byte[256];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * seed);
        }
        out.write(bytes);
        out.close();
        return file;
    }

    FileRequestItem photo(String name, int seed) throws Exception {
        File file = photoFile(name, seed);
        FileRequestItem item = new FileRequestItem(null, name, file.length());
        item.setLocalUrl(file.getPath());
        return item;
    }

    /** A post of these photos into the album, saved and sent as the upload page and service do. */
    void post(String folderId, String folderName, String creatorId, String creatorName,
            FileRequestItem... photos) throws Exception {
        AlbumRequestItem post = new AlbumRequestItem(folderId, folderName, creatorId, creatorName,
                GROUP);
        ArrayList<FileRequestItem> files = new ArrayList<FileRequestItem>();
        for (FileRequestItem p : photos) {
            files.add(p);
        }
        post.setFiles(files);
        new GroupSpaceAlbumAdapter(context, GROUP).addAlbum(post);
        ServiceController<AlbumUploadService> service =
                Robolectric.buildService(AlbumUploadService.class).create();
        try {
            Intent intent = new Intent(AlbumUploadService.ACTION_UPLOAD);
            intent.putExtra("ITEM_ID", AlbumDataModel.getInstance(context)
                    .findPendingMessage(1, -1).getId());
            if (!awaitUploadResult(intent)) {
                throw new AssertionError("upload failed");
            }
        } finally {
            service.destroy();
        }
    }

    /**
     * Sends the broadcast (null: none) and waits for the upload service's result (type 3 on the
     * group space receiver), idling the main looper meanwhile; false on failure or time-out.
     */
    boolean awaitUploadResult(Intent send) throws Exception {
        final LinkedBlockingQueue<Boolean> results = new LinkedBlockingQueue<Boolean>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.getIntExtra("type", 0) == 3) {
                    results.offer(intent.getBooleanExtra("upload_success", false));
                }
            }
        };
        context.registerReceiver(receiver,
                new IntentFilter("com.alibaba.aliedu.groupspace_receiver"));
        try {
            if (send != null) {
                context.sendBroadcast(send);
            }
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Boolean result = results.poll(100, TimeUnit.MILLISECONDS);
                if (result != null) {
                    return result;
                }
            }
            return false;
        } finally {
            context.unregisterReceiver(receiver);
        }
    }

    /** Idles the main looper (and lets background tasks run) until the check holds. */
    static boolean waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (check.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        return check.holds();
    }

    interface Check {
        boolean holds() throws Exception;
    }
}
