/*
 * A stand-in for the app's server (local replacement for runs and tests), not the maker's code.
 * ItemStore keeps the items the app sends (chats, notices, homework, replies, drafts, read
 * marks, deletes) and hands them out again per user and folder through sync keys; the public
 * accounts' articles (seed.json) are every user's feed folder (33), the service accounts'
 * reminders come into every user's chat folder (31), the classes' homework is sent at the start.
 */
package com.alibaba.aliedu.localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each user has folders named by the server folder type (31 chat, 30 notice, 34 homework, 3
 * draft, 32 read list of one notice, ...). A folder holds the user's copy of each item and a log
 * of changes, with sync keys as ChangeLog says. A message sent has a message id (the send's
 * answer), and each user's copy of it, the sender's too, its own item id with that message id:
 * the app takes a row whose server id still equals its message id for its own send not synced
 * back yet, which the synced copy replaces, and sends no read or delete of such a row. "0" or
 * empty asks for everything there is now; a key of another epoch (an earlier server) or from the
 * future gets forceFullSync.
 */
final class ItemStore {

    static final int DRAFT = 3;
    static final int NOTICE = 30;
    static final int CHAT = 31;
    static final int READ_LIST = 32;
    static final int FEED = 33;
    /** Homework and service messages have no server type in the app; these two are ours. */
    static final int HOMEWORK = 34;
    static final int SERVICE = 35;

    private static final int DEFAULT_WINDOW = 50;
    private static final int LOAD_OLDER = 9;

    private static final class Folder extends ChangeLog.Folder {
        final int type;

        Folder(int type) {
            this.type = type;
        }
    }

    private final ServerData data;
    private final PingStream ping;
    private final ChangeLog changes = new ChangeLog("");
    /** Every item ever sent, by message id, as the sender sent it (after our fixes). */
    private final Map<String, JsonObject> items = new HashMap<String, JsonObject>();
    /** Who sent each item (user id), by message id. */
    private final Map<String, String> senders = new HashMap<String, String>();
    /** The message id of each user's copy of a sent message, by the copy's item id. */
    private final Map<String, String> messageIds = new HashMap<String, String>();
    private final Map<String, Folder> folders = new HashMap<String, Folder>();
    /** The public accounts' articles as feed items, made at the first feed folder. */
    private List<JsonObject> feeds;

    ItemStore(ServerData data, PingStream ping) {
        this.data = data;
        this.ping = ping;
        for (ServerData.Team team : data.seed.classes) {
            for (int i = 0; team.homework != null && i < team.homework.size(); i++) {
                // as the teacher's client sends it: to the class's parents
                JsonArray to = new JsonArray();
                for (ServerData.Student student : team.students) {
                    for (String parent : student.parents) {
                        to.add(addressObject(parent, null));
                    }
                }
                JsonObject mail = new JsonObject();
                mail.addProperty("messageType", 7);
                mail.add("from", addressObject(team.homework.get(i).from, null));
                mail.add("to", to);
                mail.addProperty("bodyPlain", team.homework.get(i).text);
                send(data.findUser(team.homework.get(i).from), mail);
            }
        }
    }

    /** The app's local mailbox types, should one be sent, name the same folders. */
    static int serverType(int folderType) {
        switch (folderType) {
            case 81: return CHAT;
            case 82: return NOTICE;
            case 83: return 33;
            case 84: return HOMEWORK;
            case 85: return 36;
            case 86: return 37;
            case 87: return 38;
            case 88: return SERVICE;
            default: return folderType;
        }
    }

    private static int folderForMessageType(int messageType) {
        if (messageType == 1 || messageType == 2) {
            return NOTICE;
        }
        if (messageType == 7 || messageType == 8) {
            return HOMEWORK;
        }
        return CHAT;
    }

    /** Read lists and group spaces are one folder per notice / group. */
    private static boolean keyedById(int type) {
        return type == READ_LIST || (type >= 36 && type <= 38);
    }

