/*
 * A stand-in for the app's server (local replacement for runs and tests), not the maker's code.
 * AccountApi answers the account API of connect.AliEduHttpUtils: sign-in of the seed file's
 * accounts, tokens, activation and check codes, passwords, profile, image code, app version,
 * feedback and web token.
 */
package com.alibaba.aliedu.localserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * The app parses these answers with JackJsonUtil.parseExpandedMap: data's keys are merged into
 * the top level as text, so data stays flat and its values never hold "= , { }". Booleans the
 * app casts to Boolean (showMobile, isDNDEnable) are left out of the sign-in answer. Result codes
 * the app tells apart: 1101 wrong account or password, 1104 no such account, 1119 locked (image
 * code), 1112 wrong old password, 1114 no code for that phone, 1115 wrong check code, 1120 wrong
 * image code, 1001 unknown login id (SMS activation).
 */
final class AccountApi implements HttpHandler {

    static final String[] PATHS = {
            "/v1/system/login", "/v1/system/refreshtoken", "/v1/system/activecode",
            "/v1/system/authactivecode", "/v1/system/checkactivecode", "/v1/system/initpassword",
            "/v1/system/rolelist", "/v1/system/imagecheckcode", "/v1/system/accountactivecode",
            "/v1/system/checkaccountactive", "/v1/system/appver", "/v1/system/feedback",
            "/v1/account/activecode", "/v1/account/setpassword", "/v1/account/changeaccount",
            "/v1/account/setprofile", "/v1/account/profile", "/v1/account/webtoken"};

    private final ServerData data;

    AccountApi(ServerData data) {
        this.data = data;
    }

