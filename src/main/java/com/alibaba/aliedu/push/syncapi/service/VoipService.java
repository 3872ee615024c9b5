/*
 * Queries VoIP status by creating an empty VoipStatusResponseEntity, passing it with the caller's
 * request to SyncApiHelper.sendRequest, and returning that same object. Any exception from the
 * helper propagates, and nothing is kept between calls.
 */
package com.alibaba.aliedu.push.syncapi.service;

import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;
import com.alibaba.aliedu.push.syncapi.entity.voip.VoipStatusResponseEntity;
import com.alibaba.aliedu.push.syncapi.helper.SyncApiHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;

public class VoipService {
    private static final String TAG = "VoipApiService";

    public VoipStatusResponseEntity getVoipStatus(String url, BaseRequestJsonEntity entity)
            throws UnsupportedEncodingException, ClientProtocolException, URISyntaxException, IOException {
        VoipStatusResponseEntity resEntity = new VoipStatusResponseEntity();
        SyncApiHelper.sendRequest(url, entity, resEntity);

        return resEntity;
    }

}
