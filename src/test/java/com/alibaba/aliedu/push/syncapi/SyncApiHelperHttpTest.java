package com.alibaba.aliedu.push.syncapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.aliedu.connect.ApiUrls;
import com.alibaba.aliedu.push.syncapi.entity.DownloadAttachmentRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.DownloadAttachmentResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.Mail;
import com.alibaba.aliedu.push.syncapi.entity.SyncMailboxBaseRequest;
import com.alibaba.aliedu.push.syncapi.entity.UpdateMailRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.UpdateMailResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.UploadAttachmentRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.UploadAttachmentResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.chat.SyncChatRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.chat.SyncChatResponseEntity;
import com.alibaba.aliedu.push.syncapi.service.MailService2;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * The sync-API client against a small in-test HTTP server on 127.0.0.1 (not the server
 * replacement): how sendRequest, the uploads and downloads go over the wire and what they make of
 * the replies.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncApiHelperHttpTest {

    private HttpServer server;
    private final Map<String, String> lastParams = new HashMap<String, String>();
    private byte[] lastUpload;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/items/sync", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                record(exchange.getRequestURI().getRawQuery());
                reply(exchange, "{\"resultCode\":200,\"data\":{\"folders\":[{\"folderType\":31,"
                        + "\"syncKey\":\"k2\",\"items\":[{\"action\":1,\"itemId\":\"i1\","
                        + "\"bodyPlain\":\"你好\",\"read\":false,\"date\":1}]}]}}");
            }
        });
        server.createContext("/v1/items/update", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                record(new String(readAll(exchange.getRequestBody()), "UTF-8"));
                reply(exchange, "{\"resultCode\":200,\"data\":{\"mails\":[{\"itemId\":\"s1\","
                        + "\"messageId\":\"m9\",\"resultCode\":200}]}}");
            }
        });
        server.createContext("/v1/attachment", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if ("POST".equals(exchange.getRequestMethod())) {
                    lastUpload = readAll(exchange.getRequestBody());
                    reply(exchange, "{\"resultCode\":200,\"data\":{\"tempLocation\":\"tmp/a1\"}}");
                } else {
                    record(exchange.getRequestURI().getRawQuery());
                    byte[] body = "attachment bytes".getBytes("UTF-8");
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
            }
        });
        server.start();
        System.setProperty(ApiUrls.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        System.clearProperty(ApiUrls.SERVER_PROPERTY);
        server.stop(0);
    }

    @Test
    public void syncSendsTokenAndDataAndParsesTheReply() throws Exception {
        SyncChatResponseEntity response = new MailService2().syncChat("T1",
                new SyncChatRequestEntity(new SyncMailboxBaseRequest("10", "k1", 31, 0, 20)));

        assertEquals("T1", lastParams.get("accesstoken"));
        assertTrue(lastParams.get("data").contains("\"syncKey\":\"k1\""));
        assertEquals(200, response.resutCode);
        assertEquals("k2", response.syncKey);
        assertEquals("你好", response.getAddedMails().get(0).summary);
    }

    @Test
    public void updateMatchesResultsToTheSentMails() throws Exception {
        UpdateMailRequestEntity request = new UpdateMailRequestEntity();
        Mail mail = new Mail();
        mail.localId = 7;
        request.addSendMail(mail);

        UpdateMailResponseEntity response = new MailService2().updateMail("T1", request);

        assertTrue(lastParams.get("data").contains("\"localId\":7"));
        assertEquals(1, response.status);
        assertEquals(1, response.getSendMailItems().size());
        assertEquals(7, response.getSendMailItems().get(0).localId);
        assertEquals("m9", response.getSendMailItems().get(0).messageId);
    }

    @Test
    public void uploadThenDownloadAttachment() throws Exception {
        File file = File.createTempFile("att", ".txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("attachment bytes".getBytes("UTF-8"));
        out.close();

        UploadAttachmentResponseEntity uploaded = new MailService2().uploadAttachment("T1", file,
                new UploadAttachmentRequestEntity(), null);
        assertEquals(1, uploaded.status);
        assertEquals("tmp/a1", uploaded.tempLocation);
        assertTrue(new String(lastUpload, "UTF-8").contains("attachment bytes"));

        DownloadAttachmentResponseEntity downloaded = new MailService2().downloadAttachment("T1",
                new DownloadAttachmentRequestEntity("m9", "f1", "a.txt"));
        assertEquals(1, downloaded.status);
        assertArrayEquals("attachment bytes".getBytes("UTF-8"),
                EntityUtils.toByteArray(downloaded.response.getEntity()));
        assertTrue(lastParams.get("data").contains("\"fileId\":\"f1\""));
        file.delete();
    }

    private void record(String form) throws IOException {
        lastParams.clear();
        if (form == null) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                lastParams.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes("UTF-8");
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
}