    private Folder folder(String userId, int type, String folderId) {
        String key = userId + "|" + type + (keyedById(type) ? "|" + folderId : "");
        Folder f = folders.get(key);
        if (f == null) {
            f = new Folder(type);
            folders.put(key, f);
            if (type == FEED) {
                // every user follows every public account: the articles there are now
                for (JsonObject feed : feeds()) {
                    record(f, feed.deepCopy(), 1);
                }
            } else if (type == CHAT) {
                // the service accounts' reminders come as service chats (messageType 6)
                for (JsonObject reminder : serviceReminders(userId)) {
                    record(f, reminder, 1);
                }
            }
        }
        return f;
    }

    /**
     * The seed's articles as feed items (modle.Feed): an image-text body (contentType 6, body
     * {imagetextItemList:[{title, summary, pageUrl, picId}]}) from the public account, the picture
     * stored as a file whose id is picId, the oldest article first, an hour apart.
     */
    private List<JsonObject> feeds() {
        if (feeds != null) {
            return feeds;
        }
        feeds = new ArrayList<JsonObject>();
        List<ServerData.Team> accounts = data.seed.publicAccounts;
        long now = System.currentTimeMillis();
        for (ServerData.Team account : accounts) {
            if (account.feeds == null) {
                continue;
            }
            int n = account.feeds.size();
            for (int i = 0; i < n; i++) {
                ServerData.Article article = account.feeds.get(i);
                String id = data.nextId();
                int rgb = article.color == null ? 0x2196f3 : Integer.parseInt(article.color, 16);
                ServerData.StoredFile picture = data.storeFile(id + ".png",
                        AppsApi.png(rgb, 240, 120));
                JsonObject entry = new JsonObject();
                entry.addProperty("title", article.title);
                entry.addProperty("summary", article.summary == null ? "" : article.summary);
                entry.addProperty("pageUrl", data.url(article.page));
                entry.addProperty("picId", picture.id);
                JsonArray list = new JsonArray();
                list.add(entry);
                JsonObject body = new JsonObject();
                body.add("imagetextItemList", list);

                JsonObject item = new JsonObject();
                item.addProperty("itemId", id);
                item.addProperty("messageId", id);
                JsonObject from = new JsonObject();
                from.addProperty("address", account.email);
                from.addProperty("alias", account.name);
                item.add("from", from);
                item.addProperty("bodyPlain", article.title);
                item.add("body", body);
                item.addProperty("read", false);
                item.addProperty("date", now - (n - i) * 3600000L);
                item.addProperty("contentType", 6);
                item.addProperty("messageType", 5);
                items.put(id, item);
                feeds.add(item);
            }
        }
        return feeds;
    }

