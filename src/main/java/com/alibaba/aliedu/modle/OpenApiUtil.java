/*
 * Sends HTTP calls to the open API and hands successful responses to parsers. The sync and
 * load-more methods build a parameter list through ParamJsonUtil and send it with requestGetByJSON
 * to the items sync URL from OpenApiInfo. On status 200 they read the body as UTF-8 and pass it to
 * SyncNotificatonReadPersonParser or SyncChatParser. Checked exceptions are printed and turned
 * into a null or "error" return instead of being thrown. handelSendFail marks a failed message
 * with status 4 in both the message data service and the email content provider.
 */
package com.alibaba.aliedu.modle;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.aliedu.connect.HttpHelper;
import com.alibaba.aliedu.model.service.MessageDataModelServiceProxy;
import com.alibaba.aliedu.ToastUtils;
import com.alibaba.aliedu.util.LogUtil;
import com.android.emailcommon.provider.EmailContent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

public class OpenApiUtil  {

    public static final String TAG = "OpenApiUtil";
    
    /**
     * Controls logging only; requestGetByJSON always appends the query parameters to the URL.
     */
    public static boolean DEBUG_OPEN_API = true;
    /**
     * Both log overloads drop the message when DEBUG_OPEN_API is false; this one-argument form
     * logs under TAG.
     */
    public static void log(String log) {
        if (DEBUG_OPEN_API) {
            Log.d(TAG, log);
        }
    }
    
