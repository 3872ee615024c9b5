/*
 * A stand-in for the app's server (local replacement for runs and tests), not the maker's code.
 * Directory answers the contacts side of the items sync from the seed file: the school (folder
 * 41, with the signed-in user's account in it and that account's classes and groups), the teams
 * of an account (42), the members of a team (43), and the cloud contact folders (14-17, empty
 * here). It also answers /v1/shisheng/aliasuser, one member's details.
 */
package com.alibaba.aliedu.localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The seed has one school (seed.domain, named seed.school); every user has one account in it
 * (account id = user id, account name = the user's mail address). A class is a team of type 2
 * (its teachers and its students' parents are members), a group one of type 4 (its members).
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

    /** Team types of the contacts groups table: 2 class, 4 custom group. */
    private static final int TEAM_CLASS = 2;
    private static final int TEAM_GROUP = 4;

    /** Account types: 0 teacher, 1 parent; member types: 0 teacher, 2 parent. */
    private static final String TEACHER = "teacher";

    private final ServerData data;
    private final String epoch = Long.toString(System.currentTimeMillis(), 36);
    /** When the accounts and teams were made (account create time, team join date). */
    private final long created = System.currentTimeMillis();
    /** What each key given out stood for: item id to item, by key. */
    private final Map<String, Map<String, JsonObject>> sent = new HashMap<String, Map<String, JsonObject>>();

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
        alias.addProperty("name", user.name);
        alias.addProperty("aliasAccount", user.email);
        alias.addProperty("roleName", roleName(user));
        alias.addProperty("type", TEACHER.equals(user.role) ? 0 : 1);
        alias.addProperty("bizStatus", 0);
        alias.addProperty("status", 0);
        alias.addProperty("admin", created);
        JsonArray teamList = new JsonArray();
        for (JsonObject team : teams(user)) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", Exchange.str(team, "itemId"));
            entry.addProperty("maillist", Exchange.str(team, "maillist"));
            entry.addProperty("status", 0);
            entry.addProperty("joinDate", created);
            entry.addProperty("messagePush", 1);
            entry.addProperty("name", Exchange.str(team, "name"));
            entry.addProperty("type", Exchange.integer(team, "type", TEAM_CLASS));
            entry.addProperty("ownerId", Exchange.str(team, "ownerId"));
            entry.addProperty("sort", Exchange.integer(team, "sort", 0));
            entry.addProperty("isJoin", 1);
            entry.addProperty("saveToContact", 1);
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
                out.add(team(c, TEAM_CLASS, first(c.teachers), out.size()));
            }
        }
        for (ServerData.Team g : data.seed.groups) {
            if (memberIds(g).containsKey(user.userId)) {
                out.add(team(g, TEAM_GROUP, first(g.members), out.size()));
            }
        }
        return out;
    }

    private JsonObject team(ServerData.Team t, int type, String owner, int sort) {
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
        item.addProperty("saveToContact", 1);
        return item;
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
        item.addProperty("roleName", u.name);
        item.addProperty("name", roleName(u));
        item.addProperty("title", teacher ? roleName(u) : "");
        item.addProperty("gender", 0);
        item.addProperty("type", teacher ? 0 : 2);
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

    // ---- seed helpers ----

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
