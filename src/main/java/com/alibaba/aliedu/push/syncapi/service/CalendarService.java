/*
 * Turns a URL and a request entity into a typed calendar response through one shared HTTP helper.
 * Both methods are static, so no instance is needed. Each creates its own empty response object,
 * hands it to SyncApiHelper.sendRequest with the request, and returns that same object. Any
 * exception from the helper propagates unchanged.
 */
package com.alibaba.aliedu.push.syncapi.service;

import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;
import com.alibaba.aliedu.push.syncapi.entity.calendar.SyncCalendarResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.calendar.UpdateCalendarResponseEntity;
import com.alibaba.aliedu.push.syncapi.helper.SyncApiHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;

public class CalendarService {
    
    public static SyncCalendarResponseEntity syncCalendar(String url, BaseRequestJsonEntity entity) throws UnsupportedEncodingException,
            ClientProtocolException, IOException, URISyntaxException {
        SyncCalendarResponseEntity responseEntity = new SyncCalendarResponseEntity();
        // No return value of the helper is read here, so the caller sees only what the helper
        // leaves in responseEntity.
        SyncApiHelper.sendRequest(url, entity, responseEntity);
        return responseEntity;
    }
    
    public static UpdateCalendarResponseEntity updateCalendar(String url, BaseRequestJsonEntity entity) throws UnsupportedEncodingException,
            ClientProtocolException, IOException, URISyntaxException {
        UpdateCalendarResponseEntity responseEntity = new UpdateCalendarResponseEntity();
        SyncApiHelper.sendRequest(url, entity, responseEntity);
        return responseEntity;
    }
    
}
