/*
 * Client for the GAN auth and API servers: each public operation builds a JSON payload from the
 * account's HostAuth and device details, wraps it in form parameters, posts it through
 * GanHttpClient and turns the JSON reply into a map of strings. Replies are handed back as
 * Bundles; login and token refresh mark success with validate_result_code -1 and a server
 * rejection with 0, while the others copy the reply fields on resultCode "200" and only resultCode
 * and resultMsg otherwise. Checked I/O failures are caught and printed rather than thrown.
 */
package com.alibaba.aliedu.gan;

import static com.alibaba.aliedu.gan.GANConnectionCons.*;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.push.MailPushService;
import com.alibaba.aliedu.version.JackJsonUtil;
import com.android.emailcommon.provider.HostAuth;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;

public class GanApiClient {
    public static final String NETWORK_WIFI = "wifi";

    /**
     * 登陆
     */
    public static Bundle login(HostAuth hostAuth, Context context) {
        // Outcome: validate_error_code 0 for a missing HostAuth or any exception,
        // validate_result_code 0 when the server replies with a resultCode other than "200", and
        // -1 on success; in the two reply cases the reply fields are copied into the Bundle as
        // strings too.
        Bundle bundle = new Bundle();
        if (hostAuth == null) {
            bundle.putInt("validate_error_code", 0);
            return bundle;
        }
        try {
            // The push service is started before the login request, and only when the account
            // already has a device id; the SSL flag and the port of the HostAuth are passed as its
            // auto-sync flag and sync time.
            String prevDeviceCode = hostAuth.mDeviceId;
            boolean autoSync = hostAuth.shouldUseSsl();
            int syncTime = hostAuth.mPort;
            if (prevDeviceCode != null) {
                MailPushService.create(autoSync, syncTime).start(context, hostAuth);
            }
            String data = buildLoginJson(hostAuth, context);
            List<NameValuePair> params = buildParams(data);
            Map<String, String> map = JackJsonUtil.toStringMap(GanHttpClient.post(LOGIN_URL, params));

             // Bundle putString
            putMapIntoBundle(map, bundle);
            // A missing resultCode counts as failure, since null never equals "200".
            if (!"200".equals(map.get("resultCode"))) {
                bundle.putInt("validate_result_code", 0);
                return bundle;
            }
        } catch (Exception e) {
            e.printStackTrace();
            bundle.putInt("validate_error_code", 0);
            return bundle;
        }
        bundle.putInt("validate_result_code", -1);
        return bundle;
    }

    /**
     * Copies every entry as a string value; a key already in the Bundle is overwritten.
     */
    private static void putMapIntoBundle(Map<String, String> map, Bundle bundle) {
        Set<Map.Entry<String, String>> entrySet = map.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Device id, device code and previous device code are sent as empty strings; operator and
     * network type come from the helpers below and may be null or a default.
     */
    private static String buildLoginJson(HostAuth hostAuth, Context context) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(KEY_ACCOUNT, hostAuth.mLogin);
        map.put(KEY_PASSWORD, hostAuth.mPassword);
        map.put(KEY_DEVICE_ID, "");
        map.put(KEY_OS, "Android_" + Build.VERSION.RELEASE);
        map.put(KEY_DEVICE_MODEL, Build.MODEL);
        map.put(KEY_NETWORK_OPERATOR, GanApiClient.getOperatorName(context));
        map.put(KEY_NETWORK_TYPE, GanApiClient.getNetworkType(context));
        map.put(KEY_DEVICE_CODE, "");
        map.put(KEY_PREV_DEVICE_CODE, "");
        map.put(KEY_LANGUAGE, getLanguage());

        return JackJsonUtil.toJson(map);
    }

    /**
     * Matches the whole default locale: zh_CN gives zh-Hans, zh_TW gives zh-Hant, and any other
     * locale, including zh_HK or plain zh, gives en.
     */
    private static String getLanguage() {
        String language = "en";
        if (Locale.getDefault().equals(Locale.CHINA)) {
            language = "zh-Hans";
        } else if (Locale.getDefault().equals(Locale.TAIWAN)) {
            language = "zh-Hant";
        }
        return language;
    }

    /**
     * 获取当前的网络类型
     *
     * @return 2G/3G, wifi
     */
    public static String getNetworkType(Context context) {

        // A null context falls back to the application context held by Email.instance.
        Context mContext = context;
        if (mContext == null) {
            mContext = Email.instance.getApplicationContext();
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != connectivityManager) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (null != info) {
                switch (info.getType()) {
                    case ConnectivityManager.TYPE_WIFI: // wifi
                        return NETWORK_WIFI;
                    case ConnectivityManager.TYPE_MOBILE: // 3g
                        return "3G";
                    case ConnectivityManager.TYPE_MOBILE_DUN:
                        return "2G";
                }
            }
        }

