/*
 * A stand-in for the app's server (local replacement for runs and tests), not the maker's code.
 * GroupSpace keeps the shared space of each group or class: its albums (folders), the photos
 * posted to them, and hands them out to the members through sync keys.
 */
package com.alibaba.aliedu.localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One space per group (the seed's groups and classes, named by id or mail address), shared by
 * all its members: server folder type 36 holds shared files, 37 photo posts ("albums": a few
 * photos posted together into one album folder) and 38 the album folders. Sync keys work as in
 * ItemStore (ChangeLog over one sequence of changes); a page of older posts is asked for
 * with filterType 9 and oldestItemId.
 *
 * Deleting one photo of a post gives the rest of the post a new item id: members get the old post
 * deleted and the new one added (the app applies only adds and deletes of posts), and the one who
 * deleted it is answered with the new id.
 */
final class GroupSpace {

    static final int FILES = 36;
    static final int PHOTOS = 37;
    static final int FOLDERS = 38;

    /** The first sync hands out this many posts; older ones come a page at a time. */
    private static final int DEFAULT_WINDOW = 10;
    private static final int LOAD_OLDER = 9;

    private static final class Folder extends ChangeLog.Folder {
    }

    private final ServerData data;
    private final PingStream ping;
    private final ChangeLog changes = new ChangeLog("g");
    /** By group id and server folder type. */
    private final Map<String, Folder> folders = new HashMap<String, Folder>();

    GroupSpace(ServerData data, PingStream ping) {
        this.data = data;
        this.ping = ping;
    }

    /** Whether this (server) folder type is ours. */
    static boolean handles(int serverType) {
        return serverType >= FILES && serverType <= FOLDERS;
    }

    private Folder folder(String groupId, int type) {
        String key = groupId + "|" + type;
        Folder f = folders.get(key);
        if (f == null) {
            f = new Folder();
            folders.put(key, f);
        }
        return f;
    }

    /** The seed's id of a group or class given by id or mail address, or null when unknown. */
    private String groupId(String key) {
        if (Exchange.isEmpty(key)) {
            return null;
        }
        List<ServerData.Team> teams = new ArrayList<ServerData.Team>(data.seed.classes);
        teams.addAll(data.seed.groups);
        for (ServerData.Team t : teams) {
            if (key.equals(t.id) || key.equalsIgnoreCase(t.email)) {
                return t.id;
            }
        }
        return null;
    }

    private boolean isMember(ServerData.User user, String groupId) {
        return groupId != null && data.usersAt(groupId).contains(user);
    }

    private void record(Folder f, JsonObject copy, int action) {
        changes.record(f, copy, action);
    }

    private void notifyMembers(String groupId, ServerData.User except, int type) {
        for (ServerData.User u : data.usersAt(groupId)) {
            if (!u.equals(except)) {
                ping.push(u.userId, type);
            }
        }
    }

    // ---- sync ----

    /**
     * One folder of an items sync request (type already mapped to the server's), answered with
     * the server folder type, which the app's group space parser dispatches on.
     */
    synchronized JsonObject sync(ServerData.User user, int type, JsonObject request) {
        int filterType = Exchange.integer(request, "filterType", 0);
        int window = Exchange.integer(request, "windowSize", 0);
        if (window <= 0) {
            window = DEFAULT_WINDOW;
        }
        String folderId = Exchange.str(request, "folderId");
        String syncKey = Exchange.str(request, "syncKey");
        String oldest = Exchange.str(request, "oldestItemId");

        JsonObject out = new JsonObject();
        if (folderId != null) {
            out.addProperty("folderId", folderId);
        }
        out.addProperty("folderType", type);
        out.addProperty("filterType", filterType);
        out.addProperty("forceFullSync", false);

        String groupId = groupId(folderId);
        JsonArray list = new JsonArray();
        if (!isMember(user, groupId)) {
            // not a member: an empty space
            out.addProperty("syncKey", syncKey == null ? "" : syncKey);
            out.addProperty("more", false);
            out.add("items", list);
            return out;
        }
        Folder f = folder(groupId, type);

        if (filterType == LOAD_OLDER) {
            List<JsonObject> all = new ArrayList<JsonObject>(f.live.values());
            int end = all.size();
            if (!Exchange.isEmpty(oldest)) {
                end = 0;
                for (int i = 0; i < all.size(); i++) {
                    if (oldest.equals(Exchange.str(all.get(i), "itemId"))) {
                        end = i;
                        break;
                    }
                }
            }
            int start = Math.max(0, end - window);
            // newest first, as the timeline appends them
            for (int i = end - 1; i >= start; i--) {
                JsonObject copy = all.get(i).deepCopy();
                copy.addProperty("action", 1);
                list.add(copy);
            }
            if (list.size() > 0) {
                out.addProperty("oldestItemId", Exchange.str(all.get(start), "itemId"));
            }
            out.addProperty("syncKey", syncKey == null ? "" : syncKey);
            out.addProperty("more", start > 0);
            out.add("items", list);
            return out;
        }

        long after = changes.seqOf(syncKey);
        if (Exchange.isEmpty(syncKey) || "0".equals(syncKey) || after < 0) {
            if (!Exchange.isEmpty(syncKey) && !"0".equals(syncKey)) {
                out.addProperty("forceFullSync", true);
            }
            // albums all; posts the newest up to the window, older ones by paging
            List<JsonObject> all = new ArrayList<JsonObject>(f.live.values());
            int start = type == PHOTOS ? Math.max(0, all.size() - window) : 0;
            for (int i = start; i < all.size(); i++) {
                JsonObject copy = all.get(i).deepCopy();
                copy.addProperty("action", 1);
                list.add(copy);
            }
            if (list.size() > 0) {
                out.addProperty("oldestItemId", Exchange.str(all.get(start), "itemId"));
            }
            out.addProperty("syncKey", changes.lastKey());
            out.addProperty("more", start > 0);
        } else {
            changes.changesAfter(f, after, window, syncKey, list, out);
        }
        out.add("items", list);
        return out;
    }

    // ---- update ----

    /** One entry of teamAlbumFolders: action 1 creates an album folder in the group. */
    synchronized JsonObject updateFolder(ServerData.User user, JsonObject request) {
        int action = Exchange.integer(request, "action", 1);
        String groupId = groupId(Exchange.str(request, "teamId"));
        JsonObject result = new JsonObject();
        String name = Exchange.str(request, "name");
        if (!isMember(user, groupId)) {
            result.addProperty("resultCode", 1202);
            return result;
        }
        if (action != 1 || Exchange.isEmpty(name)) {
            result.addProperty("resultCode", 1203);
            return result;
        }
        Folder f = folder(groupId, FOLDERS);
        for (JsonObject existing : f.live.values()) {
            if (name.equals(Exchange.str(existing, "name"))) {
                // one album of a name per group
                result.addProperty("itemId", Exchange.str(existing, "itemId"));
                result.addProperty("resultCode", 1204);
                return result;
            }
        }
        String id = data.nextId();
        JsonObject folder = new JsonObject();
        folder.addProperty("itemId", id);
        folder.addProperty("name", name);
        setCreator(folder, request, user);
        folder.addProperty("date", System.currentTimeMillis());
        record(f, folder, 1);
        notifyMembers(groupId, user, FOLDERS);
        result.addProperty("itemId", id);
        result.addProperty("resultCode", 200);
        return result;
    }

    /**
     * One entry of teamAlbumPhotos: action 1 posts photos (files uploaded before, named by the
     * upload's tempLocation as fileId) into an album folder; 2 changes a post's text; 3 deletes
     * the photos named in files from a post, or the whole post when none are named or none
     * remain.
     */
    synchronized JsonObject updatePhotos(ServerData.User user, JsonObject request) {
        int action = Exchange.integer(request, "action", 1);
        String groupId = groupId(Exchange.str(request, "teamId"));
        String itemId = Exchange.str(request, "itemId");
        JsonObject result = new JsonObject();
        if (itemId != null) {
            result.addProperty("itemId", itemId);
        }
        if (!isMember(user, groupId)) {
            result.addProperty("resultCode", 1202);
            return result;
        }
        Folder f = folder(groupId, PHOTOS);
        JsonObject existing = itemId == null ? null : f.live.get(itemId);
        switch (action) {
            case 1:
                return post(user, groupId, f, request);
            case 2:
                if (existing == null) {
                    result.addProperty("resultCode", 1202);
                    return result;
                }
                JsonObject changed = existing.deepCopy();
                if (request.has("desc")) {
                    changed.add("desc", request.get("desc").deepCopy());
                }
                record(f, changed, 2);
                notifyMembers(groupId, user, PHOTOS);
                result.add("files", fileIds(changed));
                result.addProperty("resultCode", 200);
                return result;
            case 3:
                if (existing == null) {
                    result.addProperty("resultCode", 1202);
                    return result;
                }
                return deletePhotos(user, groupId, f, existing, request);
            default:
                result.addProperty("resultCode", 1203);
                return result;
        }
    }

    private JsonObject post(ServerData.User user, String groupId, Folder f, JsonObject request) {
        JsonObject result = new JsonObject();
        String folderId = Exchange.str(request, "folderId");
        JsonObject folder = folderId == null ? null : folder(groupId, FOLDERS).live.get(folderId);
        JsonArray files = new JsonArray();
        JsonElement sent = request.get("files");
        if (sent != null && sent.isJsonArray()) {
            for (JsonElement e : sent.getAsJsonArray()) {
                if (!e.isJsonObject()) {
                    continue;
                }
                JsonObject s = e.getAsJsonObject();
                String fileId = Exchange.str(s, "fileId");
                ServerData.StoredFile stored = data.file(fileId);
                if (stored == null) {
                    continue;
                }
                JsonObject file = new JsonObject();
                file.addProperty("fileId", stored.id);
                String name = Exchange.str(s, "fileName");
                file.addProperty("fileName", Exchange.isEmpty(name) ? stored.name : name);
                long size = Exchange.integer(s, "size", 0);
                file.addProperty("size", size > 0 ? size : stored.bytes.length);
                files.add(file);
            }
        }
        if (files.size() == 0) {
            // nothing uploaded to post
            result.addProperty("resultCode", 1203);
            return result;
        }
        String id = data.nextId();
        JsonObject album = new JsonObject();
        album.addProperty("itemId", id);
        if (folder != null) {
            album.addProperty("folderId", folderId);
            album.addProperty("folderName", Exchange.str(folder, "name"));
        } else {
            // no album chosen: the group's recent photos
            album.addProperty("folderId", "");
            album.addProperty("folderName", "");
        }
        String desc = Exchange.str(request, "desc");
        album.addProperty("desc", desc == null ? "" : desc);
        setCreator(album, request, user);
        album.addProperty("date", System.currentTimeMillis());
        album.add("files", files);
        record(f, album, 1);
        notifyMembers(groupId, user, PHOTOS);
        result.addProperty("itemId", id);
        result.addProperty("resultCode", 200);
        result.add("files", fileIds(album));
        return result;
    }

    private JsonObject deletePhotos(ServerData.User user, String groupId, Folder f,
            JsonObject existing, JsonObject request) {
        JsonObject result = new JsonObject();
        Set<String> named = new HashSet<String>();
        JsonElement sent = request.get("files");
        if (sent != null && sent.isJsonArray()) {
            for (JsonElement e : sent.getAsJsonArray()) {
                if (e.isJsonObject() && Exchange.str(e.getAsJsonObject(), "fileId") != null) {
                    named.add(Exchange.str(e.getAsJsonObject(), "fileId"));
                }
            }
        }
        JsonArray rest = new JsonArray();
        JsonElement files = existing.get("files");
        if (files != null && files.isJsonArray()) {
            for (JsonElement e : files.getAsJsonArray()) {
                if (e.isJsonObject() && !named.contains(Exchange.str(e.getAsJsonObject(), "fileId"))) {
                    rest.add(e.deepCopy());
                }
            }
        }
        String oldId = Exchange.str(existing, "itemId");
        record(f, existing, 3);
        String id = oldId;
        if (!named.isEmpty() && rest.size() > 0) {
            id = data.nextId();
            JsonObject album = existing.deepCopy();
            album.addProperty("itemId", id);
            album.add("files", rest);
            record(f, album, 1);
            result.add("files", fileIds(album));
        } else {
            result.add("files", new JsonArray());
        }
        notifyMembers(groupId, user, PHOTOS);
        result.addProperty("itemId", id);
        result.addProperty("resultCode", 200);
        return result;
    }

    /** The creator the app sent (its member id), or the user. */
    private static void setCreator(JsonObject item, JsonObject request, ServerData.User user) {
        String creatorId = Exchange.str(request, "creatorId");
        String creatorName = Exchange.str(request, "creatorName");
        item.addProperty("creatorId", Exchange.isEmpty(creatorId) ? user.userId : creatorId);
        item.addProperty("creatorName", Exchange.isEmpty(creatorName) ? user.name : creatorName);
    }

    private static JsonArray fileIds(JsonObject album) {
        JsonArray out = new JsonArray();
        JsonElement files = album.get("files");
        if (files != null && files.isJsonArray()) {
            for (JsonElement e : files.getAsJsonArray()) {
                if (e.isJsonObject()) {
                    JsonObject id = new JsonObject();
                    id.addProperty("fileId", Exchange.str(e.getAsJsonObject(), "fileId"));
                    out.add(id);
                }
            }
        }
        return out;
    }
}
