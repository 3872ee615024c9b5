/*
 * A stand-in for the app's server (local replacement for runs and tests), not the maker's code.
 * Exchange reads one request of the local server and writes its reply.
 */
package com.alibaba.aliedu.localserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app sends its parameters in the query string (HttpHelper.get), as a form body
 * (HttpHelper.post) or as multipart parts (uploads; the feedback upload keeps them in the query),
 * so all three are read into one map. Files of a multipart body are kept apart by part name.
 */
final class Exchange {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static final Pattern NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

    static final class Upload {
        final String fileName;
        final byte[] bytes;

        Upload(String fileName, byte[] bytes) {
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    final HttpExchange http;
    final String path;
    final String method;
    private final Map<String, String> params = new HashMap<String, String>();
    private final Map<String, Upload> uploads = new HashMap<String, Upload>();

    Exchange(HttpExchange http) throws IOException {
        this.http = http;
        this.path = http.getRequestURI().getPath();
        this.method = http.getRequestMethod().toUpperCase(Locale.US);
        addForm(http.getRequestURI().getRawQuery());
        byte[] body = readAll(http.getRequestBody());
        String type = http.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase(Locale.US).startsWith("multipart/")) {
            readMultipart(body, type);
        } else if (body.length > 0) {
            addForm(new String(body, "UTF-8"));
        }
    }

    String param(String name) {
        return params.get(name);
    }

    Upload upload(String name) {
        return uploads.get(name);
    }

    /** The token travels as "accesstoken", the ping sends it as "accessToken". */
    String token() {
        String token = params.get("accesstoken");
        return token != null ? token : params.get("accessToken");
    }

    /** The "data" parameter as a JSON object; empty when it is missing or not an object. */
    JsonObject data() {
        return parseObject(params.get("data"));
    }

    static JsonObject parseObject(String json) {
        if (json == null || json.trim().length() == 0) {
            return new JsonObject();
        }
        try {
            JsonElement element = JsonParser.parseString(json);
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    // ---- replies ----

    /**
     * The envelope every JSON answer uses: resultCode, resultMsg, then data last (the account
     * API's JackJsonUtil.parseExpandedMap merges data's keys while it walks the top level).
     */
    void reply(int resultCode, String resultMsg, JsonElement data) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("resultCode", resultCode);
        body.addProperty("resultMsg", resultMsg);
        if (data != null) {
            body.add("data", data);
        }
        json(body);
    }

    void json(JsonObject body) throws IOException {
        bytes(200, GSON.toJson(body).getBytes("UTF-8"), "application/json; charset=UTF-8");
    }

    void bytes(int status, byte[] body, String contentType) throws IOException {
        http.getResponseHeaders().set("Content-Type", contentType);
        http.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = http.getResponseBody();
        out.write(body);
        out.close();
    }

    void status(int status) throws IOException {
        http.sendResponseHeaders(status, -1);
        http.close();
    }

    // ---- JSON field helpers ----

    static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        if (e == null || e.isJsonNull()) {
            return null;
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int integer(JsonObject o, String name, int fallback) {
        String value = str(o, name);
        if (value == null) {
            return fallback;
        }
        try {
            return (int) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    // ---- request reading ----

    private void addForm(String raw) {
        if (raw == null || raw.length() == 0) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            params.put(name, value);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            // A stray '%' (HttpHelper.get sends values unencoded) is kept as it came.
            return s;
        }
    }

    private void readMultipart(byte[] body, String contentType) throws IOException {
        int at = contentType.toLowerCase(Locale.US).indexOf("boundary=");
        if (at < 0) {
            return;
        }
        String boundary = contentType.substring(at + "boundary=".length());
        int semicolon = boundary.indexOf(';');
        if (semicolon >= 0) {
            boundary = boundary.substring(0, semicolon);
        }
        boundary = boundary.trim();
        if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        byte[] delimiter = ("--" + boundary).getBytes("ISO-8859-1");
        byte[] headerEnd = "\r\n\r\n".getBytes("ISO-8859-1");
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int end = next - 2; // CRLF before the next delimiter
            int headersEnd = indexOf(body, headerEnd, start);
            if (headersEnd >= 0 && headersEnd <= end) {
                String headers = new String(body, start, headersEnd - start, "UTF-8");
                Matcher name = NAME.matcher(headers);
                if (name.find()) {
                    Matcher file = FILE_NAME.matcher(headers);
                    byte[] content = Arrays.copyOfRange(body, headersEnd + 4,
                            Math.max(headersEnd + 4, end));
                    if (file.find()) {
                        uploads.put(name.group(1), new Upload(file.group(1), content));
                    } else {
                        params.put(name.group(1), new String(content, "UTF-8"));
                    }
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
