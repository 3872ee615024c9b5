/*
 * Wraps the mail-side sync API: mail, notice, chat, feed and service syncs, mail updates, mail
 * details, attachment upload and download, voice transcription, and paged loading of mails, chats
 * and notice replies. Most methods create an empty typed response, pass it with the request to a
 * SyncApiHelper method, and return that same instance. There are three styles of URI error
 * handling. The sync and update methods let URISyntaxException escape. getMailDetail and the three
 * load methods catch it and only print the stack trace. The attachment and voice methods declare
 * no URI exception at all.
 */
package com.alibaba.aliedu.push.syncapi.service;

import com.alibaba.aliedu.push.MyMultipartEntity;
import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;
import com.alibaba.aliedu.push.syncapi.entity.DownloadAttachmentRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.DownloadAttachmentResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.LoadMoreMailsResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.MailDetailReponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.MailDetailRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.SyncMailResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.UpdateMailResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.UploadAttachmentRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.UploadAttachmentResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.VoiceTransResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.chat.LoadMoreChatsResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.chat.SyncChatResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.feed.SyncFeedResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.notice.LoadNoticeReplyResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.notice.SyncNoticeResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.service.SyncServiceResponseEntity;
import com.alibaba.aliedu.push.syncapi.helper.SyncApiHelper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;

/**
 * 邮件相关接口服务<br>
 * 包括同步邮件，附件上传下载，等<br>
 */
public class MailService2 {
    
    public SyncMailResponseEntity syncMail(String url, BaseRequestJsonEntity entity)
            throws UnsupportedEncodingException, ClientProtocolException, URISyntaxException, IOException {
        SyncMailResponseEntity resEntity = new SyncMailResponseEntity();
        SyncApiHelper.sendRequest(url, entity, resEntity);
        return resEntity;
    }
    
    public SyncNoticeResponseEntity syncNotice(String url, BaseRequestJsonEntity entity)
            throws UnsupportedEncodingException, ClientProtocolException, URISyntaxException, IOException {
        SyncNoticeResponseEntity resEntity = new SyncNoticeResponseEntity();
        SyncApiHelper.sendRequest(url, entity, resEntity);
        return resEntity;
    }
    
    public SyncChatResponseEntity syncChat(String url, BaseRequestJsonEntity entity) throws UnsupportedEncodingException,
    ClientProtocolException, URISyntaxException, IOException{
        SyncChatResponseEntity resEntity = new SyncChatResponseEntity();
        SyncApiHelper.sendRequest(url, entity, resEntity);
        return resEntity;
    }
    
    public SyncFeedResponseEntity syncFeed(String url, BaseRequestJsonEntity entity)
            throws UnsupportedEncodingException, ClientProtocolException, URISyntaxException, IOException {
        SyncFeedResponseEntity resEntity = new SyncFeedResponseEntity();
        SyncApiHelper.sendRequest(url, entity, resEntity);
        return resEntity;
    }
    
    public SyncServiceResponseEntity syncService(String url, BaseRequestJsonEntity entity)
            throws UnsupportedEncodingException, ClientProtocolException, URISyntaxException, IOException {
        SyncServiceResponseEntity resEntity = new SyncServiceResponseEntity();
        SyncApiHelper.sendRequest(url, entity, resEntity);
        return resEntity;
    }
    
    public UpdateMailResponseEntity updateMail(String url, BaseRequestJsonEntity entity)
            throws UnsupportedEncodingException, ClientProtocolException, URISyntaxException, IOException {
        UpdateMailResponseEntity resEntity = new UpdateMailResponseEntity();
        SyncApiHelper.sendRequest(url, entity, resEntity);
        return resEntity;
    }
    
    public MailDetailReponseEntity getMailDetail(String url, MailDetailRequestEntity entity)
            throws UnsupportedEncodingException, ClientProtocolException, IOException {
        // Starts as null so that if fetchMailDetail throws URISyntaxException, the method returns
        // null instead of a response object.
        MailDetailReponseEntity resEntity = null;
        try {
            // Unlike the sync methods, this call lets the helper build and return the response
            // object itself, and it takes a MailDetailRequestEntity rather than the general
            // request type.
            resEntity = SyncApiHelper.fetchMailDetail(url, entity);
        } catch (URISyntaxException e) {
            // The exception is printed and swallowed here. UnsupportedEncodingException,
            // ClientProtocolException and IOException are not caught and still reach the caller.
            e.printStackTrace();
        }
        return resEntity;
    }
    
    public UploadAttachmentResponseEntity uploadAttachment(String url, File uploadFile, UploadAttachmentRequestEntity entity,
            MyMultipartEntity.ProgressListener listener) throws ClientProtocolException, IOException {
        UploadAttachmentResponseEntity resEntity = new UploadAttachmentResponseEntity();
        // The file and the progress listener go to the helper with the request, and the caller
        // reads the outcome from the instance allocated above.
        SyncApiHelper.uploadAttachment(url, uploadFile, entity, listener, resEntity);
        return resEntity;
    }
    
    public DownloadAttachmentResponseEntity downloadAttachment(String url, DownloadAttachmentRequestEntity entity)
            throws ClientProtocolException, IOException {
        // Here the helper creates and returns the response itself, so no entity is allocated in
        // this class and the result is passed back unchanged.
        return SyncApiHelper.downloadAttachment(url, entity);
    }
    
    public VoiceTransResponseEntity translateVoice(String url, DownloadAttachmentRequestEntity entity)
    		throws ClientProtocolException, IOException {
    	// Voice transcription reuses the attachment-download request type and returns whatever
    	// SyncApiHelper.transcribeVoice produces, unchanged.
    	return SyncApiHelper.transcribeVoice(url, entity);
    }
    
    public LoadMoreMailsResponseEntity loadMoreMails(String url, BaseRequestJsonEntity entity) throws ClientProtocolException, IOException {
        LoadMoreMailsResponseEntity resEntity = new LoadMoreMailsResponseEntity();
        // A URISyntaxException is caught below, so in that case the caller still receives this
        // entity rather than an exception.
        try {
            SyncApiHelper.sendRequest(url, entity, resEntity);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return resEntity;
    }
    
    public LoadMoreChatsResponseEntity loadMoreChats(String url, BaseRequestJsonEntity entity) throws ClientProtocolException, IOException {
        LoadMoreChatsResponseEntity resEntity = new LoadMoreChatsResponseEntity();
        // This follows the same pattern as loadMoreMails: on a URISyntaxException the trace is
        // printed and the chat response entity is still returned.
        try {
            SyncApiHelper.sendRequest(url, entity, resEntity);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return resEntity;
    }
    
    public LoadNoticeReplyResponseEntity loadNoticeReply(String url, BaseRequestJsonEntity entity) throws ClientProtocolException, IOException {
        LoadNoticeReplyResponseEntity resEntity = new LoadNoticeReplyResponseEntity();
        // Notice replies use the same catch-and-return pattern, so a bad URI yields a returned
        // entity rather than an exception.
        try {
            SyncApiHelper.sendRequest(url, entity, resEntity);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return resEntity;
    }
}