    @Override
    public void handle(HttpExchange http) throws IOException {
        try {
            Exchange ex = new Exchange(http);
            String path = ex.path;
            JsonObject request = ex.data();
            if (path.equals("/v1/system/login")) {
                login(ex, request);
            } else if (path.equals("/v1/system/refreshtoken")) {
                String[] token = data.refresh(Exchange.str(request, "refreshToken"));
                if (token == null) {
                    ex.reply(1101, "请重新登录", null);
                } else {
                    JsonObject d = new JsonObject();
                    d.addProperty("accessToken", token[0]);
                    d.addProperty("expiredTime", token[1]);
                    ex.reply(200, "ok", d);
                }
            } else if (path.equals("/v1/system/activecode")
                    || path.equals("/v1/system/authactivecode")) {
                if (data.findUser(Exchange.str(request, "account")) == null) {
                    ex.reply(1114, "无法发送验证码到该手机账号", null);
                } else {
                    ex.reply(200, "验证码已发送", null);
                }
            } else if (path.equals("/v1/system/checkactivecode")) {
                ServerData.User user = data.findUser(Exchange.str(request, "account"));
                if (user == null || !data.checkCode().equals(Exchange.str(request, "checkcode"))) {
                    ex.reply(1115, "验证码错误", null);
                } else {
                    JsonObject d = new JsonObject();
                    d.addProperty("initSessionId", data.newInitSession(user));
                    ex.reply(200, "ok", d);
                }
            } else if (path.equals("/v1/system/initpassword")) {
                ServerData.User user = data.initSessionUser(Exchange.str(request, "sessionid"));
                String password = Exchange.str(request, "password");
                if (user == null || Exchange.isEmpty(password)) {
                    ex.reply(1115, "验证已失效", null);
                } else {
                    synchronized (data) {
                        user.password = password;
                        user.failedLogins = 0;
                        user.lockSession = null;
                    }
                    ex.reply(200, "ok", signedIn(user));
                }
            } else if (path.equals("/v1/system/rolelist")) {
                ex.reply(200, "ok", new JsonObject());
            } else if (path.equals("/v1/system/imagecheckcode")) {
                imageCode(ex, request);
            } else if (path.equals("/v1/system/accountactivecode")) {
                // the SMS activation: the code the app texts back is the seed's check code
                if (data.findUser(Exchange.str(request, "loginId")) == null) {
                    ex.reply(1001, "账号不存在", null);
                } else {
                    JsonObject body = new JsonObject();
                    body.addProperty("resultCode", 200);
                    body.addProperty("resultMsg", "ok");
                    body.addProperty("data", data.checkCode());
                    ex.json(body);
                }
            } else if (path.equals("/v1/system/checkaccountactive")) {
                ServerData.User user = data.findUser(Exchange.str(request, "loginId"));
                if (user == null
                        || !data.checkCode().equals(Exchange.str(request, "activeCode"))) {
                    ex.reply(1115, "验证码错误", null);
                } else {
                    JsonObject body = new JsonObject();
                    body.addProperty("resultCode", 200);
                    body.addProperty("resultMsg", "ok");
                    body.addProperty("data", data.newInitSession(user));
                    ex.json(body);
                }
            } else if (path.equals("/v1/system/appver")) {
                appVersion(ex, request);
            } else {
                withToken(ex, path, request);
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

    /** Calls made with the user's token ("accesstoken"; the web token has it inside data). */
    private void withToken(Exchange ex, String path, JsonObject request) throws IOException {
        String token = path.equals("/v1/account/webtoken")
                ? Exchange.str(request, "accesstoken") : ex.token();
        ServerData.User user = data.userForToken(token);
        if (user == null && path.equals("/v1/account/webtoken")) {
            user = data.userForToken(ex.token());
        }
        if (user == null) {
            ex.status(421);
            return;
        }
        if (path.equals("/v1/account/activecode")) {
            // a code for the new phone number of a change of account
            ex.reply(200, "验证码已发送", null);
        } else if (path.equals("/v1/account/setpassword")) {
            if (!passwordMatches(user, Exchange.str(request, "password"))) {
                ex.reply(1112, "原密码错误", null);
            } else {
                synchronized (data) {
                    user.password = Exchange.str(request, "newpassword");
                }
                ex.reply(200, "ok", null);
            }
        } else if (path.equals("/v1/account/changeaccount")) {
            String newAccount = Exchange.str(request, "newaccount");
            if (!data.checkCode().equals(Exchange.str(request, "checkcode"))) {
                ex.reply(1115, "验证码错误", null);
            } else if (Exchange.isEmpty(newAccount)
                    || (data.findUser(newAccount) != null && data.findUser(newAccount) != user)) {
                ex.reply(1104, "账号不可用", null);
            } else {
                synchronized (data) {
                    user.account = newAccount;
                }
                ex.reply(200, "ok", null);
            }
        } else if (path.equals("/v1/account/setprofile")) {
            synchronized (data) {
                String alipay = Exchange.str(request, "alipay");
                if (alipay != null) {
                    user.alipay = alipay;
                }
                String show = Exchange.str(request, "showMobile");
                if (show != null) {
                    user.showMobile = "true".equalsIgnoreCase(show);
                }
            }
            ex.reply(200, "ok", null);
        } else if (path.equals("/v1/account/profile")) {
            JsonObject d = new JsonObject();
            synchronized (data) {
                d.addProperty("account", user.account);
                d.addProperty("mobile", user.account);
                d.addProperty("masterMailAccount", user.email);
                d.addProperty("alipayAccount", user.alipay);
                d.addProperty("showMobile", String.valueOf(user.showMobile));
                if (user.avatarId != null) {
                    d.addProperty("avatarAddr", user.avatarId);
                }
            }
            ex.reply(200, "ok", d);
        } else if (path.equals("/v1/account/webtoken")) {
            JsonObject d = new JsonObject();
            d.addProperty("webToken", data.randomKey("wt"));
            ex.reply(200, "ok", d);
        } else if (path.equals("/v1/system/feedback")) {
            data.addFeedback(user.userId, Exchange.str(request, "content"));
            ex.reply(200, "谢谢您的反馈", null);
        } else {
            ex.status(404);
        }
    }

    private void login(Exchange ex, JsonObject request) throws IOException {
        ServerData.User user = data.findUser(Exchange.str(request, "account"));
        if (user == null) {
            ex.reply(1104, "账号不存在", null);
            return;
        }
        boolean locked;
        boolean wrong = false;
        synchronized (data) {
            locked = user.lockSession != null;
            if (!locked && !passwordMatches(user, Exchange.str(request, "password"))) {
                wrong = true;
                user.failedLogins++;
                locked = user.failedLogins >= ServerData.MAX_FAILED_LOGINS;
            } else if (!locked) {
                user.failedLogins = 0;
            }
        }
        if (locked) {
            locked(ex, user);
        } else if (wrong) {
            ex.reply(1101, "账号或密码错误", null);
        } else {
            ex.reply(200, "ok", signedIn(user));
        }
    }

    private void locked(Exchange ex, ServerData.User user) throws IOException {
        JsonObject d = new JsonObject();
        d.addProperty("sessionId", data.lock(user));
        ex.reply(1119, "请输入验证码", d);
    }

    /**
     * The password as the app sends it: plain (initPassword, setPassword; sign-in with "ev" 0)
     * or, at sign-in, RSA-encrypted with the server's public key (LocalServer.getPasswordKey(),
     * which the app's PasswordCrypto.KEY must hold).
     */
    private boolean passwordMatches(ServerData.User user, String sent) {
        if (sent == null) {
            return false;
        }
        String expected;
        synchronized (data) {
            expected = user.password;
        }
        return sent.equals(expected) || expected.equals(data.decryptPassword(sent));
    }

    /** The sign-in answer (also after initPassword): tokens and the account's details. */
    private JsonObject signedIn(ServerData.User user) {
        String[] tokens = data.issueTokens(user);
        JsonObject d = new JsonObject();
        d.addProperty("accessToken", tokens[0]);
        d.addProperty("refreshToken", tokens[1]);
        d.addProperty("expiredTime", tokens[2]);
        d.addProperty("userId", user.userId);
        d.addProperty("deviceId", data.randomKey("dv"));
        synchronized (data) {
            d.addProperty("masterMailAccount", user.email);
            d.addProperty("account", user.account);
            d.addProperty("mobile", user.account);
            d.addProperty("accountId", user.userId);
            if (!Exchange.isEmpty(user.alipay)) {
                d.addProperty("alipayAccount", user.alipay);
            }
            if (user.avatarId != null) {
                d.addProperty("avatarAddr", user.avatarId);
            }
        }
        return d;
    }

    /** GET shows the code of a locked account as an image; POST checks what was typed. */
    private void imageCode(Exchange ex, JsonObject request) throws IOException {
        String sessionId = Exchange.str(request, "sessionid");
        // ValidateAccountLockActivity shows any resultMsg of these answers: a success has none
        if ("POST".equals(ex.method)) {
            if (data.unlock(sessionId, Exchange.str(request, "code"))) {
                ex.reply(200, "", null);
            } else {
                ex.reply(1120, "验证码错误", null);
            }
            return;
        }
        String code = data.imageCode(sessionId);
        if (code == null) {
            ex.reply(1120, "验证码已失效", null);
            return;
        }
        JsonObject d = new JsonObject();
        // no "=" padding: the app's reply parsing would split the text there
        d.addProperty("imgBase64", Base64.getEncoder().withoutPadding().encodeToString(
                picture(code, Exchange.integer(request, "width", 160),
                        Exchange.integer(request, "height", 60))));
        ex.reply(200, "", d);
    }

    /** Segments a-g of each digit, as bits 0-6 (a top, then clockwise, g middle). */
    private static final int[] SEGMENTS = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};

    /** The digits drawn as seven-segment figures, so no font is needed. */
    private static byte[] picture(String code, int width, int height) throws IOException {
        width = Math.max(40, Math.min(width, 600));
        height = Math.max(20, Math.min(height, 300));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        int cell = width / (code.length() + 1);
        int w = cell * 2 / 3;
        int h = height * 2 / 3;
        int t = Math.max(2, Math.min(w, h) / 8);
        int top = (height - h) / 2;
        for (int i = 0; i < code.length(); i++) {
            int bits = SEGMENTS[Math.max(0, Character.digit(code.charAt(i), 10))];
            int left = cell / 2 + i * cell;
            if ((bits & 0x01) != 0) g.fillRect(left, top, w, t);
            if ((bits & 0x02) != 0) g.fillRect(left + w - t, top, t, h / 2);
            if ((bits & 0x04) != 0) g.fillRect(left + w - t, top + h / 2, t, h / 2);
            if ((bits & 0x08) != 0) g.fillRect(left, top + h - t, w, t);
            if ((bits & 0x10) != 0) g.fillRect(left, top + h / 2, t, h / 2);
            if ((bits & 0x20) != 0) g.fillRect(left, top, t, h / 2);
            if ((bits & 0x40) != 0) g.fillRect(left, top + (h - t) / 2, w, t);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Read with JackJsonUtil.toStringMap, top level only, so the fields sit beside resultCode.
     * updateStatus 0: the installed version is the newest; 1: a newer release (published on
     * the server) may be downloaded from filePath.
     */
    private void appVersion(Exchange ex, JsonObject request) throws IOException {
        String version = Exchange.str(request, "appversion");
        ServerData.Release release = data.release();
        boolean newer = release != null && release.isNewerThan(version);
        JsonObject body = new JsonObject();
        body.addProperty("resultCode", 200);
        body.addProperty("resultMsg", "ok");
        body.addProperty("updateStatus", newer ? "1" : "0");
        body.addProperty("appName", "aliedu_android");
        body.addProperty("version", newer ? release.version : version == null ? "" : version);
        body.addProperty("fullVersion", "false");
        body.addProperty("info", newer ? release.info : "");
        body.addProperty("filePath", newer ? data.url("/web/download/" + release.apk.id) : "");
        body.addProperty("fileSize", newer ? String.valueOf(release.apk.bytes.length) : "0");
        ex.json(body);
    }
}
