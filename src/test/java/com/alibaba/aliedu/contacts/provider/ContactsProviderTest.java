/*
 * Exercises ContactsProvider through the ContentResolver, with each table addressed as a path
 * under its CONTENT_URI. The first test inserts an account, then a group that points at the
 * account's id, then a member that points at both. It reads them back from the groups table and
 * from view_raw_contacts, which also returns the account's school name and the group's title and
 * type. The second test checks that a row id appended to a data or raw_contacts URI limits update,
 * delete and query to that one row.
 */
package com.alibaba.aliedu.contacts.provider;

import com.alibaba.aliedu.AppStateReset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The contacts provider keeps a school's account, its group and a member, and gives them back
 * through the URIs ContactController reads (groups, view_raw_contacts), with pinyin sort keys.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsProviderTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    @Test
    public void groupAndMemberRowsComeBackThroughTheControllersUris() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri accountUri = Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "accounts");
        Uri groupUri = Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "groups");
        Uri memberUri = Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "raw_contacts");
        Uri contactUri = Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "view_raw_contacts");

        ContentValues account = new ContentValues();
        account.put("account_name", "t1@school.example");
        account.put("school_name", "实验小学");
        account.put("account_type", 0);
        // The new row's id is taken from the last path segment of the URI that insert returns.
        long accountId = ContentUris.parseId(resolver.insert(accountUri, account));

        ContentValues group = new ContentValues();
        group.put("group_account_id", accountId);
        group.put("title", "三年二班");
        group.put("group_type", 2);
        group.put("group_mail_name", "c32@list.school.example");
        group.put("group_source_id", "team-32");
        group.put("deleted", 0);
        group.put("group_visible", 1);
        long groupId = ContentUris.parseId(resolver.insert(groupUri, group));
        assertTrue(groupId > 0);

        ContentValues member = new ContentValues();
        member.put("account_id", accountId);
        member.put("group_id", groupId);
        member.put("group_server_id", "team-32");
        member.put("display_name", "张三");
        member.put("default_email", "p1@school.example");
        member.put("contact_type", 14);
        member.put("deleted", 0);
        resolver.insert(memberUri, member);

        // Only this account's undeleted groups are asked for, so exactly the one group inserted
        // above is expected.
        Cursor groups = resolver.query(groupUri, null, "deleted=0 AND group_account_id=" + accountId,
                null, "group_type DESC, group_sort_key ASC");
        try {
            assertEquals(1, groups.getCount());
            groups.moveToFirst();
            assertEquals("三年二班", groups.getString(groups.getColumnIndex("title")));
            assertEquals("c32@list.school.example", groups.getString(groups.getColumnIndex("group_mail_name")));
            // The provider fills group_sort_key itself from the title's pinyin, so a title
            // beginning with 三 gives a key beginning with san.
            assertTrue(groups.getString(groups.getColumnIndex("group_sort_key")).startsWith("san"));
        } finally {
            groups.close();
        }

        // default_email is requested but never read back; it serves only as the filter in the
        // selection.
        Cursor contacts = resolver.query(contactUri, new String[] {"display_name", "sort_key",
                "default_email", "school_name", "title", "group_type"}, "deleted=0 AND default_email=?",
                new String[] {"p1@school.example"}, null);
        try {
            assertEquals(1, contacts.getCount());
            contacts.moveToFirst();
            assertEquals("张三", contacts.getString(0));
            // the sort key holds each character's pinyin before the character: "zhang 张 san 三"
            assertEquals("zhang张san三", contacts.getString(1).replace(" ", ""));
            // school_name comes from the account row and title and group_type from the group row,
            // so the view returns them for the member through its account_id and group_id.
            assertEquals("实验小学", contacts.getString(3));
            assertEquals("三年二班", contacts.getString(4));
            assertEquals(2, contacts.getInt(5));
        } finally {
            contacts.close();
        }
    }

    @Test
    public void anItemUriTouchesOnlyItsOwnRow() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri dataUri = Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "data");
        ContentValues row = new ContentValues();
        row.put("raw_contact_id", 1);
        row.put("mimetype", "vnd.android.cursor.item/nickname");
        row.put("data1", "张三");
        // Both rows share raw_contact_id and mimetype and differ only in data1, so the later
        // checks can tell them apart by that column.
        long first = ContentUris.parseId(resolver.insert(dataUri, row));
        // the insert took the mimetype out of the values, as it stores its id instead
        row.put("mimetype", "vnd.android.cursor.item/nickname");
        row.put("data1", "李四");
        resolver.insert(dataUri, row);

        ContentValues name = new ContentValues();
        name.put("data1", "王五");
        // With the id in the URI and no selection, exactly one row is changed.
        assertEquals(1, resolver.update(ContentUris.withAppendedId(dataUri, first), name, null, null));
        Cursor renamed = resolver.query(dataUri, new String[] {"data1"}, "data1=?", new String[] {"王五"}, null);
        try {
            assertEquals(1, renamed.getCount());
        } finally {
            renamed.close();
        }
        // The item delete likewise removes one row, and the query below finds only the second row
        // left.
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(dataUri, first), null, null));
        Cursor left = resolver.query(dataUri, new String[] {"data1"}, null, null, null);
        try {
            assertEquals(1, left.getCount());
            left.moveToFirst();
            assertEquals("李四", left.getString(0));
        } finally {
            left.close();
        }

        Uri rawUri = Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "raw_contacts");
        ContentValues contact = new ContentValues();
        contact.put("display_name", "张三");
        long one = ContentUris.parseId(resolver.insert(rawUri, contact));
        contact.put("display_name", "李四");
        // The same values object is reused, so the two raw contacts differ only in display_name.
        resolver.insert(rawUri, contact);
        // Querying the item URI of the first raw contact returns that row alone, out of the two
        // inserted.
        Cursor only = resolver.query(ContentUris.withAppendedId(rawUri, one), new String[] {"display_name"}, null, null, null);
        try {
            assertEquals(1, only.getCount());
            only.moveToFirst();
            assertEquals("张三", only.getString(0));
        } finally {
            only.close();
        }
    }
}