    public static void log(String tag, String log) {
        if (DEBUG_OPEN_API) {
            Log.d(tag, log);
        }
    }
    
    
    /**
     * sync read list
     * @param context
     * @param serverId
     * @return parsed result, null if the message is not found, "error" on failure
     */
    public static String getNotificationReadList(Context context, String serverId) {
        SyncRequestFolder folder = null;
        HttpResponse response = null;
        try {
            folder = new SyncRequestFolder();
            // The method needs a local message with this server id. Without one it returns null
            // and makes no network call.
            EmailContent.EmailMessage msg = EmailContent.EmailMessage.findByServerId(context, serverId);
            if (msg == null) {
                return null;
            }
            
            // The message's stored sync key goes into the request; TextUtils.isEmpty also treats
            // null as empty, so both null and an empty key become "0".
            String syncInfoServerId = msg.syncKey;
            if (TextUtils.isEmpty(syncInfoServerId)) {
                syncInfoServerId = "0";
            }
            // The message's server id and sync key go into a single Folder with the fixed value 32
            // as its second argument, and folder.toJson() becomes the request data.
            Folder itemFolder = new Folder(serverId, 32, syncInfoServerId);
            folder.folders.add(itemFolder);
            response = requestGetByJSON(OpenApiInfo.getApiSyncItems(), 
                    ParamJsonUtil.getSyncReadsRequestParam(folder.toJson()));
            
            // Only status 200 is parsed. Any other status, like each checked exception below,
            // yields "error", the same text as ERROR.
            int respStatus = response.getStatusLine().getStatusCode();
            log("respStatus:" + respStatus);
            if (respStatus == 200) {
                String resultRaw = EntityUtils.toString(response.getEntity(), "UTF-8");
                SyncNotificatonReadPersonParser psParser = new SyncNotificatonReadPersonParser(context);
                return psParser.parseJsonData(resultRaw);
            }
            return "error";
        } catch (URISyntaxException ex) {
            ex.printStackTrace();
        } catch (UnsupportedEncodingException exception) {
            exception.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
        return "error";
    }
    
    /**
     * loadMore chat messages with a person
     * @param context
     * @param personEmail
     * @param minMsg
     * @param loadCount
     * @return always null
     */
    public static String loadMoreChatByPersonName(Context context, String personEmail, 
            ShortMessage minMsg, int loadCount) {
        SyncChatParser chatParser = null;
        HttpResponse response = null;
        try {
            response = OpenApiUtil
                    .requestGetByJSON(
                            OpenApiInfo.getApiSyncItems(),
                            ParamJsonUtil
                                    .getloadMoreChatRequestParamByPerson(
                                            context, personEmail, minMsg, loadCount));

            int respStatus = response.getStatusLine().getStatusCode();
            log("respStatus:" + respStatus);
            if (respStatus == 200) {
                String resultRaw = EntityUtils.toString(response.getEntity(), "UTF-8");
                chatParser = new SyncChatParser(context);
                // The parser's return value is discarded because the parse runs only for its
                // effects. The caller gets null whatever the status.
                chatParser.parseJsonData(resultRaw);
            }
        } catch (URISyntaxException ex) {
            ex.printStackTrace();
        } catch (UnsupportedEncodingException exception) {
            exception.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * loadMore NoticeComment
     * @param context
     * @param serverId
     * @return parsed result, or null on failure
     */
    public static String loadMoreNoticeCommentByNotificatonId(Context context, String serverId) {
        HttpResponse response = null;
        try {
            response = OpenApiUtil
                    .requestGetByJSON(
                            OpenApiInfo.getApiSyncItems(),
                            ParamJsonUtil
                                    .getloadMoreNoticeCommentRequestParamByNotificationId(
                                            context, serverId));

            int respStatus = response.getStatusLine().getStatusCode();
            log("respStatus:" + respStatus);
            // A non-200 status falls through to null, as do the caught checked exceptions;
            // unchecked exceptions propagate to the caller.
            if (respStatus == 200) {
                String resultRaw = EntityUtils.toString(response.getEntity(), "UTF-8");
                SyncNotificatonReadPersonParser notificatonReadPersonParser = new SyncNotificatonReadPersonParser(context);
                return notificatonReadPersonParser.parseJsonData(resultRaw);
            }
        } catch (URISyntaxException ex) {
            ex.printStackTrace();
        } catch (UnsupportedEncodingException exception) {
            exception.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * loadMore NoticeList
     * @param context
     * @param loadCount
     * @return parsed result, or null on failure
     */
    public static String loadMoreNoticeListByNotificatonId(Context context, int loadCount) {
        HttpResponse response = null;
        try {
            response = OpenApiUtil
                    .requestGetByJSON(
                            OpenApiInfo.getApiSyncItems(),
                            ParamJsonUtil
                                    .getloadMoreNoticeListRequestParamByNoticeType(
                                            context, loadCount));

            int respStatus = response.getStatusLine().getStatusCode();
            log("respStatus:" + respStatus);
            if (respStatus == 200) {
                String resultRaw = EntityUtils.toString(response.getEntity(), "UTF-8");
                // List responses go through the same read-person parser as the comment and
                // read-list calls.
                SyncNotificatonReadPersonParser notificatonReadPersonParser = new SyncNotificatonReadPersonParser(context);
                return notificatonReadPersonParser.parseJsonData(resultRaw);
            }
        } catch (URISyntaxException ex) {
            ex.printStackTrace();
        } catch (UnsupportedEncodingException exception) {
            exception.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    public static void handelSendFail(Context context, ShortMessage msg) {
        // The exception is never thrown. Filling in its stack trace lets the log lines below
        // record which caller reported the failure.
        RuntimeException e = new RuntimeException("handelSendFail");
        e.fillInStackTrace();

        LogUtil.log("MESSAGE_PUSH_NOTIFY_OpenApiUtil", "handleSendFailed, " + e);
        Log.e(TAG, "handleSendFail, call stack = : ", e);
        try {
            // Status 4 is first written through the data model service. A RemoteException there is
            // only printed, so the provider update below still runs.
            MessageDataModelServiceProxy.getMessageDataModelService().modifyMessageStatus(
                    msg.mServerId, 4, msg.mMessageType);
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
        ContentValues cv = new ContentValues();
        cv.put("messageStatus", Integer.valueOf(4));
        Uri uri = EmailContent.EmailMessage.CONTENT_URI;
        // Every email content row whose syncServerId equals the message's server id gets
        // messageStatus 4, which keeps the provider in step with the service.
        context.getContentResolver().update(uri,
                cv,
                "syncServerId=?",
                new String[] {msg.mServerId});
        
        // 发送失败，提示消息
        if(1 == msg.mMessageType) {
            ToastUtils.show("发送通知失败");
        }
    }
    
    public static HttpResponse requestPostByJSON(String url,
            List<NameValuePair> param) 
                    throws UnsupportedEncodingException,
                    ClientProtocolException, IOException {
        HttpResponse response = null;
        // The parameters travel as a UTF-8 form-urlencoded body, not as JSON.
        HttpPost request = new HttpPost(url);
        try {
            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(param, "UTF-8");
            request.setEntity(ent);
            log("request url: " + url);
            log("request content: ");
            for (int i = 0; i < param.size(); i++) {
                NameValuePair pair = param.get(i);
                log(pair.getName() + ":  " + pair.getValue());
            }
            HttpClient httpclient = getHttpClient();
            response = httpclient.execute(request);
        } catch (UnsupportedEncodingException e) {
            throw e;
        } catch (ClientProtocolException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }
        return response;
    }
    
    /**
     * The method is synchronized on the class, so only one GET built here runs at a time, and a
     * slow server blocks every other caller for the whole execute.
     */
    public synchronized static HttpResponse requestGetByJSON(String url,
            List<NameValuePair> param)
                    throws URISyntaxException, UnsupportedEncodingException,
                    ClientProtocolException, IOException {
        HttpResponse response = null;
        try {
            // the query parameters are always appended to the url
            {
                String p = null;
                p = url;
                int i = 0;
                for (NameValuePair pair : param) {
                    log(TAG, "pair.name = " + pair.getName() + ", pair.value = " + pair.getValue());
                    // The first pair is joined with "?" and the rest with "&". Names and values
                    // are URL-encoded as UTF-8.
                    if (i == 0) {
                        p += "?" + URLEncoder.encode(pair.getName(), "UTF-8");
                    } else {
                        p += "&" + URLEncoder.encode(pair.getName(), "UTF-8");
                    }
                    // String.valueOf turns a null value into the text null before it is encoded.
                    p +=  "=" + URLEncoder.encode(String.valueOf(pair.getValue()), "UTF-8");
                    i++;
                }
                log(TAG, "uri = " + url + " param = " + p);
                url = p;
            }
            // A malformed url throws MalformedURLException, an IOException, which the catch below
            // rethrows.
            URL mURL = new URL(url);
            // here, query shold be parameter value pair , such as key=value&key1=value1&key2=value2
            URI uri = new URI(mURL.getProtocol(), mURL.getUserInfo(), mURL.getHost(),
                    mURL.getPort(), mURL.getPath(), null, null);
            // The query is already encoded, so it is appended through the single-string
            // constructor, which parses it as it stands; the multi-argument constructor would
            // quote its percent signs again.
            if (mURL.getQuery() != null) {
                uri = new URI(uri + "?" + mURL.getQuery());
            }
            HttpGet get = new HttpGet(uri);
            HttpClient httpclient = getHttpClient();
            response = httpclient.execute(get);
        }
        catch (UnsupportedEncodingException e) {
            throw e;
        } catch (ClientProtocolException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }
        return response;
    }
    
    /**
     * Each request gets its client here from HttpHelper.createClient.
     */
    private static HttpClient getHttpClient() {
        return HttpHelper.createClient();
    }
    
    /**
     * Same text as the "error" that getNotificationReadList returns, so callers can compare
     * against it.
     */
    public static final String ERROR = "error";
}
