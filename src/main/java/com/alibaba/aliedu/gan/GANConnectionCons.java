/*
 * Shared constants for the GAN client: request field names, the app identity sent with each call,
 * timeout values and the endpoint URLs, which GanApiClient pulls in through a static import. Each
 * URL is a host from ApiUrls joined to one of the paths declared here.
 */
package com.alibaba.aliedu.gan;

import com.alibaba.aliedu.connect.ApiUrls;

public interface GANConnectionCons {
    int ONE_SECOND_MS = 1000;
    /**
     * 20 * 1000 = 20000 ms; READ_TIMEOUT_MS below works out the same way to 30000 ms.
     */
    int CONNECT_TIMEOUT_MS = 20 * ONE_SECOND_MS;
    int READ_TIMEOUT_MS = 30 * ONE_SECOND_MS;

    /**
     * Form field that carries the JSON body of every GAN request.
     */
    String KEY_DATA = "data";

    String KEY_APP_NAME = "appname";
    /**
     * appversion is the key inside the version-check JSON, while appver below is a form parameter
     * sent with login and token refresh.
     */
    String KEY_APP_VERSION = "appversion";
    String KEY_APP_KEY = "appkey";
    String KEY_APP_VER = "appver";
    String KEY_ACCESS_TOKEN = "accesstoken";
    String KEY_CONTENT = "content";
    String APP_NAME_ANDROID = "alimail_android";
    String APP_KEY_ANDROID = "YOUR_APP_KEY";
    String APP_VERSION_VALUE = "1";
    String KEY_SESSION_ID = "sessionid";

    /**
     * 返回码
     */
    int RESULT_CODE_OK = 200;

    /**
     * 发送字段
     */
    String KEY_ACCOUNT = "account";
    String KEY_PASSWORD = "password";
    String KEY_DEVICE_ID = "deviceId";
    String KEY_OS = "os";
    String KEY_DEVICE_MODEL = "deviceModel";
    String KEY_NETWORK_OPERATOR = "networkOperator";
    String KEY_NETWORK_TYPE = "networkType";
    String KEY_DEVICE_CODE = "deviceCode";
    String KEY_REFRESH_TOKEN = "refreshToken";
    String KEY_PREV_DEVICE_CODE = "prevDeviceCode";
    String KEY_LANGUAGE = "language";

    String DEBUG_HOST = "http://10.230.226.140";
    String DEBUG_AUTH_PORT = "8001";
    String DEBUG_API_PORT = "8888";

    String AUTH_HOST = "https://auth.example";
    String API_HOST = "https://api.example";

    /** 订阅测试环境 **/
    String DEBUG_SUBSCRIBE_URL = "http://10.230.226.140:9999";


    /**
     * Paths are appended to a host with no separator of their own, so each must start with a
     * slash.
     */
    String LOGIN_PATH = "/v1/system/login";
    String SYNC_PATH = "/v1/system/sync";
    String UPDATE_PATH = "/v1/system/update";
    String FEEDBACK_PATH = "/v1/system/feedback";
    String APP_VER_PATH = "/v1/system/appver";
    String REFRESH_TOKEN_PATH = "/v1/system/refreshtoken";
    String SUBSCRIBE_PATH = "/subscribe";

    boolean useTestServer = ApiUrls.IS_DEV_ENV;

    // The hosts are those of ApiUrls' current environment (or the "aliedu.server" setting), read
    // once, when GAN first runs; the test environment's hosts there are the DEBUG ones above.
    String LOGIN_URL = ApiUrls.getAuthHost() + LOGIN_PATH;
    String API_BASE_URL = ApiUrls.getApiHost();
    String SYNC_URL = ApiUrls.getApiHost() + SYNC_PATH;
    String UPDATE_URL = ApiUrls.getApiHost() + UPDATE_PATH;
    String FEEDBACK_URL = ApiUrls.getApiHost() + FEEDBACK_PATH;
    String APP_VER_URL = ApiUrls.getApiHost() + APP_VER_PATH;
    String REFRESH_TOKEN_URL = ApiUrls.getAuthHost() + REFRESH_TOKEN_PATH;
    String SUBSCRIBE_URL = ApiUrls.getPushHost() + SUBSCRIBE_PATH;

}
