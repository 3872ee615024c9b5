/*
 * A stand-in for the app's server (local replacement for runs and tests), not the maker's code.
 * LocalServer is a small HTTP server on 127.0.0.1 that answers what the app sends: the account
 * API, the sync API (with the school's contacts), the push ping, the school's web apps and
 * public-account menus, and the web pages they open. Its accounts come from seed.json beside it.
 */
package com.alibaba.aliedu.localserver;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Start it with {@link #start()}: it listens on a free port of 127.0.0.1 and sets the system
 * property "aliedu.server" (read by ApiUrls and ApiEndpoints) to its base URL, so the app talks
 * to it. Each start is a new server with the seed data only; {@link #stop()} ends it, and
 * {@link #restart()} brings it back at the same address with all it held.
 */
public final class LocalServer {

    /** The setting ApiUrls reads the base URL from. */
    public static final String SERVER_PROPERTY = "aliedu.server";

    /** Where the server's password key is put (see getPasswordKey). */
    public static final String KEY_PROPERTY = "aliedu.server.key";

    private HttpServer server;
    private ExecutorService executor;
    private final ServerData data;
    private final PingStream ping;
    private final String baseUrl;
    /** path -> handler; the handlers keep what the server holds, across a restart too */
    private final Map<String, HttpHandler> handlers = new LinkedHashMap<String, HttpHandler>();

    private LocalServer() throws IOException {
        data = new ServerData();
        ping = new PingStream(data);
        ItemStore store = new ItemStore(data, ping);
        AccountApi account = new AccountApi(data);
        for (String path : AccountApi.PATHS) {
            handlers.put(path, account);
        }
        SyncApi sync = new SyncApi(data, store, new GroupSpace(data, ping),
                new Directory(data));
        for (String path : SyncApi.PATHS) {
            handlers.put(path, sync);
        }
        handlers.put(PingStream.PATH, ping);
        AppsApi apps = new AppsApi(data);
        for (String path : AppsApi.PATHS) {
            handlers.put(path, apps);
        }
        listen(0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        data.setBaseUrl(baseUrl);
    }

    private void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        for (Map.Entry<String, HttpHandler> handler : handlers.entrySet()) {
            server.createContext(handler.getKey(), handler.getValue());
        }
        // ping streams hold a thread each for as long as they are open
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    /** A new server on any free port; the app is pointed at it. */
    public static LocalServer start() {
        try {
            LocalServer s = new LocalServer();
            System.setProperty(SERVER_PROPERTY, s.baseUrl);
            System.setProperty(KEY_PROPERTY, s.getPasswordKey());
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("local server cannot listen", e);
        }
    }

    /** e.g. http://127.0.0.1:41234 */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * The public key the sign-in password is encrypted with, Base64 of its X.509 encoding: give it
     * to the app's PasswordCrypto.KEY (the maker's key can't be decrypted here). Also in the system
     * property "aliedu.server.key".
     */
    public String getPasswordKey() {
        return data.passwordKey();
    }

    /**
     * Every access token issued so far stops working (as when it expires); refresh tokens keep
     * working, so the app's token refresh can be run.
     */
    public void expireAccessTokens() {
        data.expireAccessTokens();
    }

    /**
     * Puts a newer version of the app on the server: the app's version check then offers it,
     * with these release notes, and downloads these bytes.
     */
    public void publishRelease(String version, String notes, byte[] apk) {
        data.publishRelease(version, notes, apk);
    }

    /**
     * Ends open ping streams and stops listening. The setting still names this address, so the app
     * keeps to this machine while we are down; restart() brings us back there.
     */
    public void stop() {
        ping.closeAll();
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * After stop(): listens again at the same address, with the tokens, key, accounts and items it
     * held, as a real server comes back from an outage.
     */
    public void restart() {
        try {
            listen(java.net.URI.create(baseUrl).getPort());
        } catch (IOException e) {
            throw new IllegalStateException("local server cannot listen again at " + baseUrl, e);
        }
    }
}
