/*
 * Request with no fields of its own: its only behavior is sending getBaseUri to the guide
 * endpoint.
 */
package com.alibaba.aliedu.push.syncapi.entity.feed;

import com.alibaba.aliedu.push.syncapi.config.ApiEndpoints;
import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;

public class GuideRequestEntity extends BaseRequestJsonEntity {
    @Override
    public String getBaseUri() {
        return ApiEndpoints.getGuideUrl();
    }

}
