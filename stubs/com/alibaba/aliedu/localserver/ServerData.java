/*
 * A stand-in for the app's server (local replacement for runs and tests), not the maker's code.
 * ServerData is what the local server knows about people: the seed file's school, accounts,
 * classes and groups, and what the app changed since (passwords, profiles, tokens, files).
 */
package com.alibaba.aliedu.localserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

/**
 * Everything lives in memory and is lost when the server stops. Access tokens last
 * {@code seed.tokenSeconds}; a refresh token lasts as long as the server.
 */
final class ServerData {

    /** The seed file, /com/alibaba/aliedu/localserver/seed.json, as Gson reads it. */
    static final class Seed {
        String domain;
        String school;
        String checkCode;
        long tokenSeconds;
        List<Person> users;
        List<Team> classes;
        List<Team> groups;
        List<Team> publicAccounts;
        /** Service accounts: their reminders (feeds) go to every user as service chats. */
        List<Team> serviceAccounts;
        /** The school's web apps (the discover tab). */
        List<App> apps;
        /** The daily guide's pages after sign-in: picture paths on this server. */
        List<String> guide;
    }

    static final class Person {
        String userId;
        String account;
        String password;
        String name;
        String email;
        String role;
    }

    /** A class (teachers + students with their parents), a group (members) or a public account. */
    static final class Team {
        String id;
        String name;
        String email;
        String desc;
        /** A group's team type when it is no group chat (1: a teachers' group); else 0. */
        int type;
        List<String> teachers;
        List<String> members;
        List<Student> students;
        /** A public account's articles and bottom menu. */
        List<Article> feeds;
        List<MenuEntry> menu;
        /** A class's homework, there from the start: each to the class's parents. */
        List<Homework> homework;
    }

    /** One homework of a class: its teacher (address) and its text. */
    static final class Homework {
        String from;
        String text;
    }

    /** A school web app; paths are on this server; roles: who sees it (teacher, parent). */
    static final class App {
        String id;
        String name;
        String desc;
        String entranceUrl;
        boolean needAppendToken;
        boolean needDisplayNavBar;
        boolean useWindvane;
        List<String> roles;
    }

    /** One article of a public account, with the picture's colour (RRGGBB). */
    static final class Article {
        String title;
        String summary;
        String page;
        String color;
    }

    /** A public account's menu entry: a page on this server, or sub entries. */
    static final class MenuEntry {
        String name;
        String url;
        List<MenuEntry> children;
    }

    static final class Student {
        String id;
        String name;
        List<String> parents;
    }

    /** One account, as the seed gives it and the app changes it. */
    static final class User {
        final String userId;
        final String name;
        final String email;
        final String role;
        String account;
        String password;
        String alipay = "";
        boolean showMobile = true;
        String avatarId;
        int failedLogins;
        String lockSession;

        User(Person p) {
            userId = p.userId;
            name = p.name;
            email = p.email;
            role = p.role;
            account = p.account;
            password = p.password;
        }
    }

    static final class StoredFile {
        final String id;
        final String name;
        final byte[] bytes;

        StoredFile(String id, String name, byte[] bytes) {
            this.id = id;
            this.name = name;
            this.bytes = bytes;
        }
    }

    private static final class Token {
        final String userId;
        long expires;

        Token(String userId, long expires) {
            this.userId = userId;
            this.expires = expires;
        }
    }

    /** After this many wrong passwords in a row the account asks for the image code (1119). */
    static final int MAX_FAILED_LOGINS = 5;

    final Seed seed;
    private final List<User> users = new ArrayList<User>();
    private final Map<String, Token> accessTokens = new HashMap<String, Token>();
    private final Map<String, String> refreshTokens = new HashMap<String, String>();
    private final Map<String, String> initSessions = new HashMap<String, String>();
    private final Map<String, String> imageCodes = new HashMap<String, String>();
    private final Map<String, StoredFile> files = new HashMap<String, StoredFile>();
    private final List<String> feedback = new ArrayList<String>();
    private final SecureRandom random = new SecureRandom();
    /** The sign-in password comes RSA-encrypted with the public half (PasswordCrypto.KEY). */
    private final KeyPair passwordKeys;
    private long lastId = 100000;
    /** Where we listen (set by LocalServer), so pages and pictures get whole URLs. */
    private String baseUrl = "";

