/*
 * Fetches feed details and guide data from a URL. Each call creates an empty typed response, hands
 * it with a request to SyncApiHelper.sendRequest, and returns that same object; URI and I/O
 * exceptions reach the caller.
 */
package com.alibaba.aliedu.push.syncapi.service;

import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;
import com.alibaba.aliedu.push.syncapi.entity.feed.FeedDetailResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.feed.GuideRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.feed.GuideResponseEntity;
import com.alibaba.aliedu.push.syncapi.helper.SyncApiHelper;

import java.io.IOException;
import java.net.URISyntaxException;

public class FeedService {

    public FeedDetailResponseEntity getFeedDetail(String url, BaseRequestJsonEntity entity)
            throws URISyntaxException, IOException {
        FeedDetailResponseEntity resEntity = new FeedDetailResponseEntity();
        SyncApiHelper.sendRequest(url, entity, resEntity);
        return resEntity;
    }

    public GuideResponseEntity getGuide(String url) throws URISyntaxException, IOException {
        GuideResponseEntity resEntity = new GuideResponseEntity();
        // The caller supplies only the URL, and a new default GuideRequestEntity is built for
        // every call.
        SyncApiHelper.sendRequest(url, new GuideRequestEntity(), resEntity);
        return resEntity;
    }
}
