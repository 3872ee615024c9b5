/*
 * A single private code with a getter and setter, filled from one item of the album update reply.
 */
package com.alibaba.aliedu.push.syncapi.entity;

/**
 * 相册更新的结果：服务端返回的该项resultCode（200 成功）。
 */
public class ResultInfo {
    private int resultCode;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }
}
