/*
 * A stand-in for the app's server (local replacement for runs and tests), not the maker's code.
 * Its voice to text is a stand-in within it: there is no speech recognition here, so a voice
 * attached to a mail the user can read is answered at once with the fixed text "[语音消息]".
 * SyncApi answers the sync API: items sync and update, mail detail, attachments (upload,
 * download, voice to text), thumbnails, avatars, the guide and public-account details. Group
 * space folders (36-38) and album updates go to GroupSpace; contact folders (14-17, 41-43), the
 * /v1/shisheng calls and contact updates go to Directory.
 */
package com.alibaba.aliedu.localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Requests carry "accesstoken" and "data" (JSON); uploads are multipart with the token as a part.
 * An unknown or expired token gets HTTP 421, which the app maps to "token invalid".
 */
final class SyncApi implements HttpHandler {

    static final String[] PATHS = {
            "/v1/items/sync", "/v1/service/sync", "/v1/items/update", "/v1/items/detail", "/v1/thumbnail/small",
            "/v1/attachment", "/v1/thumbnail/medium", "/v1/avatar", "/v1/avatar4other",
            "/v1/system/guide", "/v1/publicaccount/detail", "/v1/shisheng/"};

    private final ServerData data;
    private final ItemStore store;
    private final GroupSpace space;
    private final Directory directory;

    SyncApi(ServerData data, ItemStore store, GroupSpace space, Directory directory) {
        this.data = data;
        this.store = store;
        this.space = space;
        this.directory = directory;
    }

