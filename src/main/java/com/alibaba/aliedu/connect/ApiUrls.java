package com.alibaba.aliedu.connect;

/**
 * Hosts and URLs of the account API (AliEduHttpUtils and the screens that call the server
 * directly). Every URL is built from the hosts of the current environment; the sync API
 * (push.syncapi.config.ApiEndpoints) takes its hosts from here as well.
 *
 * When the system property "aliedu.server" holds a base URL (e.g. http://127.0.0.1:8080), every
 * host below is that base, whatever the environment. Otherwise the environment chosen with
 * setEnvironment (Email.setEnvironment, from the login screen's switcher) gives the hosts:
 * 0 正式环境, 1 预发环境, 2 测试环境.
 *
 * Paths (all hosts are one base when "aliedu.server" is set):
 *   auth    /v1/system/login, /v1/system/refreshtoken, /v1/system/activecode,
 *           /v1/system/authactivecode, /v1/system/checkactivecode, /v1/system/initpassword,
 *           /v1/system/rolelist, /v1/system/imagecheckcode, /v1/system/accountactivecode,
 *           /v1/system/checkaccountactive
 *   api     /v1/account/activecode, /v1/account/setpassword, /v1/account/changeaccount,
 *           /v1/account/setprofile, /v1/account/profile, /v1/account/webtoken,
 *           /v1/system/appver, /v1/system/feedback, /v1/shisheng/recentcontacts,
 *           /v1/publicaccount/menu, /help/agreement.htm
 *   content /v1/attachment, /v1/thumbnail/medium
 */
public class ApiUrls {

    /** Setting that points every host at one server. */
    public static final String SERVER_PROPERTY = "aliedu.server";

    public static final String APP_KEY = "YOUR_APP_KEY";

    /** The test environment's builds switch timers and the environment switcher on. */
    public static final boolean IS_DEV_ENV = false;

    public static final boolean IS_LOG_ENABLED = false;

    public static final int ENV_RELEASE = 0;
    public static final int ENV_PRE = 1;
    public static final int ENV_TEST = 2;

    // auth, api, content, push (ping) hosts of each environment
    private static final String[][] HOSTS = {
            {"https://auth.service.example", "https://api.service.example",
                    "https://content.service.example", "https://sub.service.example"},
            {"https://pre-auth.service.example", "https://pre-api.service.example",
                    "https://pre-content.service.example", "https://pre-sub.service.example"},
            {"http://10.230.226.140:8001", "http://10.230.226.140:8888",
                    "http://10.230.226.140:8888", "http://10.230.226.140:9999"}};

    private static final int AUTH = 0;
    private static final int API = 1;
    private static final int CONTENT = 2;
    private static final int PUSH = 3;

    private static int environment = ENV_RELEASE;

    /**
     * The api host of the current environment, refreshed by setEnvironment.
     */
    public static String BASE_URL = host(API);

    public static synchronized void setEnvironment(int env) {
        if (env < ENV_RELEASE || env > ENV_TEST) {
            env = ENV_RELEASE;
        }
        environment = env;
        BASE_URL = host(API);
    }

    public static int getEnvironment() {
        return environment;
    }

    /**
     * The property is read on every call, so a server started after this class was loaded is
     * still used.
     */
    private static String host(int kind) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server != null && server.trim().length() > 0) {
            server = server.trim();
            while (server.endsWith("/")) {
                server = server.substring(0, server.length() - 1);
            }
            return server;
        }
        return HOSTS[environment][kind];
    }

    public static String getAuthHost() {
        return host(AUTH);
    }

    public static String getApiHost() {
        return host(API);
    }

    public static String getApiHostBasic() {
        return host(API);
    }

    public static String getContentHost() {
        return host(CONTENT);
    }

    public static String getPushHost() {
        return host(PUSH);
    }

    // 登录、令牌
    public static String getLoginUrl() {
        return getAuthHost() + "/v1/system/login";
    }

    public static String getRefreshTokenUrl() {
        return getAuthHost() + "/v1/system/refreshtoken";
    }

    // 激活码
    public static String getActiveCodeUrl() {
        return getAuthHost() + "/v1/system/activecode";
    }

    public static String getActiveCodeApiUrl() {
        return getApiHost() + "/v1/account/activecode";
    }

    public static String getActiveCodeAuthUrl() {
        return getAuthHost() + "/v1/system/authactivecode";
    }

    public static String getCheckActiveCodeUrl() {
        return getAuthHost() + "/v1/system/checkactivecode";
    }

    public static String getAccountActiveCodeUrl() {
        return getAuthHost() + "/v1/system/accountactivecode";
    }

    public static String getCheckAccountActiveUrl() {
        return getAuthHost() + "/v1/system/checkaccountactive";
    }

    // 密码、账号
    public static String getInitPasswordUrl() {
        return getAuthHost() + "/v1/system/initpassword";
    }

    public static String getSetPasswordUrl() {
        return getApiHost() + "/v1/account/setpassword";
    }

    public static String getChangeAccountUrl() {
        return getApiHost() + "/v1/account/changeaccount";
    }

    public static String getSetUserProfileUrl() {
        return getApiHost() + "/v1/account/setprofile";
    }

    public static String getUserProfileUrl() {
        return getApiHost() + "/v1/account/profile";
    }

    public static String getAccountRoleListUrl() {
        return getAuthHost() + "/v1/system/rolelist";
    }

    public static String getImageCheckCodeUrl() {
        return getAuthHost() + "/v1/system/imagecheckcode";
    }

    public static String getWebTokenUrl() {
        return getApiHost() + "/v1/account/webtoken";
    }

    // 系统
    public static String getAppVersionUrl() {
        return getApiHost() + "/v1/system/appver";
    }

    public static String getFeedbackUrl() {
        return getApiHost() + "/v1/system/feedback";
    }

    // 内容
    public static String getAttachmentUrl() {
        return getContentHost() + "/v1/attachment";
    }

    public static String getThumbnailMediumUrl() {
        return getContentHost() + "/v1/thumbnail/medium";
    }

    public static String getRecentContactsUrl() {
        return getApiHost() + "/v1/shisheng/recentcontacts";
    }

    public static String getPublicAccountMenuUrl() {
        return getApiHost() + "/v1/publicaccount/menu";
    }

    // 用户协议（设置 → 关于）: on the setting's server, else on the code's own help host
    public static String getAgreementUrl() {
        String server = System.getProperty(SERVER_PROPERTY);
        return (server == null || server.trim().length() == 0 ? "https://service.example" : getApiHost())
                + "/help/agreement.htm";
    }
}
