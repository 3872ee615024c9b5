/*
 * Holds one HTTP POST open to the push server and turns the framed bytes it streams back into
 * PingResponseEntity callbacks. ping posts the sync folders, ping type, access token and
 * connection sequence as a form. startPingRequest then reads frames in a loop: a header byte whose
 * high nibble is the message type and low nibble the return code, a variable-length payload
 * length, and a UTF-8 JSON payload. Some frames are reported and reading continues; others are
 * reported and end the request. The stream is kept in a static field so stopPing can abort the
 * connection while the loop is blocked reading.
 */
package com.alibaba.aliedu.push.syncapi.service;

import android.content.Context;
import android.util.Log;

import com.alibaba.aliedu.connect.HttpHelper;
import com.alibaba.aliedu.push.PushConfig;
import com.alibaba.aliedu.push.syncapi.entity.ping.PingRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.ping.PingResponseEntity;
import com.alibaba.aliedu.push.syncapi.helper.RequestLogger;
import com.alibaba.aliedu.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.EofSensorInputStream;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * provide push service
 */
public class PushPingService {
    /**
     * Return codes carried in the low nibble of a frame's header byte; they only matter for
     * MESSAGE_TYPE_PUSH.
     */
    public static final int RETURN_CODE_0 = 0;
    public static final int RETURN_CODE_1 = 1;
    public static final int RETURN_CODE_2 = 2;
    public static final int RETURN_CODE_3 = 3;
    public static final int MESSAGE_TYPE_PUSH = 1;
    public static final int MESSAGE_TYPE_2 = 2;
    public static final int MESSAGE_TYPE_3 = 3;
    public static final int MESSAGE_TYPE_9 = 9;
    public static final int MESSAGE_TYPE_10 = 10;
    private static PushPingService INSTANCE = new PushPingService();
    public static String TAG = PushPingService.class.getSimpleName();
    /**
     * Shared scratch buffer for payload reads; it is static, so every read in the process goes
     * through the same 256 bytes.
     */
    private static byte[] buffer = new byte[256];
    /**
     * Latest response stream, published so stopPing can abort it; the finally block in
     * startPingRequest closes its own local copy but does not clear this field.
     */
    private static InputStream responseStream;
    private ALMPingServiceCallBack callback;

    /**
     * Returns null for a null context, otherwise the same singleton whatever the context.
     */
    public static PushPingService getInstance(Context context) {
        if (context != null) {
            return INSTANCE;
        }

        return null;
    }

