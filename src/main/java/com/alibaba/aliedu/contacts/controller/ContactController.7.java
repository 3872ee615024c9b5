package com.alibaba.aliedu.contacts.controller;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.contacts.model.AccountSender;
import com.alibaba.aliedu.contacts.model.ContactViewModel;
import com.alibaba.aliedu.contacts.model.GroupViewModel;
import com.alibaba.aliedu.contacts.model.RoleModel;
import com.alibaba.aliedu.util.LogUtil;
import com.android.emailcommon.mail.EmailAddress;
import com.novoda.imageloader.core.ImageManager;
import com.novoda.imageloader.core.LoaderSettings;
import com.novoda.imageloader.core.model.ImageTagFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Holds in-memory lookups keyed by email or account id. Most readers rebuild a cache only when it
 * is empty, so a cache that is already filled is reused until something refills it.
 */
public class ContactController implements Runnable {
    private static final String TAG = "ContactController";
    private static final int FOLDER_TYPE_CODE = 421;
    private static ContactController instance;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private int pendingCount2;
    private ImageManager imageManager;
    private LoaderSettings loaderSettings;
    private Context context; // our parent context
    private Uri contactUri;
    private Uri groupUri;
    private Uri memberUri;
    private ImageTagFactory imageTagFactory;
    private boolean running;
    private BlockingQueue<PrioritizedTask> taskQueue = new PriorityBlockingQueue<PrioritizedTask>();
    private HashMap<String, String> accountNameByEmail; // accounts[email]
    private HashMap<Long, String> accountNameById;
    /**
     * Each value is a semicolon-separated list of account ids, such as "3;7;", and readers split
     * it on ";".
     */
    private HashMap<String, String> accountIdsByEmail; // accountIds[email]
    private HashMap<String, Account> accounts;
    private HashMap<String, AccountSender> senderCache; // email[AccountSender]
    private HashMap<String, GroupViewModel> groupByKey; // groups[email + accountId]
    private HashMap<String, String> displayNameByEmail = new HashMap<>(); // displayName[email]
    private HashMap<String, RoleModel> roleByEmail; // roles[email]
    private String[] contactColumns = {"display_name", "sort_key", "account_type", "group_type", "default_email",
            "mobile_phone", "mobile_visiable", "school_name", "title", "user_type",
            "display_name_source", "account_id", "sourceid"};
    public static final int MAX_RETRY_COUNT = 5;
    public static final int MAX_BATCH_SIZE = 40;

