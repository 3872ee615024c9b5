/*
 * Response wrapper that keeps the raw HttpResponse so callers can read it directly. close hands
 * that response to SyncApiHelper.consumeResponse, so call it once reading is finished.
 */
package com.alibaba.aliedu.push.syncapi.entity;

import com.alibaba.aliedu.push.syncapi.helper.SyncApiHelper;

import org.apache.http.HttpResponse;

public class VoiceTransResponseEntity extends BaseResponseEntity{

	public HttpResponse response;
	
	public void setResponse(HttpResponse response){
		this.response = response;
	}
	
    public void close() {
        SyncApiHelper.consumeResponse(this.response);
    }
    
}