    /**
     * The seed's service reminders to one user (modle.Chat): messageType 6 from the service
     * account, the title as subject, the text as bodyHtml and the reminder's page as url.
     */
    private List<JsonObject> serviceReminders(String userId) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        ServerData.User user = data.findUser(userId);
        if (user == null || data.seed.serviceAccounts == null) {
            return out;
        }
        long now = System.currentTimeMillis();
        for (ServerData.Team account : data.seed.serviceAccounts) {
            int n = account.feeds == null ? 0 : account.feeds.size();
            for (int i = 0; i < n; i++) {
                ServerData.Article reminder = account.feeds.get(i);
                String id = data.nextId();
                JsonObject item = new JsonObject();
                item.addProperty("itemId", id);
                item.addProperty("messageId", id);
                JsonObject from = new JsonObject();
                from.addProperty("address", account.email);
                from.addProperty("alias", account.name);
                item.add("from", from);
                JsonObject to = new JsonObject();
                to.addProperty("address", user.email);
                to.addProperty("alias", user.name);
                JsonArray toList = new JsonArray();
                toList.add(to);
                item.add("to", toList);
                item.addProperty("subject", reminder.title);
                item.addProperty("bodyPlain", reminder.summary);
                item.addProperty("bodyHtml", reminder.summary);
                item.addProperty("url", data.url(reminder.page));
                item.addProperty("read", false);
                item.addProperty("date", now - (n - i) * 3600000L);
                item.addProperty("contentType", 1);
                item.addProperty("messageType", 6);
                items.put(id, item);
                out.add(item);
            }
        }
        return out;
    }

    private void record(Folder f, JsonObject copy, int action) {
        changes.record(f, copy, action);
    }

    // ---- sync ----

    /** One folder of an items sync request, answered for this user. */
    synchronized JsonObject sync(ServerData.User user, JsonObject request) {
        int requestedType = Exchange.integer(request, "folderType", 0);
        int type = serverType(requestedType);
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
        out.addProperty("folderType", requestedType);
        out.addProperty("filterType", filterType);
        out.addProperty("forceFullSync", false);

        boolean replies = type == NOTICE && folderId != null && items.containsKey(messageOf(folderId));
        if (filterType == LOAD_OLDER
                && (replies || !Exchange.isEmpty(oldest) || Exchange.isEmpty(syncKey))) {
            loadOlder(user, type, folderId, replies, oldest, window, out);
            out.addProperty("syncKey", syncKey == null ? "" : syncKey);
            return out;
        }

        // a read list is asked for by the sender's copy of the notice
        Folder f = folder(user.userId, type, type == READ_LIST ? messageOf(folderId) : folderId);
        JsonArray list = new JsonArray();
        long after = changes.seqOf(syncKey);
        if (Exchange.isEmpty(syncKey) || "0".equals(syncKey) || after < 0) {
            // everything there is now: the newest items up to the window, oldest first
            if (!Exchange.isEmpty(syncKey) && !"0".equals(syncKey)) {
                out.addProperty("forceFullSync", true);
            }
            List<JsonObject> all = new ArrayList<JsonObject>(f.live.values());
            int start = Math.max(0, all.size() - window);
            for (int i = start; i < all.size(); i++) {
                JsonObject copy = all.get(i).deepCopy();
                copy.addProperty("action", 1);
                list.add(copy);
            }
            if (list.size() > 0) {
                out.addProperty("oldestItemId", Exchange.str(all.get(start), "itemId"));
            }
            out.addProperty("syncKey", changes.lastKey());
            out.addProperty("more", false);
        } else {
            changes.changesAfter(f, after, window, syncKey, list, out);
        }
        out.add("items", list);
        return out;
    }

    /**
     * An older page (filterType 9): chats with one peer or group (folderId "a" or "a/b"), the
     * replies of one notice (folderId = its item id), sent ("1") or received ("2") notices, or the
     * whole folder, each before oldestItemId.
     */
    private void loadOlder(ServerData.User user, int type, String folderId, boolean replies,
            String oldest, int window, JsonObject out) {
        List<JsonObject> source = new ArrayList<JsonObject>();
        if (replies) {
            addReplies(source, folder(user.userId, NOTICE, null), folderId);
            addReplies(source, folder(user.userId, HOMEWORK, null), folderId);
        } else {
            for (JsonObject item : folder(user.userId, type, folderId).live.values()) {
                if (matchesPage(item, type, folderId, user)) {
                    source.add(item);
                }
            }
        }
        int end = source.size();
        if (!Exchange.isEmpty(oldest)) {
            // an item we don't know (another server's, or never sent) has nothing before it
            end = 0;
            for (int i = 0; i < source.size(); i++) {
                if (oldest.equals(Exchange.str(source.get(i), "itemId"))) {
                    end = i;
                    break;
                }
            }
        }
        int start = Math.max(0, end - window);
        JsonArray list = new JsonArray();
        for (int i = start; i < end; i++) {
            JsonObject copy = source.get(i).deepCopy();
            copy.addProperty("action", 1);
            list.add(copy);
        }
        if (list.size() > 0) {
            out.addProperty("oldestItemId", Exchange.str(source.get(start), "itemId"));
        }
        out.addProperty("more", start > 0);
        out.add("items", list);
    }

    /** The replies in the folder to the notice of this id (a copy's or its message id). */
    private void addReplies(List<JsonObject> out, Folder f, String noticeId) {
        String messageId = messageOf(noticeId);
        for (JsonObject item : f.live.values()) {
            if (messageId.equals(messageOf(Exchange.str(item, "referItemId")))) {
                out.add(item);
            }
        }
    }

    private static boolean matchesPage(JsonObject item, int type, String folderId,
            ServerData.User user) {
        if (Exchange.isEmpty(folderId)) {
            return true;
        }
        if (type == CHAT && folderId.indexOf('@') >= 0) {
            Set<String> addresses = addressesOf(item, true);
            for (String part : folderId.split("/")) {
                if (part.length() > 0 && !addresses.contains(part.toLowerCase())) {
                    return false;
                }
            }
            return true;
        }
        if (type == FEED && folderId.indexOf('@') >= 0) {
            // one public account's articles
            return folderId.equalsIgnoreCase(address(item.get("from")));
        }
        if (type == NOTICE && ("1".equals(folderId) || "2".equals(folderId))) {
            boolean mine = user.email.equalsIgnoreCase(address(item.get("from")));
            return "1".equals(folderId) == mine;
        }
        return true;
    }

    // ---- update ----

    /** One mail of an items/update request; returns its entry of the reply's data.mails. */
    synchronized JsonObject update(ServerData.User user, JsonObject mail) {
        int action = Exchange.integer(mail, "action", 1);
        String itemId = Exchange.str(mail, "itemId");
        String folderId = Exchange.str(mail, "folderId");
        JsonObject result = new JsonObject();
        if (itemId != null) {
            result.addProperty("itemId", itemId);
        }
        result.addProperty("resultCode", 200);
        switch (action) {
            case 1:
                if (Exchange.isEmpty(folderId)) {
                    return send(user, mail);
                }
                return saveDraft(user, mail, null);
            case 2:
                if (itemId != null && folder(user.userId, DRAFT, null).live.containsKey(itemId)) {
                    return saveDraft(user, mail, itemId);
                }
                change(user, itemId, mail, 2);
                return result;
            case 3:
                delete(user, itemId);
                return result;
            case 5:
                markRead(user, itemId, !mail.has("read") || !"false".equals(Exchange.str(mail, "read")));
                return result;
            case 14:
                // hide or show a notice: the sync hands it out as action 7
                change(user, itemId, mail, 7);
                return result;
            case 10:
                // a public-account article read: kept on the user's copy
                markRead(user, itemId, true);
                return result;
            default:
                // 4 move, 6 favourite: nothing is filed differently here
                return result;
        }
    }

    /** A new chat, notice, homework or reply: one item for the sender and every recipient. */
    private JsonObject send(ServerData.User sender, JsonObject mail) {
        String id = data.nextId();
        JsonObject item = normalize(mail, id, sender);
        items.put(id, item);
        senders.put(id, sender.userId);
        int messageType = Exchange.integer(item, "messageType", 3);
        int type = folderForMessageType(messageType);

        Set<ServerData.User> recipients = new LinkedHashSet<ServerData.User>();
        for (String address : addressesOf(item, false)) {
            recipients.addAll(data.usersAt(address));
        }
        // a reply names the copy of the notice its sender has; kept as the notice's message id
        String referId = messageOf(Exchange.str(item, "referItemId"));
        JsonObject refer = referId == null ? null : items.get(referId);
        if (refer != null) {
            item.addProperty("referItemId", referId);
            // a reply reaches the one who sent what it answers
            ServerData.User referSender = data.findUser(senders.get(referId));
            if (referSender != null) {
                recipients.add(referSender);
            }
        }
        recipients.remove(sender);

        JsonObject own = copy(sender.userId, type, item);
        own.addProperty("read", true);
        record(folder(sender.userId, type, null), own, 1);
        for (ServerData.User r : recipients) {
            record(folder(r.userId, type, null), copy(r.userId, type, item), 1);
            ping.push(r.userId, type);
        }
        if (refer != null) {
            countReply(referId);
        }

        JsonObject result = new JsonObject();
        result.addProperty("itemId", Exchange.str(own, "itemId"));
        result.addProperty("messageId", id);
        result.addProperty("resultCode", 200);
        copyFileIds(item, result);
        return result;
    }

    /**
     * A user's copy of a sent message: its own item id, the message id kept, and a reply naming
     * the user's copy of the notice it answers.
     */
    private JsonObject copy(String userId, int type, JsonObject item) {
        JsonObject copy = item.deepCopy();
        String id = data.nextId();
        copy.addProperty("itemId", id);
        messageIds.put(id, Exchange.str(item, "messageId"));
        String referId = Exchange.str(item, "referItemId");
        if (referId != null) {
            copy.addProperty("referItemId", copyOf(userId, type, referId));
        }
        return copy;
    }

    /** The message an item id names: a user's copy its message; any other id itself. */
    private String messageOf(String itemId) {
        String messageId = itemId == null ? null : messageIds.get(itemId);
        return messageId != null ? messageId : itemId;
    }

    /** The item id of the user's copy of a message in a folder; the message id when there is none. */
    private String copyOf(String userId, int type, String messageId) {
        for (JsonObject copy : folder(userId, type, null).live.values()) {
            if (messageId.equals(Exchange.str(copy, "messageId"))) {
                return Exchange.str(copy, "itemId");
            }
        }
        return messageId;
    }

    /** The item as recipients get it: our ids and date, addresses as objects, no upload paths. */
    private JsonObject normalize(JsonObject mail, String id, ServerData.User sender) {
        JsonObject item = mail.deepCopy();
        item.remove("action");
        item.remove("localId");
        item.remove("folderId");
        item.addProperty("itemId", id);
        item.addProperty("messageId", id);
        item.addProperty("date", System.currentTimeMillis());
        if (!item.has("messageType") || item.get("messageType").isJsonNull()) {
            item.addProperty("messageType", 3);
        }
        if (!item.has("contentType") || item.get("contentType").isJsonNull()) {
            item.addProperty("contentType", 1);
        }
        JsonElement from = item.get("from");
        String fromAddress = address(from);
        item.add("from", addressObject(Exchange.isEmpty(fromAddress) ? sender.email : fromAddress,
                from));
        for (String field : new String[]{"to", "cc", "bcc", "replyTo"}) {
            if (item.has(field)) {
                item.add(field, addressList(item.get(field)));
            }
        }
        if (!item.has("to")) {
            item.add("to", new JsonArray());
        }
        // a notice's mask (parent/student pairs) is kept as a list, as modle.Notice reads it
        JsonArray mask = maskList(item.get("mask"));
        if (mask != null) {
            item.add("mask", mask);
        } else {
            item.remove("mask");
        }
        String plain = firstText(item, "bodyPlain", "summary", "bodyHTML", "bodyHtml");
        setIfMissing(item, "bodyPlain", plain);
        setIfMissing(item, "summary", plain);
        String html = firstText(item, "bodyHtml", "bodyHTML", "bodyPlain");
        setIfMissing(item, "bodyHTML", html);
        setIfMissing(item, "bodyHtml", html);
        setIfMissing(item, "subject", "");
        item.addProperty("read", false);
        if (!item.has("isHide")) {
            item.addProperty("isHide", false);
        }
        item.addProperty("noticeReplyCount", 0);
        fixAttachments(item, "attachList");
        fixAttachments(item, "resourceList");
        return item;
    }

    /** An uploaded file's tempLocation becomes the attachment's id; the path stays with us. */
    private void fixAttachments(JsonObject item, String field) {
        JsonElement list = item.get(field);
        if (list == null || !list.isJsonArray()) {
            return;
        }
        for (JsonElement e : list.getAsJsonArray()) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject a = e.getAsJsonObject();
            String temp = Exchange.str(a, "tempLocation");
            if (Exchange.isEmpty(Exchange.str(a, "id")) && !Exchange.isEmpty(temp)) {
                a.addProperty("id", temp);
            }
            a.remove("tempLocation");
            a.remove("local_Id");
            ServerData.StoredFile file = data.file(Exchange.str(a, "id"));
            if (file != null) {
                if (Exchange.integer(a, "size", 0) <= 0) {
                    a.addProperty("size", file.bytes.length);
                }
                setIfMissing(a, "name", file.name);
            }
        }
    }

    private static void copyFileIds(JsonObject item, JsonObject result) {
        for (String field : new String[]{"attachList", "resourceList"}) {
            JsonElement list = item.get(field);
            if (list != null && list.isJsonArray()) {
                result.add(field, list.deepCopy());
            }
        }
    }

    private void countReply(String noticeId) {
        JsonObject notice = items.get(noticeId);
        int count = Exchange.integer(notice, "noticeReplyCount", 0) + 1;
        notice.addProperty("noticeReplyCount", count);
        String senderId = senders.get(noticeId);
        Folder f = folder(senderId, folderForMessageType(
                Exchange.integer(notice, "messageType", 1)), null);
        JsonObject copy = f.live.get(copyOf(senderId, f.type, noticeId));
        if (copy != null) {
            copy.addProperty("noticeReplyCount", count);
            record(f, copy, 2);
            ping.push(senderId, f.type);
        }
    }

    private JsonObject saveDraft(ServerData.User user, JsonObject mail, String itemId) {
        String id = itemId != null ? itemId : data.nextId();
        JsonObject draft = normalize(mail, id, user);
        draft.addProperty("read", true);
        record(folder(user.userId, DRAFT, null), draft, itemId != null ? 2 : 1);
        JsonObject result = new JsonObject();
        result.addProperty("itemId", id);
        result.addProperty("messageId", id);
        result.addProperty("resultCode", 200);
        copyFileIds(draft, result);
        return result;
    }

    /** The user's folders that hold a copy of the item. */
    private List<Folder> foldersWith(String userId, String itemId) {
        List<Folder> out = new ArrayList<Folder>();
        if (itemId == null) {
            return out;
        }
        String prefix = userId + "|";
        for (Map.Entry<String, Folder> e : folders.entrySet()) {
            if (e.getKey().startsWith(prefix) && e.getValue().live.containsKey(itemId)) {
                out.add(e.getValue());
            }
        }
        return out;
    }

    /** Fields a change may carry onto the user's copy (hide, read, flags). */
    private void change(ServerData.User user, String itemId, JsonObject mail, int action) {
        for (Folder f : foldersWith(user.userId, itemId)) {
            JsonObject copy = f.live.get(itemId);
            for (String field : new String[]{"read", "isHide", "flagList"}) {
                if (mail.has(field) && !mail.get(field).isJsonNull()) {
                    copy.add(field, mail.get(field).deepCopy());
                }
            }
            record(f, copy, action);
        }
    }

    private void delete(ServerData.User user, String itemId) {
        for (Folder f : foldersWith(user.userId, itemId)) {
            record(f, f.live.get(itemId), 3);
        }
    }

    /** A read mark; a notice or homework read by a recipient goes on its sender's read list. */
    private void markRead(ServerData.User user, String itemId, boolean read) {
        for (Folder f : foldersWith(user.userId, itemId)) {
            JsonObject copy = f.live.get(itemId);
            copy.addProperty("read", read);
            record(f, copy, 5);
        }
        String messageId = messageOf(itemId);
        JsonObject item = messageId == null ? null : items.get(messageId);
        String senderId = messageId == null ? null : senders.get(messageId);
        int messageType = Exchange.integer(item, "messageType", 0);
        if (read && item != null && !user.userId.equals(senderId)
                && (messageType == 1 || messageType == 7)) {
            Folder reads = folder(senderId, READ_LIST, messageId);
            if (!reads.live.containsKey(user.userId)) {
                JsonObject reader = new JsonObject();
                reader.addProperty("itemId", user.userId);
                reader.addProperty("aliasAccount", user.email);
                reader.addProperty("alias", user.name);
                record(reads, reader, 1);
            }
        }
    }

    /** An item the user may read in full (mail detail, read as a Mail: mask as text), or null. */
    synchronized JsonObject detail(ServerData.User user, String itemId) {
        List<Folder> own = foldersWith(user.userId, itemId);
        JsonObject item = !own.isEmpty() ? own.get(0).live.get(itemId)
                : itemId == null ? null : items.get(messageOf(itemId));
        if (item == null) {
            return null;
        }
        item = item.deepCopy();
        JsonElement mask = item.get("mask");
        if (mask != null && mask.isJsonArray()) {
            item.addProperty("mask", mask.toString());
        }
        return item;
    }

    // ---- addresses ----

    /** Every address an item names (to, cc, bcc, mask parents), plus from when asked. */
    private static Set<String> addressesOf(JsonObject item, boolean withFrom) {
        Set<String> out = new LinkedHashSet<String>();
        if (withFrom) {
            addAddress(out, item.get("from"));
        }
        for (String field : new String[]{"to", "cc", "bcc"}) {
            JsonElement list = item.get(field);
            if (list != null && list.isJsonArray()) {
                for (JsonElement e : list.getAsJsonArray()) {
                    addAddress(out, e);
                }
            } else {
                addAddress(out, list);
            }
        }
        JsonArray mask = maskList(item.get("mask"));
        if (mask != null) {
            for (JsonElement e : mask) {
                if (e.isJsonObject()) {
                    String parent = Exchange.str(e.getAsJsonObject(), "parent");
                    if (parent != null) {
                        out.add(parent.toLowerCase());
                    }
                }
            }
        }
        return out;
    }

    /** A mask given as a list, as its JSON text, or as {"mask":[...]}; null when there is none. */
    private static JsonArray maskList(JsonElement mask) {
        if (mask != null && mask.isJsonPrimitive()) {
            mask = Exchange.parseObject("{\"m\":" + mask.getAsString() + "}").get("m");
        }
        if (mask != null && mask.isJsonObject()) {
            mask = mask.getAsJsonObject().get("mask");
        }
        return mask != null && mask.isJsonArray() ? mask.getAsJsonArray() : null;
    }

    private static void addAddress(Set<String> out, JsonElement e) {
        String a = address(e);
        if (!Exchange.isEmpty(a)) {
            out.add(a.toLowerCase());
        }
    }

    /** An address given as {address, alias} or as plain text ("name <a@b>" or "a@b"). */
    private static String address(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        String text;
        if (e.isJsonObject()) {
            text = Exchange.str(e.getAsJsonObject(), "address");
            if (text == null) {
                text = Exchange.str(e.getAsJsonObject(), "email");
            }
        } else if (e.isJsonPrimitive()) {
            text = e.getAsString();
        } else {
            return null;
        }
        if (text == null) {
            return null;
        }
        int lt = text.indexOf('<');
        int gt = text.indexOf('>');
        if (lt >= 0 && gt > lt) {
            text = text.substring(lt + 1, gt);
        }
        return text.trim();
    }

    private JsonObject addressObject(String address, JsonElement given) {
        JsonObject o = new JsonObject();
        o.addProperty("address", address);
        String alias = given != null && given.isJsonObject()
                ? Exchange.str(given.getAsJsonObject(), "alias") : null;
        if (Exchange.isEmpty(alias)) {
            alias = data.nameOf(address);
        }
        o.addProperty("alias", alias == null ? address : alias);
        return o;
    }

    private JsonArray addressList(JsonElement list) {
        JsonArray out = new JsonArray();
        if (list == null || list.isJsonNull()) {
            return out;
        }
        if (!list.isJsonArray()) {
            JsonArray single = new JsonArray();
            single.add(list);
            list = single;
        }
        for (JsonElement e : list.getAsJsonArray()) {
            String a = address(e);
            if (!Exchange.isEmpty(a)) {
                out.add(addressObject(a, e));
            }
        }
        return out;
    }

    private static String firstText(JsonObject o, String... names) {
        for (String name : names) {
            String s = Exchange.str(o, name);
            if (!Exchange.isEmpty(s)) {
                return s;
            }
        }
        return "";
    }

    private static void setIfMissing(JsonObject o, String name, String value) {
        if (Exchange.isEmpty(Exchange.str(o, name)) && value != null) {
            o.addProperty(name, value);
        }
    }
}
