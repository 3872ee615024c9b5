/*
 * Drains a blocking queue of short messages on a worker thread and posts each one to the server
 * over HTTP. For each message, run takes it from the queue and calls sendShortMessage. That method
 * first uploads, as multipart requests, any attachment lacking a temporary server location, then
 * posts a form-encoded update request chosen by message type and hands the reply to
 * UpdateChatParser. Both request helpers record the in-flight HttpPost in mConnectionPost so that
 * closeConnection, holding the queue's lock, can abort it. clear stops the loop by setting a flag
 * and interrupting the worker, while handelNetInfo empties the queue, marks messages with status 4
 * and puts only some of them back.
 */
package com.alibaba.aliedu.model.service;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.activity.FileTypeUtils;
import com.alibaba.aliedu.chat.util.FileStorage;
import com.alibaba.aliedu.connect.HttpHelper;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.modle.Chat;
import com.alibaba.aliedu.modle.Homework;
import com.alibaba.aliedu.modle.HomeworkMask;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.modle.Notice;
import com.alibaba.aliedu.modle.NoticeAddress;
import com.alibaba.aliedu.modle.OpenApiInfo;
import com.alibaba.aliedu.modle.OpenApiUtil;
import com.alibaba.aliedu.modle.ParamJsonUtil;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.ShortMessageAttachment;
import com.alibaba.aliedu.modle.UpdateChatParser;
import com.alibaba.aliedu.modle.UpdateRequestChat;
import com.alibaba.aliedu.modle.UpdateRequestHomework;
import com.alibaba.aliedu.modle.UpdateRequestNotice;
import com.alibaba.aliedu.push.PushConfig;
import com.android.emailcommon.DebugConfig;
import com.android.emailcommon.provider.EmailContent;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ShortMessageConsumer implements Runnable {

    private Context mContext;
    /**
     * Shared with whoever enqueues messages. It is also the object clear and closeConnection
     * synchronize on, and the monitor clear notifies.
     */
    BlockingQueue<ShortMessage> queue = null;
    /**
     * Volatile so that a stop requested by clear from another thread is seen by the run loop at
     * its next check.
     */
    private volatile boolean mStop = false;
    /**
     * Set by run to its own thread so clear can interrupt a worker blocked in take.
     */
    private volatile Thread mWorker = null;
    /**
     * Only when true does run wait for connectivity before each take and put a retryable message
     * back in the queue.
     */
    private boolean mBackground = false;
    private SendMessageConnectivityManager mConnectivityManager = null;
    
    // -- Standard timeouts, in ms
    public static final int SECONDS = 1000;
    public static final int MINUTES = 60 * SECONDS;
    /**
     * 30 × 1000 × 4 = 120000 ms, that is two minutes.
     */
    public static final int SEND_MAIL_TIMEOUT = 30 * SECONDS * 4;
    
    /**
     * The POST most recently handed to an HTTP client. closeConnection aborts it from another
     * thread and then sets it to null.
     */
    private HttpPost mConnectionPost;
    // constants for device information
    static final String DEVICE_TYPE = "Aliyun";
    /**
     * Built from the device type and the Android release string of the device the code runs on.
     */
    static final String USER_AGENT = DEVICE_TYPE + "/" + Build.VERSION.RELEASE + "-EAS-1.3.2";
    
    /**
     * The connectivity manager is created for every consumer with the service's log tag, but only
     * background consumers wait on it.
     */
    public ShortMessageConsumer(Context context, BlockingQueue<ShortMessage> queue, boolean isBackground){
        this.queue=queue;
        this.mContext = context;
        mConnectivityManager = new SendMessageConnectivityManager(this.mContext, SendMessageService.TAG);
        mBackground = isBackground;
    }
    
    /**
     * Setting mStop alone would not wake a worker blocked in take, so it also notifies the queue's
     * monitor and interrupts the thread recorded by run. mWorker is read once into a local so the
     * null check and the interrupt use the same value.
     */
    public void clear() {
        synchronized (queue) {
            mStop = true;
            queue.notifyAll();
            Thread worker = mWorker;
            if (worker != null) {
                worker.interrupt();
            }
        }
    }
    
    /**
     * Despite its name, sends the parameters as a UTF-8 URL-encoded form body, not as JSON. When
     * debugging is on, each name and value is logged.
     */
    public HttpResponse requestPostByJSON(final HttpClient httpClient, 
    		String uri, List<NameValuePair> mParams) 
    		throws UnsupportedEncodingException, ClientProtocolException, IOException {
    	HttpPost httpPost = new HttpPost(uri);
        // The catch order is required because the two narrower exceptions are subclasses of
        // IOException. They are rethrown without logging, and only other IOExceptions are logged
        // before being rethrown.
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(mParams, HTTP.UTF_8));
            if (DebugConfig.enabled) {
                Log.d(SendMessageService.TAG, "request url: " + uri);
                Log.d(SendMessageService.TAG, "request content: ");
            }
            if (DebugConfig.enabled) {
	            for (NameValuePair nameValuePair : mParams) {
	            	Log.d(SendMessageService.TAG, nameValuePair.getName() + ":  " 
	            			+ nameValuePair.getValue());
	            }
            }
            // Stored before execute blocks, so closeConnection can abort this request from another
            // thread while it is in flight.
            mConnectionPost = httpPost;
            return httpClient.execute(httpPost);

        } catch (UnsupportedEncodingException e) {
        	throw e;
        } catch (ClientProtocolException e) {
        	throw e;
        } catch (IOException e) {
            Log.d(SendMessageService.TAG, "requestPostByJSON throw exception, e = " + e.getMessage());
        	throw e;
        }
    }
    
    /**
     * Sends a multipart body as given. The caller builds its parts and progress listener, and only
     * the entity's toString is logged in debug mode.
     */
    public HttpResponse requestAttachmentPost(final HttpClient httpClient, 
    		String uri, MultipartEntity mulpartEntity) 
    		throws UnsupportedEncodingException, ClientProtocolException, IOException {
    	HttpPost httpPost = new HttpPost(uri);
        try {
            httpPost.setEntity(mulpartEntity);
            if (DebugConfig.enabled) {
                Log.d(SendMessageService.TAG, "request url: " + uri);
                Log.d(SendMessageService.TAG, "request content: ");
            }
            if (DebugConfig.enabled) {
                Log.d(SendMessageService.TAG, "multipartEntity= " + mulpartEntity.toString());
            }
            // As in requestPostByJSON, recorded so closeConnection can abort the upload while it
            // runs.
            mConnectionPost = httpPost;
            return httpClient.execute(httpPost);

        } catch (UnsupportedEncodingException e) {
        	throw e;
        } catch (ClientProtocolException e) {
        	throw e;
        } catch (IOException e) {
        	throw e;
        }
    }
    
    /**
     * Each sendShortMessage call gets its own client from HttpHelper and uses it for all of its
     * uploads and the final update request.
     */
    private static HttpClient getHttpClient() {
    	return HttpHelper.createClient();
    }
    
    /**
     * Writes one multipart delimiter line. For boundary "b" it writes "--b\r\n", or "--b--\r\n"
     * when last marks the end of the body.
     */
    private static void writeBoundary(Writer writer, String boundary, boolean last) throws IOException {
        writer.append("--");
        writer.append(boundary);
        //write ending boundary for the last flag
        if (last) {
            writer.append("--");
        }
        writer.append("\r\n");
    }
    
    /**
     * Appends System.nanoTime() to a fixed prefix, so boundaries created at different moments
     * differ.
     */
    static String getNextBoundary() {
        StringBuilder sb = new StringBuilder();
        sb.append("--_com.android.aliedu_").append(System.nanoTime());
        return sb.toString();
    }
    
    /**
     * 发送信件
     * @param context 
     * @param shortMessage 
     * @return 返回: -1：发送失败; 1:需要重试; 其他值由服务器响应决定
     */
    private int sendShortMessage(Context context, ShortMessage shortMessage){
        HttpResponse resp = null;
        HttpClient httpClient = getHttpClient();
        String jsonString = "";
        try {
            Log.d("SendShortMessage", "send ShortMessge snippet = " +shortMessage.mSnippet);
            // Attachments are uploaded one by one before the message itself. Any that already
            // carry mTempLocation are skipped, for example after an earlier attempt on the same
            // queued object. A retry therefore sends only the attachments still missing a
            // location.
            if(shortMessage.mHasAttachment == 1){
                List<ShortMessageAttachment> attachments = shortMessage.mAttachments;
                int size = attachments.size();
                for (int i = 0; i < size; i++) {
                    ShortMessageAttachment att = attachments.get(i);
                  //If attachment alreay has tempLocation attribute, don't upload to server
                    if (TextUtils.isEmpty(att.mTempLocation)) {
                        File attachmentFile;
                        // Images and audio come from the local cache, other files from their own path
                        if(2 == shortMessage.mContentType){
                            attachmentFile = new File(FileStorage.getLargeDir(mContext), String.valueOf(att.mContentUri.hashCode()));
                        }else if(5 == shortMessage.mContentType){
                            attachmentFile = new File(FileStorage.getAudioDir(mContext), String.valueOf(att.mContentUri.hashCode()));
                        }else if(FileTypeUtils.matchesAnyExtension(att.mMineType, FileTypeUtils.IMAGE_MIME_TYPES)){
                            attachmentFile = new File(FileStorage.getLargeDir(mContext), String.valueOf(att.mContentUri.hashCode()));
                            
                        }else {
                            attachmentFile = new File(Uri.parse(att.mContentUri).getPath());
                        }
                        
                        // The upload carries the file under "attachment" and the current account's
                        // access token under "accesstoken".
                        MyMultipartEntity multipartEntity = new MyMultipartEntity();
                        multipartEntity.addPart("attachment", new FileBody(attachmentFile));
                        String accesstoken = ModelManager.getInstance(Email.instance).getAccountModel().getAccessToken();
                        multipartEntity.addPart("accesstoken", new StringBody(accesstoken));
                        // Read once before sending and used as the denominator of every progress
                        // report.
                        final long total = multipartEntity.getContentLength();
                        multipartEntity.setPropressListener(new MyMultipartEntity.ProgressListener() {
                            
                            public void transferred(long reqSendBytes) {

                                // pos restarts at 0 on every call, so the percent depends only on
                                // the reqSendBytes passed in. For example, 512 bytes of a
                                // 2048-byte total gives 51200 / 2048 = 25.
                                long pos = 0;
                                pos += reqSendBytes;
                                int percent = (int) ((pos * 100) / total);
                                SendMessageService.sendMessageCallback(shortMessage.mServerId, percent);

                            }
                        });

                        Log.d("SendMessageTime", "ShortMessageConsumer: send attachment to server berfore time = " 
                                + System.currentTimeMillis());
                        resp = requestAttachmentPost(httpClient, OpenApiInfo.getApiAttachment(), multipartEntity);
                        Log.d("SendMessageTime", "ShortMessageConsumer: send attachment to server  after time = " 
                                + System.currentTimeMillis());
                        int respStatus = resp.getStatusLine().getStatusCode();
                        if (DebugConfig.enabled) {
                            Log.d(SendMessageService.TAG, "respStatus:" + respStatus);
                        }
                        // A non-200 HTTP status on any upload abandons the whole message with the
                        // retry code 1, and later attachments are not sent.
                        if (respStatus != HttpStatus.SC_OK) {
                            Log.d(SendMessageService.TAG, "respStatus:" + respStatus + ", i = " 
                                    + i + ", size = " + size);
                            OpenApiUtil.handelSendFail(context, shortMessage);
                            return 1;
                        }else{
                            jsonString = EntityUtils.toString(resp.getEntity(), HTTP.UTF_8);
                            Log.d(SendMessageService.TAG, "jsonString:" + jsonString);
                            try {
                                JSONObject jsonobject = new JSONObject(jsonString);

                                // The JSON resultCode decides the outcome. 200 stores the returned
                                // tempLocation on the attachment for the update request; 1202
                                // records failure and returns 0, and other codes return -1.
                                int resultCode = jsonobject.getInt("resultCode");
                                // Any other resultCode fails the send.
                                if(resultCode == 200){
                                    att.mTempLocation = jsonobject.getJSONObject("data").optString("tempLocation");
                                }else if(resultCode == 1202){
                                    Log.d(SendMessageService.TAG, "resultCode:" + resultCode);
                                    OpenApiUtil.handelSendFail(context, shortMessage);
                                    return 0;
                                }else{
                                    Log.d(SendMessageService.TAG, "resultCode:" + resultCode);
                                    OpenApiUtil.handelSendFail(context, shortMessage);
                                    return -1;
                                }
                                Log.d(SendMessageService.TAG, "respStatus = ok, i = " + i + ", size = " + size);
                            }catch (JSONException ex) {
                                // A reply that cannot be parsed as the expected JSON is treated
                                // like a transport failure and returns the retry code 1.
                                Log.e(SendMessageService.TAG, "send failed, i = " + i + ", size = " + size);
                                OpenApiUtil.handelSendFail(context, shortMessage);
                                ex.printStackTrace();
                                return 1;
                            }
                            
                            
                        }
                        
                    }
                    
                }
              
            }
            
            // The message type picks the request model. Types 3, 4 and 6 go as chats, 1 and 2 as
            // notices, and 7 and 8 as homework. Each is wrapped as the single entry of an update
            // request posted to the update-items endpoint.
            if (shortMessage.mMessageType == 3 
                    || shortMessage.mMessageType == 4 
                    || shortMessage.mMessageType == 6) {
                
                UpdateRequestChat updateRequest = new UpdateRequestChat();
                updateRequest.mails.add(new Chat(1, shortMessage));
                
                Log.d("SendMessageTime", "ShortMessageConsumer: send message to server berfore time = " 
                        + System.currentTimeMillis());
                resp = requestPostByJSON(httpClient, OpenApiInfo.getApiUpdateItems(), 
                		ParamJsonUtil.getUpdateRequestParam(updateRequest.toJson()));
                Log.d("SendMessageTime", "ShortMessageConsumer: send message to server after time = " 
                        + System.currentTimeMillis());
            } else if (shortMessage.mMessageType == 1
                    || shortMessage.mMessageType == 2) {
                UpdateRequestNotice updateRequest = new UpdateRequestNotice();
                // For type 1, and type 7 below, the addresses in mToList are resolved through
                // ContactController into relation JSON and parsed into recipients. Types 2 and 8
                // are built from the message alone.
                if(shortMessage.mMessageType == 2){
                    updateRequest.mails.add(new Notice(1, shortMessage));
                } else {
                    updateRequest.mails.add(new Notice(1, shortMessage, NoticeAddress.parse(
                            ContactController.getInstance(mContext).getRelationJsonByEmails(shortMessage.mToList))));   
                }
               
                Log.d("SendMessageTime", "ShortMessageConsumer: send message to server before time = " 
                        + System.currentTimeMillis());
                resp = requestPostByJSON(httpClient, OpenApiInfo.getApiUpdateItems(),
                		ParamJsonUtil.getUpdateRequestParam(updateRequest.toJson()));
                Log.d("SendMessageTime", "ShortMessageConsumer: send message to server after time = " 
                        + System.currentTimeMillis());
            } else if(shortMessage.mMessageType == 7 
                    || shortMessage.mMessageType == 8) {
                UpdateRequestHomework updateRequest = new UpdateRequestHomework();
                if(shortMessage.mMessageType == 8){
                    updateRequest.mails.add(new Homework(1, shortMessage));
                } else {
                    updateRequest.mails.add(new Homework(1, shortMessage, HomeworkMask.parse(
                            ContactController.getInstance(mContext).getRelationJsonByEmails(shortMessage.mToList))));   
                }
                
                Log.d("SendMessageTime", "ShortMessageConsumer: send message to server before time = " 
                        + System.currentTimeMillis());
                resp = requestPostByJSON(httpClient, OpenApiInfo.getApiUpdateItems(),
                		ParamJsonUtil.getUpdateRequestParam(updateRequest.toJson()));
                Log.d("SendMessageTime", "ShortMessageConsumer: send message to server after time = " 
                        + System.currentTimeMillis());
            }

            int respStatus;
            // For the types handled above, resp now holds the update request's response.
            respStatus = resp.getStatusLine().getStatusCode();
            if (DebugConfig.enabled) {
                Log.d(SendMessageService.TAG, "respStatus:" + respStatus);
            }
            // A non-200 status returns the retry code 1, so a background consumer may put the
            // message back.
            if (respStatus != HttpStatus.SC_OK) {
                Log.d(SendMessageService.TAG, "send chat or notification failed, respStatus = " + respStatus);
                OpenApiUtil.handelSendFail(context, shortMessage);
                return 1;
            } else {
                jsonString = EntityUtils.toString(resp.getEntity(), HTTP.UTF_8);
                if (null != jsonString) {
                    if (DebugConfig.enabled) {
                        Log.d(SendMessageService.TAG, "jsonString = " + jsonString);
                    }
                }
                // The parser interprets the reply for this message, and its result becomes the
                // return value. The only exception is -1, which first records the failure.
                UpdateChatParser jsonParser = new UpdateChatParser(context, shortMessage);
                int rec = jsonParser.parseJsonData(jsonString);
                // The progress callback for this server id is removed whatever the parser
                // returned, so no further progress is reported after a reply.
                SendMessageService.removeSendMessagCallback(shortMessage.mServerId);
                if (-1 == rec) {
                    OpenApiUtil.handelSendFail(context, shortMessage);
                    return -1;
                } else {
                    return rec;
                }

            }
        } catch (UnsupportedEncodingException e) {
            // Each of the three failure paths records the failure, aborts the stored POST through
            // closeConnection and returns 1, so a background consumer may re-queue the message.
            Log.d(SendMessageService.TAG, "send failed, UnsupportedEncodingException");
            OpenApiUtil.handelSendFail(context, shortMessage);
            closeConnection();
            e.printStackTrace();
            return 1;
        } catch (ClientProtocolException e1) {
            Log.d(SendMessageService.TAG, "send failed, ClientProtocolException");
            OpenApiUtil.handelSendFail(context, shortMessage);
            closeConnection();
            e1.printStackTrace();
            return 1;
        } catch (IOException e2) {
            Log.d(SendMessageService.TAG, "send failed, IOException");
            OpenApiUtil.handelSendFail(context, shortMessage);
            closeConnection();
            e2.printStackTrace();
            return 1;
        } finally {
            // Consuming the entity lets the client release the connection. Errors during this
            // cleanup are ignored, so they never replace the result already chosen.
            if (resp != null) {
                try {
                    resp.getEntity().consumeContent();
                    resp.getEntity().getContent().close();
                } catch (IllegalStateException ise) {

                } catch (IOException ost) {

                }
            }
        }

    }
    
    /**
     * Loops until mStop is set, and background consumers block until connectivity is reported
     * before each take. The try wraps the whole loop, so an InterruptedException, such as clear
     * interrupting a blocked take, ends run entirely.
     */
    public void run() {
        mWorker = Thread.currentThread();
        try{
            while(!mStop) {
                if(mBackground){
                    mConnectivityManager.waitForConnectivity();
                }
                Log.d("xxx", "running");
                ShortMessage shortMessageTemp = queue.take();
                if (DebugConfig.enabled) {
                    Log.d(SendMessageService.TAG, "shortMessagconsumer  shortMessage = " 
                            + shortMessageTemp + "class = " + this);
                }
                int status = sendShortMessage(mContext, shortMessageTemp);
                // Only background consumers re-queue, and only a message that got the retry code 1
                // while its mMessageStatus is 4. Such a message goes to the tail of the queue.
                // Results 0 and -1, and any other value from the parser, leave the message out of
                // the queue.
                if(mBackground && (status == 1) && (shortMessageTemp.mMessageStatus == 4)){
                    //长久不管，下次重做
                    queue.add(shortMessageTemp);
                }                
            }
        }catch(InterruptedException e){
            e.printStackTrace();
        }      
    }
    
    /**
     * Holds the queue's lock while it aborts the stored POST, which makes a blocked execute in the
     * worker fail. It then clears the field so a second call only logs, and it always returns
     * true. The logged "method" is the URI's query string, or "POST" when there is none.
     */
    public boolean closeConnection(){
        synchronized (queue) {
            if (mConnectionPost != null) {
                if (PushConfig.verboseLogging) {
                    URI uri = mConnectionPost.getURI();
                    if (uri != null) {
                        String method = uri.getQuery();
                        if (method == null) method = "POST";
                        if (DebugConfig.enabled) {
                            Log.d(SendMessageService.TAG, "closeConnection  thisAlert, aborting " + method);
                        }
                    } else {
                        if (DebugConfig.enabled) {
                            Log.d(SendMessageService.TAG, "closeConnection   Alert, no URI?");
                        }
                    }
                }
                mConnectionPost.abort();
                mConnectionPost = null;
            }else{
                Log.d(SendMessageService.TAG, "closeConnection  Alert, no pending POST");
            }
            return true;
        }
    }
    
    /**
     * Drains the queue with non-blocking poll. Each message not already at status 4 is set to 4
     * both in the provider row whose syncServerId is its server id and through the data model
     * service. Only type 2 messages whose mOwner has bit 1 set are kept, such as mOwner 3 but not
     * 2; all others leave the queue.
     */
    public void handelNetInfo(){
        ArrayList<ShortMessage> waitMessages = new ArrayList<ShortMessage>();
        ShortMessage shortMessage = null;
        while ((shortMessage = queue.poll()) != null) {
            if(shortMessage.mMessageStatus != 4){
                Uri uri = EmailContent.EmailMessage.CONTENT_URI;
                ContentValues cv = new ContentValues();
                cv.put("messageStatus", Integer.valueOf(4));
                mContext.getContentResolver().update(uri, cv, "syncServerId=?", new String[]{shortMessage.mServerId});
                try {
                    MessageDataModelServiceProxy.getMessageDataModelService().modifyMessageStatus(shortMessage.mServerId, 4, shortMessage.mMessageType);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }     
            }
            if(shortMessage.mMessageType == 2 && (shortMessage.mOwner & 1) != 0){
                waitMessages.add(shortMessage);
            }
        }
        // The kept messages are added back only after the drain loop, because adding them inside
        // it would let poll return them again and the loop would never end.
        if(waitMessages.size() > 0){
            queue.addAll(waitMessages);
        }
    } 
    
}
