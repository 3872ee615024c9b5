/*
 * Sends the app's sync-API requests over HTTP and copies the results into response entities that
 * the caller supplies, or that the method creates and returns. Nearly every request method builds
 * the same two form parameters: the access token, and the request entity's JSON under "data". It
 * sends them through HttpHelper2 to the entity's base URI. On HTTP 200 it reads the body as UTF-8
 * and hands it to a parser chosen by the request entity's runtime class. Other HTTP codes become
 * numeric status values on the response entity, and the static predicates at the end sort those
 * status values into groups. Most methods release the response in a finally block via
 * consumeResponse; downloadAttachment and transcribeVoice release it only when the code is not
 * 200.
 */
package com.alibaba.aliedu.push.syncapi.helper;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.aliedu.push.MyMultipartEntity;
import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;
import com.alibaba.aliedu.push.syncapi.entity.DownloadAttachmentRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.DownloadAttachmentResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.LoadMoreMailsRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.MailDetailReponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.MailDetailRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.SearchBaseResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.SyncBaseResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.SyncFolderRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.SyncMailRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.UpdateBaseResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.UpdateMailRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.UploadAttachmentRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.UploadAttachmentResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.VoiceTransResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.calendar.UpdateCalendarRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.chat.LoadMoreChatsRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.chat.SyncChatRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.contact.AvatarDownloadRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.contact.AvatarDownloadResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.contact.AvatarUploadRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.contact.AvatarUploadResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.contact.ContactDetailRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.contact.ContactDetailResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.contact.ContactItem;
import com.alibaba.aliedu.push.syncapi.entity.contact.ContactItems;
import com.alibaba.aliedu.push.syncapi.entity.contact.SearchContactItem;
import com.alibaba.aliedu.push.syncapi.entity.contact.SearchContactRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.contact.SyncContactRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.contact.UpdateContactItem;
import com.alibaba.aliedu.push.syncapi.entity.contact.UpdateContactRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.feed.FeedDetailRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.feed.FeedDetailResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.feed.GuideRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.feed.GuideResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.feed.SyncFeedRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.DeleteAlbumRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.SyncAlbumFolderRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.SyncGroupSpaceRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.UpdateAlbumRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.UpdateFolderRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.notice.LoadNoticeReplyRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.notice.SyncNoticeRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.service.SyncServiceRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.voip.VoipStatusRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.voip.VoipStatusResponseEntity;
import com.alibaba.aliedu.push.syncapi.parser.AvatarUploadParser;
import com.alibaba.aliedu.push.syncapi.parser.ContactDetailParser;
import com.alibaba.aliedu.push.syncapi.parser.DeleteAlbumParser;
import com.alibaba.aliedu.push.syncapi.parser.FeedDetailParser;
import com.alibaba.aliedu.push.syncapi.parser.GuideParser;
import com.alibaba.aliedu.push.syncapi.parser.LoadMoreChatParser;
import com.alibaba.aliedu.push.syncapi.parser.LoadMoreMailParser;
import com.alibaba.aliedu.push.syncapi.parser.LoadNoticeReplyParser;
import com.alibaba.aliedu.push.syncapi.parser.MailDetailParser;
import com.alibaba.aliedu.push.syncapi.parser.SearchContactParser;
import com.alibaba.aliedu.push.syncapi.parser.SyncAlbumFolderParser;
import com.alibaba.aliedu.push.syncapi.parser.SyncChatParser;
import com.alibaba.aliedu.push.syncapi.parser.SyncContactParser;
import com.alibaba.aliedu.push.syncapi.parser.SyncFeedParser;
import com.alibaba.aliedu.push.syncapi.parser.SyncFolderParser;
import com.alibaba.aliedu.push.syncapi.parser.SyncGroupSpaceParser;
import com.alibaba.aliedu.push.syncapi.parser.SyncMailParser;
import com.alibaba.aliedu.push.syncapi.parser.SyncNoticeParser;
import com.alibaba.aliedu.push.syncapi.parser.SyncServiceParser;
import com.alibaba.aliedu.push.syncapi.parser.UpdateAlbumParser;
import com.alibaba.aliedu.push.syncapi.parser.UpdateCalendarParser;
import com.alibaba.aliedu.push.syncapi.parser.UpdateContactParser;
import com.alibaba.aliedu.push.syncapi.parser.UpdateFolderParser;
import com.alibaba.aliedu.push.syncapi.parser.UpdateMailParser;
import com.alibaba.aliedu.push.syncapi.parser.UploadAttachmentParser;
import com.alibaba.aliedu.push.syncapi.parser.VoipStatusParser;
import com.alibaba.aliedu.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * All members are static and the only fields are constants, so this class holds no state shared
 * between calls.
 */
public class SyncApiHelper {

