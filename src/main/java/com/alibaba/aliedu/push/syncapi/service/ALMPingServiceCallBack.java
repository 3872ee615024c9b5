package com.alibaba.aliedu.push.syncapi.service;

import com.alibaba.aliedu.push.syncapi.entity.ping.PingResponseEntity;

public interface ALMPingServiceCallBack {

    /**
     * Receives a response read from the ping stream.
     */
    public void onPingResponse(PingResponseEntity response);

}
