/*
 * Wraps the education service's account HTTP API: each public request method builds a JSON body,
 * wraps it in one of three form-parameter sets, sends it through HttpHelper, and parses the JSON
 * reply into a map. A missing or empty reply usually becomes a map holding only "net_error_key",
 * with the code HttpHelper left in a one-element array. execute maps numeric request types onto
 * these methods. It either returns the map directly or, when given a callback, runs the same
 * method inside an AliEduHttpProxy task and reports through onSuccess or onError. Shared state is
 * read, never written: Email.instance as the context, and the current account's access token and
 * HostAuth from ModelManager.
 */
package com.alibaba.aliedu.connect;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.activity.setup.SetupUtil;
import com.alibaba.aliedu.connect.AliEduHttpProxy.ProxyTask;
import com.alibaba.aliedu.contacts.common.ContactsAccountManager;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.util.StorageUtil;
import com.alibaba.aliedu.util.ZipUtil;
import com.alibaba.aliedu.version.JackJsonUtil;
import com.android.emailcommon.provider.HostAuth;
import com.taobao.dp.DeviceSecuritySDK;
import com.taobao.securityjni.SecBody;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * All members are static and the class keeps no mutable state of its own, so every call reads the
 * account model fresh at the moment it builds its parameters.
 */
public class AliEduHttpUtils {
    private static final String TAG = "AliEduHttpUtils";

