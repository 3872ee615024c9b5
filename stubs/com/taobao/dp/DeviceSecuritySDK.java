package com.taobao.dp;

import android.content.Context;

/**
 * Stand-in for the maker's device-security SDK, which can't be had. It gives no device token:
 * the login request is sent without one, as the app does when the SDK fails.
 */
public class DeviceSecuritySDK {

    public static DeviceSecuritySDK getInstance(Context context) {
        return new DeviceSecuritySDK();
    }

    public String getSecurityToken() {
        throw new UnsupportedOperationException("device security SDK not available");
    }
}
