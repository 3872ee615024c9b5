/*
 * Builds the full URLs of the sync API, each getter joining one of four hosts from ApiUrls (api,
 * auth, content or push) to one path constant. The host is fetched on each call and never stored
 * here, so whatever ApiUrls returns at that moment is what the URL uses.
 */
package com.alibaba.aliedu.push.syncapi.config;

import com.alibaba.aliedu.connect.ApiUrls;

/**
 * Endpoints of the sync API. The hosts come from ApiUrls, so the system property "aliedu.server"
 * (one base URL) and the environment switch apply here too. Subclassed by
 * push.protocol.SyncProtocolConstants, so it stays non-final.
 *
 * Paths:
 *   api     /v1/items/sync, /v1/items/update, /v1/items/detail, /v1/items/search,
 *           /v1/folders/sync, /v1/service/sync, /v1/system/guide, /v1/publicaccount/detail,
 *           /v1/contact/detail, /v1/voip/status
 *   auth    /v1/system/login, /v1/system/refreshtoken
 *   content /v1/attachment (voice to text: /v1/attachment/word), /v1/avatar, /v1/avatar4other
 *   push    /v1/ping
 */
public class ApiEndpoints {

    /**
     * Every path starts with a slash and is appended as it is, so a host that ends with a slash
     * yields a double slash in the URL.
     */
    public static final String PATH_ITEMS_SYNC = "/v1/items/sync";
    public static final String PATH_ITEMS_UPDATE = "/v1/items/update";
    public static final String PATH_MAIL_DETAIL = "/v1/items/detail";
    public static final String PATH_SEARCH = "/v1/items/search";
    public static final String PATH_FOLDERS_SYNC = "/v1/folders/sync";
    public static final String PATH_SERVICE_SYNC = "/v1/service/sync";
    public static final String PATH_GUIDE = "/v1/system/guide";
    public static final String PATH_PUBLIC_ACCOUNT_DETAIL = "/v1/publicaccount/detail";
    public static final String PATH_COMPANY_CONTACT = "/v1/contact/detail";
    public static final String PATH_VOIP_STATUS = "/v1/voip/status";
    public static final String PATH_LOGIN = "/v1/system/login";
    public static final String PATH_REFRESH_TOKEN = "/v1/system/refreshtoken";
    public static final String PATH_ATTACHMENT = "/v1/attachment";
    public static final String PATH_AVATAR = "/v1/avatar";
    public static final String PATH_AVATAR_OTHER = "/v1/avatar4other";
    public static final String PATH_PING = "/v1/ping";

    /**
     * This and the nine getters after it all use the api host, so a change to getApiHost moves all
     * ten endpoints together.
     */
    public static String getItemsSyncUrl() {
        return ApiUrls.getApiHost() + PATH_ITEMS_SYNC;
    }

    public static String getItemsUpdateUrl() {
        return ApiUrls.getApiHost() + PATH_ITEMS_UPDATE;
    }

    public static String getMailDetailUrl() {
        return ApiUrls.getApiHost() + PATH_MAIL_DETAIL;
    }

    public static String getSearchUrl() {
        return ApiUrls.getApiHost() + PATH_SEARCH;
    }

    public static String getFoldersSyncUrl() {
        return ApiUrls.getApiHost() + PATH_FOLDERS_SYNC;
    }

    /**
     * The same concatenation as the others; the name's "BaseUri" changes nothing in how the string
     * is built.
     */
    public static String getServiceSyncBaseUri() {
        return ApiUrls.getApiHost() + PATH_SERVICE_SYNC;
    }

    public static String getGuideUrl() {
        return ApiUrls.getApiHost() + PATH_GUIDE;
    }

    public static String getPublicAccountDetailUrl() {
        return ApiUrls.getApiHost() + PATH_PUBLIC_ACCOUNT_DETAIL;
    }

    public static String getCompanyContactUrl() {
        return ApiUrls.getApiHost() + PATH_COMPANY_CONTACT;
    }

    public static String getVoipStatusUrl() {
        return ApiUrls.getApiHost() + PATH_VOIP_STATUS;
    }

    /**
     * Login and token refresh go to the auth host, which ApiUrls resolves separately from the api
     * host, so the two may differ.
     */
    public static String getLoginUrl() {
        return ApiUrls.getAuthHost() + PATH_LOGIN;
    }

    public static String getRefreshTokenUrl() {
        return ApiUrls.getAuthHost() + PATH_REFRESH_TOKEN;
    }

    /**
     * Attachment and both avatar URLs use the content host.
     */
    public static String getAttachmentUrl() {
        return ApiUrls.getContentHost() + PATH_ATTACHMENT;
    }

    public static String getAvatarUrl() {
        return ApiUrls.getContentHost() + PATH_AVATAR;
    }

    public static String getAvatarOtherUrl() {
        return ApiUrls.getContentHost() + PATH_AVATAR_OTHER;
    }

    /**
     * Ping is the only endpoint on the push host.
     */
    public static String getPingBaseUri() {
        return ApiUrls.getPushHost() + PATH_PING;
    }
}
