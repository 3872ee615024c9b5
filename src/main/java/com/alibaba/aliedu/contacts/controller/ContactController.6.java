package com.alibaba.aliedu.contacts.controller;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.contacts.model.ContactViewModel;
import com.alibaba.aliedu.contacts.model.Group;
import com.alibaba.aliedu.contacts.model.GroupViewModel;
import com.alibaba.aliedu.contacts.model.RelationKeyValue;
import com.alibaba.aliedu.contacts.model.StudentParentRelation;
import com.alibaba.aliedu.contacts.provider.ContactsDatabaseHelper;
import com.android.emailcommon.mail.Address;
import com.novoda.imageloader.core.ImageManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Loads contacts, groups and accounts from the content provider and keeps accounts and groups
 * cached in memory. Loaders run on a pool thread and report through ContactControllerCallback,
 * while taskQueue orders PrioritizedTask entries.
 */
public class ContactController implements Runnable{

    private static final String DOMAIN_KEY_PREF = "sp_domain_key";
    private static final String SP_GROUP_KEY = "sp_group_key";
    public static final int MAX_RETRY_COUNT = 5;
    public static final int MAX_BATCH_SIZE = 40;
    private int pendingCount2;
    private Uri groupUri;
    private Uri contactUri;
    private ArrayList<Long> groupIds;
    private Uri accountUri;
    private ImageManager imageManager;
    private Context context;
    private Uri memberUri;
    private HashMap<String,GroupViewModel> groupByKey;
    /**
     * A cached pool starts a thread per concurrent load, so loads overlap and their callbacks may
     * arrive in any order.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private BlockingQueue<PrioritizedTask> taskQueue = new PriorityBlockingQueue<PrioritizedTask>();
    private HashMap<String,Account> accounts;
    private HashMap<String,String> displayNameByEmail=new HashMap<String,String>();
    /**
     * Index 4 must stay default_email, because the loaders read the email by position.
     */
    private String[] contactColumns = {"display_name", "sort_key", "account_type", "group_type", "default_email",
            "mobile_phone", "mobile_visiable", "school_name", "title", "user_type", "display_name_source",
            "account_id", "sourceid"};

    static class PrioritizedTask implements Comparable{
        public ContactControllerCallback parent;
        public Runnable task;
        /**
         * The sequence is taken from the shared counter when the task object is created, so it
         * records creation order across all tasks.
         */
        int sequence = ContactController.sequence.getAndIncrement();
        boolean highPriority;
        public String key;
        @Override
        public int compareTo(Object o) {
            return comparePriority((PrioritizedTask)o);
        }

        // high-priority tasks first, then in order of creation
        public int comparePriority(PrioritizedTask another){
            // A negative result puts this task nearer the queue head, since PriorityBlockingQueue
            // hands out the smallest element first.
            if(another.highPriority && !this.highPriority){
                return 1;
            }else if(!another.highPriority && this.highPriority){
                return -1;
            }else{
                return (this.sequence - another.sequence);
            }
        }
    }