    public static final String TAG = "SyncApiHelper";
    /**
     * Fixed at true, so log() always writes the request URIs, HTTP codes and full response bodies
     * to the debug log.
     */
    private static final boolean DEBUG = true;

    /**
     * Most request methods send their URI, status and body logging through here.
     * fetchContactDetail and uploadAvatar log their response bodies with Log.d directly, so those
     * lines would still appear if DEBUG were set to false.
     */
    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
    
    /**
     * One entry point per kind of response: the response entity's type picks the request style
     * (sync, update, search or one of the fetch calls). The token goes out as accesstoken.
     */
    public static void sendRequest(String accesstoken, BaseRequestJsonEntity bre,
            SyncBaseResponseEntity sbre)
            throws UnsupportedEncodingException, ClientProtocolException, URISyntaxException,
            IOException {
        // Overloads are chosen at compile time from the declared type of the third argument.
        // Sync-type responses go to doSync, which sends through HttpHelper2.get.
        doSync(accesstoken, bre, sbre);
    }

    public static void sendRequest(String accesstoken, BaseRequestJsonEntity bre,
            UpdateBaseResponseEntity ubre)
            throws UnsupportedEncodingException, ClientProtocolException, IOException {
        // doUpdate is the only target here that sends through HttpHelper2.post, which is why this
        // overload is the only one without URISyntaxException in its throws clause.
        doUpdate(accesstoken, bre, ubre);
    }

    public static void sendRequest(String accesstoken, BaseRequestJsonEntity bre,
            SearchBaseResponseEntity sbrp)
            throws UnsupportedEncodingException, ClientProtocolException, URISyntaxException,
            IOException {
        doSearch(accesstoken, bre, sbrp);
    }

    public static void sendRequest(String accesstoken, BaseRequestJsonEntity bre,
            ContactDetailResponseEntity responseEntity)
            throws UnsupportedEncodingException, ClientProtocolException, URISyntaxException,
            IOException {
        fetchContactDetail(accesstoken, bre, responseEntity);
    }

    public static void sendRequest(String accesstoken, GuideRequestEntity bre,
            GuideResponseEntity responseEntity)
            throws UnsupportedEncodingException, ClientProtocolException, URISyntaxException,
            IOException {
        // This overload takes a GuideRequestEntity directly. fetchGuide does not send that
        // entity's JSON; it always sends "{}" as data.
        fetchGuide(accesstoken, bre, responseEntity);
    }

    public static void sendRequest(String accesstoken, BaseRequestJsonEntity bre,
            FeedDetailResponseEntity responseEntity)
            throws UnsupportedEncodingException, ClientProtocolException, URISyntaxException,
            IOException {
        fetchFeedDetail(accesstoken, bre, responseEntity);
    }

    public static void sendRequest(String accesstoken, BaseRequestJsonEntity bre,
            VoipStatusResponseEntity responseEntity)
            throws UnsupportedEncodingException, ClientProtocolException, URISyntaxException,
            IOException {
        fetchVoipStatus(accesstoken, bre, responseEntity);
    }

