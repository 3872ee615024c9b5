/*
 * Checks the empty state first, then builds an account and both its HostAuth records as login
 * does, and saves them. It then changes the receive token and a profile field, writes them back
 * with update, and restores the account by the default id. The restored fields, the token reader
 * and the default-account reader must all show the updated values. Finally the rows are counted:
 * one account, and two HostAuth rows keyed to it.
 */
package com.android.emailcommon.provider;

import com.alibaba.aliedu.AppStateReset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An account saved with its HostAuth the way login saves it (SetupUtil.configureAccount, then
 * the token and profile fields AliEduAccountModel fills and writes back), read back by id and as
 * the default account, and counted.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountProviderTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    @After
    public void resetDatabases() {
        AppStateReset.reset();
    }

    @Test
    public void savedAccountIsReadBackAsDefaultAndCounted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With no account saved, the default id is -1 and the count is 0.
        assertEquals(-1, Account.getDefaultAccountId(context));
        assertEquals(0, EmailContent.count(context, Account.CONTENT_URI));

        // SetupUtil.configureAccount
        Account account = new Account();
        // The test sets fields through several getOrCreateHostAuthRecv calls and expects all of
        // them after save. Those calls must therefore reach the same receive record.
        HostAuth hostAuthIn = account.getOrCreateHostAuthRecv(context);
        // The scheme "eas+ssl+" and the host are expected back as protocol "eas" and address
        // "mail.school.test".
        HostAuth.setHostAuthFromString(hostAuthIn, "eas+ssl+://mail.school.test");
        hostAuthIn.setLogin("teacher@school.test", "secret");
        HostAuth hostAuthOut = account.getOrCreateHostAuthSend(context);
        HostAuth.setHostAuthFromString(hostAuthOut, "eas+ssl+://mail.school.test");
        hostAuthOut.setLogin("teacher@school.test", "secret");
        account.setDisplayName("teacher@school.test");
        account.setEmailAddress("teacher@school.test");
        account.setDefaultAccount(true);
        account.setSyncLookback(2);
        // The negative interval -2 is expected back unchanged after the round trip.
        account.setSyncInterval(-2);
        account.setDeletePolicy(4);
        account.setNewMessageCount(0);
        account.setFlags(account.getFlags() & ~0x101 | 1);
        account.mSyncEmail = 1;
        account.mSyncContacts = 1;
        account.mFlags |= 0x4000;
        // AliEduAccountModel.fillAccount
        account.mMobile = "13800000001";
        account.mAccountNumber = "13800000001";
        account.mIsOpenMobile = true;
        account.getOrCreateHostAuthRecv(context).mAccessToken = "access-1";
        account.getOrCreateHostAuthRecv(context).mRefreshToken = "refresh-1";
        account.getOrCreateHostAuthRecv(context).mDeviceId = "device-1";
        // isSaved turns true only once save has stored the account.
        assertTrue(!account.isSaved());
        account.save(context);
        assertTrue(account.isSaved());

        // AliEduAccountModel.saveAccount writes changed tokens back through update
        HostAuth hostAuth = account.getOrCreateHostAuthRecv(context);
        hostAuth.mAccessToken = "access-2";
        account.mAlipayAccount = "alipay@school.test";
        account.update(context, account.toContentValues());
        hostAuth.update(context, hostAuth.toContentValues());

        // The default account id is the saved account's id, because setDefaultAccount(true) was
        // set before save.
        long id = Account.getDefaultAccountId(context);
        assertEquals(account.mId, id);
        Account loaded = Account.restoreAccountWithId(context, id);
        assertNotNull(loaded);
        assertEquals("teacher@school.test", loaded.getEmailAddress());
        assertEquals("13800000001", loaded.mMobile);
        assertEquals("alipay@school.test", loaded.mAlipayAccount);
        assertTrue(loaded.mIsOpenMobile);
        assertEquals(-2, loaded.getSyncInterval());
        assertEquals(account.getDeletePolicy(), loaded.getDeletePolicy());
        assertEquals(0x4001, loaded.getFlags() & 0x4101);
        HostAuth loadedIn = loaded.getOrCreateHostAuthRecv(context);
        assertEquals("eas", loadedIn.mProtocol);
        assertEquals("mail.school.test", loadedIn.mAddress);
        assertEquals("teacher@school.test", loadedIn.mLogin);
        assertEquals("access-2", loadedIn.mAccessToken);
        assertEquals("refresh-1", loadedIn.mRefreshToken);
        assertEquals(id, loadedIn.mAccountKey);
        // With no account argument, this is expected to give the updated receive token.
        assertEquals("access-2", Account.getAccessToken(context));
        assertEquals(id, Account.getDefaultAccount(context).mId);

        assertEquals(1, EmailContent.count(context, Account.CONTENT_URI));
        // One receive and one send record, both keyed to the saved account.
        assertEquals(2, EmailContent.count(context, HostAuth.CONTENT_URI, "accountKey=?",
                new String[] {Long.toString(id)}));
    }
}