    ServerData() {
        seed = readSeed();
        for (Person p : seed.users) {
            users.add(new User(p));
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024, random);
            passwordKeys = generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The public key as PasswordCrypto.KEY takes it: Base64 of its X.509 encoding. */
    String passwordKey() {
        return Base64.getEncoder().encodeToString(passwordKeys.getPublic().getEncoded());
    }

    /** A password the app encrypted with passwordKey(), or null when it isn't one. */
    String decryptPassword(String sent) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, passwordKeys.getPrivate());
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(sent)), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static Seed readSeed() {
        InputStream in = ServerData.class.getResourceAsStream("seed.json");
        if (in == null) {
            throw new IllegalStateException("seed.json is not on the class path");
        }
        try {
            try {
                Seed seed = Exchange.GSON.fromJson(new InputStreamReader(in, "UTF-8"), Seed.class);
                if (seed.users == null) seed.users = new ArrayList<Person>();
                if (seed.classes == null) seed.classes = new ArrayList<Team>();
                if (seed.groups == null) seed.groups = new ArrayList<Team>();
                if (seed.publicAccounts == null) seed.publicAccounts = new ArrayList<Team>();
                if (seed.apps == null) seed.apps = new ArrayList<App>();
                if (seed.tokenSeconds <= 0) seed.tokenSeconds = 7200;
                return seed;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("seed.json cannot be read", e);
        }
    }

    synchronized void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** A path of this server ("/web/...") as a whole URL; other text as it is. */
    synchronized String url(String path) {
        if (path == null || !path.startsWith("/")) {
            return path;
        }
        return baseUrl + path;
    }

    synchronized String nextId() {
        return String.valueOf(++lastId);
    }

    /** URL-safe and free of "= , { }", which the account API's reply parsing can't take. */
    synchronized String randomKey(String prefix) {
        StringBuilder sb = new StringBuilder(prefix);
        for (int i = 0; i < 24; i++) {
            sb.append(Character.forDigit(random.nextInt(16), 16));
        }
        return sb.toString();
    }

    // ---- people and addresses ----

    /** By phone number (the login name), mail address or user id. */
    synchronized User findUser(String key) {
        if (key == null) {
            return null;
        }
        key = key.trim();
        for (User u : users) {
            if (key.equals(u.account) || key.equalsIgnoreCase(u.email) || key.equals(u.userId)) {
                return u;
            }
        }
        return null;
    }

    /**
     * Who an address reaches: a person, or every member of a group, or the teachers and parents
     * of a class.
     */
    synchronized Set<User> usersAt(String address) {
        Set<User> out = new LinkedHashSet<User>();
        User user = findUser(address);
        if (user != null) {
            out.add(user);
            return out;
        }
        if (address == null) {
            return out;
        }
        List<Team> teams = new ArrayList<Team>(seed.classes);
        teams.addAll(seed.groups);
        for (Team team : teams) {
            if (!address.equalsIgnoreCase(team.email) && !address.equals(team.id)) {
                continue;
            }
            addAll(out, team.teachers);
            addAll(out, team.members);
            if (team.students != null) {
                for (Student s : team.students) {
                    addAll(out, s.parents);
                }
            }
        }
        return out;
    }

    private void addAll(Set<User> out, List<String> addresses) {
        if (addresses == null) {
            return;
        }
        for (String a : addresses) {
            User u = findUser(a);
            if (u != null) {
                out.add(u);
            }
        }
    }

    /** The display name of an address, or null when nobody has it. */
    synchronized String nameOf(String address) {
        User u = findUser(address);
        if (u != null) {
            return u.name;
        }
        List<Team> teams = new ArrayList<Team>(seed.classes);
        teams.addAll(seed.groups);
        teams.addAll(seed.publicAccounts);
        for (Team t : teams) {
            if (address != null && address.equalsIgnoreCase(t.email)) {
                return t.name;
            }
        }
        return null;
    }

    synchronized Team publicAccount(String key) {
        for (Team t : seed.publicAccounts) {
            if (key != null && (key.equalsIgnoreCase(t.email) || key.equals(t.id))) {
                return t;
            }
        }
        return null;
    }

    // ---- tokens ----

    /** New access and refresh tokens for a user; returns {access, refresh, expiry millis}. */
    synchronized String[] issueTokens(User user) {
        String access = randomKey("at");
        String refresh = randomKey("rt");
        long expires = System.currentTimeMillis() + seed.tokenSeconds * 1000L;
        accessTokens.put(access, new Token(user.userId, expires));
        refreshTokens.put(refresh, user.userId);
        return new String[]{access, refresh, String.valueOf(expires)};
    }

    /** A new access token for a known refresh token, or null; returns {access, expiry}. */
    synchronized String[] refresh(String refreshToken) {
        String userId = refreshToken == null ? null : refreshTokens.get(refreshToken);
        if (userId == null) {
            return null;
        }
        String access = randomKey("at");
        long expires = System.currentTimeMillis() + seed.tokenSeconds * 1000L;
        accessTokens.put(access, new Token(userId, expires));
        return new String[]{access, String.valueOf(expires)};
    }

    /**
     * The user a token belongs to, or null when it is unknown or expired. Lenient like the notes
     * on the protocol ask: some callers send the account name (mail address), the phone number or
     * the user id instead of a token, and those are taken as that user.
     */
    synchronized User userForToken(String token) {
        if (token == null) {
            return null;
        }
        Token t = accessTokens.get(token);
        if (t != null) {
            return t.expires > System.currentTimeMillis() ? findUser(t.userId) : null;
        }
        return findUser(token);
    }

    synchronized void expireAccessTokens() {
        for (Token t : accessTokens.values()) {
            t.expires = 0;
        }
    }

    // ---- codes ----

    /** The code "sent" by SMS: the seed's checkCode (nothing is sent). */
    String checkCode() {
        return seed.checkCode;
    }

    synchronized String newInitSession(User user) {
        String id = randomKey("is");
        initSessions.put(id, user.userId);
        return id;
    }

    synchronized User initSessionUser(String sessionId) {
        return sessionId == null ? null : findUser(initSessions.get(sessionId));
    }

    /** Locks a user behind an image code; returns the session id the app asks the image with. */
    synchronized String lock(User user) {
        if (user.lockSession == null) {
            user.lockSession = randomKey("ls");
        }
        if (!imageCodes.containsKey(user.lockSession)) {
            imageCodes.put(user.lockSession, String.valueOf(1000 + random.nextInt(9000)));
        }
        return user.lockSession;
    }

    synchronized String imageCode(String sessionId) {
        return sessionId == null ? null : imageCodes.get(sessionId);
    }

    /** True when the code is the one shown for the session; the user's lock is then lifted. */
    synchronized boolean unlock(String sessionId, String code) {
        String expected = imageCode(sessionId);
        if (expected == null || !expected.equals(code)) {
            return false;
        }
        imageCodes.remove(sessionId);
        for (User u : users) {
            if (sessionId.equals(u.lockSession)) {
                u.lockSession = null;
                u.failedLogins = 0;
            }
        }
        return true;
    }

    // ---- files and feedback ----

    synchronized StoredFile storeFile(String name, byte[] bytes) {
        StoredFile file = new StoredFile(nextId(), name, bytes);
        files.put(file.id, file);
        return file;
    }

    synchronized StoredFile file(String id) {
        return id == null ? null : files.get(id);
    }

    synchronized void addFeedback(String userId, String content) {
        feedback.add(userId + ": " + content);
    }

    /** A version of the app put on the server for download, with its release notes. */
    static final class Release {
        final String version;
        final String info;
        final StoredFile apk;

        Release(String version, String info, StoredFile apk) {
            this.version = version;
            this.info = info;
            this.apk = apk;
        }

        /** Whether this release is newer than the dotted version the app reports. */
        boolean isNewerThan(String installed) {
            String[] a = version.split("\\.");
            String[] b = installed == null ? new String[0] : installed.split("\\.");
            for (int i = 0; i < Math.max(a.length, b.length); i++) {
                int x = i < a.length ? Integer.parseInt(a[i]) : 0;
                int y = i < b.length && b[i].matches("\\d+") ? Integer.parseInt(b[i]) : 0;
                if (x != y) {
                    return x > y;
                }
            }
            return false;
        }
    }

    private Release release;

    synchronized void publishRelease(String version, String info, byte[] apk) {
        release = new Release(version, info, storeFile("aliedu-" + version + ".apk", apk));
    }

    synchronized Release release() {
        return release;
    }
}