    public static void doSync(String accesstoken, BaseRequestJsonEntity bre,
            SyncBaseResponseEntity sbre)
            throws UnsupportedEncodingException, ClientProtocolException,
            URISyntaxException,
            IOException {
        // Every request goes to the URI the request entity reports about itself, so the entity's
        // class fixes both the endpoint and, below, the parser.
        String uri = bre.getBaseUri();
        log("uri:" + uri);
        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("accesstoken", accesstoken));
        postParams.add(new BasicNameValuePair("data", bre.toJson()));
        // The send happens before the try block. If it throws, there is no response to release,
        // the finally block does not run, and the exception goes to the caller.
        HttpResponse resp = HttpHelper2.get(uri, postParams);
        try {
            int respStatus = resp.getStatusLine().getStatusCode();
            log("respStatus:" + respStatus);
            if (respStatus == 200) {
                // resutCode becomes 1 on any HTTP 200, before the body is read or parsed. A reply
                // that later fails to parse still has resutCode 1, while a non-200 reply leaves
                // resutCode untouched.
                sbre.resutCode = 1;
                // EntityUtils.toString reads the whole body into memory. It uses the charset
                // declared by the entity and falls back to UTF-8 only when none is declared.
                String json = EntityUtils.toString(resp.getEntity(), "UTF-8");
                log("response json:" + json);
                // The first instanceof that matches wins, and each branch creates a fresh parser
                // that fills sbre itself. If no branch matches, the body is read and logged, but
                // sbre gets nothing beyond resutCode.
                if (bre instanceof SyncFolderRequestEntity) {
                    SyncFolderParser sfp = new SyncFolderParser();
                    sfp.parse(json, sbre);
                } else if (bre instanceof SyncMailRequestEntity) {
                    SyncMailParser smp = new SyncMailParser();
                    smp.parse(json, sbre);
                } else if (bre instanceof LoadMoreChatsRequestEntity) {
                    LoadMoreChatParser chatParser = new LoadMoreChatParser();
                    chatParser.parse(json, sbre);
                } else if (bre instanceof LoadNoticeReplyRequestEntity) {
                    LoadNoticeReplyParser loadNoticeParser = new LoadNoticeReplyParser();
                    loadNoticeParser.parse(json, sbre);
                } else if (bre instanceof LoadMoreMailsRequestEntity) {
                    LoadMoreMailParser smp = new LoadMoreMailParser();
                    smp.parse(json, sbre);
                } else if (bre instanceof SyncChatRequestEntity) {
                    SyncChatParser syncChatParser = new SyncChatParser();
                    syncChatParser.parse(json, sbre);
                } else if (bre instanceof SyncNoticeRequestEntity) {
                    SyncNoticeParser syncNoticeParser = new SyncNoticeParser();
                    syncNoticeParser.parse(json, sbre);
                } else if (bre instanceof SyncFeedRequestEntity) {
                    SyncFeedParser syncFeedParser = new SyncFeedParser();
                    syncFeedParser.parse(json, sbre);
                } else if (bre instanceof SyncGroupSpaceRequestEntity) {
                    SyncGroupSpaceParser syncGroupSpaceParser = new SyncGroupSpaceParser();
                    syncGroupSpaceParser.parse(json, sbre);
                } else if (bre instanceof SyncAlbumFolderRequestEntity) {
                    SyncAlbumFolderParser syncAlbumFolderParser = new SyncAlbumFolderParser();
                    syncAlbumFolderParser.parse(json, sbre);
                } else if (bre instanceof SyncServiceRequestEntity) {
                    new SyncServiceParser().parse(json, sbre);
                } else if (bre instanceof SyncContactRequestEntity) {
                    // 如果是同步的联系人
                    SyncContactParser syncContactParser = SyncContactParser.toObject(json);
                    // Unlike the other branches, contacts are turned into an object tree, and this
                    // method copies the values across. If toObject returns null or the data is
                    // absent, this branch leaves sbre as it was.
                    if (syncContactParser != null && syncContactParser.getData() != null) {
                        List<ContactItems> contactItemsesList = syncContactParser.getData().getFolders();
                        // Each non-null folder overwrites syncKey and more. With folders A then B,
                        // sbre ends up with B's sync key and more flag.
                        for (ContactItems contactItems : contactItemsesList) {
                            if (contactItems != null) {
                                sbre.syncKey = contactItems.getSyncKey();
                                sbre.more = contactItems.isMore();
                                // Status 1 is set only inside a non-null folder, so an empty
                                // folder list leaves status at whatever value it had before.
                                sbre.status = 1;
                                List<ContactItem> contactItemList = contactItems.getItems();
                                if (contactItemList != null) {
                                    // Items from every folder accumulate in the same three lists
                                    // on sbre. An item whose action is anything other than 1, 2 or
                                    // 3 is not added to any list.
                                    for (ContactItem contactItem : contactItemList) {
                                        // 新增联系人
                                        if (contactItem.action == 1) {
                                            if (sbre != null) {
                                                sbre.addAddedItem(contactItem);
                                            }
                                        }
                                        // 編輯联系人
                                        else if (contactItem.action == 2) {
                                            if (sbre != null) {
                                                sbre.addChangedItem(contactItem);
                                            }
                                        }
                                        // 刪除联系人
                                        else if (contactItem.action == 3 && sbre != null) {
                                            sbre.addDeletedItem(contactItem);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Every non-200 HTTP code is reduced to status 11 here; the specific code is kept
                // only in the log.
                sbre.status = 11;
            }
        } finally {
            // Runs even when a parser throws, so the entity is released whether or not parsing
            // succeeds.
            consumeResponse(resp);
        }
    }
    
    /**
     * Accepts a null response or a response without an entity, and does nothing for them. An
     * IOException raised while consuming is swallowed, so a failed release never replaces the
     * caller's result or the exception already in flight.
     */
    public static void consumeResponse(HttpResponse resp) {
        if (resp != null && resp.getEntity() != null) {
            try {
                resp.getEntity().consumeContent();
            } catch (IOException ignored) {
            }
        }
    }
    
    /**
     * Like doSync, but it posts instead of calling get. Most branches use a three-argument parse
     * that also receives the request entity. HTTP 421 and 422 are kept apart from other failures:
     * both map to status 6, everything else non-200 to 11.
     */
    public static void doUpdate(String accesstoken, BaseRequestJsonEntity bre,
            UpdateBaseResponseEntity ubre)
            throws UnsupportedEncodingException, ClientProtocolException,
            IOException {
        String uri = bre.getBaseUri();
        log("uri:" + uri);
        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("accesstoken", accesstoken));
        postParams.add(new BasicNameValuePair("data", bre.toJson()));
        HttpResponse resp = HttpHelper2.post(uri, postParams);
        try {
            int respStatus = resp.getStatusLine().getStatusCode();
            log("respStatus:" + respStatus);
            if (respStatus == 200) {
                String json = EntityUtils.toString(resp.getEntity(), "UTF-8");
                log("response json:" + json);
                if (bre instanceof UpdateMailRequestEntity) {
                    UpdateMailParser theParser = new UpdateMailParser();
                    // No status is set in this method before parsing, so for mail, folder, album,
                    // calendar and album-delete updates, status on a 200 reply comes entirely from
                    // the parser.
                    theParser.parse(json, bre, ubre);
                } else if (bre instanceof UpdateFolderRequestEntity) {
                    UpdateFolderParser theParser = new UpdateFolderParser();
                    theParser.parse(json, bre, ubre);
                } else if (bre instanceof UpdateAlbumRequestEntity) {
                    UpdateAlbumParser theParser = new UpdateAlbumParser();
                    theParser.parse(json, bre, ubre);
                } else if (bre instanceof UpdateContactRequestEntity) {
                    // Status 1 is set before parsing. A 200 reply whose body fails to parse
                    // therefore still reports status 1, with empty succeeded and failed lists.
                    ubre.status = 1;
                    // 聯系人更新
                    UpdateContactParser p = UpdateContactParser.toObject(json);
                    if (p != null && p.getData() != null) {
                        List<UpdateContactItem> items = p.getData().getContacts();
                        if (items != null && items.size() > 0) {
                            // Each item is stamped with its 0-based position in the response list;
                            // the third item gets update index 2.
                            int i = 0;
                            for (UpdateContactItem item : items) {
                                item.setUpdateIndex(i++);
                                // Only a per-item resultCode of exactly 200 counts as success. Any
                                // other code, for example 404 or 500, puts the item in the failed
                                // list.
                                if (item.getResultCode() == 200) {
                                    ubre.addSucceededUpdateItem(item);
                                } else {
                                    ubre.addFailedUpdateItem(item);
                                }
                            }
                        }
                    }
                }
                else if(bre instanceof UpdateCalendarRequestEntity){//日历更新
                	UpdateCalendarParser p = new UpdateCalendarParser();
                	p.parse(json, bre, ubre);
                }else if (bre instanceof DeleteAlbumRequestEntity) {
                    new DeleteAlbumParser().parse(json, bre, ubre);
                }
            } else if (respStatus == 421 || respStatus == 422) {
                // Status 6 is in the set that isRetryStatus reports as retryable, unlike 11 below.
                ubre.status = 6;
            } else {
                ubre.status = 11;
            }
        } finally {
            consumeResponse(resp);
        }
    }
    
    /**
     * Only SearchContactRequestEntity has a branch. Status 1 depends on the resultCode inside the
     * body, not only on the HTTP code. A 200 reply whose resultCode is not 200 leaves status
     * unchanged rather than setting 11.
     */
    public static void doSearch(String accesstoken, BaseRequestJsonEntity bre, SearchBaseResponseEntity sbrp)
            throws UnsupportedEncodingException, ClientProtocolException, URISyntaxException,
            IOException {
        String uri = bre.getBaseUri();
        log("uri:" + uri);
        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("accesstoken", accesstoken));
        postParams.add(new BasicNameValuePair("data", bre.toJson()));
        HttpResponse resp = HttpHelper2.get(uri, postParams);
        try {
            int respStatus = resp.getStatusLine().getStatusCode();
            log("respStatus:" + respStatus);
            if (respStatus == 200) {
                String json = EntityUtils.toString(resp.getEntity(), "UTF-8");
                log("response json:" + json);
                if (bre instanceof SearchContactRequestEntity) {
                    SearchContactParser parser = SearchContactParser.toObject(json);
                    if (parser != null && parser.getResultCode() == 200) {
                        sbrp.setStatus(1);
                        if (parser != null && parser.getData() != null) {
                            List<SearchContactItem> searchContactRsponseItemList = parser.getData().getContactList();
                            if (searchContactRsponseItemList != null) {
                                // Search items are appended in response order. A null contact list
                                // adds nothing, while status stays 1.
                                for (SearchContactItem searchContactRsponseItem : searchContactRsponseItemList) {
                                    sbrp.addSearchItem(searchContactRsponseItem);
                                }
                            }
                        }
                    }
                }
            } else {
                sbrp.status = 11;
            }
        } finally {
            consumeResponse(resp);
        }
    }
    
    /**
     * Creates and returns its own response entity instead of filling one passed in. The URI is not
     * logged here, only the HTTP code and the body.
     */
    public static MailDetailReponseEntity fetchMailDetail(String accesstoken,
            MailDetailRequestEntity mailDetailRequestEntity)
            throws UnsupportedEncodingException, ClientProtocolException,
            URISyntaxException, IOException {
        MailDetailReponseEntity detailResp = new MailDetailReponseEntity();
        String uri = mailDetailRequestEntity.getBaseUri();
        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("accesstoken", accesstoken));
        postParams.add(new BasicNameValuePair("data", mailDetailRequestEntity
                .toJson()));
        HttpResponse resp = HttpHelper2.get(uri, postParams);
        try {
            int respStatus = resp.getStatusLine().getStatusCode();
            log("respStatus:" + respStatus);
            if (respStatus == 200) {
                String json = EntityUtils.toString(resp.getEntity(), "UTF-8");
                log("response json:" + json);
                MailDetailParser mailDetailParser = MailDetailParser.toObject(json);
                // The body's resultCode decides the outcome. 200 gives status 1 and copies the
                // mail data; 1202 gives status 3; any other code, or a body that does not parse,
                // gives 12. A non-200 HTTP code gives 11.
                if (mailDetailParser != null && mailDetailParser.getResultCode() == 200) {
                    detailResp.setStatus(1);
                    detailResp.mail = mailDetailParser.getData();
                } else if (mailDetailParser != null && mailDetailParser.getResultCode() == 1202) {
                    detailResp.setStatus(3);
                } else {
                    detailResp.setStatus(12);
                }
            } else {
                detailResp.setStatus(11);
            }
        } finally {
            consumeResponse(resp);
        }
        return detailResp;
    }
    
    /**
     * 获得联系人详细信息
     * 
     * @param accesstoken
     * @throws UnsupportedEncodingException
     * @throws ClientProtocolException
     * @throws URISyntaxException
     * @throws IOException
     */
    public static void fetchContactDetail(String accesstoken,
            BaseRequestJsonEntity bre, ContactDetailResponseEntity responseEntity)
            throws UnsupportedEncodingException, ClientProtocolException,
            URISyntaxException, IOException {
        String uri = bre.getBaseUri();
        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("accesstoken", accesstoken));
        postParams.add(new BasicNameValuePair("data", bre.toJson()));
        HttpResponse resp = HttpHelper2.get(uri, postParams);
        try {
            int respStatus = resp.getStatusLine().getStatusCode();
            log("respStatus:" + respStatus);
            if (respStatus == 200) {
                String json = EntityUtils.toString(resp.getEntity(), "UTF-8");
                Log.d(TAG, "response json:" + json);
                // If bre is some other request type, a 200 reply is read and logged, but
                // responseEntity is left untouched.
                if (bre instanceof ContactDetailRequestEntity) {
                    ContactDetailParser cbp = ContactDetailParser.toObject(json);
                    // A resultCode other than 200 sets no status at all, so the caller cannot tell
                    // it apart from a reply that was never processed.
                    if (cbp != null && cbp.getResultCode() == 200) {
                        responseEntity.setStatus(1);
                        if (cbp != null && cbp.getData() != null) {
                            // Only the company contact part of the returned data is copied into
                            // the response entity.
                            responseEntity.setCompanyInfo(cbp.getData().getCompanyContact());
                        }
                    }
                }
            } else {
                responseEntity.status = 11;
            }
        } finally {
            consumeResponse(resp);
        }
    }
    
    /**
     * 获得引导项
     * 
     * @param accesstoken
     * @param guideRequestEntity
     * @param responseEntity
     * @throws UnsupportedEncodingException
     * @throws ClientProtocolException
     * @throws URISyntaxException
     * @throws IOException
     */
    public static void fetchGuide(String accesstoken,
            GuideRequestEntity guideRequestEntity,
            GuideResponseEntity responseEntity)
            throws UnsupportedEncodingException, ClientProtocolException, URISyntaxException,
            IOException {
        String uri = guideRequestEntity.getBaseUri();
        log("uri:" + uri);
        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("accesstoken", accesstoken));
        // The request entity's own JSON is ignored; the data field is always the literal empty
        // JSON object.
        postParams.add(new BasicNameValuePair("data", "{}"));
        HttpResponse resp = HttpHelper2.get(uri, postParams);
        try {
            int respStatus = resp.getStatusLine().getStatusCode();
            log("respStatus:" + respStatus);
            if (respStatus == 200) {
                String json = EntityUtils.toString(resp.getEntity(), "UTF-8");
                log("response json:" + json);
                if (guideRequestEntity instanceof GuideRequestEntity) {
                    GuideParser guideParser = GuideParser.toObject(json);
                    if (guideParser != null && guideParser.getResultCode() == 200) {
                        responseEntity.setStatus(1);
                        if (guideParser != null && guideParser.getData() != null) {
                            responseEntity.setGuideItems(guideParser.getData().getItems());
                        }
                    }
                }
            } else {
                responseEntity.status = 11;
            }
        } catch (Exception e) {
            LogUtil.log(TAG, "SyncApiHelper getGuide error = " + e.toString());
        } finally {
            consumeResponse(resp);
        }
    }
    
    /**
     * 获得简报详情
     * 
     * @param accesstoken
     * @param bre
     * @param responseEntity
     * @throws UnsupportedEncodingException
     * @throws ClientProtocolException
     * @throws URISyntaxException
     * @throws IOException
     */
    public static void fetchFeedDetail(String accesstoken,
            BaseRequestJsonEntity bre, FeedDetailResponseEntity responseEntity)
            throws UnsupportedEncodingException, ClientProtocolException, URISyntaxException,
            IOException {
        String uri = bre.getBaseUri();
        log("uri:" + uri);
        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("accesstoken", accesstoken));
        postParams.add(new BasicNameValuePair("data", bre.toJson()));
        HttpResponse resp = HttpHelper2.get(uri, postParams);
        try {
            int respStatus = resp.getStatusLine().getStatusCode();
            log("respStatus:" + respStatus);
            if (respStatus == 200) {
                String json = EntityUtils.toString(resp.getEntity(), "UTF-8");
                log("response json:" + json);
                if (bre instanceof FeedDetailRequestEntity) {
                    FeedDetailParser feedDetailParser = FeedDetailParser.toObject(json);
                    // Status 1 requires resultCode 200 in the body. Any other resultCode leaves
                    // status unset, and only the description field of the parsed data is copied.
                    if (feedDetailParser != null && feedDetailParser.getResultCode() == 200) {
                        responseEntity.setStatus(1);
                        if (feedDetailParser != null && feedDetailParser.getData() != null) {
                            responseEntity.setDesc(feedDetailParser.getData().getDesc());
                        }
                    }
                }
            } else {
                responseEntity.status = 11;
            }
        } finally {
            consumeResponse(resp);
        }
    }
    