    /**
     * Evaluated once when the class loads, so changing the log level for this tag afterwards does
     * not turn debug logging on or off until the process restarts.
     */
    public static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);

    public static final String WIFI = "wifi";

    /**
     * With a callback, the request runs through the proxy, the result arrives asynchronously and
     * this method returns null; without one, the blocking call runs on the caller's thread and its
     * map is returned. The proxy exists only when a callback is given, and only the callback
     * branches use it. Every case except 256 reads from param, so param must be non-null for those
     * types. Request types outside the listed cases send nothing and return null.
     */
    public static final Map<String, Object> execute(
            final int requestType,
            Map<String, String> param, // parameters, HashMap
            final AliEduHttpResult callback) // result callback
    {
        // proxy for easy callback
        final AliEduHttpProxy proxy =
                callback != null ? new AliEduHttpProxy(requestType, callback) : null;

        Map<String, Object> returnMap = null;

        switch (requestType) {
            case 256:
                if (callback != null) {
                    // The task runs the same blocking method as the synchronous branch. Only a map
                    // carrying "net_error_key" (no usable response) goes to onError, with that
                    // Integer. A parsed reply whose resultCode signals a server-side failure still
                    // goes to onSuccess, so callbacks must inspect it themselves.
                    proxy.start(new ProxyTask() {
                        @Override
                        public void execute() {
                            Map<String, Object> result = getAccountRoleList();
                            if (result.containsKey("net_error_key")) {
                                callback.onError(
                                        (Integer)result.get("net_error_key")
                                );
                            } else {
                                callback.onSuccess(requestType, result);
                            }

                        }
                    });
                } else {
                    returnMap = getAccountRoleList();
                }

                break;

            case 2:
                // Values are read out of param now and captured as finals, so changing the map
                // after execute returns does not alter a request already queued on the proxy.
                final String account = param.get("account");
                final String password = param.get("password");

                if (callback != null) {
                    proxy.start(new ProxyTask() {
                        @Override
                        public void execute() {

                            Map<String, Object> result = login(account, password);
                            if (result.containsKey("net_error_key")) {
                                callback.onError(
                                        (Integer)result.get("net_error_key")
                                );
                            } else {
                                callback.onSuccess(requestType, result);
                            }
                        }
                    });
                } else {
                    returnMap = login(account, password);
                }

                break;

            case 4:

                // Goes through getActiveCode, which sends no activeCodeType, so the plain
                // active-code flow is used here; typed requests must call getActiveCodeOfType
                // directly.
                final String accountGetActiveCode = param.get("account");

                if (callback != null) {
                    proxy.start(new ProxyTask() {
                        @Override
                        public void execute() {
                            Map<String, Object> result = getActiveCode(accountGetActiveCode);
                            if (result.containsKey("net_error_key")) {
                                callback.onError(
                                        (Integer)result.get("net_error_key")
                                );
                            } else {
                                callback.onSuccess(requestType, result);
                            }
                        }
                    });
                } else {
                    returnMap = getActiveCode(accountGetActiveCode);
                }

                break;

            case 8:

                final String accountCheckActiveCode = param.get("account");
                final String checkcode = param.get("checkcode");

                if (callback != null) {
                    proxy.start(new ProxyTask() {
                        @Override
                        public void execute() {
                            Map<String, Object> result = checkActiveCode(accountCheckActiveCode, checkcode);
                            if (result.containsKey("net_error_key")) {
                                callback.onError(
                                        (Integer)result.get("net_error_key")
                                );
                            } else {
                                callback.onSuccess(requestType, result);
                            }
                        }
                    });
                } else {
                    returnMap = checkActiveCode(accountCheckActiveCode, checkcode);
                }

                break;

            case 16:
                final String password_initpassword = param.get("password");
                final String sessionid_initpassword = param.get("sessionid");

                if (callback != null) {
                    proxy.start(new ProxyTask() {
                        @Override
                        public void execute() {
                            Map<String, Object> result = initPassword(password_initpassword, sessionid_initpassword);
                            if (result.containsKey("net_error_key")) {
                                callback.onError(
                                        (Integer)result.get("net_error_key")
                                );
                            } else {
                                callback.onSuccess(requestType, result);
                            }
                        }
                    });
                } else {
                    returnMap = initPassword(password_initpassword, sessionid_initpassword);
                }

                break;


            case 32:
                final String password_setpassword = param.get("password");
                final String newpassword_setpassword = param.get("newpassword");

                if (callback != null) {
                    proxy.start(new ProxyTask() {
                        @Override
                        public void execute() {
                            Map<String, Object> result = setPassword(password_setpassword, newpassword_setpassword);
                            if (result.containsKey("net_error_key")) {
                                callback.onError(
                                        (Integer)result.get("net_error_key")
                                );
                            } else {
                                callback.onSuccess(requestType, result);
                            }
                        }
                    });
                } else {
                    returnMap = setPassword(password_setpassword, newpassword_setpassword);
                }

                break;

            case 64:
                final String newaccount_changeaccount = param.get("newaccount");
                final String password_changeaccount = param.get("password");
                final String checkcode_changeaccount = param.get("checkcode");

                if (callback != null) {
                    proxy.start(new ProxyTask() {
                        @Override
                        public void execute() {
                            Map<String, Object> result = changeAccount(newaccount_changeaccount, password_changeaccount, checkcode_changeaccount);
                            if (result.containsKey("net_error_key")) {
                                callback.onError(
                                        (Integer)result.get("net_error_key")
                                );
                            } else {
                                callback.onSuccess(requestType, result);
                            }
                        }
                    });
                } else {
                    returnMap = changeAccount(newaccount_changeaccount, password_changeaccount, checkcode_changeaccount);
                }

                break;

            case 128:
                final String alipay = param.get("alipay");
                final String mobile = param.get("mobile");
                // Boolean.valueOf(String) is true only for "true" in any letter case; a missing
                // key (null), "yes" or "1" all give false, and that value is then sent as the
                // string "false".
                final boolean showMobile = Boolean.valueOf(param.get("showMobile"));

                if (callback != null) {
                    proxy.start(new ProxyTask() {
                        @Override
                        public void execute() {
                            Map<String, Object> result = setUserProfile(showMobile, alipay, mobile);
                            if (result.containsKey("net_error_key")) {
                                callback.onError(
                                        (Integer)result.get("net_error_key")
                                );
                            } else {
                                callback.onSuccess(requestType, result);
                            }
                        }
                    });
                } else {
                    returnMap = setUserProfile(showMobile, alipay, mobile);
                }

                break;

            // No request is made and the created proxy is never started, so the caller receives
            // null and no callback fires.
            default:
                // nothing
                break;
        }

        return returnMap;
    }

    /**
     * get the api language for various systems
     * @return
     */
    private static String getLanguage() {
        // Locale.equals needs an exact language, country and variant match. zh_CN maps to
        // "zh-Hans" and zh_TW to "zh-Hant", while zh_HK, plain zh or any other locale falls back
        // to "en".
        Locale locale = Locale.getDefault();
        String language = "en";
        if (locale.equals(Locale.CHINA)) {
            //zh-Hans - 中文，中国简体（中国内地）
            language = "zh-Hans";
        } else if (locale.equals(Locale.TAIWAN)) {
            //zh-Hant - 中文，中国繁体（中国台湾）
            language = "zh-Hant";
        }
        return language;
    }

    /**
     * 构建登录需要的json
     *
     * @param account
     *            用户账号 username
     * @param password
     *            用户密码 password
     * @return login data JSON
     */
    private static String buildLoginJson(String account, String password) {
        Map<String, String> maps = new HashMap<String, String>();
        maps.put("account", account);

        // Only login encrypts the password with PasswordCrypto before sending; initPassword,
        // setPassword and changeAccount put the password into their JSON as given.
        String psw2 = com.alibaba.aliedu.push.syncapi.service.PasswordCrypto.encrypt(password, com.alibaba.aliedu.push.syncapi.service.PasswordCrypto.KEY);
        maps.put("password", psw2);
        // "ev" is "0" when the plain password ends with the encrypted text and "1" otherwise, so
        // the server receives a flag alongside the encrypted value.
        maps.put("ev", password.endsWith(psw2)?"0":"1");

        // The device fields are sent as empty strings rather than omitted, so the keys are always
        // present in the login JSON.
        maps.put("deviceCode", "");
        maps.put("os", "Android " + android.os.Build.VERSION.RELEASE);// 操作系统版本
        maps.put("deviceId", "");
        maps.put("prevDeviceCode", "");
        maps.put("deviceModel", android.os.Build.MODEL);// 设备型号
        maps.put("language", getLanguage());
        // The order inside the try decides which fields survive a failure. If SecBody construction
        // throws, none of uaTimestamp, umid or ua is added. If getSecurityToken throws,
        // uaTimestamp is present but umid and ua are missing. The same timestamp string is both
        // sent and passed to getSecBodyData, so the two stay paired. Any exception is swallowed
        // and login proceeds with whatever fields were added.
        try {
        String uaTimestamp = String.valueOf(System.currentTimeMillis());
        SecBody mSecBody = new SecBody(Email.instance);
        maps.put("uaTimestamp", uaTimestamp);
        maps.put("umid", DeviceSecuritySDK.getInstance(Email.instance).getSecurityToken());
        maps.put("ua", mSecBody.getSecBodyData(uaTimestamp));
        }catch (Exception e){
        }
        return JackJsonUtil.toJson(maps);
    }

    /**
     * Dimensions go out as decimal strings, for example width 720 and height 1280 become "720" and
     * "1280", because the map holds only strings.
     */
    private static String buildScreenSizeJson(String sessionid, int width, int height) {
        Map<String, String> maps = new HashMap<String, String>();
        maps.put("sessionid", sessionid);
        maps.put("width", String.valueOf(width));
        maps.put("height", String.valueOf(height));

        return JackJsonUtil.toJson(maps);
    }

    private static String buildVerifyCodeJson(String sessionid, String code) {
        Map<String, String> maps = new HashMap<String, String>();
        maps.put("sessionid", sessionid);
        // code is already a String, so this resolves to String.valueOf(Object): a null code is
        // sent as the four-letter text "null" rather than being left out.
        maps.put("code", String.valueOf(code));

        return JackJsonUtil.toJson(maps);
    }

    /**
     * This is the unauthenticated parameter set: the JSON body plus a fixed app name, the app key
     * and the app version. It is used for login, code requests and other calls made before a user
     * token exists.
     */
    private static List<NameValuePair> buildAppParams(String data) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair(
                "data",      // 要发送的数据，统一为JSON格式
                data

        ));

        params.add(new BasicNameValuePair(
                "appname",   // 需要接入的应用的名称
                "aliedu_android"

        ));

        params.add(new BasicNameValuePair(
                "appkey",    // 需要接入的应用的appkey
                ApiUrls.APP_KEY

        ));

        params.add(new BasicNameValuePair(
                "appver",    // 应用的版本号
                SetupUtil.getAppVersion()

        ));
        return params;
    }

    /**
     * Reads the access token from the current account model at call time, so it is only meaningful
     * once a user is signed in. A refreshed token is picked up by the next call without any
     * caching here.
     */
    public static List<NameValuePair> buildTokenParams(String data) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair(
                "data",      // 要发送的数据，统一为JSON格式
                data

        ));

        params.add(new BasicNameValuePair(
                "accesstoken",
                ModelManager.getInstance(Email.instance).getAccountModel().getAccessToken()

        ));

        return params;
    }

    /**
     * Uses a fixed accesstoken value instead of the user's token. Within this class it serves only
     * the version check, which can run without a signed-in account.
     */
    private static List<NameValuePair> buildDataParams(String data) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair(
                "data",      // 要发送的数据，统一为JSON格式
                data

        ));

        params.add(new BasicNameValuePair(
                "accesstoken",
                "alimail"

        ));

        return params;
    }

    /**
     * Flow shared by most request methods: build JSON, post it with the right parameter set, then
     * either wrap the error code or parse the reply. The request is logged only through
     * maskPassword, so the password field is hidden in debug output.
     */
    public static Map<String, Object> login(String account, String password){

        String data = buildLoginJson(account, password);

        if (DEBUG) {
            Log.d(TAG, "login requestJson = " + maskPassword(data));
        }

        // One-element array used as an out-parameter; whatever HttpHelper.post leaves in slot 0
        // becomes the "net_error_key" value when the reply is empty. It starts at 0.
        int[] errorCode = new int[1];
        String responseJson = HttpHelper.post(
                ApiUrls.getLoginUrl(),
                buildAppParams(data),
                errorCode
        );

        if(DEBUG) Log.d(TAG, "login responseJson = " + responseJson);

        Map<String, Object> returnMap = null;
        // TextUtils.isEmpty treats null and "" alike, so both a failed connection and an empty
        // body take the error branch.
        if(TextUtils.isEmpty(responseJson)) {
            returnMap = new HashMap<String, Object>();
            returnMap.put("net_error_key", errorCode[0]);
        } else {
            returnMap = JackJsonUtil.parseExpandedMap(responseJson);
            logMap(returnMap);
        }

        return returnMap;
    }

    /**
     * Passing null makes buildActiveCodeJson omit activeCodeType entirely, so the body holds only
     * "account".
     */
    public static Map<String, Object> getActiveCode(String account) {
        return getActiveCodeOfType(account, null);
    }

    /**
     * Uses the unauthenticated app parameters against the active-code URL. The ByToken variant
     * below differs only in URL and in sending the user's access token.
     */
    public static Map<String, Object> getActiveCodeOfType(String account, String activeCodeType){

        String data = buildActiveCodeJson(account, activeCodeType);

        if (DEBUG) Log.d(TAG, "getActiveCode requestJson = " + data);

        int[] errorCode = new int[1];
        String responseJson = HttpHelper.post(
                ApiUrls.getActiveCodeUrl(),
                buildAppParams(data),
                errorCode
        );

        if(DEBUG) Log.d(TAG, "getActiveCode responseJson = " + responseJson);

        Map<String, Object> returnMap = null;
        if(TextUtils.isEmpty(responseJson)) {
            returnMap = new HashMap<String, Object>();
            returnMap.put("net_error_key", errorCode[0]);
        } else {
            returnMap = JackJsonUtil.parseExpandedMap(responseJson);
            if (DEBUG) {
                for (String key : returnMap.keySet()) {
                    Log.d(TAG, "key = " + key);
                    Log.d(TAG, "value = " + returnMap.get(key).toString());
                }
            }
        }

        return returnMap;
    }

    public static Map<String, Object> getActiveCodeByToken(String account) {
        return getActiveCodeByTokenOfType(account, null);
    }

    /**
     * Same JSON body as getActiveCodeOfType, but posted to the API URL with buildTokenParams, so
     * it requires a signed-in account whose token is valid.
     */
    public static Map<String, Object> getActiveCodeByTokenOfType(String account, String activeCodeType){

        String data = buildActiveCodeJson(account, activeCodeType);

        if (DEBUG) Log.d(TAG, "getActiveCode requestJson = " + data);

        int[] errorCode = new int[1];
        String responseJson = HttpHelper.post(
                ApiUrls.getActiveCodeApiUrl(),
                buildTokenParams(data),
                errorCode
        );

        if(DEBUG) Log.d(TAG, "getActiveCode responseJson = " + responseJson);

        Map<String, Object> returnMap = null;
        if(TextUtils.isEmpty(responseJson)) {
            returnMap = new HashMap<String, Object>();
            returnMap.put("net_error_key", errorCode[0]);
        } else {
            returnMap = JackJsonUtil.parseExpandedMap(responseJson);
            if (DEBUG) {
                for (String key : returnMap.keySet()) {
                    Log.d(TAG, "key = " + key);
                    Log.d(TAG, "value = " + returnMap.get(key).toString());
                }
            }
        }

        return returnMap;
    }

    /**
     * A third endpoint for active codes: no type is ever sent, the app parameters are used, and
     * the reply goes through logMap instead of the inline logging loop.
     */
    public static Map<String, Object> sendActiveCode(String account){

        String data = buildActiveCodeJson(account, null);

        if (DEBUG) Log.d(TAG, "getActiveCode requestJson = " + data);

        int[] errorCode = new int[1];
        String responseJson = HttpHelper.post(
                ApiUrls.getActiveCodeAuthUrl(),
                buildAppParams(data),
                errorCode
        );

        if (DEBUG) Log.d(TAG, "getActiveCode responseJson = " + responseJson);

        Map<String, Object> returnMap = null;
        if(TextUtils.isEmpty(responseJson)) {
            returnMap = new HashMap<String, Object>();
            returnMap.put("net_error_key", errorCode[0]);
        } else {
            returnMap = JackJsonUtil.parseExpandedMap(responseJson);
            logMap(returnMap);
        }

        return returnMap;
    }

    private static String buildActiveCodeJson(String account, String activeCodeType){
        Map<String, String> maps = new HashMap<String, String>();

        maps.put("account", account);
        // Both null and "" count as absent, so {"account":"a"} is produced instead of an
        // activeCodeType key with an empty value.
        if (! TextUtils.isEmpty(activeCodeType))
            maps.put("activeCodeType", activeCodeType);

        return JackJsonUtil.toJson(maps);
    }

    /**
     * Unlike most methods, the raw response string is not logged here; only the parsed entries
     * are, through logMap.
     */
    public static Map<String, Object> checkActiveCode(String account, String code){

        String data = buildCheckCodeJson(account, code);

        if(DEBUG) Log.d(TAG, "checkActiveCode requestJson = " + data);

        int[] errorCode = new int[1];
        String responseJson = HttpHelper.post(
                ApiUrls.getCheckActiveCodeUrl(),
                buildAppParams(data),
                errorCode
        );

        Map<String, Object> returnMap = null;
        if(TextUtils.isEmpty(responseJson)) {
            returnMap = new HashMap<String, Object>();
            returnMap.put("net_error_key", errorCode[0]);
        } else {
            returnMap = JackJsonUtil.parseExpandedMap(responseJson);
            logMap(returnMap);
        }

        return returnMap;
    }

    private static String buildCheckCodeJson(String account, String checkcode){

        Map<String, String> maps = new HashMap<String, String>();

        maps.put("account", account);
        maps.put("checkcode", checkcode);

        return JackJsonUtil.toJson(maps);
    }

    // 账号初始化密码
    public static Map<String, Object> initPassword(String password, String sessionid){

        // The password is sent with the session id exactly as passed in, without login's
        // encryption step. Only the masked JSON reaches the debug log.
        String reqJson = buildPasswordJson(password, sessionid);
        if(DEBUG) Log.d(TAG, "initPassword reqJson = " + maskPassword(reqJson));

        int[] errorCode = new int[1];
        String responseJson = HttpHelper.post(
                ApiUrls.getInitPasswordUrl(),
                buildAppParams(reqJson),
                errorCode);

        if(DEBUG) Log.d(TAG, "initPassword responseJson = " + responseJson);

        Map<String, Object> returnMap = null;
        if(TextUtils.isEmpty(responseJson)) {
            returnMap = new HashMap<String, Object>();
            returnMap.put("net_error_key", errorCode[0]);
        } else {
            returnMap = JackJsonUtil.parseExpandedMap(responseJson);
            logMap(returnMap);
        }
        return returnMap;
    }


    private static String buildPasswordJson(String password, String sessionid){

        Map<String, String> maps = new HashMap<String, String>();

        maps.put("password", password);
        maps.put("sessionid", sessionid);

        return JackJsonUtil.toJson(maps);
    }

    /**
     * Returns a Bundle rather than a map and never reports a network error code. An empty reply
     * yields an empty Bundle with no resultCode, which callers can tell apart from a server
     * answer.
     */
    public static Bundle checkAppVersion(boolean zeroVersion) {
        Bundle retBundle = new Bundle();
        String reqJson = buildAppVersionJson(zeroVersion);
        if(DEBUG) Log.d(TAG, "appversion reqJson = " + reqJson);
        int[] errorCode = new int[1];
        String responseJson = HttpHelper.post(
                ApiUrls.getAppVersionUrl(),
                buildDataParams(reqJson),
                errorCode);
        // Values are read through toStringMap, so resultCode is compared as text. Any code other
        // than "200", including a missing one (null), takes the failure branch and is logged at
        // verbose level even when DEBUG is off.
        if(! TextUtils.isEmpty(responseJson)) {
            Map<String, String> map = JackJsonUtil.toStringMap(responseJson);
            String resultCode = map.get("resultCode");
            if ("200".equals(resultCode)) {
                retBundle.putString("resultCode", resultCode);
                // copyToBundle writes every reply entry, including resultCode again with the same
                // value, so the earlier put does not change the outcome on success.
                retBundle = copyToBundle(map, retBundle);
            } else {
                String resultMsg = map.get("resultMsg");
                retBundle.putString("resultCode", resultCode);
                retBundle.putString("resultMsg", resultMsg);
                Log.v(TAG, "resultCode:" + resultCode + " resultMsg:" + resultMsg);
            }
        }
        return retBundle;
    }

    /**
     * Mutates and returns the same Bundle it receives. Keys already present are overwritten by map
     * entries with the same name.
     */
    private static Bundle copyToBundle(Map<String, String> map, Bundle retBundle){
        for (Map.Entry<String, String> entry : map.entrySet()){
            retBundle.putString(entry.getKey(), entry.getValue());
        }
        return retBundle;
    }

    private static String buildAppVersionJson(boolean zeroVersion) {
        String currentVersion = "";
        try {
            // If the package lookup fails, the stack trace is printed and the version stays "",
            // which is then sent as the appversion value.
            currentVersion = Email.instance.getPackageManager().getPackageInfo(Email.instance.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // zeroVersion overrides the real version with "0.0.0", so the server compares against the
        // lowest possible version whatever is installed.
        if (zeroVersion){
            currentVersion = "0.0.0";
        }
        Map<String, String> maps = new HashMap<String, String>();
        maps.put("appversion", currentVersion);
        maps.put("appname", "aliedu_android");
        // masterAccount is added only when a current contacts account exists; otherwise the key is
        // absent from the JSON.
        Account masterAccount = ContactsAccountManager.getCurrentAccount(Email.instance);
        if (masterAccount != null) {
            maps.put("masterAccount", masterAccount.getBaseName());
        }
        return JackJsonUtil.toJson(maps);
    }

    // 修改密码
    public static Map<String, Object> setPassword(String password, String newpassword){

        // Neither the request nor the raw response is logged here, so no password text appears in
        // debug output; only the parsed reply is shown through logMap.
        String reqJson = buildSetPasswordJson(password, newpassword);
        if(DEBUG) Log.d(TAG, "setPassword request");

        int[] errorCode = new int[1];
        String responseJson = HttpHelper.post(
                ApiUrls.getSetPasswordUrl(),
                buildTokenParams(reqJson),
                errorCode);

        Map<String, Object> returnMap = null;
        if(TextUtils.isEmpty(responseJson)) {
            returnMap = new HashMap<String, Object>();
            returnMap.put("net_error_key", errorCode[0]);
        } else {
            returnMap = JackJsonUtil.parseExpandedMap(responseJson);
            logMap(returnMap);
        }
        return returnMap;
    }

    private static String buildSetPasswordJson(String password, String newpassword){

        Map<String, String> maps = new HashMap<String, String>();

        maps.put("password", password);
        maps.put("newpassword", newpassword);

        return JackJsonUtil.toJson(maps);
    }

    // 更换账号
    public static Map<String, Object> changeAccount(String account, String newpassword, String checkcode){

        // Uses the signed-in user's token. The first argument is sent under the key "newaccount",
        // and the JSON holds a single "password" key, so maskPassword can hide it.
        String reqJson = buildChangeAccountJson(account, newpassword, checkcode);
        if(DEBUG) Log.d(TAG, "change account reqJson = " + maskPassword(reqJson));

        int[] errorCode = new int[1];
        String responseJson = HttpHelper.post(
                ApiUrls.getChangeAccountUrl(),
                buildTokenParams(reqJson),
                errorCode);

        if(DEBUG) Log.d(TAG, "change account responseJson = " + responseJson);

        Map<String, Object> returnMap = null;
        if(TextUtils.isEmpty(responseJson)) {
            returnMap = new HashMap<String, Object>();
            returnMap.put("net_error_key", errorCode[0]);
        } else {
            returnMap = JackJsonUtil.parseExpandedMap(responseJson);
            logMap(returnMap);
        }
        return returnMap;
    }

    private static String buildChangeAccountJson(String account, String password, String checkcode){

        Map<String, String> maps = new HashMap<String, String>();

        maps.put("newaccount", account);
        maps.put("password", password);
        maps.put("checkcode", checkcode);

        return JackJsonUtil.toJson(maps);
    }

    // 个人资料设置
    public static Map<String, Object> setUserProfile(boolean showMobile, String alipay, String mobile){
        // The request JSON is logged unmasked in debug mode; it carries profile fields but no
        // password.
        String data = buildUserProfileJson(showMobile, alipay, mobile);

        if(DEBUG) Log.d(TAG, "setUserProfile reqJson = " + data);

        int[] errorCode = new int[1];
        String responseJson = HttpHelper.post(
                ApiUrls.getSetUserProfileUrl(),
                buildTokenParams(data),
                errorCode
        );

        if(DEBUG) Log.d(TAG, "setUserProfile responseJson = " + responseJson);

        Map<String, Object> returnMap = null;
        if(TextUtils.isEmpty(responseJson)) {
            returnMap = new HashMap<String, Object>();
            returnMap.put("net_error_key", errorCode[0]);
        } else {
            returnMap = JackJsonUtil.parseExpandedMap(responseJson);
        }

        // Same output as logMap, written inline; the null check only matters if the parser returns
        // null.
        if(DEBUG) {
            if (returnMap != null) {
                for (String key : returnMap.keySet()) {
                    Log.d(TAG, "key = " + key + ", value = " + returnMap.get(key).toString());
                }
            }
        }

        return returnMap;
    }

    private static String buildUserProfileJson(boolean showMobile, String alipay, String mobile){
        Map<String, String> maps = new HashMap<String, String>();

        maps.put("alipay", alipay);

        maps.put("mobile", mobile);

        maps.put("showMobile", String.valueOf(showMobile));

        return JackJsonUtil.toJson(maps);
    }

    // 获取个人资料
    public static Map<String, Object> getUserProfile(){
        // A GET that sends the token twice, inside the JSON body and as the accesstoken parameter.
        // No error code is collected, so failures cannot be reported through "net_error_key".
        String reqJson = buildTokenJson();
        if (DEBUG) Log.d(TAG, "getUserProfile request");

        String responseJson = HttpHelper.get(
                ApiUrls.getUserProfileUrl(),
                buildTokenParams(reqJson));

        if (DEBUG) Log.d(TAG, "setUserProfile responseJson = " + responseJson);
        Map<String, Object> returnMap = null;
        // Only a null response leaves the result null; an empty string is still handed to the
        // parser. Callers must therefore handle a null map here, unlike most methods in this
        // class.
        if (responseJson != null) {
            returnMap = JackJsonUtil.parseExpandedMap(responseJson);

            logMap(returnMap);
        }

        return returnMap;
    }

    // 获取账号角色
    public static Map<String, Object> getAccountRoleList() {

        // No request body is built: buildAppParams(null) sends the data parameter with a null
        // value, so the call relies only on the app identification parameters.
        int[] errorCode = new int[1];
        String responseJson = HttpHelper.post(
                ApiUrls.getAccountRoleListUrl(),
                buildAppParams(null),
                errorCode);

        if(DEBUG) Log.d(TAG, "get account role list responseJson = " + responseJson);

        Map<String, Object> returnMap = null;
        if(TextUtils.isEmpty(responseJson)) {
            returnMap = new HashMap<String, Object>();
            returnMap.put("net_error_key", errorCode[0]);
        } else {
            returnMap = JackJsonUtil.parseExpandedMap(responseJson);
            logMap(returnMap);
        }

        return returnMap;
    }

    /**
     * A GET to the image check-code URL carrying the session id and screen size. An empty reply
     * gives an empty map without "net_error_key", so an empty map is the only failure signal.
     */
    public static Map<String, Object> getSizedSessionData(String sessionId, int width, int height) {
        String responseJson = HttpHelper.get(
                ApiUrls.getImageCheckCodeUrl(),
                buildAppParams(buildScreenSizeJson(sessionId, width, height)));

        if(DEBUG) Log.d(TAG, "get account role list responseJson = " + responseJson);

        Map<String, Object> returnMap = null;
        if(TextUtils.isEmpty(responseJson)) {
            returnMap = new HashMap<String, Object>();
        } else {
            returnMap = JackJsonUtil.parseExpandedMap(responseJson);
            logMap(returnMap);
        }

        return returnMap;
    }

    /**
     * Same URL as getSizedSessionData but a POST carrying the session id and the entered code, and
     * here an empty reply does produce "net_error_key".
     */
    public static Map<String, Object> getAccountRoleListByCode(String sessionId, String code) {

        int[] errorCode = new int[1];
        String responseJson = HttpHelper.post(
                ApiUrls.getImageCheckCodeUrl(),
                buildAppParams(buildVerifyCodeJson(sessionId, code)),
                errorCode);

        if(DEBUG) Log.d(TAG, "get account role list responseJson = " + responseJson);

        Map<String, Object> returnMap = null;
        if(TextUtils.isEmpty(responseJson)) {
            returnMap = new HashMap<String, Object>();
            returnMap.put("net_error_key", errorCode[0]);
        } else {
            returnMap = JackJsonUtil.parseExpandedMap(responseJson);
            logMap(returnMap);
        }

        return returnMap;
    }

    // 更新accessToken
    public static Map<String, Object> refreshAccessToken(Context context, HostAuth ha) {
        int[] errorCode = new int[1];

        // The refresh token is taken from ha, or from the current account's HostAuth when ha is
        // null, and is posted with the app parameters rather than the access token, which may
        // already have expired.
        String data = buildRefreshTokenJson(ha, context);

        String responseJson = HttpHelper.post(
                ApiUrls.getRefreshTokenUrl(),
                buildAppParams(data),
                errorCode);

        if(DEBUG) Log.d(TAG, "get account role list responseJson = " + responseJson);

        Map<String, Object> returnMap = null;
        if(TextUtils.isEmpty(responseJson)) {
            returnMap = new HashMap<String, Object>();
            returnMap.put("net_error_key", errorCode[0]);
        } else {
            returnMap = JackJsonUtil.parseExpandedMap(responseJson);
            logMap(returnMap);
        }

        return returnMap;
    }

    /**
     * Prints nothing unless DEBUG is set; each entry is logged with its value's toString text.
     */
    private static void logMap(Map<String, Object> map) {
        if(DEBUG) {
            if (map != null) {
                for (String key : map.keySet()) {
                    Log.d(TAG, "key = " + key + ", value = " + map.get(key).toString());
                }
            }
        }
    }

    private static String buildRefreshTokenJson(HostAuth ha, Context context){
        Map<String, String> maps = new HashMap<String, String>();

        // Falls back to the account model's HostAuth when none is passed in. If that is also null,
        // the JSON carries no refreshToken field at all.
        if(ha == null) {
            ha = ModelManager.getInstance(Email.instance).getAccountModel().getHostAuth();
        }
        if(ha != null) {
            maps.put("refreshToken", ha.mRefreshToken);
        }

        return JackJsonUtil.toJson(maps);
    }

    /*
	 * convert the map to bundle
	 */
    public static Bundle toBundle(final Map<String, Object> result, Bundle bundle){
        // A null result returns a fresh empty Bundle and discards any Bundle passed in. Otherwise
        // the given Bundle, or a new one, receives every entry, overwriting keys it already has.
        if(result == null) {
            bundle = new Bundle();
        } else {
            if(bundle == null) bundle = new Bundle();
            Set<Map.Entry<String, Object>> entrySet = result.entrySet();
            for(Map.Entry<String, Object> entry : entrySet){
                // Every value is stored as its toString text, so a nested map or list becomes a
                // single string and numbers lose their type, for example 200 becomes "200".
                bundle.putString(entry.getKey(), entry.getValue().toString());
            }
        }
        return bundle;
    }

    /**
     * True only when resultCode holds the String "200". String.equals rejects other types, so a
     * numeric 200 from the parser would give false, and a null map gives false.
     */
    public static boolean isSuccess(Map<String, Object> result){
        if(result != null){
            if("200".equals(result.get("resultCode"))) return true;
        }
        return false;
    }

    /**
     * With sendlog, the two email log files are zipped into the temp zip path and uploaded
     * together with the token parameters; otherwise only the JSON is posted.
     */
    public static Map<String, Object> sendFeedback(String content, boolean sendlog){
        String reqJson = buildFeedbackJson(content);
        // This log line is not gated by DEBUG, so the feedback text is always written to the log.
        Log.d(TAG, "feedback reqJson = " + reqJson);

        // Starts as an empty map, so if anything in the try throws, for example zipping fails, the
        // caller receives an empty map without "net_error_key" instead of null.
        Map<String, Object> map = new HashMap<String, Object>();
        String responseJson = null;
        int[] errorCode = new int[1];
        try {

            if (sendlog) {
                File file1 = new File(StorageUtil.getEmailLogPath());
                File file2 = new File(StorageUtil.getEmailLog1Path());

                File zipFile = new File(StorageUtil.getTempZipPath());

                List<File> files = new ArrayList<File>();
                files.add(file1);
                files.add(file2);

                ZipUtil.zip(files, zipFile);
                responseJson = HttpHelper.uploadFile(ApiUrls.getFeedbackUrl(),
                        buildTokenParams(reqJson), StorageUtil.getTempZipPath(), errorCode);
            } else {
                responseJson = HttpHelper.post(ApiUrls.getFeedbackUrl(), buildTokenParams(reqJson), errorCode);
            }

            if (TextUtils.isEmpty(responseJson)) {
                map = new HashMap<String, Object>();
                map.put("net_error_key", errorCode[0]);
            } else {
                map = JackJsonUtil.parseExpandedMap(responseJson);
                logMap(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * The version is sent under "appVersion", unlike the "appver" key used in buildAppParams, and
     * the OS string uses the same "Android <release>" form as login.
     */
    private static String buildFeedbackJson(String content) {
        Map<String, String> maps = new HashMap<String, String>();
        maps.put("content", content);
        // 操作系统版本
        String os = "Android " + android.os.Build.VERSION.RELEASE;
        maps.put("os", os);
        maps.put("appname", "aliedu_android");

        maps.put("appVersion", SetupUtil.getAppVersion());
        maps.put("deviceModel", android.os.Build.MODEL);

        return JackJsonUtil.toJson(maps);
    }

    /**
     * Builds a JSON body holding the user's access token but sends it with the app parameters as a
     * GET. An empty reply gives an empty map with no error code.
     */
    public static Map<String, Object> getWebToken(){
        String reqJson = buildTokenJson();
        if (DEBUG) Log.d(TAG, "getWebToken request");

        String responseJson = HttpHelper.get(
                ApiUrls.getWebTokenUrl(),
                buildAppParams(reqJson)
        );

        Map<String, Object> returnMap = null;
        if(TextUtils.isEmpty(responseJson)) {
            returnMap = new HashMap<String, Object>();
        } else {
            returnMap = JackJsonUtil.parseExpandedMap(responseJson);
            logMap(returnMap);
        }
        return returnMap;
    }

    /**
     * Reads the token from the current account model at call time; getUserProfile and getWebToken
     * both use this body.
     */
    private static String buildTokenJson() {
        Map<String, String> maps = new HashMap<String, String>();
        maps.put("accesstoken", ModelManager.getInstance(Email.instance).getAccountModel().getAccessToken());
        return JackJsonUtil.toJson(maps);
    }


    /**
     * Masks the first "password" value for logging. Example: {"account":"a","password":"x"} has
     * its last character cut, giving {"account":"a","password":"x". Splitting on password":" gives
     * two parts, and the result is {"account":"a","password":"******" (the closing brace is not
     * restored). Null or empty input throws and yields "".
     */
    public static String maskPassword(String requestJson) {
        String  newJson ="";
        try {
            newJson = requestJson.substring(0, requestJson.length() - 1);
            String[] passwordJsons = newJson.split("password\":\"");
            // The value is masked only when the marker occurs exactly once. With zero matches, or
            // two or more, the JSON is returned minus its last character but otherwise unchanged,
            // so the value stays readable in the log.
            if (passwordJsons.length == 2) {
                // Keeps the second part from its first quote onward, which drops the password
                // characters up to the value's closing quote, for example x" becomes ". A value
                // containing an escaped quote is cut at that inner quote instead.
                newJson = passwordJsons[0] + "password\":\"******" + passwordJsons[1].substring(passwordJsons[1].indexOf("\"", 0));
            }
        } catch (Exception e) {
            newJson = "";
        }
        return newJson;
    }
}
