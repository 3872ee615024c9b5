package com.alibaba.aliedu.push.syncapi.entity;

/**
 * 返回结果的基类。status is the numeric outcome SyncApiHelper sets: 1 ok, 3 server code 1202,
 * 11 HTTP status other than 200, 12 any other server code (see SyncApiHelper.isRetryStatus).
 */
public abstract class BaseResponseEntity {

    public int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
