/*
 * A stand-in for the app's server (local replacement for runs and tests), not the maker's code.
 * AppsApi answers the school's web-app list (the discover tab and the app centre), a public
 * account's bottom menu, and serves the web pages and icons these name, the app's
 * releases and the service agreement.
 */
package com.alibaba.aliedu.localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The app list and the menu go with the user's token ("accesstoken"); the list has one entry per
 * role of the user (here: the one role the seed gives), with the apps the seed shows that role.
 * Under /web/ every page is a small HTML page with its name (pages have no script here); icons
 * are /web/icon/{appId}.png.
 */
final class AppsApi implements HttpHandler {

    static final String[] PATHS = {"/v1/shisheng/application", "/v1/publicaccount/menu", "/web/", "/help/"};

    private final ServerData data;

    AppsApi(ServerData data) {
        this.data = data;
    }

    @Override
    public void handle(HttpExchange http) throws IOException {
        try {
            Exchange ex = new Exchange(http);
            String path = ex.path;
            if (path.startsWith("/web/icon/")) {
                ex.bytes(200, png(0x4caf50, 96, 96), "image/png");
                return;
            }
            if (path.startsWith("/web/download/")) {
                // a release of the app (LocalServer.publishRelease)
                ServerData.StoredFile apk = data.file(path.substring(path.lastIndexOf('/') + 1));
                if (apk == null) {
                    ex.status(404);
                } else {
                    ex.bytes(200, apk.bytes, "application/vnd.android.package-archive");
                }
                return;
            }
            if (path.startsWith("/web/")) {
                page(ex);
                return;
            }
            if (path.equals("/help/agreement.htm")) {
                // the service agreement (settings → about), a plain page
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>用户协议</title></head>"
                        + "<body><h1>用户协议</h1><p>本服务由学校提供，仅用于家校沟通。</p></body></html>";
                ex.bytes(200, html.getBytes("UTF-8"), "text/html; charset=utf-8");
                return;
            }
            ServerData.User user = data.userForToken(ex.token());
            if (user == null) {
                ex.status(421);
                return;
            }
            if (path.equals("/v1/shisheng/application")) {
                apps(ex, user);
            } else {
                menu(ex);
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

    /**
     * data: [{aliasAccount, userId, userName, apps:[...]}] (DiscoverFragment's parseApps), or, when
     * the request names a role ("aliasAccount"), that role's apps as a flat list.
     */
    private void apps(Exchange ex, ServerData.User user) throws IOException {
        JsonArray apps = new JsonArray();
        synchronized (data) {
            for (ServerData.App app : data.seed.apps) {
                if (app.roles != null && !app.roles.contains(user.role)) {
                    continue;
                }
                JsonObject a = new JsonObject();
                a.addProperty("type", 1);
                a.addProperty("id", app.id);
                a.addProperty("name", app.name);
                a.addProperty("desc", app.desc == null ? app.name : app.desc);
                a.addProperty("picUrl", data.url("/web/icon/" + app.id + ".png"));
                a.addProperty("identify", app.id);
                a.addProperty("downloadUrl", "");
                String entrance = data.url(app.entranceUrl);
                if (app.useWindvane) {
                    entrance += (entrance.indexOf('?') >= 0 ? "&" : "?") + "useWindvane=true";
                }
                a.addProperty("entranceUrl", entrance);
                a.addProperty("needAppendToken", app.needAppendToken);
                a.addProperty("needDisplayNavBar", app.needDisplayNavBar);
                apps.add(a);
            }
        }
        if (Exchange.str(ex.data(), "aliasAccount") != null) {
            // the app centre (MoreAppsActivity) asks for one role's apps: a flat list
            ex.reply(200, "ok", apps);
            return;
        }
        JsonObject role = new JsonObject();
        role.addProperty("aliasAccount", user.email);
        role.addProperty("userId", user.userId);
        role.addProperty("userName", user.name);
        role.add("apps", apps);
        JsonArray d = new JsonArray();
        d.add(role);
        ex.reply(200, "ok", d);
    }

    /** data: {menu:[{name, url, children}]} (FeedMenuParse); an account without one: no menu. */
    private void menu(Exchange ex) throws IOException {
        ServerData.Team account = data.publicAccount(Exchange.str(ex.data(), "publicAccount"));
        if (account == null) {
            ex.reply(1202, "公众号不存在", null);
            return;
        }
        JsonObject d = new JsonObject();
        d.add("menu", menuEntries(account.menu));
        ex.reply(200, "ok", d);
    }

    private JsonArray menuEntries(List<ServerData.MenuEntry> entries) {
        JsonArray out = new JsonArray();
        if (entries == null) {
            return out;
        }
        for (ServerData.MenuEntry entry : entries) {
            JsonObject o = new JsonObject();
            o.addProperty("name", entry.name);
            if (entry.url != null) {
                o.addProperty("url", data.url(entry.url));
            }
            o.add("children", menuEntries(entry.children));
            out.add(o);
        }
        return out;
    }

    /** A page with its name in the title and a heading (the last part of the path). */
    private void page(Exchange ex) throws IOException {
        String name = ex.path.substring(ex.path.lastIndexOf('/') + 1);
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name
                + "</title></head><body><h1>" + name + "</h1></body></html>";
        ex.bytes(200, html.getBytes("UTF-8"), "text/html; charset=utf-8");
    }

    /** A solid rgb picture, PNG bytes (app icons, article pictures). */
    static byte[] png(int rgb, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
