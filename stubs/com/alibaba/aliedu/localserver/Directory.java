/*
 * A stand-in for the app's server (local replacement for runs and tests), not the maker's code.
 * Directory answers the contacts side of the items sync from the seed file: the school (folder
 * 41, with the signed-in user's account in it and that account's classes and groups), the teams
 * of an account (42), the members of a team (43), the recent contacts (15) and the user's own
 * card (17; 14 and 16 are empty here). It also answers the /v1/shisheng calls: one member's
 * details, group chats (create, invite, remove members, quit, rename, notify, save to contacts),
 * a parent's role name and recent contacts; and a new nickname sent through /v1/items/update.
 */
package com.alibaba.aliedu.localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The seed has one school (seed.domain, named seed.school); every user has one account in it
 * (account id = user id, account name = the user's mail address). A class is a team of type 2
 * (its teachers and its students' parents are members), a group one of type 4 (its members) or
 * of the type it names (1, a teachers' group).
 *
 * Sync keys: a folder's items are made afresh from the data at each request, and the key names
 * that state ("epoch-hash"). The same key gets no items; a key this server gave out gets what
 * changed since (action 1 for new or changed items, action 3 for gone ones); "0", an empty key
 * or an unknown one gets every item.
 */
final class Directory {

    static final int DOMAINS = 41;
    static final int TEAMS = 42;
    static final int MEMBERS = 43;

    /** Team types of the contacts groups table: 1 teachers' group, 2 class, 4 custom group. */
    private static final int TEAM_CLASS = 2;
    private static final int TEAM_GROUP = 4;

    /** Account and member types (UserType): 0 teacher, 1 parent. */
    private static final String TEACHER = "teacher";

    private final ServerData data;
    private final String epoch = Long.toString(System.currentTimeMillis(), 36);
    /** When the accounts and teams were made (account create time, team join date). */
    private final long created = System.currentTimeMillis();
    /** What each key given out stood for: item id to item, by key. */
    private final Map<String, Map<String, JsonObject>> sent = new HashMap<String, Map<String, JsonObject>>();
    /** Names the app set, by user id: a nickname (my info) or a parent's role name. */
    private final Map<String, String> names = new HashMap<String, String>();
    /** A user's settings of a team, by "userId/teamId": messagePush (1 on, 2 off), saveToContact. */
    private final Map<String, Integer> pushes = new HashMap<String, Integer>();
    private final Map<String, Integer> saved = new HashMap<String, Integer>();
    /** Recent contacts by user id, newest first: {address, alias}. */
    private final Map<String, List<String[]>> recent = new HashMap<String, List<String[]>>();

    /** The most members a group chat can have (the app checks the same number). */
    private static final int MAX_MEMBERS = 100;

    Directory(ServerData data) {
        this.data = data;
    }

    /** The contact folders: cloud, recent, blacklist and commercial contacts, domains, teams, members. */
    static boolean handles(int type) {
        return (type >= 14 && type <= 17) || type == DOMAINS || type == TEAMS || type == MEMBERS;
    }

    /** One folder of an items sync request, answered for this user. */
    synchronized JsonObject sync(ServerData.User user, int type, JsonObject request) {
        String folderId = Exchange.str(request, "folderId");
        String syncKey = Exchange.str(request, "syncKey");

        Map<String, JsonObject> now = new LinkedHashMap<String, JsonObject>();
        synchronized (data) {
            List<JsonObject> items;
            if (type == DOMAINS) {
                items = domains(user);
            } else if (type == TEAMS) {
                items = teamItems(user, folderId);
            } else if (type == MEMBERS) {
                items = members(user, folderId);
            } else if (type == 15) {
                items = recentContacts(user, Exchange.integer(request, "windowSize", 0));
            } else if (type == 17) {
                items = ownCard(user);
            } else {
                items = new ArrayList<JsonObject>();
            }
            for (JsonObject item : items) {
                now.put(Exchange.str(item, "itemId"), item);
            }
        }
        String newKey = epoch + "-" + Integer.toHexString(now.toString().hashCode());
        Map<String, JsonObject> before = syncKey == null ? null : sent.get(syncKey);
        sent.put(newKey, now);

        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonObject> e : now.entrySet()) {
            if (before == null || !e.getValue().equals(before.get(e.getKey()))) {
                JsonObject copy = e.getValue().deepCopy();
                copy.addProperty("action", 1);
                list.add(copy);
            }
        }
        if (before != null) {
            for (String gone : before.keySet()) {
                if (!now.containsKey(gone)) {
                    JsonObject removed = before.get(gone).deepCopy();
                    removed.addProperty("action", 3);
                    list.add(removed);
                }
            }
        }

        JsonObject out = new JsonObject();
        out.addProperty("folderType", Exchange.integer(request, "folderType", type));
        if (folderId != null) {
            out.addProperty("folderId", folderId);
        }
        out.addProperty("syncKey", newKey);
        out.addProperty("more", false);
        out.add("items", list);
        return out;
    }

    // ---- folders ----

    /** The school, with the user's account in it and the account's teams. */
    private List<JsonObject> domains(ServerData.User user) {
        JsonObject alias = new JsonObject();
        alias.addProperty("id", user.userId);
        alias.addProperty("name", nameOf(user));
        alias.addProperty("aliasAccount", user.email);
        // the name the app shows for the role (its accounts.data, read before account_display_name)
        alias.addProperty("roleName", nameOf(user));
        alias.addProperty("type", TEACHER.equals(user.role) ? 0 : 1);
        alias.addProperty("bizStatus", 1); // account_status: 0 left the school, 1 active, 2 disabled
        alias.addProperty("status", 0);
        alias.addProperty("admin", created);
        JsonArray teamList = new JsonArray();
        for (JsonObject team : teams(user)) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", Exchange.str(team, "itemId"));
            entry.addProperty("maillist", Exchange.str(team, "maillist"));
            entry.addProperty("status", 0);
            entry.addProperty("joinDate", created);
            entry.addProperty("messagePush", setting(pushes, user, team, 1));
            entry.addProperty("name", Exchange.str(team, "name"));
            entry.addProperty("type", Exchange.integer(team, "type", TEAM_CLASS));
            entry.addProperty("ownerId", Exchange.str(team, "ownerId"));
            entry.addProperty("sort", Exchange.integer(team, "sort", 0));
            entry.addProperty("isJoin", 1);
            entry.addProperty("saveToContact", Exchange.integer(team, "saveToContact", 1));
            teamList.add(entry);
        }
        alias.add("teamList", teamList);
        JsonArray aliases = new JsonArray();
        aliases.add(alias);

        JsonObject domain = new JsonObject();
        domain.addProperty("itemId", data.seed.domain);
        domain.addProperty("name", data.seed.school);
        domain.add("aliasUserList", aliases);
        List<JsonObject> out = new ArrayList<JsonObject>();
        out.add(domain);
        return out;
    }

    /** The teams of the user's account in this school (folderId = the domain id). */
    private List<JsonObject> teamItems(ServerData.User user, String domainId) {
        if (domainId != null && !domainId.equals(data.seed.domain)) {
            return new ArrayList<JsonObject>();
        }
        return teams(user);
    }

    /** The classes the user teaches or has a child in, then the groups the user is in. */
    private List<JsonObject> teams(ServerData.User user) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (ServerData.Team c : data.seed.classes) {
            if (memberIds(c).containsKey(user.userId)) {
                out.add(team(user, c, TEAM_CLASS, first(c.teachers), out.size()));
            }
        }
        for (ServerData.Team g : data.seed.groups) {
            if (memberIds(g).containsKey(user.userId)) {
                out.add(team(user, g, g.type != 0 ? g.type : TEAM_GROUP, first(g.members), out.size()));
            }
        }
        return out;
    }

    private JsonObject team(ServerData.User user, ServerData.Team t, int type, String owner, int sort) {
        ServerData.User ownerUser = data.findUser(owner);
        JsonObject item = new JsonObject();
        item.addProperty("itemId", t.id);
        item.addProperty("name", t.name);
        item.addProperty("type", type);
        item.addProperty("ownerId", ownerUser == null ? "" : ownerUser.userId);
        item.addProperty("maillist", t.email);
        item.addProperty("status", 0);
        item.addProperty("sort", sort);
        item.addProperty("isJoin", 1);
        item.addProperty("saveToContact", setting(saved, user, item, 1));
        item.addProperty("messagePush", setting(pushes, user, item, 1));
        return item;
    }

    private static int setting(Map<String, Integer> settings, ServerData.User user, JsonObject team,
            int fallback) {
        Integer value = settings.get(user.userId + "/" + Exchange.str(team, "itemId"));
        return value == null ? fallback : value;
    }

    /** The people the user called from a contact card, newest first, at most windowSize. */
    private List<JsonObject> recentContacts(ServerData.User user, int windowSize) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        List<String[]> list = recent.get(user.userId);
        if (list == null) {
            return out;
        }
        for (String[] contact : list) {
            if (windowSize > 0 && out.size() >= windowSize) {
                break;
            }
            ServerData.User u = data.findUser(contact[0]);
            JsonObject item = new JsonObject();
            item.addProperty("itemId", contact[0]);
            item.addProperty("name", u != null ? nameOf(u) : contact[1]);
            item.addProperty("email", contact[0]);
            item.addProperty("avatarAddr", u == null || u.avatarId == null ? "" : u.avatarId);
            out.add(item);
        }
        return out;
    }

    /** The user's own card: the name the user set, the avatar and the address. */
    private List<JsonObject> ownCard(ServerData.User user) {
        JsonObject item = new JsonObject();
        item.addProperty("itemId", user.userId);
        item.addProperty("name", nameOf(user));
        item.addProperty("email", user.email);
        item.addProperty("avatarAddr", user.avatarId == null ? "" : user.avatarId);
        JsonArray aliases = new JsonArray();
        aliases.add(user.email);
        item.add("aliases", aliases);
        List<JsonObject> out = new ArrayList<JsonObject>();
        out.add(item);
        return out;
    }

    /** A team's members, when the user is one of them (folderId = the team id). */
    private List<JsonObject> members(ServerData.User user, String teamId) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        ServerData.Team team = findTeam(teamId);
        if (team == null) {
            return out;
        }
        Map<String, String> members = memberIds(team);
        if (!members.containsKey(user.userId)) {
            return out;
        }
        for (Map.Entry<String, String> m : members.entrySet()) {
            ServerData.User u = data.findUser(m.getKey());
            if (u != null) {
                out.add(member(u, m.getValue()));
            }
        }
        return out;
    }

    /** A member item; studentId names the child of a parent (the parents of one child share it). */
    private JsonObject member(ServerData.User u, String studentId) {
        boolean teacher = TEACHER.equals(u.role);
        JsonObject item = new JsonObject();
        item.addProperty("itemId", u.userId);
        item.addProperty("roleName", nameOf(u));
        item.addProperty("name", roleName(u));
        item.addProperty("title", teacher ? roleName(u) : "");
        item.addProperty("gender", 0);
        item.addProperty("type", teacher ? 0 : 1);
        item.addProperty("aliasAccount", u.email);
        item.addProperty("accountId", u.userId);
        item.addProperty("photoFileId", u.avatarId == null ? "" : u.avatarId);
        item.addProperty("phone", u.showMobile ? u.account : "");
        item.addProperty("showPhone", u.showMobile);
        item.addProperty("relationType", studentId == null ? 0 : 1);
        item.addProperty("relationItemId", studentId == null ? "" : studentId);
        return item;
    }

    // ---- one member's details ----

    /**
     * {targetAliasAccount, myAliasAccount} → {phone, name, gender, roleName, type, showPhone}, as
     * the member sync has them; 1001 when nobody has that address.
     */
    void aliasUser(Exchange ex) throws java.io.IOException {
        ServerData.User u = data.findUser(Exchange.str(ex.data(), "targetAliasAccount"));
        if (u == null) {
            ex.reply(1001, "用户不存在", null);
            return;
        }
        JsonObject item;
        synchronized (data) {
            item = member(u, null);
        }
        JsonObject d = new JsonObject();
        d.add("phone", item.get("phone"));
        d.add("name", item.get("name"));
        d.add("gender", item.get("gender"));
        d.add("roleName", item.get("roleName"));
        d.add("type", item.get("type"));
        d.add("showPhone", item.get("showPhone"));
        ex.reply(200, "ok", d);
    }

    // ---- the /v1/shisheng calls ----

    /** One of the /v1/shisheng calls, for the signed-in user (the token's). */
    void request(Exchange ex, ServerData.User user) throws IOException {
        String call = ex.path.substring("/v1/shisheng/".length());
        if (call.equals("aliasuser")) {
            aliasUser(ex);
            return;
        }
        JsonObject request = ex.data();
        JsonObject reply = null;
        int code = 200;
        synchronized (data) {
            if (call.equals("recentcontacts")) {
                addRecent(user, request);
            } else if (call.equals("parentrolename")) {
                reply = roleName(user, Exchange.str(request, "roleSuffixName"));
                code = reply == null ? 1001 : 200;
            } else if (call.equals("groupcreate")) {
                List<ServerData.User> members = users(request.get("memberAliasAccounts"));
                if (!members.contains(user)) {
                    members.add(0, user);
                }
                if (members.size() > MAX_MEMBERS) {
                    code = 1402;
                } else {
                    reply = createGroup(user, Exchange.str(request, "groupName"), members);
                }
            } else {
                String teamId = Exchange.str(request, call.equals("myteam") ? "teamId" : "groupId");
                ServerData.Team team = findTeam(teamId);
                if (team == null || !memberIds(team).containsKey(user.userId)) {
                    code = 1403;
                } else if (call.equals("myteam")) {
                    pushes.put(user.userId + "/" + team.id, Exchange.integer(request, "messagePush", 1));
                } else if (call.equals("grouptocontact") || call.equals("groupoutcontact")) {
                    saved.put(user.userId + "/" + team.id, call.equals("grouptocontact") ? 1 : 0);
                } else if (!data.seed.groups.contains(team) || team.type != 0) {
                    code = 1403; // classes and teachers' groups are the school's, not changed from the app
                } else if (call.equals("groupinvite")) {
                    for (ServerData.User u : users(request.get("addedAliasAccounts"))) {
                        if (!team.members.contains(u.email)) {
                            team.members.add(u.email);
                        }
                    }
                } else if (call.equals("groupmember")) {
                    if (!user.email.equals(first(team.members))) {
                        code = 1403; // only the group's owner removes members
                    } else {
                        for (ServerData.User u : users(request.get("deletedAliasAccounts"))) {
                            team.members.remove(u.email);
                        }
                    }
                } else if (call.equals("groupquit")) {
                    team.members.remove(user.email);
                } else if (call.equals("groupmodify") && !Exchange.isEmpty(Exchange.str(request, "groupName"))) {
                    team.name = Exchange.str(request, "groupName");
                } else {
                    code = 1001;
                }
            }
        }
        ex.reply(code, code == 200 ? "ok" : "操作失败", reply);
    }

    /**
     * The people of a list of addresses; the app sends some as "name;address". A group or class
     * address stands for its members.
     */
    private List<ServerData.User> users(JsonElement addresses) {
        List<ServerData.User> out = new ArrayList<ServerData.User>();
        if (addresses == null || !addresses.isJsonArray()) {
            return out;
        }
        for (JsonElement e : addresses.getAsJsonArray()) {
            String address = e.isJsonPrimitive() ? e.getAsString() : null;
            if (address != null && address.indexOf(';') >= 0) {
                address = address.substring(address.lastIndexOf(';') + 1);
            }
            for (ServerData.User u : data.usersAt(address)) {
                if (!out.contains(u)) {
                    out.add(u);
                }
            }
        }
        return out;
    }

    /** A new group of these members, its creator first (its owner); named after them when unnamed. */
    private JsonObject createGroup(ServerData.User creator, String name, List<ServerData.User> members) {
        ServerData.Team team = new ServerData.Team();
        team.id = data.nextId();
        team.email = "group" + team.id + "@" + data.seed.domain;
        team.members = new ArrayList<String>();
        StringBuilder names = new StringBuilder();
        for (ServerData.User u : members) {
            team.members.add(u.email);
            if (team.members.size() <= 3) {
                names.append(names.length() == 0 ? "" : "、").append(nameOf(u));
            }
        }
        team.name = Exchange.isEmpty(name) ? names.toString() : name;
        data.seed.groups.add(team);
        // a new group is not in the creator's contacts until saved there
        saved.put(creator.userId + "/" + team.id, 0);
        JsonObject d = new JsonObject();
        d.addProperty("mail", team.email);
        d.addProperty("groupName", team.name);
        d.addProperty("groupId", team.id);
        return d;
    }

    /** {recentContacts: [{address, alias}]}: each goes to the front of the user's list. */
    private void addRecent(ServerData.User user, JsonObject request) {
        List<String[]> list = recent.get(user.userId);
        if (list == null) {
            list = new ArrayList<String[]>();
            recent.put(user.userId, list);
        }
        JsonElement contacts = request.get("recentContacts");
        if (contacts == null || !contacts.isJsonArray()) {
            return;
        }
        for (JsonElement e : contacts.getAsJsonArray()) {
            String address = e.isJsonObject() ? Exchange.str(e.getAsJsonObject(), "address") : null;
            if (Exchange.isEmpty(address)) {
                continue;
            }
            for (Iterator<String[]> it = list.iterator(); it.hasNext(); ) {
                if (it.next()[0].equalsIgnoreCase(address)) {
                    it.remove();
                }
            }
            list.add(0, new String[]{address, Exchange.str(e.getAsJsonObject(), "alias")});
        }
    }

    /** A parent's name becomes the child's name and the suffix (e.g. 张明 + 妈妈); {name}. */
    private JsonObject roleName(ServerData.User user, String suffix) {
        if (TEACHER.equals(user.role) || Exchange.isEmpty(suffix)) {
            return null;
        }
        for (ServerData.Team c : data.seed.classes) {
            if (c.students == null) {
                continue;
            }
            for (ServerData.Student s : c.students) {
                if (s.parents != null && s.parents.contains(user.email)) {
                    names.put(user.userId, s.name + suffix);
                    JsonObject d = new JsonObject();
                    d.addProperty("name", s.name + suffix);
                    return d;
                }
            }
        }
        return null;
    }

    /**
     * The contacts of an items update; only the user's own card (folder 17) is kept: its name
     * becomes the user's nickname. One result each, in order.
     */
    JsonArray updateContacts(ServerData.User user, JsonArray contacts) {
        JsonArray results = new JsonArray();
        for (JsonElement e : contacts) {
            JsonObject contact = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            JsonObject result = new JsonObject();
            String name = Exchange.str(contact, "name");
            if (Exchange.integer(contact, "folderType", 0) == 17 && !Exchange.isEmpty(name)) {
                synchronized (data) {
                    names.put(user.userId, name.trim());
                }
                result.addProperty("resultCode", 200);
                result.addProperty("itemId", user.userId);
            } else {
                result.addProperty("resultCode", 1202);
            }
            results.add(result);
        }
        return results;
    }

    // ---- seed helpers ----

    /** The name the user set, else the seed's. */
    private String nameOf(ServerData.User user) {
        String name = names.get(user.userId);
        return name != null ? name : user.name;
    }

    private static String roleName(ServerData.User user) {
        return TEACHER.equals(user.role) ? "老师" : "家长";
    }

    private static String first(List<String> addresses) {
        return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
    }

    private ServerData.Team findTeam(String id) {
        List<ServerData.Team> teams = new ArrayList<ServerData.Team>(data.seed.classes);
        teams.addAll(data.seed.groups);
        for (ServerData.Team t : teams) {
            if (id != null && (id.equals(t.id) || id.equalsIgnoreCase(t.email))) {
                return t;
            }
        }
        return null;
    }

    /**
     * A team's members in order, user id to the child they are in it for (null for teachers and
     * group members): a class's teachers then its students' parents, a group's members.
     */
    private Map<String, String> memberIds(ServerData.Team t) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        addIds(out, t.teachers, null);
        addIds(out, t.members, null);
        if (t.students != null) {
            for (ServerData.Student s : t.students) {
                addIds(out, s.parents, s.id);
            }
        }
        return out;
    }

    private void addIds(Map<String, String> out, List<String> addresses, String studentId) {
        if (addresses == null) {
            return;
        }
        for (String a : addresses) {
            ServerData.User u = data.findUser(a);
            if (u != null && !out.containsKey(u.userId)) {
                out.put(u.userId, studentId);
            }
        }
    }
}
