/*
 * A stand-in for the app's server (local replacement for runs and tests), not the maker's code.
 * PingStream answers the push ping (/v1/ping): a response that stays open and carries frames.
 */
package com.alibaba.aliedu.localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A frame, as PushPingService reads it: one byte (message type in the high nibble, return code in
 * the low one), the payload length as base-128 digits (low 7 bits first, bit 7 = more), then the
 * UTF-8 payload. The stream opens with a heartbeat (type 9, payload the seconds until the next
 * one) and repeats it; when something new is stored for the user a type-10 frame
 * {"type":"800","data":{"folders":[{"folderType":"31","folderId":0}]}} makes the app sync. An
 * unknown or expired token gets type 1 with return code 2 (token invalid) and the stream ends.
 */
final class PingStream implements HttpHandler {

    static final String PATH = "/v1/ping";
    static final int HEARTBEAT_SECONDS = 120;

    private static final byte[] CLOSE = new byte[0];

    private final ServerData data;
    private final Map<String, List<LinkedBlockingQueue<byte[]>>> streams =
            new HashMap<String, List<LinkedBlockingQueue<byte[]>>>();

    PingStream(ServerData data) {
        this.data = data;
    }

    @Override
    public void handle(HttpExchange http) throws IOException {
        LinkedBlockingQueue<byte[]> queue = null;
        String userId = null;
        try {
            Exchange ex = new Exchange(http);
            ServerData.User user = data.userForToken(ex.token());
            http.getResponseHeaders().set("Content-Type", "application/octet-stream");
            http.sendResponseHeaders(200, 0);
            OutputStream out = http.getResponseBody();
            if (user == null) {
                out.write(frame(1, 2, ""));
                out.close();
                return;
            }
            userId = user.userId;
            queue = new LinkedBlockingQueue<byte[]>();
            synchronized (streams) {
                List<LinkedBlockingQueue<byte[]>> list = streams.get(userId);
                if (list == null) {
                    list = new ArrayList<LinkedBlockingQueue<byte[]>>();
                    streams.put(userId, list);
                }
                list.add(queue);
            }
            byte[] heartbeat = frame(9, 0, String.valueOf(HEARTBEAT_SECONDS));
            byte[] next = heartbeat;
            while (next != CLOSE) {
                out.write(next);
                out.flush();
                next = queue.poll(HEARTBEAT_SECONDS, TimeUnit.SECONDS);
                if (next == null) {
                    next = heartbeat;
                }
            }
            out.close();
        } catch (IOException e) {
            // the app hung up
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (queue != null) {
                synchronized (streams) {
                    List<LinkedBlockingQueue<byte[]>> list = streams.get(userId);
                    if (list != null) {
                        list.remove(queue);
                    }
                }
            }
            http.close();
        }
    }

    /** Tells every open stream of the user that the folder of this server type changed. */
    void push(String userId, int folderType) {
        byte[] frame = frame(10, 0, "{\"type\":\"800\",\"data\":{\"folders\":[{\"folderType\":\""
                + folderType + "\",\"folderId\":0}]}}");
        synchronized (streams) {
            List<LinkedBlockingQueue<byte[]>> list = streams.get(userId);
            if (list != null) {
                for (LinkedBlockingQueue<byte[]> queue : list) {
                    queue.offer(frame);
                }
            }
        }
    }

    /** Ends every open stream (the server stops), waiting up to a second for them to finish. */
    void closeAll() {
        synchronized (streams) {
            for (List<LinkedBlockingQueue<byte[]>> list : streams.values()) {
                for (LinkedBlockingQueue<byte[]> queue : list) {
                    queue.offer(CLOSE);
                }
            }
        }
        for (int i = 0; i < 100 && isOpen(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private boolean isOpen() {
        synchronized (streams) {
            for (List<LinkedBlockingQueue<byte[]>> list : streams.values()) {
                if (!list.isEmpty()) {
                    return true;
                }
            }
            return false;
        }
    }

    static byte[] frame(int type, int returnCode, String payload) {
        try {
            byte[] body = payload.getBytes("UTF-8");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(((type & 0x0f) << 4) | (returnCode & 0x0f));
            int length = body.length;
            do {
                int digit = length & 0x7f;
                length >>>= 7;
                out.write(length > 0 ? digit | 0x80 : digit);
            } while (length > 0);
            out.write(body);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