    @Override
    public void handle(HttpExchange http) throws IOException {
        try {
            Exchange ex = new Exchange(http);
            String path = ex.path;
            if (path.equals("/v1/system/guide")) {
                // the seed's daily guide pages, each a picture on this server
                JsonArray items = new JsonArray();
                for (String page : data.seed.guide) {
                    JsonObject item = new JsonObject();
                    item.addProperty("url", data.url(page));
                    items.add(item);
                }
                JsonObject d = new JsonObject();
                d.add("items", items);
                ex.reply(200, "ok", d);
                return;
            }
            if (path.equals("/v1/publicaccount/detail")) {
                publicAccount(ex);
                return;
            }
            ServerData.User user = data.userForToken(ex.token());
            if (user == null) {
                ex.status(421);
                return;
            }
            if (path.equals("/v1/items/sync") || path.equals("/v1/service/sync")) {
                sync(ex, user);
            } else if (path.startsWith("/v1/shisheng/")) {
                directory.request(ex, user);
            } else if (path.equals("/v1/items/update")) {
                update(ex, user);
            } else if (path.equals("/v1/items/detail")) {
                JsonObject item = store.detail(user, Exchange.str(ex.data(), "itemId"));
                if (item == null) {
                    ex.reply(1202, "邮件不存在", null);
                } else {
                    ex.reply(200, "ok", item);
                }
            } else if (path.equals("/v1/attachment/word")) {
                voiceToText(ex, user);
            } else if (path.startsWith("/v1/attachment")) {
                if (ex.upload("attachment") != null) {
                    Exchange.Upload up = ex.upload("attachment");
                    ServerData.StoredFile file = data.storeFile(up.fileName, up.bytes);
                    JsonObject d = new JsonObject();
                    d.addProperty("tempLocation", file.id);
                    ex.reply(200, "ok", d);
                } else {
                    sendFile(ex, data.file(Exchange.str(ex.data(), "fileId")), null);
                }
            } else if (path.startsWith("/v1/thumbnail")) {
                // an attachment's ({mailId, fileId}) or a feed picture's ({account, url, mailId})
                String fileId = Exchange.str(ex.data(), "fileId");
                if (fileId == null) {
                    fileId = Exchange.str(ex.data(), "url");
                }
                sendFile(ex, data.file(fileId), null);
            } else {
                avatar(ex, user);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            try {
                http.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
            }
        } finally {
            http.close();
        }
    }

    private void sync(Exchange ex, ServerData.User user) throws IOException {
        JsonElement requested = ex.data().get("folders");
        JsonArray folders = new JsonArray();
        if (requested != null && requested.isJsonArray()) {
            for (JsonElement f : requested.getAsJsonArray()) {
                if (f.isJsonObject()) {
                    JsonObject folder = f.getAsJsonObject();
                    int type = ItemStore.serverType(Exchange.integer(folder, "folderType", 0));
                    if (GroupSpace.handles(type)) {
                        folders.add(space.sync(user, type, folder));
                    } else if (Directory.handles(type)) {
                        folders.add(directory.sync(user, type, folder));
                    } else {
                        folders.add(store.sync(user, folder));
                    }
                }
            }
        }
        JsonObject d = new JsonObject();
        d.add("folders", folders);
        ex.reply(200, "ok", d);
    }

    /** Results in request order, one for each mail (album folder, photo post). */
    private void update(Exchange ex, ServerData.User user) throws IOException {
        JsonObject request = ex.data();
        JsonObject d = new JsonObject();
        JsonElement mails = request.get("mails");
        if (mails != null && mails.isJsonArray()) {
            JsonArray results = new JsonArray();
            for (JsonElement m : mails.getAsJsonArray()) {
                if (m.isJsonObject()) {
                    results.add(store.update(user, m.getAsJsonObject()));
                } else {
                    JsonObject failed = new JsonObject();
                    failed.addProperty("resultCode", 1202);
                    results.add(failed);
                }
            }
            d.add("mails", results);
        }
        JsonElement contacts = request.get("contacts");
        if (contacts != null && contacts.isJsonArray()) {
            d.add("contacts", directory.updateContacts(user, contacts.getAsJsonArray()));
        }
        JsonElement albumFolders = request.get("teamAlbumFolders");
        if (albumFolders != null && albumFolders.isJsonArray()) {
            JsonArray results = new JsonArray();
            for (JsonElement f : albumFolders.getAsJsonArray()) {
                results.add(f.isJsonObject() ? space.updateFolder(user, f.getAsJsonObject())
                        : failed());
            }
            d.add("teamAlbumFolders", results);
        }
        JsonElement photos = request.get("teamAlbumPhotos");
        if (photos != null && photos.isJsonArray()) {
            JsonArray results = new JsonArray();
            for (JsonElement p : photos.getAsJsonArray()) {
                results.add(p.isJsonObject() ? space.updatePhotos(user, p.getAsJsonObject())
                        : failed());
            }
            d.add("teamAlbumPhotos", results);
        }
        ex.reply(200, "ok", d);
    }

    private static JsonObject failed() {
        JsonObject failed = new JsonObject();
        failed.addProperty("resultCode", 1202);
        return failed;
    }

    /**
     * There is no speech recognition here: the voice must be an attachment of the mail named
     * (mailId, fileId, as the app asks), and it is answered with a fixed text, so the app's "to
     * text" action completes.
     */
    private void voiceToText(Exchange ex, ServerData.User user) throws IOException {
        JsonObject request = ex.data();
        String fileId = Exchange.str(request, "fileId");
        JsonObject mail = store.detail(user, Exchange.str(request, "mailId"));
        JsonElement attachments = mail == null ? null : mail.get("attachList");
        boolean attached = false;
        if (attachments != null && attachments.isJsonArray()) {
            for (JsonElement a : attachments.getAsJsonArray()) {
                attached |= a.isJsonObject() && fileId != null
                        && fileId.equals(Exchange.str(a.getAsJsonObject(), "id"));
            }
        }
        ServerData.StoredFile file = attached ? data.file(fileId) : null;
        if (file == null) {
            ex.status(434);
            return;
        }
        JsonObject d = new JsonObject();
        d.addProperty("uid", file.id);
        d.addProperty("ret", "0");
        d.addProperty("version", "1");
        d.addProperty("finish", "1");
        d.addProperty("asr_ret", "[语音消息]");
        d.addProperty("status", "0");
        ex.reply(200, "ok", d);
    }

    /** /v1/avatar with an "avatar" part sets the user's picture; otherwise both paths read one. */
    private void avatar(Exchange ex, ServerData.User user) throws IOException {
        Exchange.Upload up = ex.upload("avatar");
        if (up != null) {
            ServerData.StoredFile file = data.storeFile(up.fileName, up.bytes);
            synchronized (data) {
                user.avatarId = file.id;
            }
            JsonObject d = new JsonObject();
            d.addProperty("fileId", file.id);
            ex.reply(200, "ok", d);
            return;
        }
        JsonObject request = ex.data();
        ServerData.StoredFile file = data.file(Exchange.str(request, "fileId"));
        if (file == null) {
            ServerData.User owner = data.findUser(Exchange.str(request, "email"));
            if (owner != null) {
                synchronized (data) {
                    file = data.file(owner.avatarId);
                }
            }
        }
        sendFile(ex, file, ex.http.getRequestHeaders().getFirst("If-None-Match"));
    }

    /** The bytes with their length (the app copies nothing without one); 434 when unknown. */
    private static void sendFile(Exchange ex, ServerData.StoredFile file, String eTag)
            throws IOException {
        if (file == null || file.bytes.length == 0) {
            ex.status(434);
            return;
        }
        if (eTag != null && eTag.equals(file.id)) {
            ex.status(304);
            return;
        }
        ex.http.getResponseHeaders().set("ETag", file.id);
        ex.bytes(200, file.bytes, "application/octet-stream");
    }

    private void publicAccount(Exchange ex) throws IOException {
        ServerData.Team account = data.publicAccount(Exchange.str(ex.data(), "publicAccount"));
        if (account == null) {
            ex.reply(1202, "公众号不存在", null);
            return;
        }
        JsonObject d = new JsonObject();
        d.addProperty("desc", account.desc == null ? account.name : account.desc);
        ex.reply(200, "ok", d);
    }
}