    /**
     * abort the request
     */
    public void stopPing(String step) {
        log("stopPing by " + step);
        // Reads the field once, so the abort thread works on the stream current at call time even
        // if a new ping replaces it meanwhile.
        final InputStream stream = responseStream;
        // Aborting and closing run on a new thread, so stopPing returns at once instead of waiting
        // on the connection teardown.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                if (stream != null) {
                    try {
                        // abortConnection shuts the underlying connection down rather than
                        // releasing it for reuse.
                        if (stream instanceof EofSensorInputStream) {
                            EofSensorInputStream inputStream = (EofSensorInputStream) stream;
                            inputStream.abortConnection();
                        }
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * start the ping request
     */
    public void ping(PingRequestEntity request, ALMPingServiceCallBack callback, String step) throws Exception {
        this.callback = callback;
        log("ping by " + step);

        String uri = request.getBaseUri();
        startPingRequest(uri, request, callback);
    }

    private static List<NameValuePair> buildPingParams(PingRequestEntity request) {

        List<NameValuePair> list = new ArrayList<NameValuePair>();

        list.add(new BasicNameValuePair("syncFolders", request.toJson()));
        list.add(new BasicNameValuePair("type", request.getPingType()));
        list.add(new BasicNameValuePair("accessToken", request.getAccessToken()));
        list.add(new BasicNameValuePair("connectionSeq", Integer.toString(request.getConnectionSeq())));

        return list;
    }

    public void startPingRequest(String uri, PingRequestEntity request, ALMPingServiceCallBack pingCallback) throws Exception {
        List<NameValuePair> list = buildPingParams(request);
        UrlEncodedFormEntity formEntity;
        final ALMPingServiceCallBack callback = pingCallback;
        InputStream responseStream = null;

        try {
            HttpPost post = new HttpPost(uri);

            formEntity = new UrlEncodedFormEntity(list, HTTP.UTF_8);
            post.setEntity(formEntity);
            RequestLogger.logUrl(uri, list);

            HttpClient httpClient = createHttpClient();
            HttpResponse httpResponse = httpClient.execute(post);
            responseStream = httpResponse.getEntity().getContent();
            // Publishes the stream before the read loop starts, so stopPing can interrupt the
            // blocking reads below.
            PushPingService.responseStream = responseStream;

            do {
                PingResponseEntity response = new PingResponseEntity();
                // Example header byte 0x12: messageType (0x12 >> 4) & 0x0F = 1 and returnCode 0x12
                // & 0x0F = 2, which below becomes status 6, a callback and the end of the request.
                // End of stream here ends the ping quietly.
                int type = responseStream.read();
                if (type == -1) {
                    return;
                }
                int returnCode = type & 0x0F;//返回码
                int messageType = (type >> 4) & 0x0F;//消息类型
                // A negative length means the stream ended inside the length field.
                int packageLength = readPayloadLength(responseStream);
                if (packageLength < 0) {
                    log("packageLength < 0 return");
                    return;
                }
                // A zero length skips the payload, so the response is dispatched with no JSON
                // content.
                if (packageLength > 0) {
                    String jsonString = readPayloadString(responseStream, packageLength);
                    log("PUSH--------> messagetype:" + messageType + " returnCode:" + returnCode
                            + " packageLength:" + packageLength + " result:\n" + jsonString);

                    LogUtil.log("MESSAGE_PUSH_NOTIFY_" + this.getClass().getSimpleName(), "PUSH--------> messagetype:" + messageType + " returnCode:" + returnCode
                            + " packageLength:" + packageLength + " result:\n" + jsonString);

                    response.setJSONContent(jsonString, messageType);
                }

                // Type 2 and 3 frames and push return codes 1 to 3 report once and end the
                // request, while types 9 and 10 report and keep reading; any other type or push
                // code is reported without a status set here.
                switch (messageType) {
                    case MESSAGE_TYPE_PUSH:
                        switch (returnCode) {
                            case RETURN_CODE_0:
                                // nothing is reported for this packet; keep reading
                                response.setStatus(1);
                                continue;
                            case RETURN_CODE_1:
                                response.setStatus(8);
                                callback.onPingResponse(response);
                                return;
                            case RETURN_CODE_2:
                                response.setStatus(6);
                                callback.onPingResponse(response);
                                return;
                            case RETURN_CODE_3:
                                response.setStatus(5);
                                callback.onPingResponse(response);
                                return;
                        }
                        break;
                    case MESSAGE_TYPE_2:
                        response.setStatus(9);
                        callback.onPingResponse(response);
                        return;
                    case MESSAGE_TYPE_3:
                        response.setStatus(10);
                        callback.onPingResponse(response);
                        return;
                    case MESSAGE_TYPE_9:
                        response.setStatus(4);
                        break;
                    case MESSAGE_TYPE_10:
                        response.setStatus(1);
                        break;
                }
                callback.onPingResponse(response);
            } while (true);
        } finally {
            // Runs on every exit, including returns and exceptions, and tears down only this
            // call's stream; the log text reads as a stop either way.
            log("stopPing by " + TAG);
            abortStream(responseStream);
        }
    }

    private static void abortStream(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            if (stream instanceof EofSensorInputStream) {
                ((EofSensorInputStream) stream).abortConnection();
            }
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // the payload is decoded once as a whole, so a character split across reads stays intact;
    // the stream ending inside a payload ends the ping
    private static String readPayloadString(InputStream responseStream, int packageLength) throws IOException {
        // Example: a length of 600 is read in chunks of at most 256, 256 and 88 bytes; short reads
        // just loop with a smaller remainder.
        int offset = 0;
        ByteArrayOutputStream payload = new ByteArrayOutputStream(packageLength);
        while (offset < packageLength) {
            int len = (packageLength - offset > buffer.length) ? buffer.length : packageLength - offset;
            int readSize = responseStream.read(buffer, 0, len);
            if (readSize == -1) {
                throw new EOFException("ping stream ended inside a payload");
            }
            payload.write(buffer, 0, readSize);
            offset += readSize;
        }
        return new String(payload.toByteArray(), HTTP.UTF_8);
    }

    // variable-length length field: 7 bits per byte, high bit set while more bytes follow
    private static int readPayloadLength(InputStream responseStream) throws IOException {
        // Example: bytes 0x96 0x01 give (0x96 & 0x7f) = 22, plus 1 * 128, for a total of 150; 0x96
        // has its high bit set so reading continues, and 0x01 does not so it stops.
        int mPayloadLength = 0;
        int multiplier = 1;
        int ch;
        do {
            ch = responseStream.read();
            if (ch == -1) {
                mPayloadLength = -1;
                break;
            }
            mPayloadLength += (ch & 0x7f) * multiplier;
            multiplier *= 128;
        } while (ch > 0x7f);
        return mPayloadLength;
    }

    private static HttpClient createHttpClient() {
        // Both the connection and the socket timeout are set to 1200000, letting the ping wait
        // that long for data before the helper's client gives up.
        int timeoutConnection = 1200000;
        int timeoutSocket = 1200000;

        return HttpHelper.createClientWithTimeouts(timeoutConnection, timeoutSocket);
    }

    public static void log(String str) {
        if (PushConfig.DEBUG) {
            Log.d(TAG, str);
        }
    }

}