    /**
     * Only the first non-deleted match is used. A null or empty email is bound as "" and returns
     * null when nothing matches.
     */
    public ContactViewModel findContactByEmail(String mailName) {
        Cursor cursor = context.getContentResolver().query(contactUri, contactColumns, "deleted=0 AND default_email=?",
                new String[]{TextUtils.isEmpty(mailName) ? "" : mailName}, null);

        ContactViewModel contact = null;
        if (cursor != null && cursor.moveToFirst()) {
            contact = ContactViewModel.getContactViewModelByCursor(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return contact;
    }

    /**
     * Reads the cache without filling it, so it returns null until displayNameByEmail has been
     * populated elsewhere.
     */
    public String getNameByEmail(String email) {
        if (displayNameByEmail.containsKey(email)) {
            return displayNameByEmail.get(email);
        }
        return null;
    }

    /**
     * Either cache being empty triggers a rebuild, since an email is known only through
     * accountIdsByEmail.
     */
    public synchronized boolean isKnownEmail(String email) {
        if (groupByKey.size() == 0 || accountIdsByEmail.size() == 0) {
            buildGroupCache(false);
        }

        return accountIdsByEmail.containsKey(email);
    }

    /**
     * An empty account map triggers syncAll before the search. Source ids are compared exactly.
     */
    public boolean hasSourceId(String groupSourceId) {
        if (accounts.size() == 0) {
            syncAll();
        }
        for (Map.Entry<String, Account> account : accounts.entrySet()) {
            if (account.getValue().getSourceId().equals(groupSourceId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries the role cache first and falls back to the group cache. Returns null for an empty
     * email or an unknown one. The group path returns every matching account name followed by ";"
     * (for example "x;y;"). With myFirst set, a joined group whose account resolves returns that
     * single name with no trailing ";".
     */
    public synchronized String getAccountNamesByEmail(String email, boolean myFirst) {
        String accountNames = null;
        if (!TextUtils.isEmpty(email)) {
            // First check in role
            if (accountNameByEmail.size() == 0 || accountNameById.size() == 0) {
                buildRoleCache(false);
            }

            if (accountNameByEmail.containsKey(email)) {
                accountNames = accountNameByEmail.get(email);
            } else {
                // If not found in role, check in group
                if (accountIdsByEmail.size() == 0 || groupByKey.size() == 0) {
                    buildGroupCache(false);
                }

                if (accountIdsByEmail.containsKey(email)) {
                    if (myFirst) {
                        GroupViewModel group = getGroupByEmail(email, true);
                        if (group != null && group.isJoin()) {
                            Account account = getAccountById(Long.parseLong(group.getAccountId()));
                            if (account != null) {
                                return account.getAccountName();
                            }
                        }
                    }

                    String accountIds = accountIdsByEmail.get(email);
                    Log.v("accountIds", "accountIds =" + accountIds + " email=" + email);
                    // Empty entries are skipped and ids that cannot be parsed are logged and
                    // skipped, so a bad id leaves out one name instead of failing the whole
                    // lookup.
                    String[] test = accountIds.split(";");
                    accountNames = "";
                    for (String accountId : test) {
                        if (!TextUtils.isEmpty(accountId)) {
                            try {
                                long account = Long.parseLong(accountId);
                                if (accountNameById.containsKey(account)) {
                                    accountNames += accountNameById.get(account);
                                    accountNames += ";";
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        return accountNames;
    }

    public AccountSender getSenderByEmail(String email, boolean myFirst) {
        AccountSender sender = null;
        if (!TextUtils.isEmpty(email)) {
            String accountNames = getAccountNamesByEmail(email, myFirst);

            if (TextUtils.isEmpty(accountNames)) {
                return loadSenderByEmail(email);
            } else {
                // split drops the trailing empty string, so "x;" yields one name and takes the
                // single-account branch.
                String[] names = accountNames.split(";");
                if (names.length == 1) {
                    for (Map.Entry<String, Account> account : accounts.entrySet()) {
                        Account m = account.getValue();
                        if (m.getAccountName().equals(names[0])) {
                            EmailAddress emailAddress = new EmailAddress(m.getAccountName(), m.getAccountDisplayName());
                            sender = new AccountSender(emailAddress, m.getAccountStatus());
                            return sender;
                        }
                    }
                } else {
                    // Among several names, an account of type 0 or 2 whose status is neither 0 nor
                    // 2 wins at once. Next comes another account with such a status, then one with
                    // status 0 or 2. In each fallback the last match seen is kept.
                    Account defaultAccount = null;
                    Account sharedAccount = null;
                    for (String name : names) {
                        for (Map.Entry<String, Account> account : accounts.entrySet()) {
                            Account m = account.getValue();
                            if (m.getAccountStatus() == 2 || m.getAccountStatus() == 0) {
                                if (m.getAccountName().equals(name)) {
                                    defaultAccount = m;
                                }
                                continue;
                            }
                            if (m.getAccountName().equals(name)) {

                                if (m.getAccountType() == 0 || m.getAccountType() == 2) {
                                    EmailAddress emailAddress = new EmailAddress(m.getAccountName(), m.getAccountDisplayName());
                                    sender = new AccountSender(emailAddress, m.getAccountStatus());
                                    return sender;
                                } else {
                                    sharedAccount = m;
                                }
                            }
                        }

                    }
                    if (sharedAccount != null) {
                        EmailAddress emailAddress = new EmailAddress(sharedAccount.getAccountName(), sharedAccount.getAccountDisplayName());
                        sender = new AccountSender(emailAddress, sharedAccount.getAccountStatus());
                        return sender;
                    }
                    if (defaultAccount != null) {
                        EmailAddress emailAddress = new EmailAddress(defaultAccount.getAccountName(), defaultAccount.getAccountDisplayName());
                        sender = new AccountSender(emailAddress, defaultAccount.getAccountStatus());
                        return sender;
                    }
                }
                // Reached when no account name matched any known account, so resolution falls back
                // to the member table.
                return loadSenderByEmail(email);
            }
        }
        return sender;
    }

    /**
     * Only a found sender is cached, so an address with no sender queries the member table again
     * on every call.
     */
    private AccountSender loadSenderByEmail(String email) {
        AccountSender sender = null;
        if (!TextUtils.isEmpty(email)) {
            if (senderCache.containsKey(email)) {
                sender = senderCache.get(email);
            } else {
                if (accounts == null || accounts.size() == 0) {
                    syncAll();
                }
                Cursor accountCursor = context.getContentResolver().query(memberUri,
                        new String[]{"account_id"}, "default_email=? AND deleted=0",
                        new String[]{email}, null);

                // Prefer account types 0 and 2, then another account with a status other than 2,
                // then an account with status 2
                Account ac = null;
                Account defaultAc = null;
                // Later rows overwrite ac and defaultAc, so among fallbacks the last matching row
                // wins. An early return on a type 0 or 2 account skips the later close below.
                while (accountCursor != null && accountCursor.moveToNext()) {
                    long accountId = accountCursor.getLong(0);
                    for (Map.Entry<String, Account> account : accounts.entrySet()) {
                        Account m = account.getValue();
                        if (m.getAccountStatus() == 2) {
                            if (m.getId() == accountId) {
                                defaultAc = m;
                            }
                            continue;
                        }
                        if (m.getId() == accountId) {
                            if (m.getAccountType() == 0 || m.getAccountType() == 2) {
                                EmailAddress emailAddress = new EmailAddress(m.getAccountName(), m.getAccountDisplayName());
                                sender = new AccountSender(emailAddress, m.getAccountStatus());
                                senderCache.put(email, sender);
                                return sender;
                            } else {
                                ac = m;
                            }
                        }
                    }
                }
                if (accountCursor != null) {
                    accountCursor.close();
                }
                if (ac != null) {
                    EmailAddress emailAddress = new EmailAddress(ac.getAccountName(), ac.getAccountDisplayName());
                    sender = new AccountSender(emailAddress, ac.getAccountStatus());
                    senderCache.put(email, sender);
                } else if (defaultAc != null) {
                    EmailAddress emailAddress = new EmailAddress(defaultAc.getAccountName(), defaultAc.getAccountDisplayName());
                    sender = new AccountSender(emailAddress, defaultAc.getAccountStatus());
                    senderCache.put(email, sender);
                }
            }
        }
        return sender;
    }

    /**
     * Returns a copy of the matched account, never the cached instance, flagged as sender and/or
     * receiver. Returns null when from is empty, to is null or empty, or nothing matches. An
     * exception is logged and whatever was built so far is returned.
     */
    public Account getAccountByFromTo(String from, ArrayList<String> to) {
        Account account = null;
        try {
            if (!TextUtils.isEmpty(from) && to != null && to.size() != 0) {
                if (accounts == null || accounts.size() == 0) {
                    syncAll();
                }

                for (Map.Entry<String, Account> am : accounts.entrySet()) {
                    Account m = am.getValue();
                    if (from.equals(m.getAccountName())) {
                        account = new Account(m);
                        account.setSender(true);
                        break;
                    }
                }
                for (String s : to) {
                    for (Map.Entry<String, Account> am : accounts.entrySet()) {
                        Account m = am.getValue();
                        if (s.equals(m.getAccountName())) {
                            // The copy made for the sender is kept, so one object carries both
                            // flags and the sender's identity wins over the recipient's.
                            account = account == null ? new Account(m) : account;
                            account.setReceiver(true);
                            break;
                        }
                    }
                }
            }

        } catch (Exception e) {
            LogUtil.log(TAG, "getAccountByMessageFromTo exception = " + e.toString());
        }
        return account;
    }

    /**
     * Joins role emails with ";" and no trailing separator. Returns null when there are none.
     * Order follows HashMap iteration.
     */
    public String getRoleEmailsJoined() {
        String roleEmails = null;
        ArrayList<String> emails = getRoleEmails();
        if (emails != null && emails.size() > 0) {
            StringBuilder sb = new StringBuilder();
            int index = 0;
            for (String email : emails) {
                sb.append(email);
                if (++index < emails.size()) {
                    sb.append(";");
                }
            }
            return sb.toString();
        }
        return roleEmails;
    }

    public ArrayList<String> getRoleEmails() {
        if (roleByEmail == null || roleByEmail.size() == 0) {
            buildRoleCache(false);
        }
        ArrayList<String> emails = new ArrayList<>();
        for (String email : roleByEmail.keySet()) {
            emails.add(email);
        }
        return emails;
    }

    public ArrayList<Account> getAccounts() {
        if (accounts == null || accounts.size() == 0) {
            syncAll();
        }
        ArrayList<Account> accountList = new ArrayList<Account>();
        for (Map.Entry<String, Account> am : accounts.entrySet()) {
            accountList.add(am.getValue());
        }
        return accountList;
    }

    // One account per domain id; accounts with status 2 are skipped
    public ArrayList<Account> getAccountsPerDomain(boolean includeAll) {
        if (accounts == null || accounts.size() == 0) {
            syncAll();
        }
        HashMap<String, Account> b = new HashMap<String, Account>();
        ArrayList<Account> accountList = new ArrayList<Account>();
        for (Map.Entry<String, Account> am : accounts.entrySet()) {
            Account m = am.getValue();
            if (m.getAccountStatus() == 2) {
                continue;
            }
            if (includeAll) {
                if (b.containsKey(m.getDomainId())) {
                    if (m.getAccountType() != 1) {
                        b.put(m.getDomainId(), m);
                    }
                } else {
                    b.put(m.getDomainId(), m);
                }
            } else {
                if (m.getAccountType() == 1) {
                    continue;
                }
                if (m.getAccountStatus() == 1) {
                    b.put(m.getDomainId(), m);
                }
            }

        }
        for (Map.Entry<String, Account> ba : b.entrySet()) {
            accountList.add(ba.getValue());
        }
        return accountList;
    }

    /**
     * When no account name equals sourceId the id stays 0, so the check becomes whether the key
     * email+"0" exists.
     */
    public boolean isMemberOfGroup(String email, String sourceId) {
        if (accountNameByEmail == null || accountNameByEmail.size() == 0) {
            buildRoleCache(false);
        }
        long accountId = 0;
        for (long key : accountNameById.keySet()) {
            String value = accountNameById.get(key);
            if (value != null && value.equals(sourceId)) {
                accountId = key;
                break;
            }
        }

        if (groupByKey == null || groupByKey.size() == 0) {
            buildGroupCache(false);
        }
        return groupByKey.containsKey(email + accountId);
    }

    /**
     * Returns 0 when no account has this name, so callers cannot tell "not found" from an id of 0.
     */
    public long getAccountIdByName(String accountName) {
        if (accountNameById == null || accountNameById.size() == 0) {
            buildRoleCache(false);
        }
        for (long key : accountNameById.keySet()) {
            if (accountNameById.get(key).equals(accountName)) {
                return key;
            }
        }
        return 0;
    }

    public boolean isParentEmail(String email) {
        if (roleByEmail == null || roleByEmail.size() == 0) {
            buildRoleCache(false);
        }
        if (roleByEmail.containsKey(email)) {
            RoleModel role = roleByEmail.get(email);
            if (role != null) {
                return role.isParent();
            }
        }
        return false;
    }

    public String getRoleSourceId(String email) {
        if (roleByEmail == null || roleByEmail.size() == 0) {
            buildRoleCache(false);
        }
        if (roleByEmail.containsKey(email)) {
            RoleModel role = roleByEmail.get(email);
            if (role != null) {
                return role.getSourceId();
            }
        }
        return "";
    }

    public String getRoleName(String email) {
        if (roleByEmail == null || roleByEmail.size() == 0) {
            buildRoleCache(false);
        }
        if (roleByEmail.containsKey(email)) {
            RoleModel role = roleByEmail.get(email);
            if (role != null) {
                return role.getRoleName();
            }
        }
        return null;
    }

    /**
     * Cached groups come first. A usable account with a joined group is returned at once. With
     * myFirst, only joined groups replace the candidate; otherwise the last cached group found is
     * returned. On a cache miss the group table is queried.
     */
    public GroupViewModel getGroupByEmail(String email, boolean myFirst) {

        String[] accountIds = getGroupIds(email);
        GroupViewModel group = null;
        if (accountIds != null && accountIds.length > 0) {
            group = null;
            for (String accountId : accountIds) {
                if (groupByKey.containsKey(email + accountId)) {
                    if (myFirst) {
                        group = groupByKey.get(email + accountId) != null && groupByKey.get(email + accountId).isJoin() ? groupByKey
                                .get(email + accountId) : group;
                    } else {
                        group = groupByKey.get(email + accountId);
                    }

                    if (group != null && isAccountUsable(Long.parseLong(accountId)) && groupByKey.get(email + accountId).isJoin()) {
                        return group;
                    }
                }
            }
            if (group != null) {
                return group;
            }
        }
        // Bind arguments may not be null, so a null or empty email is bound as an empty string.
        Cursor groupCursor = context.getContentResolver().query(groupUri, null, "group_mail_name=?",
                new String[]{TextUtils.isEmpty(email) ? "" : email}, null);
        try {
            // The loop stops at the first row whose account is usable and joined. Otherwise the
            // last row read is returned, or null when the query finds nothing.
            while (groupCursor != null && groupCursor.moveToNext()) {
                group = GroupViewModel.getGroupViewModelByCursor(groupCursor);
                if (isAccountUsable(Long.parseLong(group.getAccountId()))) {
                    if (group.isJoin()) {
                        break;
                    } else {
                        continue;
                    }
                }

            }
        } finally {
            if (groupCursor != null) {
                groupCursor.close();
            }
        }
        return group;
    }

    /**
     * Account ids of the groups that use this email.
     */
    private String[] getGroupIds(String email) {
        // An empty id map triggers a full syncAll rather than only a group rebuild. Returns null
        // for unknown emails or empty id lists.
        if (accountIdsByEmail.size() == 0) {
            syncAll();
        }
        if (accountIdsByEmail.containsKey(email)) {
            String accountIds = accountIdsByEmail.get(email);
            if (!TextUtils.isEmpty(accountIds)) {
                return accountIds.split(";");
            }
        }
        return null;
    }

    /**
     * Returns true if any group this email belongs to has message notification on. Returns false
     * for addresses that are not groups.
     */
    public boolean isMessageNotifyEnabled(String email) {
        // Check group
        if (accountIdsByEmail.size() == 0 || groupByKey.size() == 0) {
            buildGroupCache(false);
        }
        String[] accountIds = getGroupIds(email);
        if (accountIds != null && accountIds.length > 0) {
            for (String accountId : accountIds) {
                if (groupByKey.containsKey(email + accountId)) {
                    GroupViewModel group = groupByKey.get(email + accountId);
                    if (group != null && group.isMessageNotify()) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    public String getGroupTitle(String email) {
        if (accountIdsByEmail.size() == 0) {
            buildGroupCache(false);
        }
        GroupViewModel group = getGroupByEmail(email, false);
        return group != null ? group.getTitle() : null;
    }

    /**
     * Group addresses are expanded into their members. Plain addresses are kept once each, and own
     * account addresses are dropped. If exactly one address remains, it is returned as
     * "name;email" using the display name recorded when it was added.
     */
    public ArrayList<String> resolveRecipients(EmailAddress[] addresses) {
        ArrayList<String> emails = new ArrayList<String>();
        ArrayList<GroupViewModel> groups = new ArrayList<GroupViewModel>();
        String name = null;
        if (addresses != null && addresses.length > 0) {

            if (groupByKey.size() == 0) {
                buildGroupCache(false);
            }
            for (EmailAddress address : addresses) {
                if (accountIdsByEmail.containsKey(address.getAddress())) {
                    groups.add(getGroupByEmail(address.getAddress(), false));
                } else {
                    if (!isAccountEmail(address.getAddress()) && !emails.contains(address.getAddress())) {
                        emails.add(address.getAddress());
                    } else {
                        continue;
                    }

                    name = address.getName();
                }
            }
        }

        if (groups != null && groups.size() > 0) {
            String[] projection = new String[]{
                    "display_name",
                    "default_email",
            };
            StringBuilder condition = new StringBuilder();
            ArrayList<String> selectionArgs = new ArrayList<String>();
            condition.append("deleted=0 AND (");
            int counter = 0;
            for (GroupViewModel group : groups) {
                counter++;
                // Groups with this exact title are matched by server id through a bound argument.
                // All other groups are matched by their local group_id.
                if (group.getTitle().equals("全校老师")) {
                    condition.append("group_server_id= ?");
                    selectionArgs.add(String.valueOf(group.getServerId()));
                } else {
                    condition.append("group_id=" + group.getId());
                }
                if (counter < groups.size()) {
                    condition.append(" OR ");
                }
            }
            condition.append(")");
            Cursor cursor = context.getContentResolver().query(memberUri, projection, condition.toString(),
                    selectionArgs.toArray(new String[selectionArgs.size()]), null);
            if (cursor != null) {

                while (cursor.moveToNext()) {
                    String e = cursor.getString(cursor.getColumnIndex("default_email"));
                    if (!emails.contains(e) && !isAccountEmail(e)) {
                        name = cursor.getString(cursor.getColumnIndex("display_name"));
                        emails.add(e);
                    }
                }
                cursor.close();
            }
        }
        // The single-entry form replaces the bare address, so callers must split on ";" to get the
        // email back.
        if (emails.size() == 1) {
            String text = name + ";" + emails.get(0);
            emails.remove(0);

            emails.add(text);
        }
        return emails;
    }

    /**
     * With groups present, members are merged in, own account addresses are removed, entries are
     * unique by address, and order follows HashMap iteration. Without groups the parsed array is
     * joined unchanged, duplicates and own addresses included.
     */
    public String normalizeAddressList(String addressList) {
        ArrayList<GroupViewModel> groups = new ArrayList<GroupViewModel>();
        EmailAddress[] emails = EmailAddress.parse(addressList);
        HashMap<String, EmailAddress> myZMails = new HashMap<String, EmailAddress>();

        if (emails != null && emails.length > 0) {
            if (accountIdsByEmail.size() == 0) {
                buildGroupCache(false);
            }

            for (EmailAddress address : emails) {
                if (accountIdsByEmail.containsKey(address.getAddress())) {
                    groups.add(getGroupByEmail(address.getAddress(), false));
                } else {
                    if (!isAccountEmail(address.getAddress())) {
                        myZMails.put(address.getAddress(), address);
                    }
                }
            }
        }

        if (groups != null && groups.size() > 0) {
            String[] projection = new String[]{
                    "display_name",
                    "default_email",
            };
            StringBuilder condition = new StringBuilder();
            condition.append("deleted=0 AND (");
            int counter = 0;
            for (GroupViewModel group : groups) {
                counter++;
                condition.append("(");
                // For group type 2, only members with user_type=1 are included.
                if (group.getGroupType() == 2) {
                    condition.append("user_type=1");
                    condition.append(" AND ");
                }
                condition.append("group_id=" + group.getId());
                condition.append(")");
                if (counter < groups.size()) {
                    condition.append(" OR ");
                }
            }
            condition.append(")");
            Cursor cursor = context.getContentResolver().query(memberUri, projection, condition.toString(), null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String e = cursor.getString(cursor.getColumnIndex("default_email"));
                    if (!myZMails.containsKey(e) && !isAccountEmail(e)) {
                        String name = cursor.getString(cursor.getColumnIndex("display_name"));
                        myZMails.put(e, new EmailAddress(e, name));
                    }
                }
                cursor.close();
            }
            int i = 0;
            emails = new EmailAddress[myZMails.size()];
            for (Map.Entry<String, EmailAddress> emailaddress : myZMails.entrySet()) {
                emails[i] = emailaddress.getValue();
                i++;
            }
        }

        return EmailAddress.join(emails);

    }

    /**
     * Returns the first own address whose account status is not 2. Status-2 matches are kept only
     * as a fallback, the last one winning. Returns null when no address belongs to an own account.
     */
    public AccountSender findSenderForAddresses(String addressList) {

        AccountSender sender = null;

        EmailAddress[] addresses = EmailAddress.parse(addressList);

        if (addresses != null && addresses.length > 0) {
            // Test my addresses
            for (EmailAddress address : addresses) {

                if (isAccountEmail(address.getAddress())) {
                    Account m = getAccountByName(address.getAddress());
                    if (m != null) {
                        if (m.getAccountStatus() == 2) {
                            sender = new AccountSender(address, m.getAccountStatus());
                            continue;
                        } else {
                            return new AccountSender(address, m.getAccountStatus());
                        }
                    }
                    sender = new AccountSender(address, m.getAccountStatus());
                }
            }
        }

        return sender;
    }

    /**
     * Matches the account name exactly, including case, against every known account.
     */
    public boolean isAccountEmail(String email) {
        if (accounts.size() == 0) {
            syncAll();
        }
        for (Map.Entry<String, Account> am : accounts.entrySet()) {
            Account m = am.getValue();
            if (m.getAccountName().equals(email)) {
                return true;
            }
        }
        return false;
    }


}
