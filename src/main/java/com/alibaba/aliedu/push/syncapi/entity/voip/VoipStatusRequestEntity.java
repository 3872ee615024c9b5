/*
 * Carries no fields of its own; getBaseUri sends the request to the voip status endpoint from
 * ApiEndpoints.
 */
package com.alibaba.aliedu.push.syncapi.entity.voip;

import com.alibaba.aliedu.push.syncapi.config.ApiEndpoints;
import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;

/**
 * 查询voip状态的请求。
 */
public class VoipStatusRequestEntity extends BaseRequestJsonEntity {

    @Override
    public String getBaseUri() {
        return ApiEndpoints.getVoipStatusUrl();
    }
}