        // Reached with no active network or an unlisted type, so being offline is also reported as
        // wifi.
        return NETWORK_WIFI;
    }

    // 获得手机本机号码
    public static String getPhoneNumber(Context context) {

        // Returns whatever TelephonyManager reports, which is null when the number is unavailable.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String firstLineNumber = tm.getLine1Number();
        return firstLineNumber;
    }

    public static String getOperatorName(Context context) {

        String operatorName = null;
        // 移动卡运营商（中国移动，中国联通，中国电信）
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Each listed prefix of the subscriber id selects an operator string resource, 46000 and
        // 46002 sharing one.
        String imsi = tm.getSubscriberId();

        if (imsi == null) {
            // With no subscriber id the text "null" is returned; an id with no matching prefix
            // returns an actual null instead.
            return "null";
        } else if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
            operatorName = context.getString(R.string.alm_operator_cmcc);
        } else if (imsi.startsWith("46001")) {
            operatorName = context.getString(R.string.alm_operator_cucc);
        } else if (imsi.startsWith("46003")) {
            operatorName = context.getString(R.string.alm_operator_ctcc);
        }

        return operatorName;
    }

    /**
     * Form parameters for login and token refresh: the JSON body plus the fixed app name, app key
     * and app version.
     */
    public static List<NameValuePair> buildParams(String data) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(KEY_DATA, data));
        params.add(new BasicNameValuePair(KEY_APP_NAME, APP_NAME_ANDROID));
        params.add(new BasicNameValuePair(KEY_APP_KEY, APP_KEY_ANDROID));
        params.add(new BasicNameValuePair(KEY_APP_VER, APP_VERSION_VALUE));

        return params;
    }

    /**
     * Used by subscribe, which sends the JSON body alone.
     */
    private static List<NameValuePair> buildDataParams(String data) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(KEY_DATA, data));
        return params;
    }

    /**
     * 反馈
     */
    public static void feedback(String content, Context context, HostAuth hostAuth) {
        // Without an access token nothing is sent and the caller gets no sign of it, as the method
        // returns nothing.
        if (hostAuth == null || hostAuth.mAccessToken == null) {
            return;
        }

        try {
            // 构造json数据
            String data = buildFeedbackJson(content, context);
            String result = GanHttpClient.post(FEEDBACK_URL, buildAccessTokenParams(data, hostAuth.mAccessToken));
            Map<String,String> map = JackJsonUtil.toStringMap(result);
            // 处理返回信息
            String resultCode = map.get("resultCode");
            // A reply other than "200" is only logged, and only when GANService.logEnabled is set.
            if(!"200".equals(resultCode)){
                String resultMsg = map.get("resultMsg");
                if(GANService.logEnabled) {
                    logMessage("resultCode:" + resultCode + " resultMsg:" + resultMsg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String buildFeedbackJson(String content, Context context) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(KEY_APP_NAME, APP_NAME_ANDROID);
        // This payload uses the key appVersion, not the lowercase appversion of KEY_APP_VERSION.
        map.put("appVersion", APP_VERSION_VALUE);
        map.put(KEY_OS, "Android_" + Build.VERSION.RELEASE);
        map.put(KEY_DEVICE_MODEL, Build.MODEL);
        map.put(KEY_CONTENT, content);

        return JackJsonUtil.toJson(map);
    }

    /**
     * A null token is replaced by a fixed literal, so the accesstoken field is always present;
     * checkAppVersion passes null and therefore sends that literal.
     */
    private static List<NameValuePair> buildAccessTokenParams(String data, String accessToken) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(KEY_DATA, data));
        if(accessToken == null) {
            accessToken = "alimail";
        }
        params.add(new BasicNameValuePair(KEY_ACCESS_TOKEN, accessToken));
        return params;
    }

    /**
     * 检查App版本
     */
    public static Bundle checkAppVersion(Context context, HostAuth hostAuth) {
        // Returns an empty Bundle when the reply parses to null or a caught exception occurs;
        // unchecked exceptions are not caught and reach the binder caller.
        Bundle bundle = new Bundle();
        try {
            // json
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            String data = buildVersionJson(versionName, context);
            Map<String, String> map = JackJsonUtil.toStringMap(GanHttpClient.post(APP_VER_URL, buildAccessTokenParams(data, null)));
            if(map != null) {
                String resultCode = map.get("resultCode");
                if ("200".equals(resultCode)) {
                    bundle = mapToBundle(map, bundle);
                } else {
                    String resultMsg = map.get("resultMsg");
                    bundle.putString("resultCode", resultCode);
                    bundle.putString("resultMsg", resultMsg);
                    if(GANService.logEnabled) {
                        logMessage("resultCode:" + resultCode + " resultMsg:" + resultMsg);
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return bundle;
    }

    /**
     * Same copy as putMapIntoBundle, but returns the Bundle it filled so callers can assign it.
     */
    private static Bundle mapToBundle(Map<String, String> map, Bundle bundle) {
        Set<Map.Entry<String, String>> entrySet = map.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    private static String buildVersionJson(String versionName, Context context) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(KEY_APP_VERSION, versionName);
        map.put(KEY_APP_NAME, APP_NAME_ANDROID);
        return JackJsonUtil.toJson(map);
    }

    /**
     * 刷新token，获取新的登录授权信息
     */
    public static Bundle refreshToken(Context context, HostAuth hostAuth) {
        // A reply that parses to null leaves the Bundle empty, with no validate_result_code at
        // all; I/O failures set it to 0.
        Bundle result = new Bundle();

        try {
            String data = buildRefreshJson(hostAuth, context);
            List<NameValuePair> params = buildParams(data);
            Map<String, String> map = JackJsonUtil.toStringMap(GanHttpClient.post(REFRESH_TOKEN_URL, params));

            if(map != null) {
                String resultCode = map.get("resultCode");
                // On "200" the new access token and expiry are stored through saveTokens before
                // anything is returned, then validate_result_code -1 and all reply fields go into
                // the Bundle.
                if ("200".equals(resultCode)) {
                    // 保存新token数据
                    saveTokens(map, hostAuth, context);

                    // 返回
                    result.putInt("validate_result_code", -1);
                    result = mapToBundle(map, result);
                } else {
                    // Error
                    String resultMsg = map.get("resultMsg");
                    // Rejection: validate_result_code 0 with the server's resultCode and
                    // resultMsg.
                    result.putInt("validate_result_code", 0);
                    result.putString("resultCode", resultCode);
                    result.putString("resultMsg", resultMsg);
                    if (GANService.logEnabled) {
                        logMessage("resultCode:" + resultCode + " resultMsg:" + resultMsg);
                    }
                }
            }

        } catch (UnsupportedEncodingException e) {
            result.putInt("validate_result_code", 0);
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            result.putInt("validate_result_code", 0);
            e.printStackTrace();
        } catch (IOException e) {
            result.putInt("validate_result_code", 0);
            e.printStackTrace();
        }

        return result;
    }


    /**
     * 订阅
     */
    public static Bundle subscribe(Context context, HostAuth hostAuth) {
        // Posts to the push host rather than the API host, sending only the data field; the
        // outcome is reported through the copied fields or resultCode and resultMsg, with no
        // validate_result_code.
        Bundle result = new Bundle();

        try {
            String data = buildSubscribeJson(hostAuth, context);
            Map<String, String> map = JackJsonUtil.toStringMap(GanHttpClient.post(SUBSCRIBE_URL,
                    buildDataParams(data)));

            if(map != null) {
                String resultCode = map.get("resultCode");
                // Logged at verbose level whatever logEnabled is set to.
                Log.v("subscribe", "subscribe resultcode=" + resultCode);
                if ("200".equals(resultCode)) {
                    result = mapToBundle(map, result);
                } else {
                    // Error
                    String resultMsg = map.get("resultMsg");
                    result.putString("resultCode", resultCode);
                    result.putString("resultMsg", resultMsg);
                    if (GANService.logEnabled) {
                        logMessage("resultCode:" + resultCode + " resultMsg:" + resultMsg);
                    }
                }
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Writes accessToken and expiredTime from the reply into the given HostAuth, then updates its
     * stored row if it has one or inserts it otherwise. A reply without accessToken stores null,
     * which makes GANService reload the account on its next call.
     */
    private static void saveTokens(Map<String, String> map, HostAuth hostAuth, Context context) {

        hostAuth.mAccessToken = map.get("accessToken");
        hostAuth.mExpiredTime = map.get("expiredTime");
        if (hostAuth.isSaved()) {
            hostAuth.update(context, hostAuth.toContentValues());
        } else {
            hostAuth.save(context);
        }

    }

    /**
     * With a null HostAuth the refreshToken key is left out rather than sent as null.
     */
    private static String buildRefreshJson(HostAuth hostAuth, Context context) {
        Map<String, String> map = new HashMap<String, String>();
        if (hostAuth != null) {
            map.put(KEY_REFRESH_TOKEN, hostAuth.mRefreshToken);
        }
        map.put(KEY_OS, "Android_" + Build.VERSION.RELEASE);
        map.put(KEY_DEVICE_MODEL, Build.MODEL);
        map.put(KEY_NETWORK_OPERATOR, GanApiClient.getOperatorName(context));
        map.put(KEY_NETWORK_TYPE, GanApiClient.getNetworkType(context));
        return JackJsonUtil.toJson(map);
    }

    /**
     * Sends its own fixed app name instead of APP_NAME_ANDROID, and uses the HostAuth's device id
     * as the session id; a null HostAuth leaves only the app name.
     */
    private static String buildSubscribeJson(HostAuth hostAuth, Context context) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(KEY_APP_NAME, "alimail-ios");
        if (hostAuth != null) {
            map.put(KEY_ACCOUNT, hostAuth.mLogin);
            map.put(KEY_SESSION_ID, hostAuth.mDeviceId);
        }
        return JackJsonUtil.toJson(map);
    }


    /**
     * Logs without checking GANService.logEnabled; callers test the flag first.
     */
    public static void logMessage(String message) {
        Log.d(GANService.TAG, message);
    }

}
