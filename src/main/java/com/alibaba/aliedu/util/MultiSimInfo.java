package com.alibaba.aliedu.util;

/**
 * The SIM details of a dual-SIM phone read through MSimTelephonyManager
 * (TelephonyUtil.getMultiSimInfo). Available unless the lookup failed.
 */
public class MultiSimInfo extends SimInfo {

    public MultiSimInfo() {
        setAvailable(true);
    }
}