    /**
     * Returns non-deleted groups whose group_mail_name matches any of the given names. Null or
     * empty input gives an empty list without a query.
     */
    private ArrayList<Group> queryGroupsByMailNames(ArrayList<String> category) {
        ArrayList<Group> groupList=new ArrayList<Group>() ;
        if(category!=null && category.size()>0){
            StringBuilder selection=new StringBuilder();
            selection.append("deleted").append("=0");
            selection.append(" AND (");
            int i=0;
            for ( String group:category) {
                i++;
                // There is one placeholder per name, joined with OR. Three names give "deleted=0
                // AND (group_mail_name=? OR group_mail_name=? OR group_mail_name=?)".
                selection.append("group_mail_name").append("=?");
                if(i<category.size()){
                    selection.append(" OR ");
                }
            }
            selection.append(")");
                Cursor cursor = context.getContentResolver().query(groupUri, null,
                        selection.toString(), category.toArray(new String[category.size()]), null);
            HashMap<String,String> sourceMap=new HashMap<String, String>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Group g = new Group();
                    g.setId(cursor.getLong(cursor
                            .getColumnIndex("_id")));
                    g.setAccountId(cursor.getLong(cursor
                            .getColumnIndex("group_account_id")));
                    g.setDomainId(cursor.getString(cursor
                            .getColumnIndex("group_domain_id")));
                    g.setGroupIsJoin(cursor.getInt(cursor
                            .getColumnIndex("group_visible")) == 1 ? true
                            : false);
                    g.setGroupTitle(cursor.getString(cursor
                            .getColumnIndex("title")));
                    g.setGroupType(cursor.getInt(cursor
                            .getColumnIndex("group_type")));
                    g.setJoinDate(cursor.getLong(cursor
                            .getColumnIndex("group_create_time")));
                    g.setMailList(cursor.getString(cursor
                            .getColumnIndex("group_mail_name")));
                    g.setMasterId(cursor.getString(cursor
                            .getColumnIndex("group_master_member_id")));
                    g.setMemeberCount(cursor.getInt(cursor
                            .getColumnIndex("group_member_count")));
                    g.setSource(cursor.getString(cursor
                            .getColumnIndex("group_source_id")));
                    g.setSync1(cursor.getString(cursor
                            .getColumnIndex("sync1")));
                    g.setSync2(cursor.getString(cursor
                            .getColumnIndex("sync2")));
                    g.setSync3(cursor.getString(cursor
                            .getColumnIndex("sync3")));
                    g.setSync4(cursor.getString(cursor
                            .getColumnIndex("sync4")));
                    g.setMessageNotify(cursor.getInt(cursor
                            .getColumnIndex("group_message_notify")) == 1 ? true
                            : false);
                    g.setContact(cursor.getInt(cursor
                            .getColumnIndex("group_is_custom")) == 1 ? true
                            : false);
                    g.setDeleted(false);

                    // Only the first row for each group_source_id is added to the list. Later rows
                    // with the same source never are.
                    if(sourceMap.containsKey(g.getSource())){
                        if (g.isGroupIsJoin()) {
                                for (Group g2 : groupList) {
                                    if (g2.getSource().equals(g.getSource()) && !g2.isGroupIsJoin()) {
                                    }
                                }
                        }else{
                            continue;
                        }
                    }else {
                        sourceMap.put(g.getSource(), g.getSource());
                        groupList.add(g);
                    }

                }
            }
            cursor.close();
        }
        return groupList;
    }

    /**
     * Loads a group's members (contact_type 14, not deleted) on a pool thread. showAdminOnly keeps
     * only user_type 1, and filter drops rows whose email isAccountEmail accepts.
     */
    public void loadGroupContactsWithMaster(final long groupId, final ContactControllerCallback callback,final boolean showAdminOnly,final boolean is_create,final boolean filter) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<ContactViewModel> list = new ArrayList<ContactViewModel>();
                // With is_create, the group chat entry goes at the head of the list before any
                // members.
                if(is_create) {
                    Group group=getGroup(groupId);
                    Account a=null;
                    if(group!=null){
                        a=getAccountById(group.getAccountId());
                    }
                    if(a!=null) {
                        ContactViewModel vm=getGroupChatContactById(a,groupId);
                        if(vm!=null){
                            list.add(vm);
                        }
                    }
                }
                // Only the first row's master member id is used. It stays null when the group has
                // no row.
                Cursor cursor = context.getContentResolver().query(groupUri,
                        new String[]{"group_master_member_id"}, "_id" + "=" + groupId, null, null);
                String masterId = null;
                if (cursor != null && cursor.moveToFirst()) {
                    masterId = cursor.getString(0);
                }
                cursor.close();
                String[] contact_columns = new String[]{
                        "display_name",
                        "sort_key",
                        "account_type",
                        "group_type",
                        "default_email",
                        "mobile_phone",
                        "mobile_visiable",
                        "school_name",
                        "title",
                        "user_type",
                        "display_name_source",
                        "sourceid",
                        "account_id"};
                String selection = "group_id" + "=" + groupId + " AND " + "deleted" + "=0" +
                        " AND " + "contact_type" + "=" + 14;

                if(showAdminOnly) {
                    selection+=" AND " + "user_type" + "=1";
                }
                cursor = context.getContentResolver().query(
                        contactUri, contact_columns, selection, null, "user_type"+" ASC,"+"sort_key" + " ASC");
                HashMap<String,String> emails=new HashMap<String,String>();
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Column 4 is default_email in contact_columns, so the array order must
                        // stay in step with this index.
                        String email = cursor.getString(4);
                        if (filter && isAccountEmail(email)) {
                                continue;
                         }
                          // Rows are ordered by user_type then sort_key. For a repeated email only
                          // the first row, the one with the lowest user_type, is kept.
                          if(!emails.containsKey(email)){
                              emails.put(email, email);
                              ContactViewModel vm=ContactViewModel.getContactViewModelByCursor(cursor);
                              Log.v("groupserverid", "groupserverid=" + cursor.getString
                                      (cursor.getColumnIndex("sourceid")) + " master=" + masterId);
                              // the master of a group chat (group type 4) is listed first
                              if (vm.getGroupType() == 4 && masterId != null && masterId.equals(cursor.getString
                              (cursor.getColumnIndex("sourceid")))) {

                                // The master is prepended with add(0), so when is_create has
                                // already added the group chat entry, the master ends up ahead of
                                // it.
                                vm.setDisplayName(String.format(context.getString(R.string.edu_group_chat_master, vm.getDisplayName()
                                )));
                                list.add(0, vm);
                            } else {
                                list.add(vm);
                            }
                         }

                    }
                }
                cursor.close();
                emails.clear();
                // The callback runs on the executor thread, not on the caller's thread.
                callback.loadContactByGroup(list);
            }
        });
    }

    public ArrayList<String> getTopGroupEmails(long groupId,int top){
        ArrayList<String> list=new ArrayList<String>();
        // The LIMIT rides on the sort order string because this query overload takes no separate
        // limit argument. A top of 0 returns no rows.
        String sortOrder = "sort_key" + " ASC limit "+top;
        Cursor cursor = context.getContentResolver().query(
                memberUri, new String[]{"default_email"}, "group_id"+"="+groupId, null, sortOrder);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        }
        cursor.close();
        return list;
    }

    public void loadContactsByGroupLimited(final long groupId, final ContactControllerCallback callback,final int limit) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String selection = "group_id" + "=" + groupId + " AND " + "deleted" + "=0" +
                        " AND " + "contact_type" + "=" + 14;
                String sortOrder = "user_type"+" ASC,"+"sort_key"+" ASC";
                        // A limit of zero or less loads every member.
                        if(limit>0){
                            sortOrder=sortOrder+" limit "+limit;
                        }
                Cursor cursor = context.getContentResolver().query(
                       contactUri, contactColumns, selection, null, sortOrder);
                HashMap<String,String> emails=new HashMap<String,String>();
                ArrayList<ContactViewModel> list = new ArrayList<ContactViewModel>();
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String serverId=cursor.getString(
                                cursor.getColumnIndex("sourceid"));
                        String email=cursor.getString(4);
                        // This map is filled for every row, including repeated emails, keyed by
                        // sourceid with the email as value.
                        displayNameByEmail.put(serverId,email);
                        if(!emails.containsKey(email)){
                            emails.put(email, email);
                            list.add(ContactViewModel.getContactViewModelByCursor(cursor));
                        }

                    }
                }
                cursor.close();
                callback.loadContactByGroup(list);
            }
        });
    }

    public void loadAccounts(final ContactControllerCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<Account> list = new ArrayList<Account>();
                String[] account_columns = new String[]{
                        "_id",
                        "data_set",
                        "base_name",
                        "account_name",
                        "account_display_name",
                        "account_type",
                        "account_status",
                        "school_name",
                        "domain_id",
                        "using_status",
                        "account_create_time",
                        "data",
                        "account_deleted"
                };
                // Deleted accounts are excluded, and results are sorted by school name, then
                // display name.
                Cursor cursor = context.getContentResolver().query(accountUri, account_columns,"account_deleted"+"=0", null, "school_name"+" ASC, "+"account_display_name"+" ASC");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        Account a = new Account(
                                cursor.getLong(cursor
                                        .getColumnIndex("_id")),
                                cursor.getString(cursor
                                        .getColumnIndex("account_name")),
                                cursor.getInt(cursor
                                        .getColumnIndex("account_type")),
                                cursor.getString(cursor
                                        .getColumnIndex("data_set")));
                        a.setAccountStatus(cursor.getInt(cursor.getColumnIndex("account_status")));
                        a.setSchoolName(cursor.getString(cursor.getColumnIndex("school_name")));
                        a.setBaseName(cursor
                                .getString(cursor
                                        .getColumnIndex("base_name")));
                        a.setUsingStatus(cursor.getInt(cursor.getColumnIndex("using_status")) == 1 ? true : false);
                        String displayName = cursor.getString(cursor
                                .getColumnIndex("data"));
                        // The data column takes precedence as display name, with
                        // account_display_name as the fallback when it is empty.
                        if(TextUtils.isEmpty(displayName)){
                            displayName = cursor.getString(cursor
                                    .getColumnIndex("account_display_name"));
                        }
                        a.setAccountDisplayName(displayName);
                        a.setDomainId(cursor.getString(cursor.getColumnIndex("domain_id")));
                        a.setRoleIsAdmin(cursor.getLong(cursor.getColumnIndex(
                                "account_create_time")));
                        a.setDeleted(cursor.getInt(cursor.getColumnIndex(
                                "account_deleted")) == 1);
                        a.setData(cursor.getString(cursor
                                .getColumnIndex("account_display_name")));
                        list.add(a);
                    }
                }
                cursor.close();
                callback.loadRoles(list);
            }
        });
    }


    private String getSchoolNameByDomain(String domainId){
        String ret="";
        // The role cache is built lazily on first use. An empty cache is rebuilt on every call.
        if(accounts==null || accounts.size()==0){
            buildRoleCache(false);
        }
        // An empty string is returned when no account has this domain.
        for (Map.Entry<String,Account> entry : accounts.entrySet()) {
            if(entry.getValue().getDomainId().equals(domainId)){
               ret= entry.getValue().getSchoolName();
               break;
            }
        }
        return ret;
    }

    public String getDomainIdByServerId(String serverId){
        String ret=null;
        if(groupByKey==null ||  groupByKey.size()==0){
            buildGroupCache(false);
        }
        // Null is returned when no cached group has this server id.
        for (Map.Entry<String,GroupViewModel> entry : groupByKey.entrySet()) {
            GroupViewModel group=entry.getValue();
            if(group.getServerId().equals(serverId)){
                ret=group.getDomainId();
                break;
            }
        }
        return ret;
    }

    // prefers an account of type 2, then of type 0, else the last account of the domain
    private Account findAccountByDomain(String domain){
        Account firstAccount=null;
        Account priorityAccount=null;
        if(accounts==null || accounts.size()==0){
            buildRoleCache(false);
        }
        for (Map.Entry<String,Account> entry : accounts.entrySet()) {
            Account a=entry.getValue();
        if(a.getDomainId().equals(domain)){
            firstAccount=a;
            if(a.getAccountType()==0 ||
                    a.getAccountType()==2 ){
                priorityAccount=a;
            }
            if(a.getAccountType()==2){
                firstAccount=a;
                break;
            }
        }
        }
        if(priorityAccount!=null){
            firstAccount=priorityAccount;
        }
        return firstAccount;
    }

    public boolean containsSourceId(String [] sourceId){
        boolean bfind=false;
        if(accounts==null || accounts.size()==0){
            buildRoleCache(false);
        }
        for (Map.Entry<String,Account> entry : accounts.entrySet()) {
        Account a=entry.getValue();
           // A null or empty array never matches.
           if(sourceId!=null && sourceId.length>0){
               for(int i=0;i<sourceId.length;i++){
                   if(a.getSourceId().equals(sourceId[i])){
                       return true;
                   }
               }
           }
        }
        return bfind;
    }

    public Account findAccountByMailName(String mailName,boolean joined){
        Account a = null;
        // With a single group, its account is returned whatever its type or join state. With
        // several, the first account of type 0 or 2 wins, skipping unjoined groups when joined is
        // set.
        ArrayList<Group > groups = getGroupsBySource(mailName);
        if(groups!=null && groups.size()!=0){
            if(groups.size()==1){
                a = getAccountById(groups.get(0).getAccountId());
            }else{
                for(Group group: groups){
                    if(joined && !group.isGroupIsJoin()) {
                        continue;
                    }
                    a=getAccountById(group.getAccountId());
                   if(a!=null && (a.getAccountType()==0 || a.getAccountType()==2)){
                       return a;
                   }
                }
            }
       }
        // If none qualifies, this is the account of the last group checked, which may be of
        // another type or null.
        return a;
    }

    public Account getFirstAccount(){
       if(this.accounts==null || this.accounts.size()==0){
            buildRoleCache(false);
       }
        // HashMap iteration order decides which account counts as first. It does not follow
        // insertion or id order.
        Iterator iterator= accounts.entrySet().iterator();
        if(iterator.hasNext()){
            Map.Entry<String,Account> entry=(Map.Entry<String,Account>)iterator.next();
            return entry.getValue();
        }
        return null;
    }

    public String getAccountTypeNames() {
        String ret="";
        if(this.accounts==null || this.accounts.size()==0){
            buildRoleCache(false);
        }
        ArrayList<Integer> types=new ArrayList<Integer>();
        for (Map.Entry<String,Account> entry : accounts.entrySet()) {
            Account a=entry.getValue();
            if (!types.contains(a.getAccountType())) {
                types.add(a.getAccountType());
            }
        }
        // A single type yields its own name. Several types are listed in the fixed order 2, 0, 1,
        // joined by a full-width comma, so types {1, 2} give name(2) + "，" + name(1). Types other
        // than 0, 1 and 2 are left out when there are several.
        if(types.size()==1){
           ret=Account.getAccountTypeName(types.get(0));
        }else if(types.size()>0){
            if(types.contains(2)){
                ret+=Account.getAccountTypeName(2);
            }
            if(types.contains(0)){
                if(!TextUtils.isEmpty(ret)){
                    ret+="，";
                }
                ret+=Account.getAccountTypeName(0);
            }
            if (types.contains(1)){
                if(!TextUtils.isEmpty(ret)){
                    ret+="，";
                }
                ret+=Account.getAccountTypeName(1);
            }
        }

        return ret;
    }

    public Account getAccountById(long roleId) {
        if(this.accounts==null || this.accounts.size()==0){
            buildRoleCache(false);
        }
        for (Map.Entry<String,Account> entry : accounts.entrySet()) {
            Account role=entry.getValue();
            if(role.getId()==roleId){
                return role;
            }
        }
        return null;
    }

    public Account getAccountByName(String accountName) {
        if(this.accounts==null || this.accounts.size()==0){
            buildRoleCache(false);
        }
        for (Map.Entry<String,Account> entry : accounts.entrySet()) {
            Account role=entry.getValue();
            if(role.getAccountName().equals(accountName)){
                return role;
            }
        }
        return null;
    }


    private ArrayList<Long> getGroupIds() {
        if(this.accounts==null || this.accounts.size()==0){
            buildRoleCache(false);
        }
        return groupIds;
    }

    private boolean isAccountUsable(long accountId) {
        if(this.accounts==null || this.accounts.size()==0){
            buildRoleCache(false);
        }
        for (Map.Entry<String,Account> entry : accounts.entrySet()) {
            Account role=entry.getValue();
            // Only accounts of type 0 or 2 count as usable. The same pair of types is treated as
            // active in the checks below.
            if(role.getId()==accountId&&(role.getAccountType()==0 || role.getAccountType()==2)){
                return true;
            }
        }
        return false;
    }

    public boolean hasActiveAccountInDomain(String domain) {
        // A null or empty domain returns false without touching the cache.
        if(!TextUtils.isEmpty(domain)){
            if(this.accounts==null || this.accounts.size()==0){
            buildRoleCache(false);
            }
            for (Map.Entry<String, Account> entry : accounts.entrySet()) {
                Account account = entry.getValue();
                if (domain.equals(account.getDomainId())) {
                    if(account.getAccountType()==0 || account.getAccountType()==2){
                        return true;
                    }
                }
            }
        }
        return false;
    }


    public boolean hasEnabledAccount(){
        if(this.accounts==null || this.accounts.size()==0){
            buildRoleCache(false);
        }
        for (Map.Entry<String,Account> entry : accounts.entrySet()) {
            Account role=entry.getValue();
            // Enabled here means status exactly 1.
            if((role.getAccountType()==0 || role.getAccountType()==2
                    )&& role.getAccountStatus()==1
                    ){
                return true;
            }
        }
        return false;
    }

    public boolean hasEnabledAccountInDomain(String domain){
        if(!TextUtils.isEmpty(domain)){
                if(this.accounts==null || this.accounts.size()==0){
                buildRoleCache(false);
                }
                for (Map.Entry<String,Account> entry : accounts.entrySet()) {
                    Account role=entry.getValue();
                    if((role.getAccountType()==0 || role.getAccountType()==2)
                            && domain.equals(role.getDomainId())){
                        // Within a domain, any status other than 0 and 2 counts as enabled, which
                        // is a wider test than hasEnabledAccount.
                        if(role.getAccountStatus()!=0 && role.getAccountStatus()!=2){
                            return true;
                        }
                    }
                }
        }
        return false;
    }

    public String getActiveAccountNameByDomain(String domain){
        if(!TextUtils.isEmpty(domain)){
                if(this.accounts==null || this.accounts.size()==0){
                buildRoleCache(false);
                }
                for (Map.Entry<String,Account> entry : accounts.entrySet()) {
                    Account role=entry.getValue();
                    if((role.getAccountType()==0 || role.getAccountType()==2)
                            && domain.equals(role.getDomainId())){
                        // Only status 2 is excluded here, so an account with status 0 still yields
                        // its name.
                        if(role.getAccountStatus()!=2){
                            return role.getAccountName();
                        }
                    }
                }
        }
        return null;
    }

    public int deleteContactsByEmails(ArrayList<String> emails) {
    // Returns whatever countContactsByEmail reports for the given emails.
    return ContactsDatabaseHelper.getInstance(context).countContactsByEmail(emails.toArray(new String[emails.size()]));
    }

    public String getRelationJsonByEmails(String emails){
        Address[] addresses = Address.j(emails);
        // Null comes back only when the string yields no address. Otherwise the result is JSON
        // even when nothing matches.
        if(addresses==null || addresses.length==0){
             return null;
        }
        // addresses are queried in batches of 500
        int repeatCount=(int)Math.ceil((double)addresses.length/500);
        // For 1234 addresses repeatCount is ceil(1234/500) = 3, giving batches of 500, 500 and
        // 1234 - 2*500 = 234. Batch j starts at address j*500.
        StudentParentRelation r=new StudentParentRelation();
        try{
            for(int j=0;j<repeatCount;j++){
                int currentCount=0;
                if(j<repeatCount-1){
                    currentCount=500;
                }else{
                    currentCount=addresses.length-(repeatCount-1)*500;
                }
                String[] s = new String[currentCount];
                StringBuilder sb = new StringBuilder();
                sb.append("default_email" + " IN (");
                for (int i = 0; i < currentCount; i++) {
                    sb.append("?");
                    s[i] = addresses[j*500+i].a();
                    if (i < currentCount - 1) {
                        sb.append(",");
                    }
                }
                sb.append(")");
                Cursor c = context.getContentResolver().query(
                        memberUri, new String[]{"default_email",
                                "relation_item_id"}
                        , sb.toString(), s, null);
                if(c!=null){
                    HashMap<String,String> idEmailMap=new HashMap<String,String>();
                    HashMap<String,String> groupIdEamilMap=new HashMap<String,String>();
                    ArrayList<String> groupIdSet=new ArrayList<String>();
                    while (c.moveToNext()){
                        String mail=c.getString(0);
                        String relationItemId=c.getString(1);
                        if(!TextUtils.isEmpty(relationItemId)){
                            // This map is keyed by email, so if one email returns several rows the
                            // last relation id wins.
                            idEmailMap.put(mail,relationItemId);
                            // The first email seen for an id is recorded, and a second sighting
                            // marks the id as shared.
                            if(!groupIdEamilMap.containsKey(relationItemId)){
                                groupIdEamilMap.put(relationItemId,mail);
                            }else{
                                if(!groupIdSet.contains(relationItemId)){
                                    groupIdSet.add(relationItemId);
                                }
                                continue;
                            }
                        }
                    }
                    // Only emails whose relation_item_id occurs on at least two rows of this batch
                    // reach the mask. An id seen once is dropped, and ids are never compared
                    // across batches.
                    if(groupIdSet.size()>0){
                        for(String mail:idEmailMap.keySet()){
                            if(groupIdSet.contains(idEmailMap.get(mail))){
                                r.mask.add(new RelationKeyValue(mail,idEmailMap.get(mail)));
                            }
                        }
                    }

                }
                c.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return r.ToJson();

    }


}