    /**
     * 获得voip状态
     * 
     * @param accesstoken
     * @param bre
     * @param responseEntity
     * @throws UnsupportedEncodingException
     * @throws ClientProtocolException
     * @throws URISyntaxException
     * @throws IOException
     */
    public static void fetchVoipStatus(String accesstoken,
            BaseRequestJsonEntity bre, VoipStatusResponseEntity responseEntity)
            throws UnsupportedEncodingException, ClientProtocolException, URISyntaxException,
            IOException {
        String uri = bre.getBaseUri();
        log("uri:" + uri);
        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("accesstoken", accesstoken));
        postParams.add(new BasicNameValuePair("data", bre.toJson()));
        HttpResponse resp = HttpHelper2.get(uri, postParams);
        try {
            int respStatus = resp.getStatusLine().getStatusCode();
            log("respStatus:" + respStatus);
            if (respStatus == 200) {
                String json = EntityUtils.toString(resp.getEntity(), "UTF-8");
                log("response json:" + json);
                if (bre instanceof VoipStatusRequestEntity) {
                    VoipStatusParser voipParser = VoipStatusParser.toObject(json);
                    // Same pattern as the other fetch methods. On resultCode 200 only the status
                    // value from the parsed data is copied, and a missing data block leaves it
                    // unset while status is still 1.
                    if (voipParser != null && voipParser.getResultCode() == 200) {
                        responseEntity.setStatus(1);
                        if (voipParser != null && voipParser.getData() != null) {
                            responseEntity.setVoipStatus(voipParser.getData().getStatus());
                        }
                    }
                }
            } else {
                responseEntity.status = 11;
            }
        } finally {
            consumeResponse(resp);
        }
    }
    
    /**
     * 下载用户头像
     * 
     * @param accesstoken
     * @param bre
     * @param eTag
     * @param adre
     * @throws UnsupportedEncodingException
     * @throws ClientProtocolException
     * @throws URISyntaxException
     * @throws IOException
     */
    public static void downloadAvatar(String accesstoken,
            BaseRequestJsonEntity bre, String eTag, AvatarDownloadResponseEntity adre)
            throws UnsupportedEncodingException, ClientProtocolException, URISyntaxException,
            IOException {
        // A conditional download. The request is posted with the usual form fields plus optional
        // headers, and the outcome is reported through status 1, 4 or 5. The failure code here is
        // 5 rather than the 11 used by most methods in this class.
        String uri = bre.getBaseUri();
        log("uri:" + uri);
        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("accesstoken", accesstoken));
        postParams.add(new BasicNameValuePair("data", bre.toJson()));
        List<NameValuePair> headerParams = new ArrayList<NameValuePair>();
        // TextUtils.isEmpty is true for both null and "", so in either case no If-None-Match
        // header is sent and the server is asked for the image unconditionally.
        if (!TextUtils.isEmpty(eTag)) {
            headerParams.add(new BasicNameValuePair("If-None-Match", eTag));
        }
        HttpResponse resp =
                HttpHelper2.post(uri, postParams, headerParams, true);
        try {
            int respStatus = resp.getStatusLine().getStatusCode();
            log("respStatus:" + respStatus);
            // Only the first ETag header is used if the server sends several. The header is read
            // before the status check, but it is applied only on a 200.
            Header[] headers = resp.getHeaders("ETag");
            if (respStatus == 200) {
                // Status 1 is set on any 200, even when bre is not an AvatarDownloadRequestEntity
                // and therefore no ETag or bytes are stored.
                adre.setStatus(1);
                if (bre instanceof AvatarDownloadRequestEntity) {
                    if (headers != null && headers.length > 0) {
                        String value = headers[0].getValue();
                        adre.seteTag(value);
                    }
                    // The whole image is read into memory as a byte array before the finally block
                    // releases the response.
                    adre.setBytes(EntityUtils.toByteArray(resp.getEntity()));
                }
            } else if (respStatus == 304) {
                // 304 is the standard HTTP not-modified reply to an If-None-Match request; it
                // becomes status 4 and no bytes are set.
                adre.setStatus(4);
            } else {
                adre.setStatus(5);
            }
        } finally {
            consumeResponse(resp);
        }
    }
    
    /**
     * 上传用户头像
     * 
     * @param accesstoken
     * @param baseReq
     * @param file
     * @param resp
     * @throws UnsupportedEncodingException
     * @throws ClientProtocolException
     * @throws IOException
     */
    public static void uploadAvatar(String accesstoken,
            BaseRequestJsonEntity baseReq, File file, AvatarUploadResponseEntity resp)
            throws UnsupportedEncodingException, ClientProtocolException, IOException {
        // Posts the form fields plus the file as a multipart part named "avatar". Non-200 replies,
        // and bodies whose resultCode is not 200, leave the response entity's status unchanged,
        // because this method writes no failure code.
        String uri = baseReq.getBaseUri();
        log("uri:" + uri);
        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("accesstoken", accesstoken));
        postParams.add(new BasicNameValuePair("data", baseReq.toJson()));
        ConcurrentHashMap<String, UploadFile> files = new ConcurrentHashMap<String, UploadFile>();
        // new FileInputStream throws FileNotFoundException, an IOException, before any request is
        // made if the file cannot be opened. The stream is handed to UploadFile, and this method
        // never closes it itself.
        files.put("avatar", new UploadFile(new FileInputStream(file), file.getName(), null));
        HttpResponse httpResp = HttpHelper2.post(uri, postParams, files);
        try {
            int respStatus = httpResp.getStatusLine().getStatusCode();
            log("respStatus:" + respStatus);
            if (respStatus == 200) {
                String json = EntityUtils.toString(httpResp.getEntity(), "UTF-8");
                Log.d(TAG, "response json:" + json);
                if (baseReq instanceof AvatarUploadRequestEntity) {
                    AvatarUploadParser aup = AvatarUploadParser.toObject(json);
                    if (aup != null && aup.getResultCode() == 200) {
                        resp.setStatus(1);
                        if (aup.getData() != null) {
                            // The file id returned by the server is copied only when the data
                            // block is present; status 1 is set either way once resultCode is 200.
                            resp.setFileId(aup.getData().getFileId());
                        }
                    }
                }
            }
        } finally {
            consumeResponse(httpResp);
        }
    }
    
    // 上传附件
    public static void uploadAttachment(String accesstoken, File file,
            UploadAttachmentRequestEntity bre,
            MyMultipartEntity.ProgressListener progressListener,
            UploadAttachmentResponseEntity uare)
            throws ClientProtocolException, IOException {
        // Streams the file through MyMultipartEntity, so the optional listener can follow the
        // upload. Only the attachment part and the token are sent; bre contributes nothing but its
        // URI, and its JSON is not sent.
        MyMultipartEntity multipartEntity = new MyMultipartEntity();
        if (progressListener != null) {
            multipartEntity.setProgressListener(progressListener);
        }
        HttpResponse resp = null;
        try {
            // StringBody's constructor can throw UnsupportedEncodingException. That case is caught
            // below, printed, and the method returns normally with uare unchanged.
            multipartEntity.addPart("attachment", new FileBody(file));
            multipartEntity.addPart("accesstoken", new StringBody(accesstoken));
            resp = HttpHelper2.post(bre.getBaseUri(), multipartEntity);
            int respStatus = resp.getStatusLine().getStatusCode();
            log("respStatus:" + respStatus);
            if (respStatus == 200) {
                String json = EntityUtils.toString(resp.getEntity(), "UTF-8");
                log("response json:" + json);
                UploadAttachmentParser br = UploadAttachmentParser.toObject(json);
                if (br != null && br.getResultCode() == 200) {
                    uare.setStatus(1);
                    if (br.getData() != null) {
                        // tempLocation is the only field taken from the parsed data; it stays
                        // unset if the data block is missing.
                        uare.tempLocation = br.getData().getTempLocation();
                    }
                }
            } else {
                uare.status = 11;
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (ClientProtocolException e) {
            // Protocol and I/O failures are rethrown to the caller, and the finally block still
            // releases any response already received.
            throw e;
        } catch (IOException e) {
            throw e;
        } finally {
            // resp is still null when the failure came before or during the post, so there is
            // nothing to release.
            if (resp != null) {
                consumeResponse(resp);
            }
        }
    }
    
    public static DownloadAttachmentResponseEntity downloadAttachment(
            String accesstoken, DownloadAttachmentRequestEntity bre)
            throws UnsupportedEncodingException, ClientProtocolException,
            IOException {
        // Builds and returns a fresh entity. HTTP codes map as follows: 200 to 1, 1202 to 3, 421
        // or 422 to 7, 434 to 13, and anything else to 11.
        DownloadAttachmentResponseEntity dare = new DownloadAttachmentResponseEntity();
        String uri = bre.getBaseUri();
        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("accesstoken", accesstoken));
        postParams.add(new BasicNameValuePair("data", bre.toJson()));
        try {
            HttpResponse resp = HttpHelper2.get(uri, postParams);
            int respStatus = resp.getStatusLine().getStatusCode();
            log("respStatus:" + respStatus);
            if (respStatus == 200) {
                dare.status = 1;
                // The live response is handed to the result without being consumed, because the
                // caller still has to read the attachment body from it. This method therefore
                // does not release that connection itself; whoever holds the returned entity owns
                // that stream.
                dare.setResponse(resp);
            } else if (respStatus == 1202) {
                dare.status = 3;
            } else if (respStatus == 422 || respStatus == 421) {
                dare.status = 7;
            } else if (respStatus == 434) {
                dare.status = 13;
            } else {
                dare.status = 11;
            }
            // There is no finally block, so each non-200 response is released here, while a 200
            // response stays open inside dare.
            if (respStatus != 200) {
                consumeResponse(resp);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return dare;
    }
    
    public static VoiceTransResponseEntity transcribeVoice(String accesstoken,
            DownloadAttachmentRequestEntity bre)
            throws UnsupportedEncodingException, ClientProtocolException,
            IOException {
        VoiceTransResponseEntity vare = new VoiceTransResponseEntity();
        // Same request as downloadAttachment, sent to the request's base URI with "/word"
        // appended: base URI X becomes X + "/word".
        String uri = bre.getBaseUri() + "/word";
        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("accesstoken", accesstoken));
        postParams.add(new BasicNameValuePair("data", bre.toJson()));
        try {
            HttpResponse resp = HttpHelper2.get(uri, postParams);
            int respStatus = resp.getStatusLine().getStatusCode();
            log("respStatus:" + respStatus);
            if (respStatus == 200) {
                vare.status = 1;
                // The caller reads and releases this response; this method releases only the
                // non-200 ones, just below. The status mapping is the same as in
                // downloadAttachment.
                vare.setResponse(resp);
            } else if (respStatus == 1202) {
                vare.status = 3;
            } else if (respStatus == 422 || respStatus == 421) {
                vare.status = 7;
            } else if (respStatus == 434) {
                vare.status = 13;
            } else {
                vare.status = 11;
            }
            if (respStatus != 200) {
                consumeResponse(resp);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return vare;
    }
    
    /**
     * 是否可稍后重试的状态码
     */
    public static boolean isRetryStatus(int status) {
        // True for 2, 4, 5, 6, 12, 30 and 31. Going by the values this class sets, an avatar 304
        // (4), an avatar failure (5), an update HTTP 421 or 422 (6) and a mail-detail parse miss
        // (12) count as retryable, while the common non-200 status 11 does not.
        if (status == 2
                || status == 2
                || status == 4
                || status == 5
                || status == 6
                || status == 12
                || status == 30
                || status == 31) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * 是否被拒绝的状态码
     * 
     * @param status
     * @return
     */
    public static boolean isDeniedStatus(int status) {
        // This class never assigns 9, 14, 15 or 16 itself.
        return status == 9 || status == 14 || status == 15 || status == 16;
    }
    
    /**
     * 是否失败的状态码
     * 
     * @param status
     * @return
     */
    public static boolean isFailureStatus(int status) {
        // 13 is what downloadAttachment and transcribeVoice set for HTTP 434; 8 is never assigned
        // in this class.
        return status == 8 || status == 13;
    }
}
